/*
 * Loads one tile per call. If the offline cache file exists, only that file is decoded; otherwise
 * the browsing-cache file is tried. When both give no bitmap, loading is allowed and not
 * postponed, it downloads from the URL built from the template. A downloaded image is saved to the
 * browsing cache, and any bitmap found is wrapped and stored through TileCache.putTile.
 */
package app.map.webtile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import com.calvira.dradavo.util.MapSettings;

import app.gis.engine.core.lib.graphics.Tile;
import app.map.tile.HttpDownloader;
import app.map.tile.TileCache;
import app.map.tile.TileCacheConfig;
import app.map.tile.TileIndex;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 网络瓦片源：先读离线缓存目录中的瓦片，再读浏览缓存，没有时按地址模板下载并存入浏览缓存
 */
public class WebTileSource extends TileSource {

    private final MapControl mapControl;
    private final TileCacheConfig cacheConfig;
    private final boolean retina;
    private final boolean selected;

    public WebTileSource(MapControl mapControl, String url, String sourceKey, TileCacheConfig cacheConfig,
                         boolean retina, boolean selected) {
        super(url, sourceKey);
        this.mapControl = mapControl;
        this.cacheConfig = cacheConfig;
        this.retina = retina;
        this.selected = selected;
    }

    /**
     * 按地址模板生成瓦片地址：{z}级别，{x}列，{y}行
     */
    public String buildUrl(TileIndex tileIndex) {
        return url.replace("{z}", String.valueOf(tileIndex.getLevel()))
                .replace("{x}", String.valueOf(tileIndex.getColumn()))
                .replace("{y}", String.valueOf(tileIndex.getRow()))
                .replace("{2x}", retina ? "@2x" : "");
    }

    public File getCacheFile(TileIndex tileIndex) {
        // The offline copy lives under the directory named by cacheConfig.getName(), at the tile
        // path plus .png.
        return new File(cacheConfig.getName(), tileIndex.getPath() + ".png");
    }

    @Override
    public Tile loadTile(TileCache cache, TileIndex tileIndex, boolean postponeLoad, boolean allowLoad) {
        File file = getCacheFile(tileIndex);
        // 浏览时下载的瓦片存在在线影像浏览缓存中（清除影像缓存清空的目录）
        File browsed = new File(MapSettings.getInstanceNoContext().getMapCacheDir(), tileIndex.getPath() + ".png");
        Bitmap bitmap = null;
        // Only the existence check chooses the file. If the offline file exists but cannot be
        // decoded, the browsing copy is not tried, and the bitmap stays null unless a download
        // follows.
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        } else if (browsed.exists()) {
            bitmap = BitmapFactory.decodeFile(browsed.getAbsolutePath());
        }
        // postponeLoad, or allowLoad set to false, skips the network, so a tile that is not on
        // disk yields null.
        if (bitmap == null && allowLoad && !postponeLoad) {
            byte[] data = HttpDownloader.download(buildUrl(tileIndex));
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    // Only downloaded tiles are written back, and they go to the browsing cache,
                    // never to the offline directory.
                    saveTile(browsed, bitmap);
                }
            }
        }
        // Every call decodes from disk or the network and then puts the result into the memory
        // cache, replacing any entry under the same path.
        return bitmap == null ? null : cache.putTile(tileIndex, bitmap);
    }

    private void saveTile(File file, Bitmap bitmap) {
        try {
            File dir = file.getParentFile();
            // mkdirs creates the directories that the tile path needs. Its result is not checked,
            // so a failure shows up as the FileOutputStream exception, which is logged and
            // dropped.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    @Override
    public TileSource copyWithUrl(String url) {
        // Copies every setting except the URL template.
        return new WebTileSource(mapControl, url, sourceKey, cacheConfig, retina, selected);
    }
}
