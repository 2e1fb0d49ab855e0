/*
 * A single callback with no arguments, so no failure details reach the implementer.
 */
package main.com.mapzone_utils_camera.camera.listener;

/**
 * 相机打开失败
 */
public interface ErrorListener {
    void onError();
}
