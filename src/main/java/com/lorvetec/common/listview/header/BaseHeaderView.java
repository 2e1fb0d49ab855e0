/*
 * Abstract FrameLayout base for a pull-down header. Subclasses get drag offsets through translate
 * and decide in startRefresh whether a release starts refreshing. They report that through
 * isRefreshing and give the pull threshold with getHeaderHeight. canTranslation, true by default
 * and shared with subclasses, decides whether translate also moves the view.
 */
package com.lorvetec.common.listview.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class BaseHeaderView extends FrameLayout {
    
    //控件是否跟随滑动
    protected boolean canTranslation = true;

    public BaseHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     *设置控件是否跟随滑动
     * @param canTranslation
     */

    public void setCanTranslation(boolean canTranslation) {
        this.canTranslation = canTranslation;
    }

    /**
     * 手指拖动的时候进行translate 更新state状态
     * @param offset
     */
    public abstract void translate(float offset);

    /**
     * 满足条件时进入正在刷新状态
     * @return 是否开始刷新
     */
    public abstract boolean startRefresh();

    /**
     * 是否正在刷新
     * @return
     */
    public abstract boolean isRefreshing();
    /**
     * 头部的高度
     * @return
     */
    public abstract int getHeaderHeight();

    /**
     *
     * @param parent  设置给父布局,如果添加给父view需要是FrameLayout
     */
    public abstract void setParent(ViewGroup parent);
}
