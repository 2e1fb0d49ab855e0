/*
 * Records one geometry edit that reshapes a result row and may clip or remove other rows in the
 * same layer, so it can be run, undone and redone through UndoableAction. execute() runs autofill
 * and the modify interceptors, writes each affected row (saved, or deleted when its new geometry
 * is null), saves the result row, then notifies the interceptors again. undo() deletes the result
 * row and saves a new copy of the source row that carries the pre-edit geometry. It also writes
 * the pre-edit geometries back into the affected rows. redo() reverses that. The lists rows,
 * sourceFeatures and targetFeatures are matched by index, and every method relies on that
 * alignment.
 */
package app.attribute.autofill;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.json.JSONArray;
import org.json.JSONException;

import app.dataset.geometry.SpatialGeometry;
import app.sketch.interceptor.Interceptor;
import app.sketch.interceptor.InterceptorManager;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.TableDefinition;
import com.draderio.undo.UndoableAction;
import com.calvira.dradavo.util.MzLog;

public class FeatureEditCommand implements UndoableAction {

    // 修改前的真实行
    private DataRow sourceRow;

    // 用于绘制过程中缓存的副本
    private DataRow workingRow;

    // 修改后的结果行
    private DataRow targetRow;

    /**
     * sourceFeature is read from the result row's geometry in the constructor, so it holds the
     * edited shape that redo restores. targetFeature is the pre-edit shape that undo puts on
     * workingRow and buildOperands attaches to the source copy.
     */
    private SpatialGeometry sourceFeature; // 修改后
    private SpatialGeometry targetFeature; // 修改前

    /**
     * Affected rows. Entry i pairs with sourceFeatures[i] (its shape after the edit, or null if
     * the edit emptied it) and with targetFeatures[i] (its shape before the edit).
     */
    private List<DataRow> rows;

    // targetFeatures 存储原始的、未修改的做结果图形用
    private List<SpatialGeometry> targetFeatures;

    // sourceFeature 存储修改后的、用户看到的结果图形用
    private List<SpatialGeometry> sourceFeatures;

    private MapControl mapControl;

    public FeatureEditCommand(MapControl mapControl,
                              DataRow row,
                              DataRow row2,
                              SpatialGeometry targetFeature,
                              List<DataRow> rows,
                              List<SpatialGeometry> sourceFeatures,
                              List<SpatialGeometry> targetFeatures) {
        this.mapControl = mapControl;
        this.sourceRow = row;

        // workingRow is a copy marked as a new row. undo saves it to bring the source back as a
        // fresh record after targetRow is deleted, and redo deletes it again.
        this.workingRow = this.sourceRow.copy();
        this.workingRow.setState(DataRowTypes.RowState.DataRowNew);

        this.targetRow = row2;

        // The geometry is captured once, at construction, so redo can put back exactly the shape
        // that execute saved.
        this.sourceFeature = (SpatialGeometry) row2.getValueObject();
        this.targetFeature = targetFeature;

        this.rows = rows;
        this.targetFeatures = targetFeatures;
        this.sourceFeatures = sourceFeatures;
    }

    @Override
    public void redo() {
        try {
            // 删除新增的行
            workingRow.delete();
            // 修改后的图形实例
            targetRow.setValueObject(sourceFeature);

            // Geometries are indexed by row position, so sourceFeatures needs at least rows.size()
            // entries. Otherwise get(i) throws, and the exception is only logged.
            int i = 0;
            for (i = 0; i < rows.size(); i++) {
                DataRow modifiedRow = rows.get(i);
                SpatialGeometry feature = sourceFeatures.get(i);
                modifiedRow.setValueObject(feature);
            }

            // A null new geometry means the edit left nothing of that row, so the row is deleted
            // instead of saved. For example, sourceFeatures [g0, null] saves row 0 and deletes row
            // 1.
            int index = 0;
            for (DataRow dataRow : rows) {
                SpatialGeometry feature = sourceFeatures.get(index);
                index++;
                if (feature == null) {
                    dataRow.delete();
                } else {
                    dataRow.save(); // 图形被裁剪空的情况特殊处理
                }
            }

            // The result row is saved after the affected rows, in the same order as execute().
            targetRow.save();

            refreshGeoMap((SpatialGeometry)targetRow.getValueObject());
            finishEdit(sourceFeature, 1);
        } catch (Exception ex) {
            MapControl.logException(ex);
        }
    }

