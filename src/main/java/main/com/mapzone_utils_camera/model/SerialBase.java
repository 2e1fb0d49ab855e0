/*
 * Empty serializable base class with a public no-argument constructor, for subclasses to extend.
 */
package main.com.mapzone_utils_camera.model;

import java.io.Serializable;

/**
 * JavaBean封装基类，确保数据可序列化
 */
public class SerialBase implements Serializable {

    public SerialBase() {
    }
}
