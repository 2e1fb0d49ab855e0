/*
 * Turns a sketched geometry into new feature rows on a layer and lets that addition be undone and
 * redone. The constructor takes the source row's geometry through copy() and reprojects the result
 * into the layer's spatial reference. sketch then saves either that geometry as one row or, when
 * multiSketch is set, the single geometry hit on the map split into parts, with one row each.
 * Before saving, rows pass check and add interceptors and auto-fill, and in sketchMode 2 they take
 * matching field values from the source row. Saved rows collect in rows, which undo deletes and
 * redo saves again; the static settings are shared by every instance.
 */
package app.attribute.autofill;

import java.util.ArrayList;
import java.util.List;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.undo.UndoableAction;

import listener.CompositeListener;
import app.sketch.interceptor.Interceptor.InterceptorKind;
import app.sketch.interceptor.InterceptorManager;
import app.sketch.edit.SketchGeometryUtils;
import app.sketch.edit.SketchResultCode;
import app.sketch.edit.SketchType;
import app.gis.layer.Feature;
import app.gis.layer.FeatureCursor;
import app.gis.layer.QueryParams;
import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.map.geometry.SpatialOperations;
import app.geo.projection.SpatialReference;
import app.layer.render.FeatureLayer;
import app.layer.render.HitResult;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class SketchEditor implements UndoableAction {

    private SpatialGeometry feature;                         //草图面临时要素
    private FeatureLayer layer;                        //草图面要素图层
    private MapControl mapControl;
    private String savedPk;                           //拆分面带属性修改，保存PKUID，以便重复保存
    private DataRow sourceRow;                        //拆分面原面属性行
    private List<DataRow> rows;                       //添加到数据库新要素行
    /**
     * Holds the layer's reference once the constructor has reprojected the geometry, otherwise the
     * source geometry's own reference.
     */
    private SpatialReference styleSource;
    private CompositeListener mode;
    /**
     * Field names that are never copied from the source row, compared ignoring case.
     */
    public static ArrayList<String> reservedFields =new ArrayList<>();
    /**
     * Value 2 turns on copying attributes from sourceRow in sketch; it is set through
     * setSketchMode and shared by all instances.
     */
    public static int sketchMode;
    public static boolean multiSketch = false;
    /**
     * When null, or when it returns no fields, queryFields falls back to every field of the source
     * table.
     */
    private static FieldProvider fieldProvider;


    /**
     * 草图面编辑器构造函数
     * @param row         源要素属性行，新要素的属性来自于这个属性行
     * @param layer       操作的图层
     * @param model           录入模式
     */
    public SketchEditor(MapControl mapControl, DataRow row, FeatureLayer layer, SketchType model, CompositeListener mode) {
        this.mapControl = mapControl;
        feature = ((SpatialGeometry) row.getValueObject()).copy();         //复制临时要素
        this.sourceRow = row;     //原面属性行
        styleSource = ((SpatialGeometry) row.getValueObject()).getSpatialReference();
        SpatialReference styleTarget = layer.getSpatialReference();
        // References are compared by identity, so two distinct but equal reference objects still
        // cause a reproject; afterwards styleSource is the layer's reference.
        if (styleSource != styleTarget) {
            SpatialReference.getTransform(styleSource, styleTarget).reproject(feature); //把要素投影到图层投影
            styleSource = styleTarget;
        }
        this.layer = layer;               //操作图层
        this.rows = new ArrayList<>();     //保存数据初始化
        this.mode =mode;
        initReservedFields();
    }


    private void initReservedFields() {
        reservedFields.add("pk_uid");
        reservedFields.add("mzguid");
        reservedFields.add("mzlengh");
        reservedFields.add("mzarea");
        reservedFields.add("geometry");
    }

    @Override
    public void redo() {
        try {
            if (rows != null) {
                for (DataRow r : rows)  {
                    r.save();
                }
                // Shows only the first row, with zoom on; an empty list makes get(0) throw, which
                // the catch only logs.
                showRow(rows.get(0), true);
            }
        } catch (Exception ex) {
            MapControl.logException(ex);
        }
    }

    @Override
    public void undo() {
        try {
            if (rows != null) {
                int rowsCount = rows.size();
                if (rowsCount > 0) {
                    TableDefinition table1 = DataManager.getInstance().findLayer(rows.get(0).getTableName());
                    for (int i = 0; i < rowsCount; i++) {
                        DataRow row = rows.get(i);
                        // Reads back the stored record by pk_uid and copies every field except
                        // pk_uid onto the in-memory row as a string, so the row keeps the stored
                        // values, including any set by auto-fill or interceptors, for a later redo
                        // save.
                        DataRowSet sourceRows = table1.queryWhere("*", "pk_uid='" + row.getPrimaryKeyValue() + "'");
                        if (sourceRows != null && sourceRows.getRowCount() > 0) {
                            for (FieldDefinition field : table1.getFields()) {
                                if (!"pk_uid".equalsIgnoreCase(field.fieldName)) {
                                    row.setValue(field.fieldName, sourceRows.getRow(0).getString(field.fieldName));
                                }
                            }
                        }
                    }
                    for (int i = 0; i < rowsCount; i++) {
                        DataRow row = rows.get(i);
                        row.delete();
                    }
                    // zoom is off here, so nothing is removed from the layer; the map only fits to
                    // or redraws around the first row's geometry.
                    showRow(rows.get(0), false);
                }
            }
        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    /**
     * Empty: the rows are created and saved by sketch, so this action's data change happens there.
     */
    @Override
    public void execute() {

    }

    /**
     * 保存草图要素到数据库
     * @return 保存结果代码
     */
    public int sketch() {
        // Returns a SketchResultCode value: success, SketchBusinessCheckError when an interceptor
        // rejects a row, or SketchLineInvalid when there is not exactly one hit or no part was
        // saved; multiSketch chooses between the map-hit path and the constructor-geometry path.
        if (multiSketch){
            // This local list shadows the field: it holds only the part being checked, while
            // this.rows gathers every saved part.
            ArrayList<DataRow> rows = new ArrayList<>();   //图层要素数据行初始化
            ArrayList<DataRow> aux = new ArrayList<>();    //关联图层数据行初始化
            List<SpatialGeometry> geometries=new ArrayList<>();
            TableDefinition table = layer.getDataset();    //录入图层数据集初始化
            String tableName = table.getName();            //录入图层图层名字

            //只有一个选中对象时，以其图形生成新要素
            List<HitResult> hitResults = mapControl.getGeoMap().findHitResults(0);
            // With zero or several selected objects nothing is saved, and the method returns an
            // invalid result code.
            if (hitResults.size() == 1) {
                SpatialGeometry feature = hitResults.get(0).getGeometry();
                if (feature != null) {
                    {
                        // Neighbouring features are merged in only when auto-calculation is not
                        // enabled for the table.
                        boolean isAutoCalc = SketchGeometryUtils.isAutoCalcEnabled(table);
                        {
                            if (!isAutoCalc) {
                                feature = mergeGeometry(feature);
                            }
                        }
                        // Each area field name that matches a data layer label converts the
                        // geometry to that layer's reference; if several names match, the last one
                        // in the list decides the final reference.
                        String[] tableAreaNames = SketchGeometryUtils.getAreaFieldNames(table).toArray(new String[0]);
                        for (String fieldNames : tableAreaNames) {
                            FeatureLayer targetLayer = mapControl.getGeoMap().findDataLayerByLabel(fieldNames);
                            if (targetLayer != null) {
                                feature = SketchGeometryUtils.convertGeometry(feature, targetLayer.getSpatialReference());
                            }
                        }
                    }
                    if (feature != null) {
                        // Each geometry returned by explodeGeometry becomes its own row; with
                        // three entries, three rows are checked and saved in turn.
                        geometries.addAll(SpatialOperations.explodeGeometry(feature));
                        for(int i=0;i<geometries.size();i++){
                            // Cleared on each pass so the interceptors and auto-fill see only the
                            // current part's row.
                            rows.clear();
                            feature= geometries.get(i);
                            DataRow rowNew = new DataRow(tableName); //添加新要素数据行
                            rowNew.setValueObject(feature);

                            //#region:保存到属性行
                            if(sketchMode==2 && sourceRow!=null){
                                DataManager userDataManager = DataManager.getInstance();
                                TableDefinition td = userDataManager.getLayerByName(tableName);
                                ArrayList<FieldDefinition> fields = td.getFields();
                                ArrayList<FieldDefinition> querysfs = queryFields(sourceRow.getTableName(), tableName);
                                // For each source field that is not reserved, the first target
                                // field with the same name, compared case-sensitively, and the
                                // same type text receives the source value as a string; a source
                                // NAME of a text type fills a target NAME of that type, but not a
                                // target field called name.
                                for (int idx1 = 0; idx1 < querysfs.size(); idx1++) {
                                    FieldDefinition querysfsfield = querysfs.get(idx1);
                                    String fieldNameSrc = querysfsfield.fieldName;
                                    Enum fieldTypeSrc = querysfsfield.fieldType;
                                    if (!isReservedField(fieldNameSrc)) {
                                        for (int idx = 0; idx < fields.size(); idx++) {
                                            FieldDefinition tdfield = fields.get(idx);
                                            String fieldName = tdfield.fieldName;
                                            Enum fieldtype = tdfield.fieldType;
                                            if (fieldNameSrc.equals(fieldName) && fieldTypeSrc.toString().equals(fieldtype.toString())) {
                                                rowNew.setValue(fieldName, sourceRow.getString(fieldName));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            //endregion

                            rows.add(rowNew);
                            if (!runCheckInterceptors(table, rows) || !runAddInterceptors(table, rows)) {    //录入属性前检查是否允许录入
                                // Parts saved before this one are deleted again, as no undo entry is
                                // recorded for a rejected sketch.
                                for (DataRow saved : this.rows) {
                                    saved.delete();
                                }
                                return SketchResultCode.SketchBusinessCheckError.getCode();
                            }
                            // Auto-fill and the add interceptors run on the row before it is
                            // saved; aux is not read again on this path.
                            prepareRows(table, rows, aux);
                            rowNew.save();                      //将要素保存到图层要素属性行中
                            // Only rows that passed the checks and were saved join this.rows, the
                            // list that undo and redo act on.
                            this.rows.add(rowNew);
                        }
                    }
                }

                //region:验证数据合法性
                if (this.rows.size() == 0){
                    return SketchResultCode.SketchLineInvalid.getCode();
                }
                showRow(this.rows.get(0), true);
                //endregion

                runEditInterceptors(table, (ArrayList)this.rows, new ArrayList<DataRow>());
            }
            else {
                // Reached with no hit or with several hits.
                return SketchResultCode.SketchLineInvalid.getCode();
            }
        }
        else {
            ArrayList<DataRow> rows = new ArrayList<DataRow>(); //图层要素数据行初始化
            ArrayList<DataRow> aux = new ArrayList<DataRow>();  //关联图层数据行初始化
            TableDefinition table = layer.getDataset();    //录入图层数据集初始化

            rows.clear();
            aux.clear();

            String tableName = table.getName();            //录入图层图层名字
            DataRow rowNew = new DataRow(tableName); //添加新要素数据行
            // The geometry is the reprojected one prepared in the constructor.
            rowNew.setValueObject(feature);
            rows.add(rowNew);

            //region:如果执行添加验证失败，直接返回事务结果代码

            if (!runCheckInterceptors(table, rows))
                return SketchResultCode.SketchBusinessCheckError.getCode();
            //endregion

            if (!runAddInterceptors(table, rows))    //录入属性前检查是否允许录入
                return SketchResultCode.SketchBusinessCheckError.getCode();

            // prepareRows may put rows into aux; when it does, the first of them replaces rowNew
            // as the row that is saved and recorded.
            prepareRows(table, rows, aux);
            if (aux.size() != 0)
                rowNew = aux.get(0);

            //region:重写属性
            if (savedPk == null) {
                // Runs only on the first call, before any key is known; the fields are matched by
                // the same rules as in the multiSketch path.
                if(sketchMode==2 && sourceRow!=null){
                    DataManager userDataManager = DataManager.getInstance();
                    TableDefinition td = userDataManager.getLayerByName(tableName);
                    ArrayList<FieldDefinition> fields = td.getFields();
                    ArrayList<FieldDefinition> querysfs = queryFields(sourceRow.getTableName(), tableName);
                    for (int idx1 = 0; idx1 < querysfs.size(); idx1++) {
                        FieldDefinition querysfsfield = querysfs.get(idx1);
                        String fieldNameSrc = querysfsfield.fieldName;
                        Enum fieldTypeSrc = querysfsfield.fieldType;
                        if (!isReservedField(fieldNameSrc)) {
                            for (int idx = 0; idx < fields.size(); idx++) {
                                FieldDefinition tdfield = fields.get(idx);
                                String fieldName = tdfield.fieldName;
                                Enum fieldtype = tdfield.fieldType;
                                if (fieldNameSrc.equals(fieldName) && fieldTypeSrc.toString().equals(fieldtype.toString())) {
                                    rowNew.setValue(fieldName, sourceRow.getString(fieldName));
                                    break;
                                }
                            }
                        }
                    }
                }

                rowNew.save();
                // Kept so that a later call of sketch on this editor rewrites the same record
                // instead of adding another.
                savedPk = rowNew.getPrimaryKeyValue();
            }
            else {
                // Later calls skip the attribute copying and save under the remembered key.
                rowNew.setValue("PK_UID", savedPk);
                rowNew.save();
            }
            this.rows.add(rowNew);
            //endregion

            //region:验证数据合法性
            if (this.rows.size() == 0){
                return SketchResultCode.SketchLineInvalid.getCode();
            }
            showRow(this.rows.get(0), true);
            //endregion

            runEditInterceptors(table, (ArrayList)this.rows, new ArrayList<DataRow>());
        }

        // Both paths reach this return only after their rows were saved without any rejection.
        return SketchResultCode.SketchSuccessfull.getCode();
    }

    //将图层中与要素范围相交的要素合并到要素
    private SpatialGeometry mergeGeometry(SpatialGeometry geometry2){
        // Candidates come from querying the layer's source with the geometry's envelope; features
        // that carry no geometry are skipped.
        Envelope env = geometry2.toGeometryData();
        QueryParams parames = new QueryParams("", "", env, -1.0);
        FeatureCursor features = layer.getSource().query(parames, null);
        if (features != null) {
            Feature feature1 = features.nextFeature();
            List<SpatialGeometry> geometries =new ArrayList<SpatialGeometry>();
            List<SpatialGeometry> aroundgeometries =new ArrayList<SpatialGeometry>();
            geometries.add(geometry2);
            while (feature1 != null) {
                SpatialGeometry feature3 = feature1.getGeometry();
                if (feature3 == null) {
                    feature1 = features.nextFeature();
                    continue;
                }
                aroundgeometries.add(feature3);
                feature1 = features.nextFeature();
            }
            features.close();
            // With no neighbours the geometry is returned unchanged; otherwise unionAcross
            // combines the one-item list holding the sketch with all neighbour geometries.
            if(aroundgeometries.size()>0){
                geometry2=SpatialOperations.unionAcross(geometries, aroundgeometries);
            }
        }
        return geometry2;
    }

    private boolean runAddInterceptors(TableDefinition table, ArrayList<DataRow> rows) {
        return InterceptorManager.getInstance().isAllowedMove(table, rows, rows, InterceptorKind.InterceptorAdd);
    }

    private void prepareRows(TableDefinition table, ArrayList<DataRow> rows, ArrayList<DataRow> aux) {
        // Auto-fill runs before the add interceptors, so the interceptors see the auto-filled
        // values.
        AutoFillRunner.runAutoFill(mapControl, table, rows,0);
        InterceptorManager.getInstance().applyInterceptors(table, rows, aux, this.mode, InterceptorKind.InterceptorAdd, null);
    }

    /**
     * Uses the fieldProvider's fields for the source and target table pair; no provider, or a null
     * or empty answer, falls back to all fields of the source table.
     */
    private ArrayList<FieldDefinition>  queryFields(String sourcetable,String targettable){
        ArrayList<FieldDefinition> fields =new ArrayList<FieldDefinition>();
        if (fieldProvider!=null){
            fields=fieldProvider.queryFields(sourcetable,targettable);
        }
        if (fields==null||fields.isEmpty()){
            DataManager userDataManager=DataManager.getInstance();
            TableDefinition td = userDataManager.getLayerByName(sourcetable);
            fields = td.getFields();
        }
        return fields;
    }

    /**
     * Linear search that ignores case, so PK_UID and Geometry both count as reserved.
     */
    private boolean isReservedField(String field) {
        for (int idx = 0; idx < reservedFields.size(); idx++) {
            if (reservedFields.get(idx).equalsIgnoreCase(field)){
                return true;
            }

        }
        return false;
    }

    /**
     * 显示刚才修改的结果
     * @param row 刚才修改的要素所在属性行
     * @param zoom 是否从图层移除该要素并刷新图层
     */
    private void showRow(DataRow row, boolean zoom) {
        // Does nothing for a row without geometry.
        SpatialGeometry geometry = (SpatialGeometry) row.getValueObject();
        if (geometry == null)
            return;

        mapControl.getGeoMap().clearSelection();
        // With zoom on, the row's feature is removed from the layer by primary key and a render is
        // submitted before the view moves.
        if (zoom) {
            layer.removeFeature(row.getPrimaryKeyValue());
            mapControl.getGeoMap().submitRender();
        }

        if (!mapControl.getGeoMap().getMapBounds().intersects(geometry.toGeometryData()))//判断修改的要素是否在当前地图的可视范围
            mapControl.getGeoMap().fitToGeometry(geometry);
        else
            mapControl.getGeoMap().reRedrawUseCache();
    }

    /**
     * 执行添加校验
     */
    private boolean runCheckInterceptors(TableDefinition table, ArrayList<DataRow> rows){
        // Asked before any auto-fill runs, with only the new rows and no associated rows.
        return InterceptorManager.getInstance().isAllowed(table, rows, InterceptorKind.InterceptorAdd);
    }

    /**
     * 执行添加拦截器
     */
    private void runEditInterceptors(TableDefinition table, ArrayList<DataRow> rows, ArrayList<DataRow> aux){
        // Called after the rows were saved, with an empty aux list and without the trailing
        // argument that the call in prepareRows passes.
        InterceptorManager.getInstance().applyInterceptors(table, rows, aux, this.mode, InterceptorKind.InterceptorAdd);
    }


    /**
     * 设置草图插入模式
     */
    public  static void setSketchMode(int sketchModet){
        // Static, so the mode applies to every editor, including ones already created, on their
        // next sketch call.
        sketchMode=sketchModet;
    }

    /**
     * 设置草图编辑是否启用点选创建
     * */
    public static void setMultiSketch(boolean mulit){
        // Static as well: it switches the path that sketch takes on every editor.
        multiSketch=mulit;
    }

    /**
     * 指定获取自动填充的字段信息
     */
    public interface FieldProvider {
        /**
         * Returns the source fields whose values are copied to the target table; null or empty
         * makes queryFields use all source fields.
         */
        ArrayList<FieldDefinition> queryFields(String sourcetable,String targettable);
    }
}
