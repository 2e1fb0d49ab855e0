/*
 * A lazily created singleton that runs on a background thread. It makes sure the project database
 * has the BOUNDARY_POLYGON_PY layer and reads the project's zone code from project.config next to
 * the database file. It then fetches that zone through ZoneClient. If the table has no row for the
 * zone, it saves one and draws the zone geometry as an overlay on the map. Dialogs and map changes
 * are posted to the activity's UI thread. The last fetched Zone is kept in boundaryTable for
 * getBoundaryTable.
 */
package cn.dradavo.mzldtmodule.boundary;

import android.app.Activity;
import android.os.AsyncTask;

import app.dataset.geometry.GeometryType;
import app.dataset.geometry.SpatialGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.SelectableList;
import app.template.DictImporter;
import app.template.LayerDef;
import cn.dradavo.mapzone.activity.StructFieldActivity;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.wiget.offline.DrawOverlay;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import cn.dradavo.mzldtmodule.zone.Zone;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.common.OperationResult;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BoundaryLoader {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static BoundaryLoader instance;
    private Zone boundaryTable;

    /**
     * Touches the ZoneClient singleton so it exists before loadBoundary queries it.
     */
    private BoundaryLoader() {
        ZoneClient.getInstance();
    }

    /**
     * Reads a file named project.config, in any case, from the database's directory. Its
     * "scope_json" value is a string that holds a JSON array. The method returns the first
     * element's "scopeCode". For example, scope_json of [{"scopeCode":"A"}] returns "A". It
     * returns "" for a missing database, no config file, an empty array, a missing key or invalid
     * JSON.
     */
    private String readProjectScopeCode() {
        String dbPath = DataManager.getInstance().getDbPath();
        File dbFile = new File(dbPath);
        if (!dbFile.exists()) {
            return "";
        }
        // listFiles returns null when the directory cannot be read, which the next check handles.
        File[] configFiles = dbFile.getParentFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName().toLowerCase(Locale.ROOT);
                return "project.config".equals(name);
            }
        });
        if (configFiles == null || configFiles.length < 1) {
            return "";
        }
        String projectSettingsString = FileUtils.readFileToString(configFiles[0]);
        try {
            JSONObject jsonObject = new JSONObject(projectSettingsString);
            // getString throws when the key is absent; the catch below then yields "".
            String scopeJson = jsonObject.getString("scope_json");
            JSONArray scopes = new JSONArray(scopeJson);

            if (scopes.length() <= 0) {
                return "";
            } else {
                jsonObject = scopes.getJSONObject(0);
                if (jsonObject.has("scopeCode")) {
                    return jsonObject.getString("scopeCode");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static BoundaryLoader getInstance() {
        if (instance == null) {
            synchronized (BoundaryLoader.class) {
                if (instance == null) {
                    instance = new BoundaryLoader();
                }
            }
        }
        return instance;
    }

    public void loadBoundary(Activity activity, MapControl mapControl) {
        // Returns at once; all work runs on the shared AsyncTask thread pool.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                DataProvider meta = DataManager.getInstance().getMetaProvider();
                // Without a metadata provider there is no open project database, so nothing is
                // done.
                if (meta == null) {
                    return;
                }
                SpatialReference sr = mapControl.getGeoMap().getViewSpatialRef();
                // The table must exist before ensureBoundaryRecord queries and inserts into it.
                createBoundaryLayerIfMissing(activity, mapControl, sr);

                // 读取工程的政区编码
                String zoneCode = readProjectScopeCode();
                MzLog.logInfo("获取打开工程的政区：" + zoneCode + " , 工程名称：" + DataManager.getInstance().getDbName());

                // 读取zoneCode对应的边界
                OperationResult<Zone> result = ZoneClient.getInstance().queryZone(zoneCode, 1);
                // On error a dialog is shown and the run stops. boundaryTable keeps its old value,
                // and the login zone code is not backed up.
                if (result.isError()) {
                    showMessage(result.getMessage(), activity);
                    return;
                }
                boundaryTable = result.getData();
                // The overlay is drawn only when a new row was inserted. A zone already in the
                // table gets no overlay from this call.
                boolean isRecordNew = ensureBoundaryRecord(meta, boundaryTable, sr.getCode());
                if (isRecordNew) {
                    addBoundaryLayer(activity, mapControl, boundaryTable);
                }
                // 备份用户登录信息中的政区code
                LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                // The login info may be null, in which case no backup is written.
                if (loginInfo != null) {
                    MapSettings.getInstanceNoContext().saveString("back_up_zq_code", loginInfo.getZqcode());
                }

            }
        });
    }

    /**
     * The overlay uses the map's view spatial reference and the zone's cached geometry.
     */
    private void addBoundaryLayer(Activity activity, MapControl mapControl, Zone boundaryTable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpatialGeometry geometry = boundaryTable.getCachedGeometry();
                DrawOverlay layer = new DrawOverlay(mapControl, mapControl.getGeoMap().getViewSpatialRef(), false, false);
                layer.addItem(geometry);
                mapControl.addLayer(layer);
            }
        });
    }

    private void showMessage(String message, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showDefaultMessageDialog(activity, message);
            }
        });
    }

    /**
     * 边界表中没有该政区的记录时添加记录，返回是否新增
     */
    private boolean ensureBoundaryRecord(DataProvider meta, Zone boundaryTable, int sr) {
        // The insert goes through the zone's JSON form for the table and the given SRID code.
        if (!hasBoundaryRecord(meta, boundaryTable.getCode())) {

            // 执行添加
            boundaryTable.toJson("BOUNDARY_POLYGON_PY", sr).save();
            return true;
        }
        return false;
    }

    private boolean hasBoundaryRecord(DataProvider meta, String zoneCode) {
        // 转义单引号，避免拼接出错误的SQL
        String safeCode = zoneCode == null ? null : zoneCode.replace("'", "''");
        DataRowSet drs = meta.queryTableInfo("SELECT * FROM BOUNDARY_POLYGON_PY where code=\'" + safeCode + "\'");
        if (drs == null) {
            return false;
        }
        // A null result or zero rows both count as no record, which triggers an insert.
        return 0 < drs.getRowCount();
    }

    /**
     * Imports the layer definition only when the table is missing. In every case, a map layer
     * labelled BOUNDARY_POLYGON_PY is made non-highlightable and inactive. The return value is not
     * used by loadBoundary.
     */
    private boolean createBoundaryLayerIfMissing(Activity activity, MapControl mapControl, SpatialReference sr) {
        boolean isCreated = false;
        if (!DataManager.getInstance().getMetaProvider().getConnection().hasTable("BOUNDARY_POLYGON_PY")) {
            isCreated = true;
            List<FieldDefinition> fields = buildBoundaryFields("BOUNDARY_POLYGON_PY");
            LayerDef layer = new LayerDef("BOUNDARY_POLYGON_PY", "工作边界", sr, GeometryType.GeometryTypePolygon);
            // Sets each field's tableName to the relation id, which is the same table name here.
            setFieldTable(fields, "BOUNDARY_POLYGON_PY");
            layer.setFields(fields);

            DictImporter.importLayerDefault(activity, layer, DataManager.getInstance().getDbPath(), mapControl);
        }

        SelectableList bound = mapControl.getGeoMap().findDataLayerByLabel("BOUNDARY_POLYGON_PY");
        if (bound != null) {
            bound.setHighlightable(false);
            bound.setActive(false);
        }
        return isCreated;
    }

    /**
     * Eight columns: strings of length 250, 255 or 1000, and integers of length 8, all with zero
     * decimals.
     */
    private List<FieldDefinition> buildBoundaryFields(String tableName) {
        List<FieldDefinition> fields = new ArrayList<>();
        fields.add(newField(tableName, "name", "政区名称", DataRowTypes.DbFieldType.DB_FIELDTYPE_STRING, 250, 0));
        fields.add(newField(tableName, "code", "政区code", DataRowTypes.DbFieldType.DB_FIELDTYPE_STRING, 250, 0));
        fields.add(newField(tableName, "id", "政区ID", DataRowTypes.DbFieldType.DB_FIELDTYPE_INTEGER, 8, 0));
        fields.add(newField(tableName, "level", "政区级别", DataRowTypes.DbFieldType.DB_FIELDTYPE_INTEGER, 8, 0));
        fields.add(newField(tableName, "pid", "父级ID", DataRowTypes.DbFieldType.DB_FIELDTYPE_INTEGER, 8, 0));
        fields.add(newField(tableName, "extent", "四至", DataRowTypes.DbFieldType.DB_FIELDTYPE_STRING, 255, 0));
        fields.add(newField(tableName, "center", "中心点", DataRowTypes.DbFieldType.DB_FIELDTYPE_STRING, 255, 0));
        fields.add(newField(tableName, "geojson", "geojson", DataRowTypes.DbFieldType.DB_FIELDTYPE_STRING, 1000, 0));
        return fields;
    }

    /**
     * tableName and tableId are both the table name. fieldType is derived from dbType through
     * StructFieldActivity. Dictionary and code-table settings are left blank.
     */
    private FieldDefinition newField(String tableName, String fieldName, String aliasName, DataRowTypes.DbFieldType dbFieldType, int maxLength, int decimalDigits) {
        FieldDefinition field = new FieldDefinition();
        field.tableName = tableName;
        field.tableId = tableName;
        field.fieldName = fieldName;
        field.aliasName = aliasName;
        field.dbType = dbFieldType;
        field.fieldType = StructFieldActivity.toDbFieldType(dbFieldType);
        field.maxLength = maxLength;
        field.decimalDigits = decimalDigits;
        field.dictionaryFlag = false;
        field.note = "";
        field.codeTablePk = "";
        field.codeTableWhere = "";
        field.setRelationGroup("");
        field.setRelationIndex(0);
        return field;
    }

    private void setFieldTable(List<FieldDefinition> fieldList, String relationId) {
        Iterator<FieldDefinition> iterator = fieldList.iterator();

        while (iterator.hasNext()) {
            FieldDefinition field = iterator.next();
            field.tableName = relationId;
        }

    }

    /**
     * Null until a load has succeeded; it is written from the worker thread.
     */
    public Zone getBoundaryTable() {
        return boundaryTable;
    }
}
