/*
 * Finds the first cached tile layer on the application's map and asks its tile grid for the tile
 * level matching an altitude and screen DPI.
 */
package cn.dradavo.mzldtmodule.util;

import cn.dradavo.mapzone.application.MapzoneApplication;

import app.layer.render.Selectable;
import app.map.tile.CachedTileLayer;
import app.map.tile.TileMatrix;

public class MapScaleHelper {
    public static int currentScale(double altitude, float screenDpi) {

        CachedTileLayer tileLayer = null;

        for (Selectable l : MapzoneApplication.getInstance().getMapControl().getTileLayerManager().getAllLayers()) {
            if (l instanceof CachedTileLayer) {
                tileLayer = (CachedTileLayer) l;
                break;
            }
        }
        // Returns 0 when no cached tile layer exists or it has no grid, so callers cannot tell
        // these cases from a real level 0.
        if (tileLayer == null) {
            return 0;
        }
        TileMatrix matrix = tileLayer.getModel().getGrid();
        if (matrix == null) {
            return 0;
        }
        int level = matrix.getTileIndexAt(altitude, screenDpi);
        return level;
    }
}
