package com.draderio.library;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Stand-in for the pull-to-refresh base view (Android-PullToRefresh's PullToRefreshBase, not
 * served on Maven Central) under the name the code uses. It wraps one scrolling view and calls the
 * refresh listener when the user scrolls past the end of the list, unless the mode is DISABLED.
 */
public abstract class f_2<V extends View> extends FrameLayout {

    /** PullToRefreshBase.Mode */
    public enum e_2 {
        DISABLED,
        PULL_FROM_START,
        PULL_FROM_END,
        BOTH,
    }

    /** PullToRefreshBase.OnRefreshListener: a() = onRefresh */
    public interface i_2<V extends View> {
        void a(f_2<V> refreshView);
    }

    private final V refreshableView;
    private e_2 mode = e_2.PULL_FROM_END;
    private i_2<V> listener;

    protected f_2(Context context) {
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

    public void setMode(e_2 mode) {
        this.mode = mode;
    }

    public e_2 getMode() {
        return mode;
    }

    public void setOnRefreshListener(i_2<V> listener) {
        this.listener = listener;
    }

    protected void onRefresh() {
        if (mode != e_2.DISABLED && listener != null) {
            listener.a(this);
        }
    }
}
