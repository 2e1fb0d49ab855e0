/*
 * Three photo callbacks: preparation with an id and description, a boolean check before saving
 * with path, texts and location, and the save itself, which also gets the image bytes.
 */
package main.com.mapzone_utils_camera.core.listener;

import android.app.Activity;
import android.location.Location;

/**
 * 拍照事件监听：准备拍照、保存前、保存
 */
public interface EventListener {
    boolean onPrepare(String id, String description, Activity context);

    boolean onBeforeSave(String path, String text, String preText, Activity context, Location location);

    void onSave(String filePath, String text, String preText, Location location, byte[] buffer);
}
