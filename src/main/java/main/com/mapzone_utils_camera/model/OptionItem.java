package main.com.mapzone_utils_camera.model;

/**
 * 封装选择的数据项
 */
public abstract class OptionItem {

    /**
     * 显示文本
     */
    public abstract String getLabel();
}
