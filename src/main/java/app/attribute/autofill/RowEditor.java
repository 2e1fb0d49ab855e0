/*
 * Undoable change of one row's geometry: the constructor records the row's current geometry,
 * execute and redo store the new one, and undo stores the recorded one, each saving the row.
 */
package app.attribute.autofill;

import com.draderio.layer.config.DataRow;
import com.draderio.undo.UndoableAction;

import app.dataset.geometry.SpatialGeometry;
import app.map.geo.render.GeoMapView;

public class RowEditor implements UndoableAction {
    private DataRow row;
    private SpatialGeometry currentGeometry;
    private SpatialGeometry newGeometry;
    private GeoMapView geoMap;

    public RowEditor(DataRow row, SpatialGeometry geometry, GeoMapView geoMap) {
        this.row = row;
        currentGeometry = (SpatialGeometry) this.row.getValueObject();
        this.newGeometry = geometry;
        this.geoMap = geoMap;
    }

    @Override
    public void redo() {
        row.setValueObject(newGeometry);
        row.save();
        geoMap.reRedrawUseCache();
    }

    @Override
    public void undo() {
        row.setValueObject(currentGeometry);
        row.save();
        geoMap.reRedrawUseCache();
    }

    @Override
    public void execute() {
        // Unlike redo and undo, no map redraw follows this save.
        row.setValueObject(newGeometry);
        row.save();
    }
}
