/*
 * Shows the non-system fields of one layer table in a drag-and-drop list and lets the user reorder
 * them in a batch mode. The table name and display name come from the launching intent.
 * reloadFields reads the table through DataManager, and filterFields drops the MZAREA, MZLENGTH,
 * PK_UID and MZGUID fields; the resulting list is shared by the fields member and
 * LayerFieldAdapter. The overflow menu opens either the add-field screen or the batch panel. The
 * panel moves selected rows to the top or bottom of the in-memory list, discards moves by
 * reloading, or saves by rewriting the table's field order and issuing one UPDATE that sets each
 * field's I_FIELDID to its new index.
 */
package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.LayerFieldAdapter;
import cn.dradavo.mapzone.wiget.DragDropListView;

import com.draderio.rules.model.TableMetadata;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import cn.dradavo.mapzone.view.BasePopup;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;

/**
 * 图层字段
 */
public class LayerFieldActivity extends MzTitleBarActivity {
    // 要素图层的名称
    private String featureLayerName;
    // 显示要素图层名称的文本视图
    private TextView layerNameView;
    // 字段列表
    public ArrayList<FieldDefinition> fields;
    // 列表视图适配器
    private LayerFieldAdapter adapter;
    /**
     * Key for every DataManager lookup, for the adapter and for StructFieldActivity; when it is
     * empty no adapter is created.
     */
    private String tableName;

