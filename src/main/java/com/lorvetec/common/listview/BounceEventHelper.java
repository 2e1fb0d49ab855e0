package com.lorvetec.common.listview;

/**
 * 判定一次拖动是否交给拉伸处理（返回 false 时事件留给子控件）
 */
public abstract class BounceEventHelper {

    /**
     * @param startX 按下位置
     * @param startY 按下位置
     * @param dX     相对按下位置的移动
     * @param dY     相对按下位置的移动
     */
    public abstract boolean shouldForward(float startX, float startY, float dX, float dY);
}
