/*
 * Wraps a Camera.Size as an OptionItem whose label reads width x height, for example 1920x1080,
 * and hands the size back through getSize.
 */
package main.com.mapzone_utils_camera.model;

import android.hardware.Camera;

/**
 * 摄像头分辨率设置项。封装分辨率到列表项（OptionItem）
 */
public class CameraSizeOption extends OptionItem {
    /**
     * 封装的照相机分辨率对象
     */
    private Camera.Size size;
    /**
     * 创建照相机分辨率封装对象
     * @param size 照相机分辨率
     */
    public CameraSizeOption(Camera.Size size) {
        this.size = size;
    }

    @Override
    public String getLabel() {
        return size.width + "x" + size.height;
    }

    public Camera.Size getSize() {
        return size;
    }
}