    /**
     * 撤销修改前的图形
     */
    @Override
    public void undo() {
        // targetRow must be deleted before workingRow is saved. Otherwise the edited result and
        // the restored source would both remain in the layer.
        try {
            // 删除最新的图形。不能只是简单的删除这个图形，还要恢复之前被裁剪的源图形。
            targetRow.delete();
            // 设置修改前的图形实例
            workingRow.setValueObject(targetFeature);

            // 把修改前的图形数据回写到原有被裁剪的图形里面
            int size = targetFeatures.size(); // 修改前的图形的数量
            // Each affected row gets back its pre-edit shape by position. This needs rows.size()
            // >= targetFeatures.size().
            for (int i = 0; i < size; i++) {
                SpatialGeometry feature = targetFeatures.get(i);

                // 按顺序和裁剪前的图形一一对应。
                DataRow dataRow1 = rows.get(i);
                dataRow1.setValueObject(feature);

            }

            // The edit created rows beyond the pre-edit count, so they are removed. Example: 2
            // pre-edit shapes and 3 rows means rows 0 and 1 are restored and row 2 is deleted.
            if (rows.size() > size) {
                // 删除超出修改前数量的行
                for (int i = size; i < rows.size(); i++) {
                    DataRow dataRow1 = rows.get(i);
                    dataRow1.delete();
                }
            }

            // 图形实例保存到数据库
            for (int i = 0; i < size; i++) {
                DataRow dataRow1 = rows.get(i);
                dataRow1.save();
            }
            // workingRow is saved last, holding the pre-edit source geometry set above, and the
            // map is then refreshed to that shape.
            workingRow.save();
            refreshGeoMap((SpatialGeometry)workingRow.getValueObject());
            finishEdit(targetFeature, 0);
        } catch (Exception ex) {
            MapControl.logException(ex);
        }
    }

    // 操作类型：0 撤销，1 重做
    public void finishEdit(SpatialGeometry feature, int operation) {
        throw null;
    }

    /**
     * 执行绘制
     */
    @Override
    public void execute() {
        try {
            // Autofill and interceptors run before anything is saved, so values they put on the
            // rows are written by the saves below. The operands carry pre-edit copies plus the
            // operation code 2.
            notifyInterceptorsWithResult(rows, buildOperands(2));

            int i = 0;
            for (DataRow row : rows) {
                SpatialGeometry feature = sourceFeatures.get(i);
                i++;
                if (feature == null) {
                    row.delete();
                } else {
                    row.save();// 图形被裁剪空的情况特殊处理
                }
            }

            targetRow.save();

            // The after-edit notification runs only once the rows and the result row are stored.
            notifyInterceptorsAfterEdit(rows);
            refreshGeoMap((SpatialGeometry) targetRow.getValueObject());
        } catch (Exception ex) {
            MapControl.logException(ex);
        }
    }

