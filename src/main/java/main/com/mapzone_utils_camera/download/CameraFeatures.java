/*
 * Two flags set once when the class loads, from the running SDK level. Both are true from API 14
 * on, and because they are public and non-final they can be overwritten later.
 */
package main.com.mapzone_utils_camera.download;

import android.os.Build;

/**
 * 系统相机接口支持的功能（测光区域和对焦区域自API 14起提供）
 */
public class CameraFeatures {
    public static boolean meteringAreasSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static boolean focusAreasSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
}
