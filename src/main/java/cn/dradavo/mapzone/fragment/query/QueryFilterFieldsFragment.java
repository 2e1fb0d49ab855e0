/*
 * Lets the user choose which layers take part in a query and which fields of the current layer are
 * queried, and saves both choices to the advanced settings file. createView runs loadTables, which
 * reads the available layers and their saved query-table entries and picks a current table. It
 * then runs setupViews, which binds the table list and the field list. Tapping a table name makes
 * that table current and reloads its fields, and tapping its check area adds or removes it as a
 * saved query table. Field taps and the three buttons rewrite the current table's comma-separated
 * queried field list, save it, and redraw the list from it.
 */
package cn.dradavo.mapzone.fragment.query;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper2.FileUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.ProjectProperties;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class QueryFilterFieldsFragment extends BaseFragment {

    private View rootView;

    /**
     * Every layer returned by getAvailableLayers(false); the table list shows it, and row tags
     * index into it.
     */
    private ArrayList<TableDefinition> tableList;

    /**
     * Fields of the current table that pass the EXCLUDED_FIELDS filter. It is null until the first
     * load with a non-empty name and is replaced on each load, so a field tap's position indexes
     * the list the field adapter last drew.
     */
    private ArrayList<FieldDefinition> fieldList;

    private TableListAdapter tableAdapter;

    private FieldListAdapter fieldsAdapter;

    /**
     * Holds the one click listener shared by the name and the check area of every table row.
     */
    private FieldClickHelper fct;

    /**
     * Set only when a table name is tapped; while it is null or empty, row highlighting falls back
     * to currentTableName.
     */
    private String selectedTableName;

    /**
     * Table whose fields are shown and edited; while it is empty, FieldListAdapter.getCount
     * returns 0 and no fields are listed.
     */
    private String currentTableName = "";

    /**
     * Subset of tableList that has a query-table entry in selectionStore; the check-area click
     * keeps the two in step.
     */
    private ArrayList<TableDefinition> checkedTables;

    /**
     * Field names checked for the current table, without duplicates. Each adapter load rebuilds it
     * from the saved comma list, while a field tap edits it in place.
     */
    private ArrayList<String> checkedFieldNames = new ArrayList<String>();

    /**
     * Project config holding the query-table entries; it is saved to the advanced settings path
     * after each toggle.
     */
    private ProjectProperties selectionStore;

    /**
     * Must run before setupViews, because it creates fct, which the table rows need, and settles
     * currentTableName, which the field adapter is built with.
     */
    private void loadTables() {
        fct = new FieldClickHelper();
        checkedTables = new ArrayList<TableDefinition>();
        selectionStore = DataManager.getInstance().getTableConfig();
        tableList = DataManager.getInstance().getAvailableLayers(false);

        for (int i = 0; i < tableList.size(); ++i) {
            TableDefinition tableDef = tableList.get(i);
            if (selectionStore.containsQueryTableEntry(tableDef)) {
                checkedTables.add(tableDef);
            }
        }
        // A name given through newInstance is kept. Otherwise the first checked layer in tableList
        // order becomes current, and with no checked layers the name stays empty.
        if (checkedTables.size() != 0 && TextUtils.isEmpty(currentTableName))
            currentTableName = checkedTables.get(0).getName();
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupViews() {
        ListView lv = (ListView) rootView.findViewById(R.id.query_qresult_show_table_lv);
        tableAdapter = new TableListAdapter(tableList);
        lv.setAdapter(tableAdapter);

        ListView lv2 = (ListView) rootView.findViewById(R.id.query_qresult_show_fields_lv);

        TextView fanxuan = (TextView) rootView.findViewById(R.id.query_filter_fields_fanxuan);
        TextView quanxuan = (TextView) rootView.findViewById(R.id.query_filter_fields_quanxuan);
        TextView sure = (TextView) rootView.findViewById(R.id.query_filter_fields_sure);
        fanxuan.setOnClickListener(buttonClickListener);
        quanxuan.setOnClickListener(buttonClickListener);
        sure.setOnClickListener(buttonClickListener);

        // Built after tableAdapter but before any row is drawn, so table rows can call
        // fieldsAdapter.loadFields.
        fieldsAdapter = new FieldListAdapter(currentTableName);
        lv2.setAdapter(fieldsAdapter);
        // 点击字段切换其选中状态
        lv2.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> T, View v, int p, long l) {
                String fieldDef = fieldList.get(p).fieldName;
                TableInfo tb = DataManager.getInstance()
                        .getLayerByName(currentTableName)
                        .getTableInfo();
                // Rebuilds the saved list without the tapped field while noting whether it was
                // there: for "A,B,C", a tap on B gives "A,C", and every copy of B is dropped.
                String queriedDef = tb.getQueriedFieldDef();
                String newFieldsDef = "";
                boolean isContaineFieldDef = false;
                if (!TextUtils.isEmpty(queriedDef)) {
                    String[] queriedDefs = queriedDef.split(",");
                    for (int i = 0; i < queriedDefs.length; i++) {
                        String fd = queriedDefs[i];
                        if (fd.equals(fieldDef)) {
                            isContaineFieldDef = true;
                        } else {
                            if (TextUtils.isEmpty(newFieldsDef)) {
                                newFieldsDef = fd;
                            } else {
                                newFieldsDef = newFieldsDef + "," + fd;
                            }
                        }
                    }
                }

                // 如果现有字段中包含这个fieldName,则删除,否则增加
                if (isContaineFieldDef) {
                    checkedFieldNames.remove(fieldDef);
                } else {
                    // A field not yet saved is appended, so "A,C" plus D gives "A,C,D", and an
                    // empty list gives just "D".
                    if (TextUtils.isEmpty(queriedDef)) {
                        newFieldsDef = fieldDef;
                    } else {
                        newFieldsDef = queriedDef + "," + fieldDef;
                    }
                    checkedFieldNames.add(fieldDef);
                }

                TableInfo tableinfo = DataManager.getInstance()
                        .getLayerByName(currentTableName)
                        .getTableInfo();
                // The saved string and checkedFieldNames are each updated here rather than
                // reloaded from storage, then the list is redrawn.
                tableinfo.setQueriedFieldDef(newFieldsDef);
                tableinfo.saveToPath(FileUtils.getAdvancedSettingsPath());
                fieldsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 获取该Fragment的实例
     * 
     * @param tableName, 表名
     */
    public static QueryFilterFieldsFragment newInstance(String tableName) {
        // The name is set on the field itself, so it is in place when createView runs loadTables.
        QueryFilterFieldsFragment queryFilterFieldsFragment = new QueryFilterFieldsFragment();
        queryFilterFieldsFragment.setCurrentTableName(tableName);
        return queryFilterFieldsFragment;
    }

    public void setCurrentTableName(String tableName) {
        currentTableName = tableName;
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must exist before setupViews looks up the lists and buttons in it.
        rootView = inflater.inflate(R.layout.liebiao_query__qfilterfields_fg, container, false);
        loadTables();
        setupViews();
        return rootView;
    }

    /**
     * 设置项目是否被选中（及CheckBox的状态）
     */
    private void setCheckedIcon(ImageView view, boolean checked) {
        view.setImageResource(checked ? R.drawable.btn_shortcut_item_selected
                : R.drawable.btn_shortcut_item_normal);
    }

    /**
     * Draws every layer in tableList with a check icon for query tables and a highlight for the
     * current one.
     */
    class TableListAdapter extends BaseAdapter {
        private ArrayList<TableDefinition> tables;

        public TableListAdapter(ArrayList<TableDefinition> tables) {
            this.tables = tables;
        }

        @Override
        public int getCount() {
            return tables.size();
        }

        @Override
        public Object getItem(int position) {
            return tables.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and tags its name and check area with the position, so
            // the shared listener can map a tap back to tableList.
            View view = View.inflate(getActivity(), R.layout.query_setting_qf_filter_lv_item, null);
            TextView lv_text = (TextView) view.findViewById(R.id.query_setting_qform_lv_item_tv);
            ImageView lv_icon = (ImageView) view.findViewById(R.id.query_setting_qform_lv_item_iv);
            LinearLayout lv_linearlayout = (LinearLayout) view
                    .findViewById(R.id.query_setting_qform_lv_item_iv_ll);
            lv_linearlayout.setTag(position);
            lv_text.setTag(position);
            lv_linearlayout.setOnClickListener(fct.getClickListener());
            lv_text.setOnClickListener(fct.getClickListener());
            TableDefinition table = tables.get(position);
            lv_text.setText(table.getDisplayName());
            setCheckedIcon(lv_icon, false);

            // A table tapped by name decides the highlight over the initial currentTableName; a
            // tap sets both to the same name.
            if (TextUtils.isEmpty(selectedTableName)) {
                if (currentTableName.equals(table.getName())) {
                    lv_text.setBackgroundColor(getResources().getColor(R.color.blue_a));
                }
            } else {
                if (selectedTableName.equals(table.getName())) {
                    lv_text.setBackgroundColor(getResources().getColor(R.color.blue_a));
                }
            }
            // If still no table is current, the first checked table drawn becomes current and its
            // fields are loaded.
            if (checkedTables.contains(table)) {
                if (TextUtils.isEmpty(currentTableName)) {
                    currentTableName = table.getName();
                    fieldsAdapter.loadFields(currentTableName);
                    fieldsAdapter.notifyDataSetChanged();
                }
                setCheckedIcon(lv_icon, true);
            } else
                setCheckedIcon(lv_icon, false);
            return view;
        }
    }

    /**
     * Dispatches by view id: the name text selects the table, and the check area toggles its
     * query-table entry.
     */
    class FieldClickHelper {
        ViewClickListener clickListener = new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                int viewId = v.getId();
                int position;
                if (viewId == R.id.query_setting_qform_lv_item_tv) {
                    position = (Integer) v.getTag();
                    // Both names change before both lists redraw: the field list for the new
                    // table, and the table list for the moved highlight.
                    selectedTableName = tableList.get(position).getName();
                    currentTableName = selectedTableName;
                    fieldsAdapter.loadFields(selectedTableName);
                    fieldsAdapter.notifyDataSetChanged();
                    tableAdapter.notifyDataSetChanged();
                } else if (viewId == R.id.query_setting_qform_lv_item_iv_ll) {
                    position = (Integer) v.getTag();
                    // 选项目,change the cb's status as select or no select
                    TableDefinition tableDef = tableList.get(position);
                    // Toggles from the stored state, not from the icon, and mirrors the change in
                    // checkedTables so the next redraw shows it; removal goes by name, addition by
                    // the definition object.
                    if (!selectionStore.containsQueryTableEntry(tableDef)) {
                        selectionStore.addQueryTableEntry(tableDef);
                        if (!checkedTables.contains(tableDef)) {
                            checkedTables.add(tableDef);
                        }
                    } else {
                        selectionStore.removeQueryTable(tableDef.getName());
                        if (checkedTables.contains(tableDef)) {
                            checkedTables.remove(tableDef);
                        }
                    }
                    // 最后都要保存一下
                    selectionStore.saveToFile(FileUtils.getAdvancedSettingsPath());
                    tableAdapter.notifyDataSetChanged();
                }

            }
        };

        public ViewClickListener getClickListener() {
            return clickListener;
        }
    }

    /**
     * Shows fieldList with a check icon for each field found in checkedFieldNames; it is filled by
     * the constructor and by loadFields.
     */
    class FieldListAdapter extends BaseAdapter {

        private TableDefinition selectedTable;

        /**
         * Kept from the last load; the click handlers fetch TableInfo from DataManager again
         * instead.
         */
        private TableInfo table;

        private String checkedFieldsText;

        @Override
        public int getCount() {
            // Guards against fieldList still being null when no table has been loaded.
            if (TextUtils.isEmpty(currentTableName))
                return 0;
            return fieldList.size();
        }

        @Override
        public Object getItem(int position) {
            return fieldList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(getActivity(), R.layout.query_setting_qf_filter_lv_item, null);
            TextView lv_fielName = (TextView) view.findViewById(R.id.query_setting_qform_lv_item_tv);
            ImageView lv_icon = (ImageView) view.findViewById(R.id.query_setting_qform_lv_item_iv);

            String fieldName = fieldList.get(position).fieldName;
            // Rows show the alias, but checks are matched by fieldName, which is what the saved
            // list holds.
            lv_fielName.setText(fieldList.get(position).aliasName);

            // 筛选checkedFieldNames是否包含field,如果包含设置图标点亮
            if (checkedFieldNames.contains(fieldName)) {
                setCheckedIcon(lv_icon, true);
            } else {
                setCheckedIcon(lv_icon, false);
            }

            return view;
        }

        /**
         * Same loading as loadFields: fields whose upper-cased name is in
         * QueryFilterFragment.EXCLUDED_FIELDS are left out, and the saved comma list becomes
         * checkedFieldNames without duplicates.
         */
        private FieldListAdapter(String tableName) {
            checkedFieldNames = new ArrayList<String>();

            if (!TextUtils.isEmpty(tableName)) {
                selectedTable = DataManager.getInstance().getLayerByName(tableName);
                ArrayList<FieldDefinition> fields = selectedTable.getFields();
                int lenNum = fields.size();
                fieldList = new ArrayList<FieldDefinition>();
                for (int i = 0; i < lenNum; i++) {
                    FieldDefinition fieldDefinition = fields.get(i);
                    String fieldName = fieldDefinition.fieldName;
                    if (!QueryFilterFragment.EXCLUDED_FIELDS.contains(fieldName.toUpperCase())) {
                        fieldList.add(fieldDefinition);
                    }
                }

                table = selectedTable.getTableInfo();
                checkedFieldsText = table.getQueriedFieldDef();
                if (!TextUtils.isEmpty(checkedFieldsText)) {
                    String[] items = checkedFieldsText.split(",");
                    for (int i = 0; i < items.length; ++i) {
                        String item = items[i];
                        if (!checkedFieldNames.contains(item)) {
                            checkedFieldNames.add(item);
                        }
                    }
                }
            }
        }

        private void loadFields(String tableName) {
            // Resets the checked names first, so an empty name or an empty saved list leaves
            // nothing checked; with an empty name, fieldList keeps its old contents.
            checkedFieldNames = new ArrayList<String>();

            if (!TextUtils.isEmpty(tableName)) {
                selectedTable = DataManager.getInstance().getLayerByName(tableName);
                ArrayList<FieldDefinition> fields = selectedTable.getFields();
                int lenNum = fields.size();
                fieldList = new ArrayList<FieldDefinition>();
                for (int i = 0; i < lenNum; i++) {
                    FieldDefinition fieldDefinition = fields.get(i);
                    String fieldName = fieldDefinition.fieldName;
                    if (!QueryFilterFragment.EXCLUDED_FIELDS.contains(fieldName.toUpperCase())) {
                        fieldList.add(fieldDefinition);
                    }
                }

                table = selectedTable.getTableInfo();
                checkedFieldsText = table.getQueriedFieldDef();
                if (!TextUtils.isEmpty(checkedFieldsText)) {
                    // Example: a saved "A,B,A" yields [A, B].
                    String[] items = checkedFieldsText.split(",");
                    for (int i = 0; i < items.length; ++i) {
                        String item = items[i];
                        if (!checkedFieldNames.contains(item)) {
                            checkedFieldNames.add(item);
                        }
                    }
                }
            }
        }
    }
    /*------------------------------------------------按钮点击------------------------------------*/

    /**
     * 按钮单击事件 反选 全选 确定
     */
    ViewClickListener buttonClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // Collects the new comma list; the two field-editing buttons build it from
            // buildAutoFillArray, not from the fields the list shows.
            String newQueriedFieldDef = "";

            int id = v.getId();

            if (id == R.id.query_filter_fields_fanxuan) {
                TableInfo tb = DataManager.getInstance().getLayerByName(currentTableName)
                        .getTableInfo();
                String queriedFieldDef = tb.getQueriedFieldDef();

                // With nothing saved, this branch writes every non-excluded field, the same result
                // as the query_filter_fields_quanxuan button.
                if (queriedFieldDef == null || TextUtils.isEmpty(queriedFieldDef)) {
                    ArrayList<FieldDefinition> fields = tb.buildAutoFillArray();
                    int lenNum = fields.size();
                    for (int i = 0; i < lenNum; i++) {
                        FieldDefinition fieldDefinition = fields.get(i);
                        String fieldName = fieldDefinition.fieldName;
                        if (!QueryFilterFragment.EXCLUDED_FIELDS.contains(fieldName.toUpperCase())) {
                            if (TextUtils.isEmpty(newQueriedFieldDef))
                                newQueriedFieldDef = fieldName;
                            else
                                newQueriedFieldDef += ("," + fieldName);
                        }
                    }
                    tb.setQueriedFieldDef(newQueriedFieldDef);
                    tb.saveToPath(FileUtils.getAdvancedSettingsPath());
                    fieldsAdapter.loadFields(currentTableName);
                    fieldsAdapter.notifyDataSetChanged();
                } else {
                    // Otherwise the saved names are collected without duplicates, and only
                    // non-excluded fields absent from them are written: saved "NAME" over NAME,
                    // AREA, TYPE gives "AREA,TYPE". The exclusion test upper-cases the name, but
                    // the saved-name test is case-sensitive.
                    String[] items = queriedFieldDef.split(",");
                    ArrayList<String> selectedFileds = new ArrayList<String>();
                    for (int i = 0; i < items.length; i++) {
                        String item = items[i];
                        if (!selectedFileds.contains(item))
                            selectedFileds.add(item);
                    }
                    ArrayList<FieldDefinition> fields = tb.buildAutoFillArray();
                    int lenNum = fields.size();
                    for (int i = 0; i < lenNum; i++) {
                        FieldDefinition fieldDefinition = fields.get(i);
                        String fieldName = fieldDefinition.fieldName;
                        if (!QueryFilterFragment.EXCLUDED_FIELDS.contains(fieldName.toUpperCase())
                                && !selectedFileds.contains(fieldName)) {
                            if (TextUtils.isEmpty(newQueriedFieldDef))
                                newQueriedFieldDef = fieldName;
                            else
                                newQueriedFieldDef += ("," + fieldName);
                        }

                    }
                    tb.setQueriedFieldDef(newQueriedFieldDef);
                    tb.saveToPath(FileUtils.getAdvancedSettingsPath());
                    // Reloading rebuilds checkedFieldNames from what was just saved, so the icons
                    // follow the stored list.
                    fieldsAdapter.loadFields(currentTableName);
                    fieldsAdapter.notifyDataSetChanged();
                }

            } else if (id == R.id.query_filter_fields_quanxuan) {
                TableInfo tb = DataManager.getInstance().getLayerByName(currentTableName)
                        .getTableInfo();
                // Writes every non-excluded field in buildAutoFillArray order, replacing whatever
                // was saved.
                ArrayList<FieldDefinition> fields = tb.buildAutoFillArray();
                int lenNum = fields.size();
                for (int i = 0; i < lenNum; i++) {
                    FieldDefinition fieldDefinition = fields.get(i);
                    String fieldName = fieldDefinition.fieldName;
                    if (!QueryFilterFragment.EXCLUDED_FIELDS.contains(fieldName.toUpperCase())) {
                        if (TextUtils.isEmpty(newQueriedFieldDef))
                            newQueriedFieldDef = fieldName;
                        else
                            newQueriedFieldDef += ("," + fieldName);
                    }
                }
                tb.setQueriedFieldDef(newQueriedFieldDef);
                tb.saveToPath(FileUtils.getAdvancedSettingsPath());
                fieldsAdapter.loadFields(currentTableName);
                fieldsAdapter.notifyDataSetChanged();
            } else if (id == R.id.query_filter_fields_sure) {
                // Sets the static pending flag before notifying the listener with status 1 and the
                // current table. Nothing is saved here, since every other action has already saved
                // its change.
                QueryFragment.selectTablePending = true;
                QueryFragment.modeChangeListener.onStatusUpdate(1,
                        currentTableName);
            }
        }
    };

}