    /**
     * 修面触发前置拦截器
     */
    public boolean interceptModify() {

        // 指定图层
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(targetRow.getTableName());
        // 新增行清空表配置中列出的字段
        if (tableDefinition.getTableInfo().isClearOnModify()) {
            // Only when the layer is configured to clear fields on modify: the configured value is
            // a JSON array of field names to blank.
            String value = tableDefinition.getTableInfo().getClearFieldsJson();
            if (!TextUtils.isEmpty(value)) {
                try {
                    JSONArray jArray = new JSONArray(value);
                    for (int i = 0; i < jArray.length(); i++) {
                        String fieldName = (String) jArray.get(i);
                        for (int j = 0; j < rows.size(); j++) {
                            DataRow dr = rows.get(j);
                            // Only rows still in the new state and owning that field are cleared.
                            // Existing rows keep their values.
                            if (dr.getFieldDef(fieldName) != null
                                    && dr.getState().equals(DataRowTypes.RowState.DataRowNew)) {
                                dr.setValue(fieldName, "");
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed field list is only printed. The interceptor check below still
                    // runs.
                    e.printStackTrace();
                }
            }
        }

        // 指定图形
        List <DataRow> selected = new ArrayList<>();
        if (rows != null) {
            selected.addAll(rows);
        }
        // The check covers every affected row plus the result row, which is appended last.
        selected.add(targetRow);

        // 触发拦截
        return InterceptorManager.getInstance().isAllowed(tableDefinition, selected, Interceptor.InterceptorKind.InterceptorModify);
    }

    /**
     * 修面触发前置拦截器
     */
    public boolean interceptBeforeEdit(List <DataRow> deleteRows) {

        // Logs the rows about to be replaced and asks the interceptors, through isAllowedMove,
        // whether moving from deleteRows to the affected rows plus the result row is allowed.
        MzLog.logDebug("执行修边beforeEditOperation2方法，表名[" + targetRow.getTableName()+"]" );

        // 指定图形
        List <DataRow> selected = new ArrayList<>();
        if (rows != null) {
            selected.addAll(rows);
        }
        selected.add(targetRow);

        StringBuilder pks = new StringBuilder();
        // Joins the primary keys with commas and no trailing separator. For example, keys 5 and 7
        // give "5,7".
        for(int index = 0; index < deleteRows.size(); index++){
            pks.append(deleteRows.get(index).getPrimaryKeyValue());
            if(index != deleteRows.size() - 1){
                pks.append(",");
            }
        }
        MzLog.logDebug("执行修边前受影响的记录主键值:"+targetRow.getPrimaryKeyName()+"["+pks.toString()+"]");
        // The result count is rows.size() + 1, because targetRow was added to selected.
        MzLog.logDebug("执行修边前受影响的记录数count = "+deleteRows.size() +", 修边后的结果记录数count=" + selected.size());

        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(targetRow.getTableName());
        // 触发拦截

        return InterceptorManager.getInstance().isAllowedMove(tableDefinition,deleteRows, selected,Interceptor.InterceptorKind.InterceptorModify);
    }

    /**
     * 修面结束回调给拦截器
     */
    private void notifyInterceptorsAfterEdit(List <DataRow> rows) {

        // 指定图形
        List <DataRow> selected = new ArrayList<>();
        // newSelected stays empty. Here targetRow comes first, ahead of the affected rows, unlike
        // the pre-check methods, which put it last.
        List <DataRow> newSelected = new ArrayList<>();

        selected.add(targetRow);

        if (rows != null) {
            selected.addAll(rows);
        }

        // 指定图层
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(targetRow.getTableName());
        // 触发拦截
        InterceptorManager.getInstance().applyInterceptors(tableDefinition, selected, newSelected, null, Interceptor.InterceptorKind.InterceptorModify);
    }

    /**
     * 修面结束回调给拦截器,带操作参数
     */
    private void notifyInterceptorsWithResult(List<DataRow> rows, List<Object> operands) {

        // 指定图形
        List<DataRow> selected = new ArrayList<>();
        List<DataRow> newSelected = new ArrayList<>();
        selected.add(targetRow);

        // On the same selected list, autofill runs before applyInterceptors, so the interceptors
        // see the autofilled values.
        if (rows != null) {
            selected.addAll(rows);
        }

        // 指定图层
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(targetRow.getTableName());

        // 执行 自动处理
        AutoFillRunner.runAutoFill(mapControl, tableDefinition, selected, 3);

        // 触发拦截
        InterceptorManager.getInstance().applyInterceptors(tableDefinition, selected, newSelected, null,
                Interceptor.InterceptorKind.InterceptorModify, operands);
    }

    /**
     * The first call builds [copy of sourceRow with the pre-edit geometry, one copy per
     * targetFeatures entry with its pre-edit geometry, operateType]. For example, 2 pre-edit
     * shapes give size 4. The copies are taken at that moment.
     */
    private List<Object> buildOperands(int operateType) {
        if (cachedOperands == null) {
            cachedOperands = new ArrayList<Object>();
            DataRow s = sourceRow.copy();
            s.setValueObject(targetFeature);
            cachedOperands.add(s);
            int i = 0;
            for (SpatialGeometry feature : targetFeatures) {
                DataRow dataRow = rows.get(i);
                DataRow copy = dataRow.copy();
                copy.setValueObject(feature);
                cachedOperands.add(copy);
                i++;
            }
            cachedOperands.add(operateType);
        } else {
            // Later calls keep the cached copies and replace only the trailing operation code.
            cachedOperands.remove(cachedOperands.size() - 1);
            cachedOperands.add(operateType);
        }

        return cachedOperands;
    }

    /**
     * Built lazily by buildOperands and reused on every later call. The same list instance is
     * returned each time.
     */
    private List<Object> cachedOperands;

    private void refreshGeoMap(SpatialGeometry geometry2) {

        // A null geometry, for instance when a row was emptied, leaves the map untouched.
        if (geometry2 == null) {
            return;
        }

        // If the shape's envelope already lies inside the visible bounds, a re-render is enough.
        // Otherwise the map is recentred on the shape.
        if (this.mapControl.getGeoMap().getMapBounds().contains(geometry2.getEnvelope())) {
            this.mapControl.getGeoMap().submitRender();
        } else {

            this.mapControl.getGeoMap().centerOnGeometry(geometry2);
        }

    }


}
