/*
 * Shows a table screen whose layout comes from a table config looked up by the intent's
 * "excel_id", filled with records that a subclass returns from queryRecords. onCreate_try reads
 * the intent and config, sets the layout, adds toolbar items for type 1 configs and finds the
 * ExcelView; each resume then queries in the background and rebuilds the adapter. Type 2 and 3
 * configs get a TableGridView, while type 1 configs, cast to CrossTable, get a RelationGridAdapter
 * whose row and column keys come from the records or from the jcSetting range. jcSetting is read
 * from and written to the "data" SharedPreferences as JSON, and a setting saved from the dialog
 * makes later adapter builds take their keys from it.
 */
package com.lorvetec.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lorvetec.common.R;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.excel.listener.DictionaryProvider;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.excel.view.ExcelListener;
import com.lorvetec.common.excel.view.ExcelView;
import com.lorvetec.common.form2.CaseInsensitiveJson;
import com.lorvetec.common.excel.adapter.GridAdapter;
import com.lorvetec.common.excel.adapter.RelationGridAdapter;
import com.lorvetec.common.excel.adapter.TableGridView;
import com.lorvetec.common.excel.config.CrossTable;
import com.lorvetec.common.excel.config.ExcelConfig;
import com.lorvetec.common.excel.config.GroupTable;
import com.lorvetec.common.excel.config.TableConfigManager;
import com.lorvetec.common.excel.config.ValueRange;
import com.lorvetec.common.diameter.setting.DiameterSettingDialog;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.ViewItem;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Excel表格类
 */
public abstract class BaseExcelActivity extends MzTitleBarActivity implements DictionaryProvider, ExcelListener {
    private ExcelView excelView;
    /**
     * Taken from the "excel_id" extra and used only to look up config in TableConfigManager.
     */
    private String excelId;
    private ExcelConfig config;
    /**
     * Passed unchanged to queryRecords on every load.
     */
    private String dataParams;
    /**
     * Result of the latest background query; while it is null the adapter is built without rows.
     */
    private List<RecordModel> records;
    /**
     * Page size handed to each TableGridView.
     */
    private int pageSize = 50;
    private List<String> codes;
    private GridAdapter adapter;
    /**
     * Current range setting for type 1 tables, first read from preferences in initData and
     * replaced whenever the dialog saves.
     */
    private ValueRange jcSetting;
    /**
     * Becomes true only after the setting dialog saves; from then on createSelectAdapter takes its
     * keys from jcSetting instead of from the records.
     */
    private boolean hasLoadedRecords = false;

    /**
     * The query runs off the main thread and the adapter is rebuilt on the main thread, unless the
     * screen is closing by then. It runs on every resume, so returning to the screen reloads the
     * records.
     */
    private void loadData() {
        new AsyncTask<Object, Object, List<RecordModel>>() {
            @Override
            protected void onPostExecute(List<RecordModel> result) {
                // The activity may have closed while the query ran, so the result is dropped
                // rather than applied to a finished screen.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                records = result;
                setupAdapter();
            }

            @Override
            protected List<RecordModel> doInBackground(Object... params) {
                return queryRecords(config, dataParams);
            }
        }.execute();
    }

    /**
     * 构建数据显示表格
     */
    private void setupAdapter() {
        // A new adapter is built on every call, so calling this again after jcSetting changes
        // picks up the new keys.
        this.adapter = createAdapter(this);
        if (this.adapter == null) {
            showToast("表格配置错误：请检查表格类型配置是否正确。");
            return;
        }
        this.adapter.setDictProvider(this);
        this.adapter.setTouchListener(this);

        // Null records still get an adapter attached to the view, just without rows.
        if (this.records != null) {
            this.adapter.setRows(this.records);
        }
        this.excelView.setAdapter(adapter);
    }

    private DiameterSettingDialog.SettingCallback loadCallback = new DiameterSettingDialog.SettingCallback() {
        @Override
        public boolean isSaveBlocked(ValueRange vr) {
            // Never blocks saving.
            return false;
        }

        @Override
        public void onSettingSaved(ValueRange vr) {
            // Persists first, then sets the flag and keeps the range, so the rebuild below takes
            // the hasLoadedRecords branch in createSelectAdapter.
            saveJcSetting(vr);
            hasLoadedRecords = true;
            jcSetting = vr;
            // Only a relation adapter depends on the range; any other adapter is left as it is.
            if (adapter instanceof RelationGridAdapter) {
                setupAdapter();
            }
        }
    };

    private void startLoader() {
        // Only cross tables have a header dictionary to pick from; for any other config nothing is
        // shown.
        if (config instanceof CrossTable) {
            CrossTable crossTable = (CrossTable) config;
            String rule = crossTable.getHeaderField().getDictName();
            // The header field's dictionary name selects the code tree the dialog offers, and the
            // dialog starts from the current jcSetting.
            CodeTree tree = findDictionary(rule, "");
            DiameterSettingDialog dialog = new DiameterSettingDialog(this, tree, jcSetting);
            dialog.setCallback(loadCallback);

            dialog.show();
        }
    }

