/*
 * Progress dialog that replaces the stock look with its own layout: a transparent window, a
 * message text and an image driven by a loaded animation. The constructors only store the context,
 * message and drawable. The views are looked up and the animation started in onCreate, which runs
 * when the dialog is first shown.
 */
package com.calvira.dradavo.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvira.R;

/**
 * 自定义 ProgressDialog
 *
 */
public class LoadingDialog extends ProgressDialog {
    private TextView loadingText;
    private ImageView loadingImage;
    private int imageRes;
    private Context context;
    private String message;

    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
        // Default text used when no message is given.
        message = "等待...";
        imageRes = R.drawable.progress_loading_image;
    }

    public LoadingDialog(Context context, String message) {
        super(context);
        this.context = context;
        this.message = message;
        imageRes = R.drawable.progress_loading_image;
    }

    private void initViews() {
        setContentView(R.layout.progress_dialog);
        loadingText = (TextView) findViewById(R.id.loadingTv);
        loadingImage = (ImageView) findViewById(R.id.loadingIv);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // startLoading needs the views that initViews finds, so this order is required.
        startLoading();
    }

    private void startLoading() {
        loadingImage.setBackgroundResource(imageRes);
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.frame);
        animation.setInterpolator(new LinearInterpolator());
        // The animation starts from a runnable posted to the image view, so it begins after
        // onCreate returns instead of during it.
        loadingImage.post(new Runnable() {
            @Override
            public void run() {
                loadingImage.startAnimation(animation);
            }
        });
        loadingText.setText(message);
    }
}
