/*
 * One click callback whose default does nothing, so implementers may leave it out.
 */
package main.com.mapzone_utils_camera.camera.listener;

/**
 * 录像界面左右按钮点击
 */
public interface ButtonListener {
    default void onClick() {
    }
}
