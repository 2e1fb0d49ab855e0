package main.com.mapzone_utils_camera.camera.listener;

/**
 * marker接口 标记接口
 */
public interface Marker {
}
