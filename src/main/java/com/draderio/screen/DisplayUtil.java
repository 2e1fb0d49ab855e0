/*
 * Converts dp to pixels and resolves the toolbar and list-row heights from the theme, falling back
 * to 48dp. It also holds two preference keys and a shared display-mode integer.
 */
package com.draderio.screen;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

/**
 * 屏幕尺寸相关的工具方法和显示设置的键
 */
public class DisplayUtil {
    /** 表单字体大小的设置键 */
    public static final String FORM_FONT_SIZE_KEY = "FORM_FONT_SIZE";
    /** 列表(表格)字体大小的设置键 */
    public static final String formTextSizeKey = "FORM_TEXT_SIZE";
    /** 质检结果的显示方式，0 显示全部 */
    public static int reserved = 0;

    /**
     * Adding 0.5f before the int cast rounds to the nearest pixel: 10dp at density 2.75 gives 27.5
     * + 0.5 = 28 px instead of truncating to 27.
     */
    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 工具栏高度：主题的 actionBarSize，没有时为 48dp
     */
    public static int getToolbarHeight(Activity activity) {
        return resolveSize(activity, android.R.attr.actionBarSize, 48);
    }

    /**
     * 列表项高度：主题的 listPreferredItemHeight，没有时为 48dp
     */
    public static int getListItemHeight(Activity activity) {
        return resolveSize(activity, android.R.attr.listPreferredItemHeight, 48);
    }

    private static int resolveSize(Activity activity, int attr, int defaultDp) {
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(attr, tv, true)) {
            // Converts the packed theme dimension to whole pixels using the screen metrics.
            int size = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
            // A resolved size of zero or less is treated like a missing attribute, so the dp
            // default is used instead.
            if (size > 0) {
                return size;
            }
        }
        return dp2px(activity, defaultDp);
    }
}
