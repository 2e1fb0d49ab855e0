/*
 * Orders camera sizes by pixel area, smallest first, so 1280x720 sorts before 1920x1080; sizes
 * with equal area compare as equal.
 */
package main.com.mapzone_utils_camera.camera.util;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Camera.Size 比较器
 */
public class SizeComparator implements Comparator<Camera.Size> {
    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
        return lhs.width * lhs.height - rhs.width * rhs.height;
    }
}
