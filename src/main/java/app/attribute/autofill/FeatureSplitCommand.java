/*
 * Undoable split of one feature row into a reshaped source row plus new rows. execute() runs
 * autofill and the split interceptors with a deleted copy of the original, saves the new rows and
 * the source row, then notifies the interceptors again. undo() first reloads each row's stored
 * attributes and then deletes the new rows and the source row. It then saves a new copy of the
 * source row with the pre-split geometry. redo() removes that copy, restores the split geometry,
 * saves everything again and reports back through the sketch command callback.
 */
package app.attribute.autofill;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import app.dataset.feature.DrawFeature;
import app.dataset.geometry.SpatialGeometry;
import app.edit.sketch.MultiGeometrySketchCommand;
import app.sketch.interceptor.Interceptor;
import app.sketch.interceptor.InterceptorManager;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.undo.UndoableAction;

public class FeatureSplitCommand implements UndoableAction {

    private DataRow sourceRow;

    /**
     * A copy of the source row marked new. undo saves it with the pre-split geometry, and redo
     * deletes it again.
     */
    private DataRow workingRow;

    private SpatialGeometry sourceFeature;

    private SpatialGeometry targetFeature;

    private List<DataRow> rows = new ArrayList<>();

    private MapControl mapControl;
    private MultiGeometrySketchCommand callback;

    public FeatureSplitCommand(MapControl mapControl,
            DataRow row,
            List<DataRow> rows,
            SpatialGeometry feature1,
            SpatialGeometry feature2,
            MultiGeometrySketchCommand callback) {

        this.mapControl = mapControl;
        this.sourceRow = row;

        // The copy is taken before anything is saved, so it carries the source row's values as
        // passed in.
        this.workingRow = this.sourceRow.copy();
        this.workingRow.setState(DataRowTypes.RowState.DataRowNew);

        this.rows = rows;
        this.sourceFeature = feature1;
        this.targetFeature = feature2;
        this.callback = callback;
    }

    @Override
    public void redo() {
        try {

            workingRow.delete();
            sourceRow.setValueObject(sourceFeature);

            // The callback's extra must be a DrawInfo whose value is a String array with at least
            // two slots.
            DrawFeature.DrawInfo drawInfo = (DrawFeature.DrawInfo) callback.getExtra();
            String[] extra = (String[]) drawInfo.getValue();
            // Slot 0 gets the source row's mzguid field and slot 1 its primary key, so the sketch
            // state points at the restored row.
            extra[0] = sourceRow.getString("mzguid");
            extra[1] = sourceRow.getPrimaryKeyValue();

            // insert new rows
            for (DataRow row : rows) {
                // New rows are saved before the source row, matching execute().
                row.save();
            }

            sourceRow.save();
            refreshGeoMap(sourceFeature);

            postRedoEvent(drawInfo);

            // The sketch command is told to revert its edit state once the data is stored.
            this.callback.revertEdit(null);
        } catch (Exception ex) {
            MapControl.logException(ex);
        }
    }

    @Override
    public void undo() {
        try {
            // 将裁剪出来的里面的属性字段（除去主键）全部复原为源数据的属性值
            if ((this.rows != null) && (this.rows.size() > 0)) {
                //循环遍历这些裁剪出来的图斑
                TableDefinition tableDefinition = DataManager.getInstance().findLayer(this.rows.get(0).getTableName());
                for (int i = 0; i < this.rows.size(); i++) {
                    // Each row's full stored record is looked up by pk_uid. Single quotes in the
                    // key are doubled for the SQL literal, so O'1 becomes 'O''1'.
                    DataRow row = this.rows.get(i);
                    //获取源数据的完整属性值
                    DataRowSet drs = tableDefinition.queryWhere("*", "pk_uid='" + String.valueOf(row.getPrimaryKeyValue()).replace("'", "''") + "'");
                    if ((drs != null) && (drs.getRowCount() > 0)) {
                        List<FieldDefinition> fieldDefinitions = tableDefinition.getFields();
                        for (FieldDefinition fieldDefinition : fieldDefinitions) {
                            // pk_uid is skipped, so each row keeps its own key while its other
                            // fields take the stored values. A later redo then saves those values.
                            if ("pk_uid".equalsIgnoreCase(fieldDefinition.fieldName)) {
                                continue;
                            }
                            row.setValue(fieldDefinition.fieldName, drs.getRow(0).getString(fieldDefinition.fieldName));
                        }
                    }
                }
            }

            //源数据的属性也复原
            TableDefinition tableDefinition = DataManager.getInstance().findLayer(this.sourceRow.getTableName());
            // The same reload is applied to the source row. It must happen before the deletes
            // below, or the query finds no record.
            DataRowSet drs = tableDefinition.queryWhere("*", "pk_uid='" + String.valueOf(this.sourceRow.getPrimaryKeyValue()).replace("'", "''") + "'");
            if ((drs != null) && (drs.getRowCount() > 0)) {
                List<FieldDefinition> fieldDefinitions = tableDefinition.getFields();
                for (FieldDefinition fieldDefinition : fieldDefinitions) {
                    if ("pk_uid".equalsIgnoreCase(fieldDefinition.fieldName)) {
                        continue;
                    }
                    this.sourceRow.setValue(fieldDefinition.fieldName, drs.getRow(0).getString(fieldDefinition.fieldName));
                }
            }

            // delete new rows（把新插入的图斑都从数据库删除了）
            for (DataRow row : rows) {
                // The new rows are removed, then the split source row. The original is brought
                // back by saving workingRow.
                row.delete();
            }
            sourceRow.delete();

            // targetFeature is the pre-split shape, and the map is refreshed to it.
            workingRow.setValueObject(targetFeature);
            workingRow.save();
            refreshGeoMap(targetFeature);

            this.callback.undoEdit(null);
        } catch (Exception ex) {
            MapControl.logException(ex);
        }
    }

