/*
 * Declares start, stop, zoom, duration, seek and release operations that an implementing
 * controller must provide.
 */
package main.com.mapzone_utils_camera.camera.listener;

public interface CameraControl {
    void stop();

    void start();

    void setZoom(float progress);

    void setDuration(long duration);

    void seekTo(long time);

    void release();
}
