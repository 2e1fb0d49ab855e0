/*
 * Callbacks from a LoadTileTask: onTileLoaded when the source returned a tile, and onTaskRetry
 * when it returned null.
 */
package app.map.webtile;

import app.map.tile.TileIndex;

public interface TileListener {
	void onTileLoaded(TileIndex tileIndex);
	void onTaskRetry(LoadTileTask task);
}
