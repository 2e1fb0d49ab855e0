/*
 * Serializable base class that keeps a text label given at construction in a protected field for
 * subclasses.
 */
package main.com.mapzone_utils_camera.model;

import java.io.Serializable;

/**
 * 含有文本标签的项目基类
 */
public abstract class NamedItem implements Serializable {
    /**
     * 显示文本
     */
    protected String label;

    /**
     * 创建包含显示文本的列表项
     *
     * @param label 文本标签
     */
    public NamedItem(String label) {
        this.label = label;
    }
}
