/*
 * Path helpers: an existence check that accepts null, and an extension lookup on the last path
 * element only.
 */
package main.com.mapzone_utils_camera.download;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * @return 带点的扩展名(如 ".jpg")，没有时为空字符串
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int index = name.lastIndexOf('.');
        // Only the final dot counts and a leading dot is kept: "a.tar.gz" gives ".gz", ".nomedia"
        // gives ".nomedia", and "dir.v1/readme" gives "".
        return index < 0 ? "" : name.substring(index);
    }
}
