package main.com.mapzone_utils_camera.camera.listener;

/**
 * 录像结果回调
 */
public interface CameraListener {
    /**
     * @param path 录像文件路径
     */
    default void recordSuccess(String path) {
    }
}
