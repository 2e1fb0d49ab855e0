package com.draderio.mapzone.mzlistview_new;

import android.view.View;

/**
 * Supplied by the form owner: it checks and saves cell values and receives title clicks.
 */
public interface CellListener {

    // ==================== 核心方法1: 校验值 ====================
    /**
     * 校验单元格输入的值是否合法
     *
     * @param span 当前单元格的 CellSpan 上下文
     * @param pendingValue 用户输入的新值
     * @return 校验结果
     */
    boolean validateValue(CellSpan span, String pendingValue);

    // ==================== 核心方法2: 保存值 ====================
    /**
     * 保存单元格的值
     *
     * @param span 要保存值的单元格的 CellSpan 上下文
     * @param pendingValue 要保存的值
     * @return 保存结果
     */
    boolean saveValue(CellSpan span, String pendingValue);

    /**
     * 获取单元格的类型
     *
     * @param sourceView 单元格视图
     * @param target 当前单元格
     * @return 单元格类型标识
     */
    int getCellType(View sourceView, CellSpan target);

    /**
     * 当单元格被点击时触发
     *
     * @param cell 被点击的视图
     * @param cellType 视图 tag 中保存的整数
     */
    void onCellClick(View cell, int cellType);
}
