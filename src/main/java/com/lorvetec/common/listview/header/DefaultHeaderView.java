/*
 * Default pull-down header with an arrow, tip text and a progress bar, whose state moves through 1
 * (idle), 2 (release to refresh) and 3 (refreshing). translate stores the offset, moves the view
 * and switches between 1 and 2 at headerHeight, flipping the arrow with short rotations.
 * startRefresh moves to 3 and hides the arrow. setParent places the header above the parent's top
 * edge, so positive offsets pull it down into view.
 */
package com.lorvetec.common.listview.header;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvetec.common.R;

public class DefaultHeaderView extends BaseHeaderView {
    private Context context;
    private int headerHeight;
    private TextView tipText;
    private ProgressBar progressBar;
    private ImageView arrowIcon;
    private float pullOffset;

    //状态:1为默认状态,2为释放刷新状态,3为正在刷新状态
    private int state;

    public DefaultHeaderView(Context context) {
        this(context, null);
    }

    public DefaultHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    protected void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        setBackgroundColor(Color.parseColor("#eeeeee"));
        this.context = context;
        state = 1;
        // headerHeight serves as both the inflated content's height and the pull distance that
        // arms a refresh.
        headerHeight = this.context.getResources().getDimensionPixelSize(R.dimen.default_item_height);
        View headerView = LayoutInflater.from(context).inflate(R.layout.view_header_default, this, false);
        addView(headerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        tipText = (TextView) headerView.findViewById(R.id.tv_tip);
        progressBar = (ProgressBar) headerView.findViewById(R.id.pb_refreshing);
        arrowIcon = (ImageView) headerView.findViewById(R.id.iv_tip);
    }

    /**
     * 滑动方向向下
     */
    private void rotateArrowUp() {
        // Turns the arrow half a turn about its centre in 120 ms. fillAfter keeps it flipped after
        // the animation ends, until rotateArrowDown runs or startRefresh clears the animation.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setDuration(120);
        rotateAnimation.setFillAfter(true);
        arrowIcon.startAnimation(rotateAnimation);
    }

    /**
     * 滑动方向向上
     */
    private void rotateArrowDown() {
        RotateAnimation rotateAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setDuration(120);
        rotateAnimation.setFillAfter(true);
        arrowIcon.startAnimation(rotateAnimation);
    }

    @Override
    public void translate(float offset) {
        pullOffset = offset;
        if (canTranslation) {
            setTranslationY(offset);
        }

        // While refreshing and still pulled down, texts and arrow are left alone, though the view
        // still follows the offset above.
        if (state == 3 && offset > 0) {
            return;
        }

        // Once the header is back at or above the top edge, the arrow image, the text and the
        // state are all reset to idle.
        if (offset <= 0) {
            state = 1;
            arrowIcon.setBackgroundResource(R.drawable.ic_down);
            arrowIcon.setVisibility(View.VISIBLE);
            tipText.setText(context.getResources().getString(R.string.refresh_drag));
            progressBar.setVisibility(GONE);
        }

        // With headerHeight 100, an offset of 120 arms the refresh (state 2), and dropping back to
        // 80 returns to state 1 with the arrow turned back.
        if (state == 1 && offset >= headerHeight) {
            state = 2;
            arrowIcon.setVisibility(View.VISIBLE);
            rotateArrowUp();
            tipText.setText(context.getResources().getString(R.string.refresh_release));
            progressBar.setVisibility(GONE);
        }
        if (state == 2 && offset <= headerHeight) {
            state = 1;
            arrowIcon.setVisibility(View.VISIBLE);
            rotateArrowDown();
            tipText.setText(context.getResources().getString(R.string.refresh_drag));
            progressBar.setVisibility(GONE);
        }
    }

    @Override
    public boolean startRefresh() {
        if ((state == 2 || state == 3) && pullOffset >= headerHeight) {
            state = 3;
            // Clearing the animation drops the fill-after rotation, so the arrow is not left
            // flipped when it is shown again.
            arrowIcon.clearAnimation();
            arrowIcon.setVisibility(GONE);
            tipText.setText(context.getResources().getString(R.string.refreshing));
            progressBar.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public boolean isRefreshing() {
        // This compares floats exactly, so it holds only once translate has set the offset to
        // headerHeight itself.
        return state == 3 && pullOffset == headerHeight;
    }

    @Override
    public int getHeaderHeight() {
        return headerHeight;
    }

    @Override
    public void setParent(ViewGroup parent) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The negative top margin hides the header above the parent's top edge, and translating by
        // headerHeight reveals it fully.
        layoutParams.topMargin = -headerHeight;
        parent.addView(this, layoutParams);
    }
}
