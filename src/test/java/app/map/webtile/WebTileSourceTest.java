package app.map.webtile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.gis.engine.core.lib.graphics.Tile;
import app.map.tile.TileCache;
import app.map.tile.TileCacheConfig;
import app.map.tile.TileIndex;

/** Job 11 (basemap tiles): a tile in the offline cache folder is shown without the network; the URL template is filled per tile. */
@RunWith(RobolectricTestRunner.class)
public class WebTileSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsCachedTileAndBuildsUrl() throws Exception {
        final File cacheDir = folder.newFolder("offline");
        TileCacheConfig config = new TileCacheConfig() {
            @Override
            public String getName() {
                return cacheDir.getAbsolutePath();
            }
        };
        WebTileSource source = new WebTileSource(null, "http://127.0.0.1/tiles/{z}/{x}/{y}{2x}.png", "osm", config, false, true);
        TileIndex cached = new TileIndex("osm", 3, 4, 5);
        TileIndex missing = new TileIndex("osm", 3, 4, 6);
        assertEquals("http://127.0.0.1/tiles/3/4/5.png", source.buildUrl(cached));

        File file = source.getCacheFile(cached);
        assertTrue(file.getParentFile().mkdirs());
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        TileCache.init(RuntimeEnvironment.getApplication(), 1024 * 1024, true);
        Tile tile = source.loadTile(TileCache.getInstance(), cached, false, false);
        assertNotNull(tile);
        assertTrue(tile.isValid());
        assertNotNull(TileCache.getInstance().getTile(cached));
        assertNull(source.loadTile(TileCache.getInstance(), missing, false, false));
    }
}
