/*
 * Callback that receives a captured file's path, location, text, memo and numeric id.
 */
package main.com.mapzone_utils_camera.event;

import android.location.Location;

/**
 * 拍照监听器
 */
public interface CaptureListener {
    void onCaptured(String path, Location location, String text, String memo, int id);
}
