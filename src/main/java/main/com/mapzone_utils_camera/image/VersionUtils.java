/*
 * Reports whether the running device's API level is at least Honeycomb or Honeycomb MR1, for
 * guarding newer platform calls.
 */
package main.com.mapzone_utils_camera.image;

import android.os.Build;

/**
 * 系统版本判断
 */
public class VersionUtils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }
}
