package com.calvira.dradavo.util;

import android.graphics.Color;

/**
 * 颜色工具类
 */
public class ColorUtil {

    /**
     * 解析颜色值，如 "#RRGGBB"、"#AARRGGBB" 或颜色名；无法解析时返回 0
     */
    public static int parseColor(String color) {
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
