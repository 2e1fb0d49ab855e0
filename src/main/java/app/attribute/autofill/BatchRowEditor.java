/*
 * Deletes a batch of data rows as one undoable step and can put them back. The constructor
 * snapshots every row into a copy that is marked new and keeps the row's geometry. execute and
 * redo clear each row's geometry and delete the row. undo writes each copy's geometry back into
 * the row at the same index and saves it. After each step the map is fitted to or redrawn around
 * the first row's geometry, and undo also refreshes the restored features on the layer named by
 * the first row's table.
 */
package app.attribute.autofill;

import java.util.ArrayList;
import java.util.List;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.TableDefinition;
import com.draderio.undo.UndoableAction;

import app.dataset.geometry.SpatialGeometry;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class BatchRowEditor implements UndoableAction {

    private List<DataRow> rows;
    private List<DataRow> copies;
    private MapControl mapControl;

    public BatchRowEditor(List<DataRow> rows, MapControl mapControl) {
        this.rows = rows;
        // Copies must be taken here, before any delete clears the geometries; undo pairs rows and
        // copies by index, which holds because copyRows walks the list in order.
        this.copies = copyRows(rows);
        this.mapControl = mapControl;
    }

    @Override
    public void execute() {
        try {
            // Read before the loop, because the loop sets each geometry to null and refreshMap
            // would then return without drawing anything.
            SpatialGeometry geo2 = (SpatialGeometry) rows.get(0).getValueObject();
            for (DataRow r : rows) {
                r.setValueObject(null);
                r.delete();
            }
            refreshMap(geo2);
        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    /**
     * 将改造之前的数据行复制一份
     * */
    private List<DataRow> copyRows(List<DataRow> rows  ){
        List<DataRow> oldRows = new ArrayList<DataRow>();
        for (DataRow row : rows) {
            SpatialGeometry geo2 = (SpatialGeometry) row.getValueObject();
            DataRow copyRow = row.copy();
            copyRow.setState(DataRowTypes.RowState.DataRowNew);
            copyRow.setValueObject(geo2);
            oldRows.add(copyRow);
        }
        return oldRows;
    }

    /**
     * 恢复
     */
    @Override
    public void undo() {
        try {
            List<String> pks = new ArrayList<String>();
            for (int i = 0; i < rows.size(); i++) {
                DataRow r = rows.get(i);
                // Each row gets the geometry of its own copy.
                r.setValueObject(copies.get(i).getValueObject());
                r.save();
                pks.add(r.getPrimaryKeyValue());
            }
            TableDefinition layer = DataManager.getInstance()
                    .getLayerByName(rows.get(0).getTableName());
            mapControl.getGeoMap().refreshFeatures(layer, pks);

            SpatialGeometry geo2 = (SpatialGeometry) rows.get(0).getValueObject();
            refreshMap(geo2);

        } catch (Exception e) {
            MapControl.logException(e);
        }
    }


    @Override
    public void redo() {
        try {
            SpatialGeometry geo2 = (SpatialGeometry) rows.get(0).getValueObject();
            for (DataRow r : rows) {
                r.setState(DataRowTypes.RowState.DataRowSaved);
                r.setValueObject(null);
                r.delete();
            }
            refreshMap(geo2);
            mapControl.getGeoMap().submitRender();
        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    /**
     * 刷新地图显示对象
     */
    private void refreshMap(SpatialGeometry geo2) {
        // A null geometry, for example from a first row that holds none, leaves the map as it is;
        // otherwise the map jumps to the geometry only when its envelope lies outside the visible
        // bounds, and does a cached redraw when it is already in view.
        if (geo2 == null)
            return;
        if (!mapControl.getGeoMap().getMapBounds().intersects(geo2.toGeometryData())) {
            mapControl.getGeoMap().fitToGeometry(geo2);
        }
        else{
            mapControl.getGeoMap().reRedrawUseCache();
        }
    }

}
