/*
 * Refresh here fires only when an AbsListView stops scrolling with its last item visible, with no
 * pull gesture as in the library, and the default mode is PULL_FROM_END where the library defaults
 * to PULL_FROM_START.
 */
package com.draderio.library;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Stand-in for the pull-to-refresh base view (Android-PullToRefresh's PullToRefreshBase, not
 * served on Maven Central). It wraps one scrolling view and calls the
 * refresh listener when the user scrolls past the end of the list, unless the mode is DISABLED.
 */
public abstract class PullToRefreshBase<V extends View> extends FrameLayout {

    /** PullToRefreshBase.Mode */
    public enum Mode {
        DISABLED,
        PULL_FROM_START,
        PULL_FROM_END,
        BOTH,
    }

    /** PullToRefreshBase.OnRefreshListener */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final V refreshableView;
    private Mode mode = Mode.PULL_FROM_END;
    private OnRefreshListener<V> listener;

    protected PullToRefreshBase(Context context) {
        super(context);
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (refreshableView instanceof AbsListView) {
            ((AbsListView) refreshableView).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE && view.getCount() > 0
                            && view.getLastVisiblePosition() == view.getCount() - 1) {
                        onRefresh();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                }
            });
        }
    }

    protected abstract V createRefreshableView(Context context);

    public V getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setOnRefreshListener(OnRefreshListener<V> listener) {
        this.listener = listener;
    }

    protected void onRefresh() {
        if (mode != Mode.DISABLED && listener != null) {
            listener.onRefresh(this);
        }
    }
}
