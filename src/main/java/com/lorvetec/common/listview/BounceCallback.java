package com.lorvetec.common.listview;

/**
 * 拉伸回调：下拉到位松手开始刷新，上拉到位松手开始加载更多
 */
public interface BounceCallback {

    /** 下拉刷新开始 */
    void onFilterOpened();

    /** 上拉加载开始 */
    void onFilterCleared();
}
