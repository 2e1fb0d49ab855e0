/*
 * Two small helpers for form input. One gives the application's label as a dialog title, falling
 * back to a fixed text when there is no label; the other turns cell text into an edit box's
 * starting value.
 */
package com.lorvetec.common.form2;

import android.content.Context;

/**
 * 表单输入的公共取值：提示框标题、编辑初值
 */
public class CsvDataSource {

    /**
     * 提示框标题：应用名称
     */
    public static String getDialogTitle(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label == null ? "提示" : label.toString();
    }

    /**
     * 单元格显示文本转为编辑框初值（null 为空串，去掉首尾空白）
     */
    public static String toEditValue(String text) {
        return text == null ? "" : text.trim();
    }
}
