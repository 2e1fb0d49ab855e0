/*
 * canScrollVertically(-1) is false once the view cannot scroll further up, i.e. it is at its top,
 * and (1) likewise for the bottom. A null target counts as being at both ends, so pulling is
 * allowed.
 */
package com.lorvetec.common.listview;

import android.view.View;

/**
 * 列表的拉伸判定：列表已到顶部时可下拉，已到底部时可上拉
 */
public class ListBounceHelper {

    public boolean canPullDown(View target) {
        return target == null || !target.canScrollVertically(-1);
    }

    public boolean canPullUp(View target) {
        return target == null || !target.canScrollVertically(1);
    }
}
