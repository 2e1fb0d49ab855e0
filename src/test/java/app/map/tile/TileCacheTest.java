package app.map.tile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.gis.engine.core.lib.graphics.Tile;

/** Job 11 (tiles): loaded tiles are kept by path, and clearing one level leaves the others. */
@RunWith(RobolectricTestRunner.class)
public class TileCacheTest {

    @Test
    public void putGetAndClearLevel() {
        TileCache.init(RuntimeEnvironment.getApplication(), 4 * 1024 * 1024, true);
        TileCache cache = TileCache.getInstance();
        TileIndex level5 = new TileIndex("osm", 5, 10, 12);
        TileIndex level6 = new TileIndex("osm", 6, 20, 24);
        TileIndex level15 = new TileIndex("osm", 15, 5, 6);

        assertNull(cache.putTile(level5, null));
        Tile tile = cache.putTile(level5, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertTrue(tile.isValid());
        assertTrue(tile.isLoading());
        cache.putTile(level6, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        cache.putTile(level15, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertNotNull(cache.getTile(new TileIndex("osm", 5, 10, 12)));

        cache.clearLevel(5);
        assertNull(cache.getTile(level5));
        assertNotNull(cache.getTile(level6));
        assertNotNull(cache.getTile(level15));
    }
}
