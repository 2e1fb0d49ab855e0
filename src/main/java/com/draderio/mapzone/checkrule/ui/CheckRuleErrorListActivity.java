/*
 * Lists the rows that a single check rule flagged as errors, in a table whose header and columns
 * come from the rule's display fields. onCreate reads the rule, table name, error display type and
 * filter from the extras, then builds the header and the adapter from the same field names.
 * onResume reloads the rows on a background task every time the screen returns. Tapping a row
 * first offers its primary key to a registered CheckRuleRouter; the default error view opens only
 * when there is no router or the router declines. If the rule's layer cannot be found, loading
 * yields null and the activity closes.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.datacheck.CheckRule;
import com.draderio.datacheck.CheckRuleRouter;
import com.draderio.datacheck.DataCheckLogic;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.task.OperationTask;

import java.util.ArrayList;

/**
 * 质检错误的数据列表页，显示质检规则查询出的错误结果列表
 *
 */
public class CheckRuleErrorListActivity extends MzTitleBarActivity {

    private ListView errorListView;
    private CheckRuleErrorAdapter errorAdapter;
    private CheckRule checkRule;

    private String tableName;

    /**
     * Stays null until the first load completes; the click handler checks it, so taps before then
     * do nothing.
     */
    private ArrayList<DataRow> errorList;
    private int showErrorType;
    private String filter;

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_check_rule_error_list);

        initData();

        initView();
    }

    private void initData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        checkRule = (CheckRule) bundle.getSerializable("checkRule");
        tableName = bundle.getString("tableName");
        showErrorType = bundle.getInt("showErrorType", 0);
        filter = bundle.getString("filter");
    }

    private void initView() {
        TextView tvCheckRuleName = (TextView) findViewById(R.id.tv_check_rule_name_error_list_activity);
        tvCheckRuleName.setText(checkRule.getRuleName());

        // The same array drives both the header and the adapter, so header columns and row cells
        // line up by index.
        String[] fieldNames = getFieldNames(checkRule); //拿到首项义数组，根据数组来作为头部显示
        setupHeader(fieldNames);

        errorListView = (ListView) findViewById(R.id.lv_check_rule_error_list_activity);

        errorAdapter = new CheckRuleErrorAdapter(this, checkRule);
        errorAdapter.setFieldNames(fieldNames);

        errorListView.setAdapter(errorAdapter);
        errorListView.setOnItemClickListener(new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Also ignores any position beyond the loaded list.
                if (errorList != null
                        && errorList.size() > position) {
                    DataRow row = errorList.get(position);

                    // 先看是否自定义了质检错误详情的窗口
                    CheckRuleRouter router = DataCheckLogic.getInstance().getRouter();
                    ArrayList<String> keys = new ArrayList<String>();
                    keys.add(row.getPrimaryKeyValue());
                    // A true return means the router opened its own screen for the key, so the
                    // default view is skipped.
                    if (router != null && router.onRuleOpen(CheckRuleErrorListActivity.this, checkRule, checkRule.getTableName(), keys)) {
                        // 自定义窗口成功了, 直接返回
                        return;
                    } else {
                        // The fallback passes the row's own table name and primary key together
                        // with showErrorType.
                        DataCheckLogic.getInstance().showRuleError(CheckRuleErrorListActivity.this, null, checkRule, row.getTableName(),
                                row.getPrimaryKeyValue(), showErrorType);
                    }
                }
            }
        });
    }

    private void loadErrorList() {
        OperationTask task = new OperationTask(context, "") {

            @Override
            protected void prepare() throws Exception {
                super.prepare();
            }

            @Override
            protected boolean handleResult(Context context, Object result) throws Exception {
                ArrayList<DataRow> data = (ArrayList<DataRow>) result;
                // runOperation returns null only when no layer matches the rule's table.
                if (data == null) { // 找不到规则对应的图层时关闭页面
                    finish();
                    return true;
                }
                errorList = data;

                errorAdapter.setRows(errorList);
                errorAdapter.notifyDataSetChanged();

                return true;
            }

            @Override
            protected ArrayList<DataRow> runOperation() throws Exception {
                // 查询规则对应的图层定义。
                TableDefinition layerCfg = DataManager.getInstance().findLayer(checkRule.getTableName());
                if (layerCfg == null) {
                    return null;
                }
                // Queries through the layer's provider, with tableName and filter from the intent
                // narrowing the rows.
                return checkRule.queryRows(
                        layerCfg.getProviderForTable(), tableName, filter);
            }
        };

        task.execute();
    }

    @Override
    protected void onResume_try() {
        // Reloads on every resume, including the first, so the list shows the current data
        // whenever the screen returns.
        loadErrorList();
    }

    /**
     * Returns the display field names. For "*" it takes the table's fields in definition order,
     * uppercased, skips PK_UID, JOINID, MZGUID and OBJECTID, and stops at 5; for example, fields
     * PK_UID, NAME, AREA give NAME, AREA. Otherwise the string is split on commas without
     * trimming, so "A, B" yields "A" and " B", and an empty string yields one empty name.
     */
    private String[] getFieldNames(CheckRule checkRule) { //获取质检规则 头部显示字段的字段名数组


        String[] result = new String[0]; //声明结果的字段字符串数组实例

        String fields = checkRule.getMetadataFields().trim(); //根据CheckRule 这个实体类拿到 头部显示字段字符串

        if (fields.equals("*")) { //当质检规则声明为 * 时，将此表的字段（除去关键字段，最多5个）显示在列表头部
            TableDefinition layerCfg = DataManager.getInstance().findLayer(
                    checkRule.getTableName()); //寻找到这个图层

            // With "*" and no matching layer, the result is empty, so the list has neither header
            // cells nor row cells.
            if (layerCfg == null) {
                return result;
            }

            ArrayList<FieldDefinition> fieldCfgs = layerCfg.getFields();
            ArrayList<String> list = new ArrayList<String>();

            // 过滤关键字段从定义中，返回结果（字段名）集合
            String noShow = ",PK_UID,JOINID,MZGUID,OBJECTID,";
            for (FieldDefinition fieldCfg : fieldCfgs) {
                String fieldName = fieldCfg.fieldName.toUpperCase();
                if (noShow.contains("," + fieldName + ",")) {
                    continue;
                }

                list.add(fieldName);
                if (list.size() >= 5) {
                    break;
                }
            }

            String[] temp = new String[list.size()];
            temp = list.toArray(temp);
            return temp;
        } else { //如果没有声明*,就按照质检规则的定义解析
            result = fields.split(",");
        }
        return result;
    }

    /**
     * Adds one header cell per field name. Its label is the field definition's toString when both
     * the layer and the field are found, and the raw name otherwise. Width 0 with weight 1 mirrors
     * the adapter's cells.
     */
    private void setupHeader(String[] fieldNames) { //根据字段名，构建表首
        setTitle("质检错误列表");

        String tableName = checkRule.getTableName();

        TableDefinition layerCfg = DataManager.getInstance().findLayer(
                tableName);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.ll_head_title_check_error);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;

        for (String fieldName : fieldNames) {

            TextView tv = new TextView(this);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER);
            tv.setText(formatValue(layerCfg, fieldName));

            // 添加单元格
            headerLayout.addView(tv, params);
        }
    }

    private String formatValue(TableDefinition layerCfg, String value) {
        if (layerCfg != null) {
            FieldDefinition fieldCfg = layerCfg.getField(value);
            if (fieldCfg != null) {
                value = fieldCfg.toString();
            }
        }
        return value;
    }

}
