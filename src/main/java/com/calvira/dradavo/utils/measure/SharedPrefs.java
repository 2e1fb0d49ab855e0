/*
 * Stores string settings in one private preferences file named by NAME, which both methods share.
 */
package com.calvira.dradavo.utils.measure;

import android.content.Context;

/**
 * 测量工具的本地设置
 */
public class SharedPrefs {
    private static final String NAME = "SG_MEASURE";

    /**
     * 未保存时返回空串
     */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        // apply() writes to disk in the background; a read right after it still sees the new
        // value.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
