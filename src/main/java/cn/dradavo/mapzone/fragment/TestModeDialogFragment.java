/*
 * Shows a centred, non-cancellable message dialog whose title is the app name and whose body is
 * the text given to setContent; only its confirm button closes it. The text survives recreation:
 * onSaveInstanceState saves it under "content" and onCreate reads it back before onCreateView
 * binds it. The window styling runs in onStart, once the dialog exists, and also swallows the back
 * key.
 */
package cn.dradavo.mapzone.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;

public class TestModeDialogFragment extends DialogFragment {

    /**
     * Dismisses only for the tv_sure view, which is the one view this listener is attached to.
     */
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.tv_sure) {
                dismiss();
            }
        }
    };

    private TextView contentView;
    private TextView confirmButton;
    private TextView titleView;
    private String content;

    private void initView(View view) {
        titleView = view.findViewById(R.id.tv_title);
        contentView = view.findViewById(R.id.tv_content1);
        confirmButton = view.findViewById(R.id.tv_sure);
    }

    private void bindData() {
        titleView.setText(getString(R.string.app_name));
        contentView.setText(this.content);
        confirmButton.setOnClickListener(confirmClickListener);
    }

    private void configureWindow() {
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.2f);

        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Width is the larger of 360dp and half the screen width. At density 2.0 on a
        // 1080-pixel-wide screen, that is max(720, 540) = 720 pixels.
        params.width = Math.max((int) (360 * metrics.density), metrics.widthPixels / 2);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getDialog().setCanceledOnTouchOutside(false);
        window.setAttributes(params);
        // Clearing these flags lets the window take focus and show the soft keyboard requested
        // just below.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for KEYCODE_BACK consumes both its down and up events, so back
                // never dismisses the dialog; other keys pass through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment with a plain commit, which throws IllegalStateException if the host's
        // state is already saved. The dialog itself appears when the fragment starts.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commit();
    }

    public void setContent(String content){
        this.content = content;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.content = savedInstanceState.getString("content");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("content", this.content);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_test_mode_dialog, container, false);
        initView(inflate);
        bindData();
        return inflate;
    }

    @Override
    public void onStart() {
        super.onStart();
        configureWindow();
    }
}
