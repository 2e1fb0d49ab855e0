/*
 * Swaps one list of rows for another in the store as an undoable step. redo deletes the new rows
 * and saves the old ones. undo deletes the old rows and saves the new ones again as new. execute
 * changes no data: it only clears the selection and refreshes the map for the old rows. Each step
 * ends in updateMap, which moves or redraws the map around a first row's geometry and refreshes
 * the listed features.
 */
package app.attribute.autofill;

import java.util.ArrayList;
import java.util.List;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowTypes.RowState;
import com.draderio.layer.config.TableDefinition;
import com.draderio.undo.UndoableAction;

import app.dataset.geometry.SpatialGeometry;
import app.map.geo.render.GeoMapView;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class RowListEditor implements UndoableAction {
    private List<DataRow> oldRows = new ArrayList<DataRow>();
    private List<DataRow> newRows = new ArrayList<DataRow>();
    private MapControl mapControl;

    public RowListEditor(MapControl mapControl, List<DataRow> newRows, List<DataRow> oldRows) {
        this.mapControl = mapControl;
        this.newRows = newRows;
        this.oldRows = oldRows;
        // Needs a non-empty oldRows list: this get(0) fails at once on an empty one, and every
        // later step also reads its first row.
        this.oldRows.get(0).getPrimaryKeyValue();
    }

    @Override
    public void execute() {
        try {
            mapControl.getGeoMap().clearSelection();
            List<String> pks = new ArrayList<String>();
            for (DataRow r : oldRows) {
                pks.add(r.getPrimaryKeyValue());
            }
            updateMap(pks, (SpatialGeometry) oldRows.get(0).getValueObject());
        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    @Override
    public void redo() {
        try {
            for (DataRow r : newRows) {
                r.delete();
            }
            List<String> pks = new ArrayList<String>();
            for (DataRow r : oldRows) {
                r.save();
                pks.add(r.getPrimaryKeyValue());
            }
            updateMap(pks, (SpatialGeometry) oldRows.get(0).getValueObject());
        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    @Override
    public void undo() {
        try {
            for (DataRow r : oldRows) {
                r.delete();
            }

            List<String> pks = new ArrayList<String>();
            SpatialGeometry geo = (SpatialGeometry) newRows.get(0).getValueObject();
            for (DataRow r : newRows) {
                // Each row is reset to new before its save, after redo had deleted it.
                r.setState(RowState.DataRowNew);
                r.save();
                pks.add(r.getPrimaryKeyValue());
            }
            updateMap(pks, geo);
        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    private void updateMap(List<String> pks, SpatialGeometry geo2){
        // When the geometry or its envelope is null the method returns at once, so neither the
        // view nor the listed features are refreshed.
        if (geo2 == null ||  geo2.toGeometryData() == null )
            return;
        GeoMapView geoMap = mapControl.getGeoMap();
        if (!geoMap.getMapBounds().intersects(geo2.toGeometryData())) {
            geoMap.fitToGeometry(geo2);
        }
        else
        {
            mapControl.getGeoMap().reRedrawUseCache();
        }

        DataManager userDataManager = DataManager.getInstance();
        // The layer always comes from the first old row's table, also when pks hold the new rows'
        // keys, so both lists must share one table for the refresh to reach them.
        TableDefinition layer = userDataManager
                .getLayerByName(oldRows.get(0).getTableName());
        mapControl.getGeoMap().refreshFeatures(layer, pks);

    }
}
