/*
 * Default pull-up footer: a grey panel with tip text, an icon and a progress bar, whose state
 * moves through 5 (idle), 6 (release to load) and 7 (loading). translate records the latest offset
 * and switches between 5 and 6 by comparing it with -footerHeight. startLoading then moves to 7,
 * and isLoading reports 7 only while the footer rests exactly at that offset. setParent hangs the
 * view just below the parent's bottom edge, so negative offsets pull it into sight.
 */
package com.lorvetec.common.listview.footer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvetec.common.R;

public class DefaultFooterView extends BaseFooterView {
    private Context context;
    //高度
    private int footerHeight;
    private TextView tipText;//提示文本
    private ImageView tipIcon;//提示图标
    private ProgressBar progressBar;

    //当前拖动的偏移量
    private float pullOffset;

    //状态:5为默认状态,6为释放加载状态,7为正在加载状态
    private int state;

    public DefaultFooterView(Context context) {
        this(context, null);
    }

    public DefaultFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        setBackgroundColor(Color.parseColor("#eeeeee"));
        this.context = context;
        // footerHeight is both the height given to the inflated content and the pull-up distance
        // that arms loading.
        footerHeight = this.context.getResources().getDimensionPixelSize(R.dimen.default_footer);
        state = 5;
        View footerView = LayoutInflater.from(context).inflate(R.layout.view_footer_default, this, false);
        addView(footerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
        progressBar = (ProgressBar) footerView.findViewById(R.id.pb_loading);
        tipIcon = (ImageView) footerView.findViewById(R.id.iv_tip);
        tipText = (TextView) footerView.findViewById(R.id.tv_tip);
    }

    @Override
    public void translate(float offset) {
        // startLoading and isLoading read pullOffset later, so it is stored before any early
        // return.
        pullOffset = offset;
        if (canTranslation) {
            setTranslationY(offset);
        }
        //正在加载的时候不做任何操作
        if (state == 7 && offset < 0) {
            // While loading, state and texts are frozen; state 7 is left once the footer returns
            // to offset 0.
            return;
        }

        if (offset >= 0) {
            state = 5;
            tipIcon.setVisibility(GONE);
            tipText.setText(context.getResources().getString(R.string.load_more));
            progressBar.setVisibility(GONE);
        }


        // Offsets are negative when pulled up. With footerHeight 100, an offset of -120 moves
        // state 5 to 6, and a later -80 moves it back to 5 through the next check.
        if (state == 5 && offset <= -footerHeight) {
            state = 6;
            tipIcon.setVisibility(GONE);
            tipText.setText(context.getResources().getString(R.string.load_more));
            progressBar.setVisibility(GONE);
        }

        if (state == 6 && offset >= -footerHeight) {
            state = 5;
            tipIcon.setVisibility(GONE);
            tipText.setText(context.getResources().getString(R.string.load_more));
            progressBar.setVisibility(GONE);
        }
    }

    @Override
    public boolean startLoading() {
        // While already loading, this keeps returning true on repeated calls, as long as the
        // stored offset is still at or past -footerHeight.
        if ((state == 6 || state == 7) && pullOffset <= -footerHeight) {
            state = 7;
            tipIcon.setVisibility(GONE);
            tipText.setText(context.getResources().getString(R.string.loading));
            progressBar.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoading() {
        // This is an exact float comparison. If loading started at an offset of -130, this stays
        // false until translate(-footerHeight) settles the footer at its full height.
        return state == 7 && pullOffset == -footerHeight;
    }

    @Override
    public int getFooterHeight() {
        return footerHeight;
    }

    @Override
    public void setParent(ViewGroup parent) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        // The negative bottom margin parks the footer just outside the parent's bottom edge, so a
        // translation of -footerHeight brings it fully into view.
        layoutParams.bottomMargin = -footerHeight;
        parent.addView(this, layoutParams);
    }
}
