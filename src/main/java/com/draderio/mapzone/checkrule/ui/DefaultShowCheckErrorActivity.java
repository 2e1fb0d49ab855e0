/*
 * Shows one record that failed a check rule as a generated form, with the rule's name above it.
 * loadArguments reads the table name, primary key, rule and rule list from the extras, then sets
 * the key column, the read-only state and the title. onCreate closes the page when the table name
 * or the key is missing. initFormView then builds a grid form whose column count depends on screen
 * width, puts the rule's display fields first, loads the record selected by the primary key and
 * applies the read-only state.
 */
package com.draderio.mapzone.checkrule.ui;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.datacheck.CheckRule;
import com.draderio.grid.cell.CellTable;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.mzform.view.ScrollFormView;
import com.draderio.mapzone.mzform.view.UniFormView;
import com.draderio.sheet.parse.GridLayoutBuilder;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.view.DialogUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 以表单形式显示质检错误数据的页面
 */
public class DefaultShowCheckErrorActivity extends MzTitleBarActivity {

    public String tableName;
    public String primaryKey;
    /**
     * Default key column, replaced by the layer's uid field when setTable finds the layer.
     */
    public String primaryKeyField = "PK_UID";
    public CellTable formData;
    public DataRow currentRecord = null;
    /**
     * 是否是只读模式
     */
    public boolean readOnly;

    /**
     * 质检错误规则
     */
    private ArrayList<CheckRule> checkRuleList;
    public CheckRule checkRule;
    private TextView ruleNameView;

    /**
     * Adds a red locked suffix as HTML only in read-only mode; otherwise the title stays plain
     * text.
     */
    private CharSequence buildTitle(final TableDefinition layerCfg) {

        CharSequence title = layerCfg.toString() + "（质检错误）";
        if (readOnly) {
            title = Html.fromHtml(title + "<font color='red'>(属性已锁定)</font>");
        }
        return title;
    }

    @SuppressWarnings("unchecked")
    private boolean loadArguments() {

        Bundle bundle = getIntent().getExtras();
        tableName = bundle.getString("tableName");
        primaryKey = bundle.getString("PRIMARY_KEY");
        Serializable ruleData = bundle.getSerializable("checkRule");
        Serializable listData = bundle.getSerializable("checkRuleList");
        if (ruleData != null && ruleData instanceof CheckRule) {
            checkRule = (CheckRule) ruleData;
            checkRule.getObjectId();
        }
        if (listData != null && listData instanceof ArrayList<?>) {
            checkRuleList = (ArrayList<CheckRule>) listData;
        }

        // Past this check, both the layer for tableName and checkRule are used directly.
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(primaryKey)) {
            return false;
        }
        setTable(tableName);
        TableDefinition layerCfg = DataManager.getInstance().findLayer(tableName);
        String value = layerCfg.getTableInfo().getDataLock();
        // The table's data-lock value must parse as an integer; 1 makes the form read-only, and
        // any other number leaves it editable.
        readOnly = Integer.valueOf(value) == 1;
        setTitle(buildTitle(layerCfg));
        ruleNameView = (TextView) findViewById(R.id.tv_title_error_check_rule);
        ruleNameView.setText(checkRule.getRuleName());
        if (checkRuleList != null) {
            checkRuleList.size();
        }
        return true;
    }

    public void setTable(String tableName) {

        this.tableName = tableName;

        TableDefinition layerCfg = DataManager.getInstance().findLayer(tableName);
        if (layerCfg != null) {
            primaryKeyField = layerCfg.getUidField();
        }
    }

    /**
     * Only the key value is quoted and escaped: key O'1 with field PK_UID gives PK_UID='O''1'. The
     * field name is used as it stands.
     */
    public String getWhereClause() {
        return primaryKeyField + "=" + DatabaseUtils.sqlEscapeString(primaryKey);
    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    /**
     * Fits as many 300dp columns as the screen width allows, with at least one. For example,
     * 1080px at density 3 gives 1080/900 = 1, and 2560px at density 2 gives 2560/600 = 4.
     */
    public int getColumnCount() {
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density; // 屏幕密度

        int columnWidthPixels = (int) (300 * density);
        return Math.max(1, dm.widthPixels / columnWidthPixels);
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setToolbarVisible(true);// 显示工具栏
        setContentView(R.layout.activity_default_showr_check_error);

        // Without a table name or primary key there is no record to show, so the page closes.
        if (!loadArguments()) {
            finish();
            return;
        }

        initFormView();
    }

    /**
     * Builds the form layout for tableName, with the rule's display fields moved to the front by
     * PriorityFieldFilter.
     */
    protected CellTable createForm() {
        GridLayoutBuilder builder = new GridLayoutBuilder();
        builder.setColumnCount(getColumnCount());

        builder.setItemSource(new PriorityFieldFilter(checkRule.getMetadataFields()));
        formData = builder.parse(tableName);
        return formData;
    }

    public void initFormView() {
        UniFormView form;

        form = ((ScrollFormView) findViewById(R.id.auto_from_view)).getFormView();

        bindForm(form);
    }

    private void bindForm(UniFormView form) {

        form.setContentFitToView(true);
        formData = createForm();
        // A null parse leaves the form empty and only shows a configuration message.
        if (formData == null) {
            DialogUtils.showDefaultMessageDialog(this, "获取表单失败，请检查工程或表单相关的配置。");
            return;
        }

        form.setForm(formData);
        form.loadData(tableName, getWhereClause());

        if (checkRule != null) {
            String field = checkRule.getMetadataFields();
            if (!TextUtils.isEmpty(field)) {
                // Display fields are split on commas as they stand, without trimming.
                form.applyQueryColumns(tableName, field.split(","));
            }
        }
        // currentRecord is only set at the end of an earlier bind, so the form is rebuilt only
        // when binding a second time.
        if (currentRecord != null) {
            form.rebuildForm();
        }
        currentRecord = formData.getCell(tableName, 0);
        // 设置只读模式
        form.setReadOnly(readOnly);
    }

    /**
     * Reorders the default field list so that fields named in the rule come first. Names are
     * compared in lower case with commas around each, so "name" does not match "username". Each
     * match is inserted at index 0, so matches end up in reverse order: fields a, b, c with
     * keywords b,c give c, b, a.
     */
    private class PriorityFieldFilter extends GridLayoutBuilder.DefaultItemSource {

        private final String keywords;

        public PriorityFieldFilter(String fieldNames) {
            keywords = "," + fieldNames.toLowerCase() + ",";
        }

        @Override
        public ArrayList<FieldDefinition> fetchItems(String layerName) {
            ArrayList<FieldDefinition> items = super.fetchItems(layerName);
            ArrayList<FieldDefinition> mainItems = new ArrayList<>();

            for (FieldDefinition item : items) {
                String fieldName = item.fieldName.toLowerCase();
                if (keywords.contains("," + fieldName + ",")) {
                    mainItems.add(0, item);
                } else {
                    mainItems.add(item);
                }
            }
            return mainItems;
        }
    }

}
