/*
 * Callback with a single completion hook that implementers receive when an operation finishes.
 */
package main.com.mapzone_utils_camera.camera.listener;

public interface StateListener {
    void onComplete();
}
