/*
 * A TileSource backed by a LocalTileSchema. loadTile asks the schema for the bitmap at the tile's
 * row, column and level, stores it in the shared cache and returns the cached Tile.
 */
package app.map.webtile;

import android.graphics.Bitmap;
import android.util.Log;

import app.gis.engine.core.lib.graphics.Tile;
import app.map.tile.LocalTileSchema;
import app.map.tile.TileCache;
import app.map.tile.TileIndex;
import app.map.tile.TileMatrix;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class LocalTileSource extends TileSource{
	TileMatrix provider;

	/**
	 * 构造函数 - 需要指定本地瓦片方案、绘制路径与唯一key
	 * @param sourceKey TileSource唯一key
	 */
	public LocalTileSource(LocalTileSchema schema, String path, String sourceKey) {
		super(path, sourceKey);
		// provider is declared as TileMatrix, but loadTile casts it back to LocalTileSchema;
		// assigning the schema here is what keeps that cast valid.
		provider = schema;
	}
	
	/**
	 * Always returns null, so this source cannot be copied under a new url.
	 */
	public TileSource copyWithUrl(String url) {
		return null;
	}

	/**
	 * 绘制本地瓦片
	 */
	@Override
	public Tile loadTile(TileCache cache, TileIndex tileIndex, boolean postponeLoad, boolean allowLoad) {
		// The log line reports the column as x and the row as y.
		Log.i("MzLocalTileSource",
		String.format("绘制【本地】瓦片level = %d, x = %d, y = %d", Integer.valueOf(tileIndex.level), Integer.valueOf(tileIndex.column), Integer.valueOf(tileIndex.row)));
		Tile tile = null;
		// Any exception from the schema or the cache is logged and null is returned, which
		// LoadTileTask treats as a retry.
		try {
			Bitmap bitmap = ((LocalTileSchema)provider).getTile(tileIndex.getRow(), tileIndex.getColumn(), tileIndex.getLevel());
			tile = cache.putTile(tileIndex, bitmap);
		} catch (Exception e) {
			MapControl.logException(e);
		}
		return tile;
	}

}