    private ViewClickListener toolbarClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // Each tag is a ViewItem whose type is one of the ids added in initToolbarItems.
            ViewItem vi = (ViewItem) v.getTag();
            v.setEnabled(false);
            // The three span cases act only when the current adapter is a RelationGridAdapter,
            // setting span count 0, 1 and 2 respectively.
            switch (vi.getType()) {
                case 100000: //检尺设置
                    startLoader();
                    break;
                case 100001: //加株
                    if (adapter instanceof RelationGridAdapter) {
                        RelationGridAdapter ra = (RelationGridAdapter) adapter;
                        ra.setSpanCount(0);
                    }
                    break;
                case 100002: //减株
                    if (adapter instanceof RelationGridAdapter) {
                        RelationGridAdapter ra = (RelationGridAdapter) adapter;
                        ra.setSpanCount(1);
                    }
                    break;
                case 100003: //输入
                    if (adapter instanceof RelationGridAdapter) {
                        RelationGridAdapter ra = (RelationGridAdapter) adapter;
                        ra.setSpanCount(2);
                    }
            }
            v.setEnabled(true);
        }
    };

    /**
     * 获得intent参数
     */
    protected void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // Either extra may be absent; a missing or unknown id leaves config null, which makes
        // initView show an error and onResume skip loading.
        this.excelId = intent.getStringExtra("excel_id");
        this.dataParams = intent.getStringExtra("dataParams");
        this.config = TableConfigManager.getInstance().getTable(this.excelId);
        if (this.config == null) {
            return;
        }
        // Only type 1 tables use the range setting, so only they read it from preferences.
        if (this.config.getType() == 1) {
            this.jcSetting = getRealScreenHeight();
        }
        //设置标题
        setTitle(config.getTitle());
    }

    /**
     * 查询记录
     *
     * @param config
     * @param dataParams
     * @return
     */
    protected abstract List<RecordModel> queryRecords(ExcelConfig config, String dataParams);

    protected void initView() {
        // Without a config excelView stays null; onResume checks config as well, so the view is
        // not used in that case.
        if (config == null) {
            showToast("表格初始化失败：未获取到表格配置文件。");
            return;
        }
        //加载动态表格
        excelView = (ExcelView) findViewById(R.id.excel_view);

    }

    /**
     * Returns an empty ValueRange unless preferences hold a "jcSetting" JSON with positive min_jj,
     * max_jj and spacing and a non-empty codes string; any parse error also falls back to the
     * empty range. Example: min_jj 6, max_jj 40, spacing 2, codes "a,b" gives a range 6 to 40 with
     * step 2 and values [a, b]; spacing 0 gives the empty range.
     */
    protected ValueRange getRealScreenHeight() {
        ValueRange vr = new ValueRange();
        try {
            SharedPreferences prefs = getSharedPreferences("data", MODE_PRIVATE);
            String settingValue = prefs.getString("jcSetting", "");
            if (!TextUtils.isEmpty(settingValue)) {
                JSONObject settings = new JSONObject(settingValue);
                CaseInsensitiveJson json = new CaseInsensitiveJson(settings);
                int min = json.optIntOrDefault("min_jj", 0);
                int max = json.optIntOrDefault("max_jj", 0);
                int step = json.optIntOrDefault("spacing", 0);
                String values = json.optString("codes", "");
                if (max > 0 && min > 0 && step > 0 && !TextUtils.isEmpty(values)) {
                    ArrayList<String> list = new ArrayList<>(Arrays.asList(values.split(",")));
                    vr = new ValueRange(min, max, step, list);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vr;
    }

    /**
     * Returns the codes field as it stands; createCommonAdapter passes it on to TableGridView.
     */
    public List<String> refreshMenu() {
        return this.codes;
    }


    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);

        // initData must run before the layout and toolbar are built, since initToolbarItems and
        // initView both read config.
        initData();

        setContentView(R.layout.activity_excel);
        //创建工具栏菜单
        initToolbarItems();
        initView();
    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        if (this.config != null) {
            // Runs on every resume, including the first one after onCreate_try.
            loadData();
        }
    }

    protected void initToolbarItems() {
        // Toolbar items exist only for type 1 configs; their ids are the cases switched on in
        // toolbarClickListener.
        if (this.config != null && this.config.getType() == 1) {
            List<ViewItem> menuList = new ArrayList<>();
            menuList.add(new ViewItem(100000, "检尺设置", toolbarClickListener));
            menuList.add(new ViewItem(100001, "加株", toolbarClickListener));
            menuList.add(new ViewItem(100002, "减株", toolbarClickListener));
            menuList.add(new ViewItem(100003, "输入", toolbarClickListener));
            addMenuItems(menuList);
        }
    }

    private void showToast(String message) {
        DialogUtils.showDefaultMessageDialog(this, message);
    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    public GridAdapter createAdapter(Context context) {
        // Types 2 and 3 share the common grid, type 1 assumes the config is a CrossTable, and any
        // other type returns null, which setupAdapter reports as a configuration error.
        switch (this.config.getType()) {
            case 2:
                return createCommonAdapter(context);
            case 3:
                return createCommonAdapter(context);
            case 1:
                CrossTable table = (CrossTable) this.config;
                return createSelectAdapter(context, table);
        }
        return null;
    }

    /**
     * 创建普通表格显示
     *
     * @param context
     * @return
     */
    protected GridAdapter createCommonAdapter(Context context) {
        List<String> codes = refreshMenu();
        // The cast assumes type 2 and 3 configs are GroupTable instances.
        TableGridView grid = new TableGridView(context, (GroupTable) this.config, pageSize, codes);
        return grid;
    }

    /**
     * Row keys: with no records, or for a non-cross config, the saved range expanded; otherwise
     * every second integer from the smallest to the largest value-field value. Example: values
     * "10.7", "14" and "12" truncate to 10, 14 and 12, giving "10", "12", "14".
     */
    private List<String> buildCodes(List<RecordModel> records) {
        List<String> result = new ArrayList<>();
        if (records == null || records.isEmpty() || !(this.config instanceof CrossTable)) {
            result = jcSetting.expandRange();
        } else {
            int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
            CrossTable ct = (CrossTable) this.config;
            String field = ct.getValueField().getFieldName();
            for (RecordModel item : records) {
                // Missing or non-numeric values count as 0, which can pull min down to 0.
                int value = getRowValueAsInt(item, field);
                if (value < min) {
                    min = value;
                }
                if (value > max) {
                    max = value;
                }
            }
            // Steps by 2 from the minimum, so when max minus min is odd the largest value itself
            // is not added: 10 to 13 yields "10" and "12".
            while (min <= max) {
                result.add(Integer.toString(min));
                min += 2;
            }
        }
        return result;
    }

    /**
     * 创建关联表格显示
     *
     * @param context
     * @return
     */
    protected RelationGridAdapter createSelectAdapter(Context context, CrossTable config) {
        RelationGridAdapter selectAdapter = new RelationGridAdapter(context, config);
        final List<String> columnKeys;
        if (hasLoadedRecords) {
            selectAdapter.setRowKeys(jcSetting.expandRange());
            selectAdapter.setColumnKeys(jcSetting.getValues());
        } else if (this.records != null) {
            columnKeys = extractValues(this.records, this.jcSetting);
            if (columnKeys == null || columnKeys.isEmpty()) {
                startLoader();
            } else {
                List<String> rowKeys = buildCodes(this.records);
                selectAdapter.setRowKeys(rowKeys);
                selectAdapter.setColumnKeys(columnKeys);
            }
        }
        return selectAdapter;
    }


    /**
     * Parses as a double and truncates toward zero, so "12.9" gives 12 and "-1.5" gives -1; empty
     * or unparsable text gives 0.
     */
    private int getRowValueAsInt(RecordModel row, String rowField) {
        String dValue = row.getValue(rowField);
        try {
            if (!TextUtils.isEmpty(dValue)) {
                double val = Double.parseDouble(dValue);
                return (int) val;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * With no records, falls back to the range's values, or null when it has none; otherwise
     * collects the header field's values in first-seen order without duplicates, so "A", "B", "A"
     * gives [A, B]. Null is also returned when config is not a CrossTable or its header field name
     * is empty.
     */
    private List<String> extractValues(List<RecordModel> records, ValueRange range) {
        List<String> list = new ArrayList<String>();
        if (records == null || records.isEmpty()) {
            if (range.isEmptyValues()) {
                return null;
            }
            list = range.getValues();
        } else {
            String field = "";
            if (this.config instanceof CrossTable) {
                CrossTable ts = (CrossTable) this.config;
                field = ts.getHeaderField().getFieldName();
            }
            if (TextUtils.isEmpty(field)) {
                return null;
            }
            for (RecordModel rc : records) {
                String value = rc.getValue(field);
                if (!list.contains(value)) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    /**
     * Writes the same four keys that getRealScreenHeight reads, so the saved range is what the
     * next initData loads. commit writes synchronously; the result is false if building the JSON
     * or saving throws.
     */
    protected boolean saveJcSetting(ValueRange vr) {
        JSONObject jsonValues = new JSONObject();
        boolean res = false;
        try {
            jsonValues.put("min_jj", vr.getMin());
            jsonValues.put("max_jj", vr.getMax());
            jsonValues.put("spacing", vr.getStep());
            jsonValues.put("codes", vr.joinValues());
            String strJson = jsonValues.toString();

            SharedPreferences prefs = this.getSharedPreferences("data", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("jcSetting", strJson);
            editor.commit();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
