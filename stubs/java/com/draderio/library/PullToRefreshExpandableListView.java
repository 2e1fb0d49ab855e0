package com.draderio.library;

import android.content.Context;
import android.widget.ExpandableListView;

/**
 * Stand-in for Android-PullToRefresh's PullToRefreshExpandableListView (not served on Maven
 * Central): an ExpandableListView inside the pull-to-refresh stand-in PullToRefreshBase.
 */
public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context) {
        super(context);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context) {
        return new ExpandableListView(context);
    }
}
