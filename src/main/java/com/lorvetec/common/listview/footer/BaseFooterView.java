/*
 * Abstract FrameLayout base for a pull-up footer. Subclasses receive drag offsets through
 * translate and decide in startLoading whether a release starts loading. They report that through
 * isLoading and give the pull threshold with getFooterHeight. canTranslation, true by default and
 * shared with subclasses, decides whether translate should also move the view itself.
 */
package com.lorvetec.common.listview.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 底部视图基类
 */
public abstract class BaseFooterView extends FrameLayout {

    // 控件是否跟随滑动
    protected boolean canTranslation = true;

    public BaseFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置控件是否跟随滑动
     */

    public void setCanTranslation(boolean canTranslation) {
        this.canTranslation = canTranslation;
    }

    /**
     * 手指拖动的时候进行translate 更新state状态
     */
    public abstract void translate(float offset);

    /**
     * 满足条件时进入正在加载状态,返回是否开始加载
     */
    public abstract boolean startLoading();

    /**
     * 是否正在加载
     */
    public abstract boolean isLoading();

    /**
     * 底部的高度
     */
    public abstract int getFooterHeight();

    /**
     * 设置给父布局,如果添加给父view需要是FrameLayout
     */
    public abstract void setParent(ViewGroup parent);
}
