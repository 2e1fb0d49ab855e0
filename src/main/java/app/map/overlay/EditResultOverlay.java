/*
 * Keeps a list of freshly saved geometries and draws each one with an area-highlight renderer.
 * Every method that reads or changes the list is synchronized on the overlay, so adds or clears
 * from another thread cannot interleave with a draw pass or a lookup.
 */
package app.map.overlay;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import app.render.overlay.OverlayRenderer;
import app.render.overlay.SymbolStyles;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 刚保存的编辑结果图形：在图层重新查询出来之前显示
 */
public class EditResultOverlay extends SelectableList {

    private final List<SpatialGeometry> geometries = new ArrayList<>();
    private final OverlayRenderer renderer = SymbolStyles.createAreaHighlight();

    public synchronized void addGeometry(SpatialGeometry geometry) {
        geometries.add(geometry);
    }

    public synchronized void clearGeometries() {
        geometries.clear();
    }

    /**
     * @return 已有与该范围相同的图形
     */
    public synchronized boolean containsGeometry(Envelope envelope) {
        // Matches by exact double equality on all four bounds, so an envelope that differs even in
        // the last bit is not found.
        for (SpatialGeometry geometry : geometries) {
            // The envelope is recomputed from each geometry on every call rather than stored.
            Envelope e = geometry.toGeometryData();
            if (e.getXMin() == envelope.getXMin() && e.getXMax() == envelope.getXMax()
                    && e.getYMin() == envelope.getYMin() && e.getYMax() == envelope.getYMax()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void draw(Canvas canvas, MapViewport mapViewport, Cancelable cancelable) {
        for (SpatialGeometry geometry : geometries) {
            renderer.drawFeature(geometry, canvas, mapViewport);
        }
    }

    @Override
    public SpatialReference getExtent() {
        return null;
    }

    @Override
    public boolean matchesView() {
        return true;
    }

    @Override
    public synchronized Envelope getGeometry() {
        // Returns only the first geometry's envelope, not the union of all of them, and null when
        // the list is empty.
        return geometries.isEmpty() ? null : geometries.get(0).toGeometryData();
    }
}
