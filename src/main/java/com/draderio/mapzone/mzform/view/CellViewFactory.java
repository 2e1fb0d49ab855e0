/*
 * Builds the views that make up the grid: plain labels, single-line cells that show a layout
 * cell's name and background, and edit cells that respond only to taps. Edit cells are
 * HistoryEditText views that never raise the keyboard or take focus, so every edit goes through
 * the click listener and its panel. The history popup is enabled only for fields that
 * CodeListChecker accepts.
 */
package com.draderio.mapzone.mzform.view;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.TextView;

import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.LayoutCell;
import com.calvira.dradavo.listener.ViewClickListener;

public class CellViewFactory {

    public TextView createTextView(Context context) {
        return new TextView(context);
    }

    public TextView createCellView(Context context, LayoutCell layoutCell, ViewClickListener cellViewClickListener) {
        TextView view = new TextView(context);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setText(layoutCell.getName());
        view.setBackgroundColor(layoutCell.style.getBackgroundColor());
        view.setOnClickListener(cellViewClickListener);
        return view;
    }

    public TextView createEditView(Context context, IndexedCell cell, ViewClickListener cellViewClickListener,
            ViewClickListener clearListener) {
        HistoryEditText tv = new HistoryEditText(context);
        tv.clearFocus();
        tv.setInputType(InputType.TYPE_NULL); // 禁用键盘
        tv.setFocusable(false); // 不可获取焦点
        tv.setFocusableInTouchMode(false); // 触摸时不获取焦点
        tv.setOnClickListener(cellViewClickListener);
        // The field name is the history key passed to enableHistory.
        String name = extractFieldName(cell);
        // 判断是否需要显示下拉框
        boolean canPopup = CodeListChecker.isValidCode(cell.getRowKey(),cell.getSuffix());

        // 设置是否支持弹出历史
        tv.setShowHistory(canPopup);

        // 启用历史并设置字段名
        tv.enableHistory(name, clearListener);

        return tv;
    }

    /**
     * 从 Cell 名称中提取字段名.
     */
    private String extractFieldName(IndexedCell cell) {
        // 去掉首字符和末尾标识
        String baseName = cell.getName();
        // For example, "Xroad-3" gives "road".
        return baseName.substring(1, baseName.lastIndexOf('-'));
    }

}