    /**
     * 点击事件处理器
     */
    ViewClickListener clickListener = new ViewClickListener() {
        // One listener serves all four batch-panel buttons and dispatches on the view id; it is
        // attached in showBulkOrderPanel.
        @Override
        public void onClick_try(View v) throws Exception {

            if (v.getId() == R.id.bulkorder_zhiding) {
                //置顶
                ArrayList<String> selectedPositions = adapter.getSelectedPositions();
                // Positions arrive as strings and are parsed into indexes into fields. The objects
                // are collected before any removal, so removals cannot shift the indexes still to
                // be read.
                ArrayList<FieldDefinition> selectedFileds = new ArrayList<FieldDefinition>();
                int count = selectedPositions.size();
                for (int i = 0; i < count; ++i) {
                    String position = selectedPositions.get(i);
                    FieldDefinition field = fields.get(Integer.parseInt(position));
                    selectedFileds.add(field);
                }
                // Selected fields keep the order returned by getSelectedPositions. Example: list
                // A,B,C,D with positions "3","1" collects [D,B]; removal leaves A,C, and inserting
                // at 0 and 1 gives D,B,A,C.
                int fieldCount = selectedFileds.size();
                //先删除
                for (int i = 0; i < fieldCount; i++) {
                    FieldDefinition field = selectedFileds.get(i);
                    // remove(Object) matches with equals and drops the first occurrence of each
                    // selected field.
                    fields.remove(field);
                }
                for (int i = 0; i < fieldCount; ++i) {
                    FieldDefinition field = selectedFileds.get(i);
                    //再添加
                    fields.add(i, field);
                }
                // The selection is cleared because the stored positions refer to indexes from
                // before the move.
                adapter.setFields(fields);
                adapter.clearSelectedPositions();
                adapter.notifyDataSetChanged();
            } else if (v.getId() == R.id.bulkorder_zhidi) {
                //置底
                ArrayList<String> selectedPositions = adapter.getSelectedPositions();
                ArrayList<FieldDefinition> selectedFileds = new ArrayList<FieldDefinition>();
                int count = selectedPositions.size();
                for (int i = 0; i < count; ++i) {
                    String position = selectedPositions.get(i);
                    FieldDefinition field = fields.get(Integer.parseInt(position));
                    selectedFileds.add(field);
                }
                int fieldCount = selectedFileds.size();
                //先删除
                for (int i = 0; i < fieldCount; i++) {
                    FieldDefinition field = selectedFileds.get(i);
                    fields.remove(field);
                }
                // Appending keeps the selected fields in selection order at the tail. Example:
                // A,B,C,D with B selected becomes A,C,D,B.
                for (int i = 0; i < fieldCount; ++i) {
                    FieldDefinition field = selectedFileds.get(i);
                    //再添加到末尾
                    fields.add(field);
                }
                adapter.setFields(fields);
                adapter.clearSelectedPositions();
                adapter.notifyDataSetChanged();
            } else if (v.getId() == R.id.bulkorder_cancel) {
                //取消
                findViewById(R.id.ll_feature_name).setVisibility(View.VISIBLE);
                // Hides the panel and restores the normal header.
                findViewById(R.id.ll_bulkorder).setVisibility(View.GONE);

                // Moves only changed the list built by filterFields, so reloading from DataManager
                // discards them.
                fields = reloadFields();
                adapter.setFields(fields);
                adapter.clearSelectedPositions();
                adapter.setSelectMode(false);
                adapter.notifyDataSetChanged();
            } else if (v.getId() == R.id.bulkorder_save) {
                //保存
                TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
                // Each shown field is removed from the table's own list and re-added in display
                // order. Filtered-out system fields therefore stay ahead of them. Example:
                // [PK_UID, A, B] shown as [B, A] becomes [PK_UID, B, A].
                int fieldCount = fields.size();
                for (int i = 0; i < fieldCount; i++) {
                    FieldDefinition field = fields.get(i);
                    table.getFields().remove(field);
                }
                String sqlStr = "";
                for (int i = 0; i < fieldCount; ++i) {
                    FieldDefinition field = fields.get(i);
                    // Names are upper-cased and have quotes doubled before going into the SQL
                    // literal.
                    String fieldName = escapeSqlLiteral(field.fieldName.toUpperCase());
                    table.getFields().add(field);
                    if (TextUtils.isEmpty(sqlStr)) {
                        // Each branch maps a field name to its index as a string. Example: fields
                        // NAME, CODE give WHEN S_FIELDNAME = 'NAME' THEN '0' WHEN S_FIELDNAME =
                        // 'CODE' THEN '1'.
                        sqlStr = " WHEN S_FIELDNAME = '" + fieldName + "' THEN  '" + i + "'";
                    } else {
                        sqlStr += "  WHEN S_FIELDNAME = '" + fieldName + "' THEN  '" + i + "'";
                    }
                }
                // With no shown fields sqlStr stays empty and is passed on unchanged. Otherwise
                // ELSE I_FIELDID leaves the other rows as they are, and the WHERE clause limits
                // the update to this table's rows.
                if (!TextUtils.isEmpty(sqlStr)) {
                    sqlStr = "UPDATE " + TableMetadata.TABLE_NAME + "  SET  I_FIELDID  =  CASE  " + sqlStr + "  ELSE  I_FIELDID END WHERE S_TABLEID =  '" + escapeSqlLiteral(table.getName()) + "'";
                }
                // The finished statement text is handed to the table provider's dropTable method.
                table.getProviderForTable().dropTable(sqlStr);
                // Leaves batch mode and reloads, so the list shows the order as stored.
                findViewById(R.id.ll_feature_name).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_bulkorder).setVisibility(View.GONE);
                //从数据库中重新获取表字段，再刷新UI
                fields = reloadFields();
                adapter.setFields(fields);
                adapter.clearSelectedPositions();
                adapter.setSelectMode(false);
                adapter.notifyDataSetChanged();

            }
        }
    };
    /**
     * 拖拽列表视图
     */
    private DragDropListView listView;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);

        setContentView(R.layout.activity_layer_field);
        setTitle("图层字段");
        setActionInfo("图层字段");
        MzLog.logDebug("LayerFieldActivity，图层字段");
        // 初始化数据
        initData();
        // 初始化视图
        initView();
    }


    @Override
    protected boolean keycodeBack() {
        return false;
    }

    /**
     * 初始化数据
     **/
    private void initData() {
        // 获取意图
        Intent intent = getIntent();
        // 从意图中获取要素图层的名称
        featureLayerName = intent.getStringExtra("FeatureLayerName");
        tableName = intent.getStringExtra("TableName");

        // initData has to run before initView because the adapter is built from this list.
        fields = reloadFields();


        addIconMenuItem(R.drawable.icon_more_bg, new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                showMorePop(v);
            }

        });
    }

    private void showMorePop(View view) {
        ArrayList<Integer> drawables = new ArrayList<>();
        drawables.add(R.drawable.ic_add_menu);
        drawables.add(R.drawable.sort_feature);
        ArrayList<String> names = new ArrayList<>();
        names.add("添加字段");
        names.add("字段排序");
        new BasePopup(LayerFieldActivity.this, view, drawables, names, false, new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of the names list built above.
                switch (position) {
                    case 0:
                        setActionInfo("添加字段");
                        openAddField();
                        break;
                    case 1:
                        setActionInfo("字段排序");
                        showBulkOrderPanel();
                        break;
                }
            }
        });
    }


    /**
     * 初始化视图
     **/
    private void initView() {
        // 获取列表视图
        listView = (DragDropListView) findViewById(R.id.lv_layer_field);
        // Without a table name only a toast is shown and adapter stays null; onResume checks for
        // that case.
        if (!TextUtils.isEmpty(tableName)) {
            // 创建列表视图适配器
            adapter = new LayerFieldAdapter(this, fields, tableName);
            // 设置拖拽适配器
            listView.setDragDropAdapter(adapter);
        } else {
            Toast.makeText(this, "没有获取到表名", Toast.LENGTH_LONG).show();
        }

        // 获取显示要素图层名称的文本视图
        layerNameView = (TextView) findViewById(R.id.tv_layer_name);
        // 设置文本视图的文本
        layerNameView.setText(featureLayerName);
    }

    /**
     * 打开添加字段页面
     **/
    private void openAddField() {
        Intent intent = new Intent(LayerFieldActivity.this, StructFieldActivity.class);
        // The extras carry the open status 1 and this table's name under the keys
        // StructFieldActivity reads.
        intent.putExtra("openStatus", 1);
        intent.putExtra("tableName", tableName);
        startActivity(intent);
    }

    /**
     * 从数据库重新读取表的字段列表，找不到表时保留原列表
     */
    private ArrayList<FieldDefinition> reloadFields() {

        // When the table is not found, fields keeps its previous value; on the first call from
        // initData that value is still null.
        TableDefinition tableDefinition = DataManager.getInstance().findLayer(tableName);
        if (tableDefinition != null) {
            fields = filterFields(tableDefinition);
        }
        return fields;
    }


    /**
     * 显示批量排序面板
     **/
    private void showBulkOrderPanel() {
        // 隐藏要素图层名称视图
        findViewById(R.id.ll_feature_name).setVisibility(View.GONE);
        // 显示批量排序视图
        findViewById(R.id.ll_bulkorder).setVisibility(View.VISIBLE);
        TextView zhiding = (TextView) findViewById(R.id.bulkorder_zhiding);
        TextView zhidi = (TextView) findViewById(R.id.bulkorder_zhidi);
        TextView cancel = (TextView) findViewById(R.id.bulkorder_cancel);
        TextView save = (TextView) findViewById(R.id.bulkorder_save);


        // setOnClickListener replaces any earlier listener, so showing the panel repeatedly does
        // not stack handlers.
        zhiding.setOnClickListener(clickListener);
        zhidi.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);
        save.setOnClickListener(clickListener);

        // Select mode lets rows be checked; both cancel and save switch it off again.
        adapter.setSelectMode(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * 恢复页面
     **/
    @Override
    protected void onResume_try() throws Exception {
        // 没有表名时未创建适配器
        if (adapter != null) {
            // reloadFields also reassigns fields, so the member and the adapter hold the same list
            // after returning from the add-field screen.
            adapter.setFields(reloadFields());
            adapter.notifyDataSetChanged();
        }
        super.onResume_try();
    }

    /**
     * 转义 SQL 字符串常量中的单引号
     */
    private static String escapeSqlLiteral(String value) {
        // A null value becomes an empty string. Example: O'NEIL becomes O''NEIL.
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * 过滤掉系统字段
     */
    private ArrayList<FieldDefinition> filterFields(TableDefinition tableDefinition) {
        ArrayList<FieldDefinition> fields = new ArrayList<>();
        for (FieldDefinition field : tableDefinition.getFields()) {
            // Wrapping the name in commas forces a whole-entry match. AREA becomes ",AREA,", which
            // is not found even though MZAREA contains AREA, and upper-casing makes the test
            // case-insensitive.
            if (!",MZAREA,MZLENGTH,PK_UID,MZGUID,".contains("," + field.fieldName.toUpperCase() + ",")) {
                fields.add(field);
            }
        }
        return fields;
    }

}
