/*
 * Holds file helpers: deleteFile removes the file at a path, returning false when nothing exists
 * there and otherwise the result of File.delete.
 */
package main.com.mapzone_utils_camera.camera.util;

import android.os.Environment;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    static {
        Environment.getExternalStorageDirectory();
    }

    /**
     * 删除文件
     *
     * @param path ：文件路径
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }
}