    @Override
    public void execute() {
        // Autofill and interceptors run before the saves, so values they set on the rows are
        // stored. The operands hold one deleted-state copy of the original.
        try {
            // 拦截器执行
            notifySplitInterceptorsWithResult(rows, sourceRow, buildDeleteOperands());

            // insert new rows
            for (DataRow row : rows) {
                row.save();
            }

            // The source row, now carrying its split geometry, is saved after the new rows.
            sourceRow.save();

            // 拦截器扫尾工作
            notifySplitInterceptors(rows, sourceRow);

            // The map is refreshed to the source row's current geometry. A null geometry skips the
            // refresh.
            refreshGeoMap((SpatialGeometry) sourceRow.getValueObject());
        } catch (Exception ex) {
            MapControl.logException(ex);
        }
    }

    /**
     * 切面触发前置拦截器
     */
    public boolean interceptSplit() {
        // 指定图形
        List<DataRow> selected = new ArrayList<>();
        // Asks the split interceptors whether the new rows plus the source row, which is appended
        // last, are allowed.
        if (rows != null) {
            selected.addAll(rows);
        }
        selected.add(sourceRow);
        // 指定图层
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(sourceRow.getTableName());
        // 触发拦截
        return InterceptorManager.getInstance().isAllowed(tableDefinition, selected, Interceptor.InterceptorKind.InterceptorSplit);
    }

    /**
     * 切面触发前置拦截器
     */
    public boolean interceptSplitRetry() {
        // 指定图形
        List<DataRow> sourceRows = new ArrayList<>();
        // Same check through isAllowedMove, with the source row alone as the row being replaced.
        sourceRows.add(sourceRow);
        List<DataRow> selected = new ArrayList<>();
        if (rows != null) {
            selected.addAll(rows);
        }
        selected.add(sourceRow);
        // 指定图层
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(sourceRow.getTableName());
        // 触发拦截
        return InterceptorManager.getInstance().isAllowedMove(tableDefinition, sourceRows, selected,
                Interceptor.InterceptorKind.InterceptorSplit);
    }

    /**
     * 切面结束回调给拦截器,带操作参数
     */
    private void notifySplitInterceptorsWithResult(List<DataRow> rows, DataRow sourceDataRow, List<Object> operands) {

        // 指定图形
        List<DataRow> selected = new ArrayList<>();
        List<DataRow> newSelected = new ArrayList<>();
        if (rows != null) {
            selected.addAll(rows);
        }
        selected.add(sourceDataRow);
        // 指定图层
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(sourceDataRow.getTableName());

        // Autofill runs on the same selected list before the interceptors, here with operation
        // code 2.
        AutoFillRunner.runAutoFill(mapControl, tableDefinition, selected, 2);

        // 触发拦截
        InterceptorManager.getInstance().applyInterceptors(tableDefinition, selected, newSelected, null,
                Interceptor.InterceptorKind.InterceptorSplit, operands);
    }

    /**
     * 切面结束回调给拦截器
     */
    private void notifySplitInterceptors(List<DataRow> rows, DataRow sourceDataRow) {

        // 指定图形
        List<DataRow> selected = new ArrayList<>();
        List<DataRow> newSelected = new ArrayList<>();
        if (rows != null) {
            selected.addAll(rows);
        }
        selected.add(sourceDataRow);
        // 指定图层
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(sourceDataRow.getTableName());
        // 触发拦截
        InterceptorManager.getInstance().applyInterceptors(tableDefinition, selected, newSelected, null, Interceptor.InterceptorKind.InterceptorSplit);
    }

    private List<Object> cachedOperands;

    /**
     * Built once and reused: a copy of the source row carrying the pre-split geometry and marked
     * deleted, describing the feature the split replaces.
     */
    private List<Object> buildDeleteOperands() {
        if (cachedOperands == null) {
            cachedOperands = new ArrayList<Object>();
            DataRow s = sourceRow.copy();
            s.setValueObject(targetFeature);
            s.setState(DataRowTypes.RowState.DataRowDeleted);
            cachedOperands.add(s);
        }
        return cachedOperands;
    }

    /**
     * Re-renders when the shape's envelope is already in view, otherwise recentres on it. A null
     * shape does nothing.
     */
    private void refreshGeoMap(SpatialGeometry geometry2) {

        if (geometry2 == null) {
            return;
        }

        if (this.mapControl.getGeoMap().getMapBounds().contains(geometry2.getEnvelope())) {
            this.mapControl.getGeoMap().submitRender();
        } else {

            this.mapControl.getGeoMap().centerOnGeometry(geometry2);
        }
    }


    private void postRedoEvent(DrawFeature.DrawInfo drawInfo) {
        // The event is posted only when the DrawInfo has an extra set. That extra is then
        // overwritten with "redo" before the event is sent.
        if (drawInfo.extra == null) {
            return;
        }

        drawInfo.extra = "redo";
        DrawFeature rf = new DrawFeature(10);
        rf.setInfo(drawInfo);
        org.greenrobot.eventbus.EventBus.getDefault().post(rf);
    }


}
