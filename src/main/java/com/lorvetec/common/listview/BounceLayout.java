/*
 * Frame layout that lets the user drag its content vertically past the top or bottom of a
 * scrollable target, moving a header or footer along with it. onInterceptTouchEvent watches each
 * gesture, and once a vertical drag passes the touch slop in a direction ListBounceHelper allows,
 * the layout takes the gesture over. onTouchEvent then moves the target, header and footer by half
 * the finger travel. On release, the header or footer decides whether the pull went far enough,
 * and only then is the callback told. No pull can start until setBounceHandler and the matching
 * setHeaderView or setFooterView have been called.
 */
package com.lorvetec.common.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorvetec.common.listview.footer.BaseFooterView;
import com.lorvetec.common.listview.header.BaseHeaderView;

/**
 * 可拉伸容器：列表到顶后下拉显示头部（刷新），到底后上拉显示尾部（加载更多）。
 * 拖动距离按一半计入，松手后回弹。
 */
public class BounceLayout extends FrameLayout {

    /**
     * Optional; when it is null, every drag that meets the other conditions is taken.
     */
    private BounceEventHelper eventHelper;
    private ListBounceHelper bounceHelper;
    /**
     * The scrolling child. It may be null, in which case ListBounceHelper treats it as being at
     * both ends.
     */
    private View target;
    private BounceCallback callback;
    private BaseHeaderView headerView;
    private BaseFooterView footerView;

    /**
     * Minimum vertical movement, in pixels, before a drag starts, taken from the platform's scaled
     * touch slop.
     */
    private final int touchSlop;
    private float startX;
    private float startY;
    private boolean dragging;
    /**
     * Last applied offset; release reads its sign to choose between header and footer.
     */
    private float offset;

    public BounceLayout(Context context) {
        this(context, null);
    }

    public BounceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEventForwardingHelper(BounceEventHelper helper) {
        this.eventHelper = helper;
    }

    public void setBounceHandler(ListBounceHelper helper, View target) {
        this.bounceHelper = helper;
        this.target = target;
    }

    public void setBounceCallBack(BounceCallback callback) {
        this.callback = callback;
    }

    public void setHeaderView(BaseHeaderView header, ViewGroup parent) {
        // The previous header is detached from whatever parent it was added to before it is
        // replaced.
        if (headerView != null && headerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) headerView.getParent()).removeView(headerView);
        }
        headerView = header;
        if (header != null && parent != null) {
            // The new header is passed its parent only when both are non-null; otherwise it is
            // stored without one.
            header.setParent(parent);
        }
    }

    public void setFooterView(BaseFooterView footer, ViewGroup parent) {
        if (footerView != null && footerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) footerView.getParent()).removeView(footerView);
        }
        footerView = footer;
        if (footer != null && parent != null) {
            footer.setParent(parent);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only DOWN and MOVE matter here. Once startDrag returns true, the rest of the gesture
        // goes to onTouchEvent and the child receives a cancel.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startDrag(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 竖直方向移动超过阈值、且可以向该方向拉伸时开始拖动
     */
    private boolean startDrag(MotionEvent ev) {
        float dX = ev.getX() - startX;
        float dY = ev.getY() - startY;
        // Needs a mostly vertical move longer than the slop, room to pull in that direction, and
        // the event helper's agreement. For example, dY 20 and dX 5 with a slop of 8 qualifies if
        // the target is at its top.
        if (Math.abs(dY) > touchSlop && Math.abs(dY) > Math.abs(dX) && canPull(dY)
                && (eventHelper == null || eventHelper.shouldForward(startX, startY, dX, dY))) {
            dragging = true;
            // Rebasing startY here makes the offset grow from zero instead of jumping by the slop
            // distance.
            startY = ev.getY();
        }
        // Returns the flag rather than this test's result, so once dragging starts it keeps
        // reporting true until the next DOWN.
        return dragging;
    }

    private boolean canPull(float dY) {
        if (bounceHelper == null) {
            return false;
        }
        // Positive dY is a downward pull, which needs a header and a target already at its top.
        // Otherwise it needs a footer and a target at its bottom.
        if (dY > 0) {
            return headerView != null && bounceHelper.canPullDown(target);
        }
        return footerView != null && bounceHelper.canPullUp(target);
    }

    /**
     * 子控件不处理的触摸（如列表为空）也由这里判断拖动
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every action, so the layout keeps receiving the gesture even when no
        // child consumed the DOWN.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(event)) {
                    // Only half the finger travel is applied, so a 200 px pull moves the content
                    // 100 px.
                    setOffset((event.getY() - startY) / 2);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * The header only ever gets non-negative values and the footer non-positive ones, so only the
     * side being pulled moves.
     */
    private void setOffset(float value) {
        offset = value;
        if (target != null) {
            target.setTranslationY(value);
        }
        if (headerView != null) {
            headerView.translate(Math.max(value, 0));
        }
        if (footerView != null) {
            footerView.translate(Math.min(value, 0));
        }
    }

    /**
     * 拉够高度时开始刷新/加载，然后回弹
     */
    private void release() {
        // startRefresh or startLoading is asked first, and the callback fires only if it returns
        // true. A zero offset fires nothing.
        if (offset > 0 && headerView != null && headerView.startRefresh() && callback != null) {
            callback.onFilterOpened();
        } else if (offset < 0 && footerView != null && footerView.startLoading() && callback != null) {
            callback.onFilterCleared();
        }
        // Content is reset to zero offset immediately in every case, whether or not a refresh or
        // load started.
        setOffset(0);
    }
}
