/*
 * Builds a tile layer over locally stored tiles: the label serves as both layer key and schema
 * source, and the loaded schema becomes the tile scheme used for levels, ranges and bounds. A
 * LocalTileSource over that schema is wrapped in a TileLoader so the shared TileRequest drawing
 * and request loops can use it.
 */
package app.map.tile;

import android.graphics.Canvas;

import app.dataset.geometry.Envelope;
import app.map.geo.render.Cancelable;
import app.map.webtile.LocalTileSource;
import app.map.webtile.TileLoader;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class OnlineTileLayer extends TileRequest {

    public OnlineTileLayer(TileSource model, MapControl mapControl) {
        initLayer(model.getName(), model.getLabel(), mapControl);
    }

    public void initLayer(String name, String label, MapControl mapControl) {
        this.setLabel(name);
        this.mapControl = mapControl;
        this.key = label;
        // The schema is loaded by the label, so layers with the same label share the same tile
        // layout.
        LocalTileSchema schema = LocalTileSchema.load(label, mapControl);
        tileScheme = schema;
        // 瓷砖服务提供类
        LocalTileSource tileSource = new LocalTileSource(schema, label, label);
        tileDrawer = new TileLoader(tileSource, mapControl);

        // 初始化
        resetLoadedCount();
    }

    @Override
    public void setActive(boolean checked) {

    }

    @Override
    public boolean matchesView() {
        return false;
    }

    @Override
    public Envelope getGeometry() {
        // Without a scheme there is no extent to report.
        if (tileScheme == null) {
            return null;
        }

        // Envelope takes min and max X before min and max Y, so the scheme's bounds are passed in
        // that order.
        return new Envelope(tileScheme.getCoordSystem(), tileScheme.getMinX(), tileScheme.getMaxX(),
                tileScheme.getMinY(), tileScheme.getMaxY());
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapViewport viewport, Cancelable cancelable) {

    }
}
