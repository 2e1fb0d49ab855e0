/*
 * Lets the user define a new map layer with a name, an alias, a geometry type and a field list,
 * then creates it in the database at zdbpath. The field list is a static, public list, and
 * onResume_try rebinds the adapter to it each time the screen comes back from StructFieldActivity,
 * which addField opens. The confirm button runs its checks in order and stops at the first
 * failure: name and alias non-empty, a type chosen, the alias unused among data-manager layers and
 * map feature layers, and the table name absent from the current provider. saveLayer then builds a
 * LayerDef with the spatial reference from the intent, imports it and saves the map document. Both
 * the back key and the title-bar back button go through confirmLeave.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.FieldListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.data.provider.SQLiteDataProvider;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.template.DictImporter;
import app.template.LayerDef;
import app.dataset.geometry.GeometryType;
import app.geo.projection.SpatialReference;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.mapzone.document.MapDocumentManager;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 创建图层
 */
public class CreateLayerActivity extends MzTitleBarActivity {
    private EditText layerNameEdit, layerAliasEdit;
    private RadioGroup layerTypeGroup;
    /**
     * Shared across instances because it is static; it is replaced by a new list after each save
     * attempt and cleared in onDestroy_try.
     */
    public static List<FieldDefinition> fieldList = new ArrayList<>();
    private ListView listView;
    private GeometryType geometryType;
    /**
     * Spatial reference code from the intent, -1 when the extra is missing, later passed to
     * SpatialReference.fromCode.
     */
    private int coorsric;
    private String zdbpath;
    private FieldListAdapter adapter;
    /**
     * Stays false until the alias field first gains focus; while false, typing a name copies it
     * into the alias.
     */
    private boolean isaliasedited;

    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing "roads" as the name sets the alias to "roads" until the user has focused the
            // alias field.
            if (!isaliasedited) {
                layerAliasEdit.setText(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnFocusChangeListener aliasFocusListener = new android.view.View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(android.view.View v, boolean hasFocus) {
            if (hasFocus) {
                isaliasedited = hasFocus;
                // The listener removes itself on the first focus, so the flag cannot go back to
                // false while the screen lives.
                layerAliasEdit.setOnFocusChangeListener(null);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener layerTypeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Only the three single-part types can be chosen here; any other id leaves
            // geometryType unchanged.
            if (checkedId == R.id.templayeredit_layertype_point) {//点图层
                geometryType = GeometryType.GeometryTypePoint;
            } else if (checkedId == R.id.templayeredit_layertype_line) {//线图层
                geometryType = GeometryType.GeometryTypePolyline;
            } else if (checkedId == R.id.templayeredit_layertype_polygon) {//面图层
                geometryType = GeometryType.GeometryTypePolygon;
            }
        }
    };

    @Override
    protected boolean keycodeBack() {
        // The back key is handled the same way as the title-bar back button.
        confirmLeave();
        return false;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        this.setContentView(R.layout.activity_templatelayeredit_main);
        setActionInfo("创建图层");
        setTitle("创建图层");
        initData();
        initViews();
    }


    private void initData() {
        MzLog.logDebug("");

        // Starts as Unknown, which the confirm handler rejects until a radio button is picked.
        geometryType = GeometryType.GeometryTypeUnknown;
        coorsric = getIntent().getIntExtra("coorsric", -1);
        zdbpath = getIntent().getStringExtra("zdbpath");
    }

    @Override
    protected void onDestroy_try() throws Exception {
        super.onDestroy_try();
        // Without this clear, the static list would still hold fields the next time the screen
        // opens.
        fieldList.clear();
    }

    private void confirmLeave() {
        MzLog.logDebug("");
        String layername = layerNameEdit.getText().toString().trim();
        String layeralias = layerAliasEdit.getText().toString().trim();
        // Leaves without a prompt only when name and alias are blank and no fields were added;
        // otherwise the user is asked to confirm.
        if (TextUtils.isEmpty(layername) && TextUtils.isEmpty(layeralias) && fieldList.size() <= 0) {
            finish();
        } else {
            DialogUtils.getInstance();
            DialogUtils.showMessageDialogOptional(CreateLayerActivity.this, MapSourceConfig.appName,
                    "图层编辑中，确认要返回吗？", false, new DialogUtils.ClickHandler() {

                        @Override
                        public void onClickListener_try(View v, final Dialog dia) {
                            dia.dismiss();
                            // The dialog is dismissed for either button; only a button other than
                            // cancel closes the screen.
                            if (v.getId() == R.id.dialog_cancel) {
                                return;
                            }
                            finish();

                        }
                    });
        }
    }

    private void checkLayerType() {
        // Runs after initData has set Unknown, so on a fresh screen no case matches and nothing is
        // preselected; multi-part types share the single-part buttons.
        switch (geometryType) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
                layerTypeGroup.check(R.id.templayeredit_layertype_point);
                break;
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                layerTypeGroup.check(R.id.templayeredit_layertype_line);
                break;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                layerTypeGroup.check(R.id.templayeredit_layertype_polygon);
                break;
        }
    }

    private void initViews() {
        MzLog.logDebug("");
        layerNameEdit = (EditText) findViewById(R.id.templayeredit_layername);
        layerAliasEdit = (EditText) findViewById(R.id.templayeredit_layeralias);
        layerTypeGroup = (RadioGroup) findViewById(R.id.templayeredit_layertype);
        listView = (ListView) findViewById(R.id.templayeredit_lv);

        // Called before the listener is attached, so checking a button here cannot change a preset
        // multi-part type into the button's single-part type.
        checkLayerType();

        layerTypeGroup.setOnCheckedChangeListener(layerTypeListener);

        layerNameEdit.addTextChangedListener(nameWatcher);
        layerAliasEdit.setOnFocusChangeListener(aliasFocusListener);

        adapter = new FieldListAdapter(this, fieldList);
        listView.setAdapter(adapter);

        addTextMenuItem("确定", new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                String layername = layerNameEdit.getText().toString().trim();
                String layeralias = layerAliasEdit.getText().toString().trim();

                // Each check shows a toast and returns, so only the first problem found is
                // reported.
                if (TextUtils.isEmpty(layername)) {
                    DialogUtils.getInstance();
                    DialogUtils.showShortToast(CreateLayerActivity.this, "表名不可以为空");
                    return;
                }

                if (TextUtils.isEmpty(layeralias)) {
                    DialogUtils.getInstance();
                    DialogUtils.showShortToast(CreateLayerActivity.this, "表别名不可以为空");
                    return;
                }

                if (geometryType == GeometryType.GeometryTypeUnknown) {
                    DialogUtils.getInstance();
                    DialogUtils.showShortToast(CreateLayerActivity.this, "请选择图层类型");
                    return;
                }

                List<TableDefinition> layerList = DataManager.getInstance().getLayerList();
                for (TableDefinition itfd : layerList) {// 数据库中某个图层
                    String displayName = itfd.getDisplayName();// 图层别名
                    // The alias must exactly match (case-sensitive) an existing display name to be
                    // rejected, so "Roads" and "roads" count as different.
                    if (layeralias.equals(displayName)) {
                        // 创建表时要求表名不同表别名也不能相同
                        DialogUtils.getInstance();
                        DialogUtils.showShortToast(CreateLayerActivity.this,
                                "表別名重复，请修改后再提交");
                        return;
                    }
                }

                // 当前地图中的图层别名也不能重复
                List<Selectable> sers = MapzoneApplication.getInstance().getGeoMap().getLayerList();
                for (Selectable se : sers) {
                    // Only feature layers carry a label to compare; other selectable map layers
                    // are skipped.
                    if (se instanceof FeatureLayer) {
                        final String la = ((FeatureLayer) se).getLabel();
                        if (layeralias.equals(la)) {
                            DialogUtils.getInstance();
                            DialogUtils.showShortToast(CreateLayerActivity.this,
                                    "表別名重复，请修改后再提交");
                            return;
                        }
                    }
                }

                // The table name is checked last, against the tables of the current SQLite
                // provider.
                if (isTableNameExists(layername)) { // 判断 表名是否存在
                    DialogUtils.getInstance();
                    DialogUtils.showShortToast(CreateLayerActivity.this, "表名重复，请修改后再提交");
                    return;
                }

                saveAndFinish(layername, layeralias);

            }
        });

