package com.draderio.mapzone.mzlistview_new;

import android.widget.TextView;

import com.draderio.mapzone.mzlistview_new.form.ValueCell;

/**
 * Callbacks that the list adapter and editor use to drive the list view.
 */
public interface MzListContract {
    /**
     * 选中单元格时回调
     *
     * @param view 选中的视图
     * @param cellSpan 选中的单元格对象
     */
    void onCellSelected(TextView view, CellSpan cellSpan);


    /**
     * 调整可视区域，确保选中的单元格不被遮挡
     *
     * @param type 变更类型
     * @param value 变更值
     */
    void onValueChanged(int type, int value);

    /**
     * 单元格编辑回调
     *
     * @param span 当前单元格
     */
    void onCellEdited(ValueCell span);

    /**
     * 刷新单元格显示文本
     *
     * @param target 包含最新数据的 ValueCell 对象
     */
    void refreshText(ValueCell target);

    /**
     * 设置视图宽度
     *
     * @param width 宽度值（像素）
     */
    void setWidth(int width);
}
