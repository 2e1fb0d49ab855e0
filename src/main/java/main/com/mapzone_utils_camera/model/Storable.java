package main.com.mapzone_utils_camera.model;

import java.io.Serializable;

/**
 * 可序列化的标记接口
 */
public interface Storable extends Serializable {
}