        setBackClickListener(new ViewClickListener() {

            @Override
            public void onClick_try(View view) throws Exception {
                confirmLeave();
            }
        });
    }

    /**
     * 新增
     */
    public void addField(View view) {
        Intent tem = new Intent(this, StructFieldActivity.class);
        tem.putExtra("openStatus", 3);
        startActivity(tem);
    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        // Rebinding here picks up fields added to the static list while this screen was paused.
        adapter.setItems(fieldList);
    }

    private boolean isTableNameExists(String layername) { // 判断 表名是否存在
        SQLiteDataProvider dp = DataManager.getInstance().getCurrentProvider();
        return dp.hasTable(layername);
    }

    private boolean saveLayer(String tableName, String tableDsc) {
        MzLog.logDebug("");
        SpatialReference spatialReference = SpatialReference.fromCode(coorsric);
        LayerDef ld = new LayerDef(tableName, tableDsc, spatialReference, geometryType);
        // Sets each field's tableName to the new table in place before the list goes into the
        // LayerDef.
        assignTableName(fieldList, tableName);
        // 写入到LayerDef
        ld.setFields(fieldList);
        // The LayerDef keeps the old list while the static field gets a new empty one;
        // saveAndFinish restores the old list if creation fails.
        fieldList = new ArrayList<>();

        MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
        // The map document is saved whether or not the import succeeded; only the import result is
        // returned.
        boolean sRet = DictImporter.importLayerDefault(this, ld, zdbpath, mapControl);// 创建
        MapDocumentManager.getInstance(this).saveCurrentMap(mapControl);

        return sRet;
    }

    /**
     * Closes the screen only when creating the layer succeeds; on failure the fields are kept and
     * an error is shown.
     */
    private void saveAndFinish(String tableName, String tableDsc) {
        // Kept in a local variable because saveLayer replaces the static list; on failure the
        // user's fields are put back so they can retry.
        List<FieldDefinition> fields = fieldList;
        if (!saveLayer(tableName, tableDsc)) {
            fieldList = fields;
            DialogUtils.getInstance();
            DialogUtils.showShortToast(CreateLayerActivity.this, "创建图层失败");
            return;
        }
        finish();
    }

    private void assignTableName(List<FieldDefinition> fields, String tableName) {
        for (FieldDefinition fd : fields) {
            fd.tableName = tableName;
        }
    }
}
