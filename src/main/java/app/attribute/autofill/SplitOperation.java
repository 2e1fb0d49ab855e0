/*
 * Undoable split of one feature row into the source row plus sub-rows, tied to a line sketch tool
 * and a map control. execute runs auto-fill and the split interceptors before saving the sub-rows
 * and the source row, then runs the after-split interceptors and refreshes the map. undo reloads
 * the stored field values of the rows, deletes the sub-rows and the source, and saves a copy of
 * the source taken at construction, carrying geoAfter. redo deletes that copy and saves the split
 * rows again, with geoBefore on the source. Each of the three catches and logs any exception, so
 * steps done before a failure stay in place.
 */
package app.attribute.autofill;

import android.text.TextUtils;

import app.dataset.feature.DrawFeature;
import app.dataset.geometry.SpatialGeometry;
import app.edit.sketch.LineSketchTool;
import app.sketch.interceptor.Interceptor;
import app.sketch.interceptor.InterceptorManager;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.undo.UndoableAction;

import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class SplitOperation implements UndoableAction {
    private LineSketchTool callback;
    private DataRow sourceRow;
    private DataRow newRow;
    private List<DataRow> subRows = new ArrayList<>();
    private SpatialGeometry geoBefore;
    private SpatialGeometry geoAfter;
    private MapControl mapControl;
    private List<Object> deleteOps;

    public SplitOperation(MapControl gDMapControl, DataRow dataRow, List<DataRow> list,
            SpatialGeometry geo2, SpatialGeometry geo3, LineSketchTool lineSketchTool) {
        this.mapControl = gDMapControl;
        this.sourceRow = dataRow;
        // The copy is taken when the operation is built, so it holds the source row's field values
        // at that moment; undo saves this copy back as a new row.
        this.newRow = dataRow.copy();
        this.newRow.setState(DataRowTypes.RowState.DataRowNew);
        // The list passed in replaces the initial empty list, so the caller and this operation
        // share one list object.
        this.subRows = list;
        this.geoBefore = geo2;
        this.geoAfter = geo3;
        this.callback = lineSketchTool;
    }

    /**
     * Built once and reused by later calls: a single copy of the source row carrying geoAfter and
     * marked deleted, handed to the split interceptors.
     */
    private List<Object> buildDeleteOps() {
        if (deleteOps == null) {
            deleteOps = new ArrayList<>();
            DataRow deleteRow = sourceRow.copy();
            deleteRow.setValueObject(geoAfter);
            deleteRow.setState(DataRowTypes.RowState.DataRowDeleted);
            deleteOps.add(deleteRow);
        }
        return deleteOps;
    }

    @Override
    public void redo() {
        try {
            // Removes the row that undo saved, before the split rows are saved again.
            newRow.delete();

            sourceRow.setValueObject(geoBefore);

            // The sketch tool's extra must be a DrawInfo whose value is a String array with room
            // for two entries plus one per sub-row; a wrong type or a short array throws, is
            // logged, and skips the remaining steps.
            DrawFeature.DrawInfo drawInfo = (DrawFeature.DrawInfo) callback.getExtra();
            String[] args = (String[]) drawInfo.getValue();
            args[0] = sourceRow.getString("mzguid");
            args[1] = sourceRow.getPrimaryKeyValue();
            int i = 2;
            // Each sub-row is saved before its primary key is read into the array, filling slots
            // from index 2 in list order; for example, two sub-rows fill slots 2 and 3.
            for (DataRow subRow : subRows) {
                subRow.save();
                args[i] = subRow.getPrimaryKeyValue();
                i++;
            }

            sourceRow.save();

            refreshGeoMap(geoBefore);
            publishRedo(drawInfo);

            callback.endSketch(null);
        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    @Override
    public void undo() {
        try {
            // Refreshes each sub-row in memory from its stored record, found by pk_uid in the
            // layer of the first sub-row's table, so all sub-rows are looked up in that one table;
            // a row with no stored match keeps its current values.
            if (subRows != null && subRows.size() > 0) {
                TableDefinition layerDef = DataManager.getInstance()
                        .findLayer(subRows.get(0).getTableName());
                for (int i = 0; i < subRows.size(); i++) {
                    DataRow newDataRow = subRows.get(i);
                    String where = "pk_uid='" + newDataRow.getPrimaryKeyValue() + "'";
                    DataRowSet drs = layerDef.queryWhere("*", where);
                    if (drs == null || drs.getRowCount() <= 0) {
                        continue;
                    }

                    // Every field except pk_uid is copied as a string, so the in-memory row keeps
                    // its own key.
                    List<FieldDefinition> fsList0 = layerDef.getFields();
                    for (FieldDefinition fd : fsList0) {
                        if ("pk_uid".equalsIgnoreCase(fd.fieldName)) {
                            continue;
                        }

                        newDataRow.setValue(fd.fieldName, drs.getRow(0).getString(fd.fieldName));

                    }
                }
            }

            TableDefinition layerDef = DataManager.getInstance()
                    .findLayer(sourceRow.getTableName());

            // The source row is refreshed the same way before it is deleted.
            String where = "pk_uid='" + sourceRow.getPrimaryKeyValue() + "'";
            DataRowSet drs = layerDef.queryWhere("*", where);
            if (drs != null && drs.getRowCount() > 0) {
                List<FieldDefinition> fsList0 = layerDef.getFields();
                for (FieldDefinition fd : fsList0) {
                    if ("pk_uid".equalsIgnoreCase(fd.fieldName)) {
                        continue;
                    }

                    sourceRow.setValue(fd.fieldName, drs.getRow(0).getString(fd.fieldName));

                }
            }

            // Deletion comes after the refresh: sub-rows first, then the source.
            for (DataRow subRow : subRows) {
                subRow.delete();
            }
            sourceRow.delete();

            // The construction-time copy gets geoAfter and is saved in place of the deleted rows.
            newRow.setValueObject(geoAfter);

            newRow.save();

            refreshGeoMap(geoAfter);
            callback.cancelSketch(null);
        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    @Override
    public void execute() {
        try {
            // Auto-fill and interceptors run before any row is saved, so changes they make to the
            // in-memory rows are included in the saves below.
            runSplitInterceptorsWithDeletes(subRows, sourceRow, buildDeleteOps());
            for (DataRow subRow : subRows) {
                subRow.save();
            }
            sourceRow.save();
            // The after-split step can clear fields and save the sub-rows again, so it has to
            // follow the saves above.
            runAfterSplitInterceptors(subRows, sourceRow);
            // Uses whatever geometry the source row now holds; a null value skips the refresh.
            refreshGeoMap((SpatialGeometry) sourceRow.getValueObject());
        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    /**
     * Asks the interceptor manager whether the split is allowed, passing the sub-rows followed by
     * the source row; with a null sub-row list only the source is passed.
     */
    public boolean validateSplit() {
        ArrayList<DataRow> dataRows = new ArrayList<>();
        if (subRows != null)
            dataRows.addAll(subRows);
        dataRows.add(sourceRow);
        TableDefinition layerConfig = DataManager.getInstance()
                .getLayerByName(sourceRow.getTableName());
        return InterceptorManager.getInstance().isAllowed(layerConfig, dataRows,
                Interceptor.InterceptorKind.InterceptorSplit);
    }

    /**
     * Move-style check: the first list holds only the source row, the second the sub-rows followed
     * by the source; the debug logs record the table, the source key and the sub-row count.
     */
    public boolean validateSplitAfter() {
        MzLog.logDebug("执行分割beforeEditOperation2方法，表名[" + sourceRow.getTableName() + "]");
        List<DataRow> dataRows = new ArrayList<>();
        dataRows.add(sourceRow);
        MzLog.logDebug("分割受影响的记录主键值[" + sourceRow.getPrimaryKeyName() + "=" + sourceRow.getPrimaryKeyValue()
                + "]");
        ArrayList<DataRow> dataRows1 = new ArrayList<>();
        if (subRows != null) {
            MzLog.logDebug("分割后产生新小班个数count=" + subRows.size());
            dataRows1.addAll(subRows);
        }
        dataRows1.add(sourceRow);
        TableDefinition layerConfig = DataManager.getInstance()
                .getLayerByName(sourceRow.getTableName());
        return InterceptorManager.getInstance().isAllowedMove(layerConfig, dataRows,
                dataRows1, Interceptor.InterceptorKind.InterceptorSplit);
    }

    /**
     * Auto-fill, called with 2, runs on the sub-rows plus the main row before the split
     * interceptors, which receive an empty second list and the delete operations.
     */
    private void runSplitInterceptorsWithDeletes(List<DataRow> newRows, DataRow mainRow,
            List<Object> deleteOperations) {
        ArrayList<DataRow> dataRows = new ArrayList<>();
        ArrayList<DataRow> dataRows1 = new ArrayList<>();
        if (newRows != null) {
            dataRows.addAll(newRows);
        }
        dataRows.add(mainRow);
        TableDefinition layerConfig = DataManager.getInstance()
                .getLayerByName(mainRow.getTableName());
        AutoFillRunner.runAutoFill(this.mapControl, layerConfig, dataRows, 2);
        InterceptorManager.getInstance().applyInterceptors(layerConfig, dataRows, dataRows1, null,
                Interceptor.InterceptorKind.InterceptorSplit, deleteOperations);
    }

    /**
     * After any clearing, the split interceptors run again on the sub-rows plus the main row, this
     * time without delete operations.
     */
    private void runAfterSplitInterceptors(List<DataRow> newRows, DataRow mainRow) {
        TableDefinition layerConfig = DataManager.getInstance()
                .getLayerByName(mainRow.getTableName());
        if (layerConfig.getTableInfo().isSplitClearEnabled()) {
            // JSON array of field names whose values are cleared on the new rows
            String keepfield = layerConfig.getTableInfo().getSplitClearFields();
            // Each listed column that exists on a sub-row is set to an empty string, then every
            // sub-row is saved; with ["a","b"] and a sub-row lacking b, only a is blanked on it.
            // Text that does not parse as JSON prints its trace and clears nothing, but the rows
            // are still saved.
            if (!TextUtils.isEmpty(keepfield)) {
                try {
                    JSONArray ja = new JSONArray(keepfield);
                    for (int i = 0; i < ja.length(); i++) {
                        // A non-string element throws ClassCastException, which is not caught here
                        // and reaches the handler in execute.
                        String columnName = (String) ja.get(i);
                        for (int j = 0; j < newRows.size(); j++) {
                            DataRow dr = newRows.get(j);
                            if (dr.getFieldDef(columnName) != null) {
                                dr.setValue(columnName, "");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < newRows.size(); i++) {
                    DataRow row = newRows.get(i);
                    row.save();
                }
            }
        }
        ArrayList<DataRow> dataRows = new ArrayList<>();
        ArrayList<DataRow> dataRows1 = new ArrayList<>();
        if (newRows != null) {
            dataRows.addAll(newRows);
        }
        dataRows.add(mainRow);
        InterceptorManager.getInstance().applyInterceptors(layerConfig, dataRows, dataRows1, null,
                Interceptor.InterceptorKind.InterceptorSplit);
    }

    /**
     * Zooms to the geometry when it is not fully inside the current map bounds, otherwise only
     * requests a new render; null does nothing.
     */
    private void refreshGeoMap(SpatialGeometry geometryValue) {
        if (geometryValue == null) {
            return;
        }
        if (!mapControl.getGeoMap().getMapBounds().contains(geometryValue.toGeometryData())) {
            mapControl.getGeoMap().fitToGeometry(geometryValue);
        } else {
            mapControl.getGeoMap().submitRender();
        }
    }

    /**
     * Posts only when the info already carries an extra: it is overwritten with "redo" and sent on
     * the default EventBus inside a DrawFeature built with 10.
     */
    private void publishRedo(DrawFeature.DrawInfo info) {
        if (info.extra == null)
            return;
        info.extra = "redo";
        DrawFeature drawFeature = new DrawFeature(10);
        drawFeature.setInfo(info);
        EventBus.getDefault().post(drawFeature);
    }
}
