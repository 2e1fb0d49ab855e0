/*
 * Wraps the adding of a batch of rows as an undoable action on the map. execute auto-fills the
 * rows with index 0, runs the add interceptors, saves the resulting rows, runs the add
 * interceptors again, then selects the first row and brings it into view. redo saves the same rows
 * and reselects them; undo deletes them and only moves the view. Because execute may replace the
 * row list, undo and redo act on the interceptor output.
 */
package app.attribute.autofill;

import java.util.ArrayList;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.draderio.undo.UndoableAction;
import app.dataset.geometry.SpatialGeometry;
import app.layer.render.FeatureLayer;
import app.sketch.interceptor.Interceptor;
import app.sketch.interceptor.InterceptorManager;
import listener.CompositeListener;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class AutoFillTask implements UndoableAction {
    /**
     * Replaced in execute by the first interceptor pass's output when that output is non-empty.
     */
    private  ArrayList<DataRow> dataRows;
    private CompositeListener ruleChain;
    private FeatureLayer mapEditor;
    private MapControl mapControl;
    public AutoFillTask(ArrayList<DataRow> dataRows,CompositeListener ruleChain,FeatureLayer mapEditor,MapControl mapControl) {
        this.dataRows=dataRows;
        this.ruleChain = ruleChain;
        this.mapEditor = mapEditor;
        this.mapControl = mapControl;
    }
    /**
     * Saves every row again and reselects the first one; an empty list makes get(0) throw, and the
     * exception is only logged.
     */
    @Override
    public void redo() {
        try {
            if(dataRows!=null){
                for (DataRow row:dataRows) {
                    row.save();
                }
                locateFeature(dataRows.get(0),true);
            }
        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    /**
     * Deletes every row, then clears the selection and moves to the first row without selecting
     * it; a null or empty list throws, and the exception is only logged.
     */
    @Override
    public void undo() {
        try {
            for (int i = 0; i < dataRows.size(); i++) {
                dataRows.get(i).delete();
            }
            locateFeature(dataRows.get(0),false);
        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    @Override
    public void execute() {
        ArrayList<DataRow> executedAddRows = new ArrayList<>();
        handleAdd(mapEditor.getDataset(), dataRows, executedAddRows);
        // If the interceptors put nothing into executedAddRows, the original rows are kept and
        // saved.
        dataRows = executedAddRows.size() == 0 ? dataRows : executedAddRows;
        for (DataRow newRow : dataRows) {
            newRow.save(); // 立即保存当前对象
        }
        ArrayList<DataRow> executedRows = new ArrayList<>();
        handleFeatures(mapEditor.getDataset(), dataRows, executedRows);
        // Unlike undo and redo, execute has no catch, so an empty row list throws out of it here.
        locateFeature(dataRows.get(0),true);
    }
    /**
     * Clears the selection and, when asked, selects the row by primary key and renders. It then
     * fits the map to the geometry when the geometry's data lies outside the current bounds, and
     * otherwise redraws.
     */
    private void locateFeature(DataRow newRow,boolean isSelect){
        SpatialGeometry gv = (SpatialGeometry) newRow.getValueObject();

        // Rows without a SpatialGeometry value are neither selected nor located.
        if (gv == null) return;

        mapControl.getGeoMap().clearSelection(); // 清除之前的选中状态

        if(isSelect){
            mapEditor.addItem(newRow.getPrimaryKeyValue());
            mapControl.getGeoMap().submitRender(); // 刷新地图
        }

        // 图形不在当前范围内时定位到图形
        if (!mapControl.getGeoMap().getMapBounds().contains(gv.toGeometryData())) {

            mapControl.getGeoMap().fitToGeometry(gv);
        } else {
            mapControl.getGeoMap().redraw();
        }
    }

    /**
     * Asks the interceptor manager whether the add is allowed, passing the same list in both
     * collection arguments.
     */
    public boolean checkAdd(TableDefinition tableDefinition, ArrayList<DataRow> addcollection) {
        return InterceptorManager.getInstance().isAllowedMove(tableDefinition, addcollection, addcollection, Interceptor.InterceptorKind.InterceptorAdd);
    }

    public void handleAdd(TableDefinition tableDefinition, ArrayList<DataRow> addCollection, ArrayList<DataRow> executedResult) {

        AutoFillRunner.runAutoFill(mapControl, tableDefinition, addCollection, 0);

        InterceptorManager.getInstance().applyInterceptors(tableDefinition, addCollection, executedResult, ruleChain, Interceptor.InterceptorKind.InterceptorAdd, null);

    }


    public boolean checkFeatures(TableDefinition tableDefinition, ArrayList<DataRow> editcollection) {
        return InterceptorManager.getInstance().isAllowed(tableDefinition, editcollection, Interceptor.InterceptorKind.InterceptorAdd);
    }

    public void handleFeatures(TableDefinition tableDefinition, ArrayList<DataRow> editcollection, ArrayList<DataRow> executedResult) {
        InterceptorManager.getInstance().applyInterceptors(tableDefinition, editcollection, executedResult, ruleChain, Interceptor.InterceptorKind.InterceptorAdd
        );
    }
}
