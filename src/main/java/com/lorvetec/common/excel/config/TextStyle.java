/*
 * Immutable text style for a table cell: font size, text colour, Android gravity flags and an ARGB
 * background colour. Of the three shared presets, only DEFAULT has a non-zero background; the
 * header and item presets use 0, which is fully transparent. A new style is needed for any other
 * combination, since no field can be changed after construction.
 */
package com.lorvetec.common.excel.config;

import android.graphics.Color;
import android.view.Gravity;

/**
 * 表格单元格文字样式
 */
public class TextStyle {

    /** 标题格 */
    public static final TextStyle DEFAULT = new TextStyle(16, Color.BLACK, Gravity.CENTER, 0xFFE8E8E8);
    /** 表头/文本格 */
    public static final TextStyle DEFAULT_HEADER = new TextStyle(14, Color.DKGRAY, Gravity.CENTER, 0);
    /** 数据格 */
    public static final TextStyle DEFAULT_ITEM = new TextStyle(14, Color.BLACK, Gravity.CENTER_VERTICAL | Gravity.LEFT, 0);

    private final float textSize;
    private final int textColor;
    private final int gravity;
    private final int backgroundColor;

    public TextStyle(float textSize, int textColor, int gravity, int backgroundColor) {
        this.textSize = textSize;
        this.textColor = textColor;
        this.gravity = gravity;
        this.backgroundColor = backgroundColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getGravity() {
        return gravity;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
