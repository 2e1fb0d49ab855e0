/*
 * Returns cache directories as File objects. Both methods build them from the same MapSettings map
 * cache path, so they give equal paths, and neither creates the directory.
 */
package geo.sdk.mobile.engine.core.util.cache;

import android.content.Context;

import com.calvira.dradavo.util.MapSettings;

import java.io.File;

/**
 * 浏览地图时的缓存目录
 */
public class CachePathUtils {

    // 在线影像浏览缓存
    public static File getImageCacheDir(Context context) {
        return new File(MapSettings.getInstance(context).getMapCacheDir());
    }

    // 浏览地图缓存
    public static File getMapCacheDir(Context context) {
        return new File(MapSettings.getInstance(context).getMapCacheDir());
    }
}
