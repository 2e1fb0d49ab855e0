/*
 * Reads the orientation tag from in-memory JPEG bytes and turns it into a rotation in degrees.
 */
package main.com.mapzone_utils_camera.download;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * 读取JPEG数据中的EXIF方向
 */
public class ExifHelper {

    /**
     * @return EXIF方向对应的旋转角度（0、90、180、270）
     */
    public static int getExifRotation(byte[] jpeg) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            // A missing tag defaults to normal, and mirrored or transposed orientations fall to
            // the default case too, so all of them give 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
