/*
 * A process-wide LRU cache of tiles, keyed by tile path and bounded by the total bytes of their
 * bitmaps. getInstance returns null until init has run. Later init calls keep the first size limit
 * and evict all entries only when clear is true. putTile wraps each bitmap in a Tile marked
 * pending before storing it.
 */
package app.map.tile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;

import app.gis.engine.core.lib.graphics.Tile;

/**
 * 瓦片内存缓存（按位图字节数限定大小的LRU），以瓦片路径为键
 */
public class TileCache {

    private static TileCache instance;

    private final Resources resources;
    private final LruCache<String, Tile> cache;

    private TileCache(Context context, int maxBytes) {
        this.resources = context.getResources();
        this.cache = new LruCache<String, Tile>(maxBytes) {
            @Override
            protected int sizeOf(String key, Tile tile) {
                Bitmap bitmap = tile.getBitmap();
                // A tile without a bitmap counts as 1, so every entry uses some of the budget.
                // With a 32 MB limit and 256x256 ARGB tiles of 262144 bytes each, about 128 tiles
                // fit.
                return bitmap == null ? 1 : bitmap.getByteCount();
            }
        };
    }

    /**
     * @param maxBytes 缓存上限（字节）
     * @param clear    已有缓存时是否清空
     */
    public static synchronized void init(Context context, int maxBytes, boolean clear) {
        if (instance == null) {
            instance = new TileCache(context, maxBytes);
        } else if (clear) {
            instance.cache.evictAll();
        }
    }

    public static TileCache getInstance() {
        return instance;
    }

    public Tile getTile(TileIndex index) {
        return cache.get(index.getPath());
    }

    /**
     * 放入瓦片图像，返回包装后的瓦片；图像为空时返回null
     */
    public Tile putTile(TileIndex index, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Tile tile = new Tile(resources, bitmap);
        tile.setPending(true);
        cache.put(index.getPath(), tile);
        return tile;
    }

    /**
     * 移除某一级别的全部瓦片
     */
    public void clearLevel(int level) {
        String levelText = String.valueOf(level);
        // Loops over a copy of the snapshot keys, so removing entries does not disturb the
        // iteration.
        for (String key : new ArrayList<>(cache.snapshot().keySet())) {
            // 键为 sourceKey/level/column/row
            String[] parts = key.split("/");
            // The level is the third segment from the end, so the key src/5/10/20 matches level 5.
            // Keys with fewer than three segments are skipped.
            if (parts.length >= 3 && parts[parts.length - 3].equals(levelText)) {
                cache.remove(key);
            }
        }
    }

    public void clear() {
        cache.evictAll();
    }
}
