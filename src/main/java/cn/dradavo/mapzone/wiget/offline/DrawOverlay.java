/*
 * Map overlay for offline-area polygons. Each geometry is reprojected into the map's view spatial
 * reference when it is added or selected. Every geometry is drawn in one outline style, and the
 * selected one is drawn on top in a second style. findItem hit-tests the geometries for tap
 * selection, and every selection change is reported to the single SelectionListener.
 */
package cn.dradavo.mapzone.wiget.offline;

import android.graphics.Canvas;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.map.geometry.SpatialOperations;
import app.geo.projection.SpatialReference;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import app.style.line.OutlinedLineStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * why：【离线面板】离线建图VIew
 */
public class DrawOverlay extends SelectableList {

    /**
     * Synchronized because items may be added while draw iterates; draw holds the list's lock while iterating.
     */
    private List<SpatialGeometry> geometries = Collections.synchronizedList(new ArrayList<SpatialGeometry>());
    /**
     * The spatial reference given at construction, returned as-is by getExtent.
     */
    private SpatialReference coordSystem;
    private MapControl mapControl;
    private SpatialGeometry selected;
    private OutlinedLineStyle normalRenderer;
    private OutlinedLineStyle selectedRenderer;
    private SelectionListener listener;

    public interface SelectionListener {
        void onSelected(SpatialGeometry geo);
    }


    /**
     * Reprojects the geometry in place from its own spatial reference into the map's current view
     * reference. Callers ignore the returned success flag.
     */
    private boolean projectItem(SpatialGeometry item) {
        SpatialReference globSystem = mapControl.getGeoMap().getViewSpatialRef();
        return SpatialReference.getTransform(item.getSpatialReference(), globSystem).reproject(item);
    }


    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * The listener fires on every call, including when the selection is cleared with null.
     */
    public void setSelected(SpatialGeometry item) {
        if (item != null)
            projectItem(item);
        this.selected = item;

        if (listener != null)
            listener.onSelected(this.selected);
    }

    @Override
    public SpatialReference getExtent() {
        return this.coordSystem;
    }

    public SpatialGeometry getSelected() {
        return selected;
    }

    public DrawOverlay(
            MapControl mapControl,
            SpatialReference coordSystem
    ) {
        this(mapControl, coordSystem, true, true);
    }

    public DrawOverlay(
            MapControl mapControl,
            SpatialReference coordSystem,
            boolean intendedFill,
            boolean selectedFill
    ) {
        this.mapControl = mapControl;
        this.coordSystem = coordSystem;

        // Outline width 0.5 with ARGB stroke and fill colours. The fill flags come from the
        // constructor arguments, and the two-argument constructor turns both on.
        normalRenderer = new OutlinedLineStyle(0.5f, 0xff3366cc,
                intendedFill, 0xff1f9baa);

        normalRenderer.setOpacity(100);

        selectedRenderer = new OutlinedLineStyle(0.5f, 0xfff6941d,
                selectedFill, 0xffeb4310);

        selectedRenderer.setOpacity(100);
    }

    @Override
    public void draw(Canvas canvas, MapViewport mapView, Cancelable cancelState) {
        // The selected geometry is skipped here and drawn last so it sits above the rest. It does
        // not have to be in the list at all, as with a freshly sketched polygon.
        synchronized (geometries) {
            for (SpatialGeometry item : geometries) {
                if (item != selected)
                    normalRenderer.drawFeature(item, canvas, mapView);
            }
        }

        if (selected != null)
            selectedRenderer.drawFeature(selected, canvas, mapView);
    }

    public void addItem(SpatialGeometry item) {
        projectItem(item);
        geometries.add(item);
    }

    /**
     * Returns the first geometry in insertion order whose shape intersects the hit box, or null
     * when none does.
     */
    public SpatialGeometry findItem(Envelope hitBox) {
        for (SpatialGeometry item : geometries) {
            if (SpatialOperations.intersectsEnvelope(item, hitBox))
                return item;
        }

        return null;
    }

    @Override
    public Envelope getGeometry() {
        return null;
    }

    @Override
    public boolean matchesView() {
        return false;
    }
}
