/*
 * Returns the display width in pixels from the current display metrics, so it follows the current
 * orientation.
 */
package main.com.mapzone_utils_camera.camera.util;

import android.content.Context;

/**
 * 屏幕尺寸
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
