/*
 * Shows the rows of one table whose key fields equal the values handed down from a parent record,
 * as a list in one of the sidebar containers with at most four header columns. Key names and
 * values travel as two comma-separated lists paired by index. They are set through newInstance
 * before the view is built, because initView and every query depend on them. Tapping a row, or
 * saving a new one, opens another list fragment for that row in the next container down, with the
 * row's PK_UID added to the key lists. Going back removes the deeper containers and trims the
 * activity's chain of parent tables.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.adapter.ChildListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ParentTableBean;
import cn.dradavo.mapzone.callback.RuleChecker;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.helper2.RecordManager;
import cn.dradavo.mapzone.ui.FileActionListener;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.rules.model.ValueGroup;
import com.draderio.panel.PanelManager;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.attribute.autofill.AttributeAutoFiller;
import app.attribute.autofill.CalculatedFieldFiller;
import app.attribute.autofill.IncreaseFieldFill;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Hosted either in fl_layout_sidebar_form or in fl_layout_sidebar_form_child, as recorded in
 * layoutId; the lists it opens go one level deeper, to fl_layout_sidebar_form_child or
 * fl_layout_sidebar_form_third.
 */
public class SidebarFormChildListFragment extends BaseFragment {
    private String tableName;
    /**
     * Comma-separated key field names, paired by index with fieldValues; both are split on commas,
     * so no value may itself contain a comma.
     */
    private String fieldNames;
    private String fieldValues;
    private BaseMainActivity activity;
    private TextView titleView;
    private ListView listView;
    private ChildListAdapter adapter;
    private String title;
    /**
     * Id of the container this fragment was placed into; addRecord, goBack, clearChildForms and
     * onItemClick branch on it.
     */
    private int layoutId;
    /**
     * Upper-cased names of the columns on screen, filled by initView and checked by
     * updateCurrentValue.
     */
    private ArrayList<String> displayedKeys;
    /**
     * Matches the four title views in initView; loadDisplayColumns lowers it when the table has
     * fewer fields, and the lowered value stays for this instance.
     */
    private int maxColumns = 4;
    /**
     * Stays -1 until a row is tapped or a new row is saved; updateCurrentValue indexes the adapter
     * with it.
     */
    private int selectedPosition = -1;
    /**
     * The three autofill helpers are created in onCreateTry, so addRecord only works after
     * onCreate has run.
     */
    private AttributeAutoFiller firstLayerUpdater;
    private CalculatedFieldFiller secondLayerUpdater;
    private IncreaseFieldFill thirdLayerUpdater;
    public SidebarFormChildListFragment() {
        Log.i("TAG", "new SidebarChildListFragment()");
    }

    private void initView(View view) {
        titleView = view.findViewById(R.id.tv_title_sidebar_list);
        view.findViewById(R.id.fl_button_back_sidebar_form).setOnClickListener(recordClickListener);
        // The add button stays hidden when the filter forbids viewing or editing this table; its
        // listener is still attached below.
        if (!canAdd(tableName)) {
            view.findViewById(R.id.fl_button_sidebar_add).setVisibility(View.GONE);
        }
        view.findViewById(R.id.fl_button_sidebar_add).setOnClickListener(recordClickListener);
        titleView.setText(title);
        TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
        List<FieldDefinition> list = loadDisplayColumns(table);
        displayedKeys = new ArrayList<>();
        //列表配置
        int[] titleIds = new int[]{R.id.fl_sidebar_listview_title_v1, R.id.fl_sidebar_listview_title_v2,
                R.id.fl_sidebar_listview_title_v3, R.id.fl_sidebar_listview_title_v4};
        // Guards the titleIds index; for example, a table with two fields shows two headers and
        // leaves the other two title views untouched.
        int count = Math.min(maxColumns, list.size());
        for (int i = 0; i < count; i++) {
            TextView textView = view.findViewById(titleIds[i]);
            textView.setVisibility(View.VISIBLE);
            // Stored upper-case so that updateCurrentValue can match a field name whatever its
            // case.
            displayedKeys.add(list.get(i).fieldName.toUpperCase());
            textView.setText(list.get(i).toString());
        }
        String whereClause  = buildWhereClause();
        // Loads every column of the rows matching all key pairs; the adapter then works on this
        // list directly.
        DataRowSet set = table.queryWhere("*", whereClause);
        ArrayList<DataRow> rows = set.getRows();
        adapter = new ChildListAdapter(getActivity(), rows, table, canAdd(tableName));
        adapter.setColumns(list);
        adapter.setFragment(this);
        listView = view.findViewById(R.id.fl_sidebar_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                onItemClick(parent, view, position, id);
            }
        });
    }
    private ViewClickListener recordClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.fl_button_back_sidebar_form) {
//                返回按钮
                goBack();
            } else if (id == R.id.fl_button_sidebar_add) {
                // If the application has a map store and its exportFile reports success, the local
                // add is skipped entirely; otherwise, or without a store, addRecord runs.
                FileActionListener action = MapzoneApplication.getInstance().getMapStore();
                if (action != null) {
                    boolean result = action.exportFile(getActivity(), tableName, fieldNames, fieldValues);
                    if (result) {
                        return;
                    }
                }
                addRecord();
            }

        }
    };

    private void addRecord() {
        new ImmediateTask(getActivity()) {
            @Override
            public void performTask(Context context) throws Exception {
                this.setActionInfo("新增记录");
                // The row exists only in memory until save() below; mzguid gets a random UUID only
                // when the table defines that field.
                DataRow row = new DataRow(tableName);
                TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
                if (table.getField("mzguid") != null) {
                    row.setValue("mzguid", UUID.randomUUID().toString());
                }
                //赋外键值
                String[] fields = fieldNames.split(",");
                String[] values = fieldValues.split(",");
                for (int i = 0; i < fields.length; i++) {
                    row.setValue(fields[i], values[i]);
                }

                // Read before the rule check, but used only after it, so fillDefaultValues sees
                // any values the rule checker set.
                ValueGroup group = table.getLayerConfig().getParentConfig();
                RuleChecker checker = RecordManager.getInstance().getRuleChecker();
                if (checker != null) {
                    checker.applyRule(row);
                }
                // A non-empty group makes the new row copy chosen fields from the existing row
                // with the highest key, as done in fillDefaultValues.
                if (!group.isEmpty()) {
                    fillDefaultValues(row, group);
                }
                // The map store receives the row before autofill and saving, so it holds the same
                // object that is filled in below.
                FileActionListener action = MapzoneApplication.getInstance().getMapStore();
                if (action != null) {
                    action.setTargetData(tableName, row);
                }
                // Wrapped in a one-element list because the autofill helpers take lists;
                // rows.get(0) is the same object as row.
                List<DataRow> rows = new ArrayList<>();
                rows.add(row);
                MapControl control = MapzoneApplication.getInstance().getMapControl();
                TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(tableName);
                // Attribute autofill, calculated fields and then increasing fields are applied in
                // this order to the same row and table.
                firstLayerUpdater.autoFill(control, tableDefinition, rows);
                secondLayerUpdater.autoFill(control, tableDefinition, rows);
                thirdLayerUpdater.fillIncrease(control, tableDefinition, rows);
                // Only a successful save appends the row, selects it as the last index and opens
                // its child list; if the save fails, the list and the containers stay unchanged.
                if (rows.get(0).save()) {
                    adapter.getRecords().add(rows.get(0));
                    selectedPosition = adapter.getRecords().size() - 1;
                    if (layoutId == R.id.fl_layout_sidebar_form_child) {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fl_layout_sidebar_form_third, createChildFragment(row.getTableName(),
                                fieldValues + "," + row.getPrimaryKeyValue(),
                                fieldNames + ",PK_UID", R.id.fl_layout_sidebar_form_third));
                        transaction.commitAllowingStateLoss();
                    } else if (layoutId == R.id.fl_layout_sidebar_form) {
                        // From the top container, any third-level list is dropped first, so that
                        // it cannot remain showing children of a previously selected row.
                        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);
                        if (fragment != null) {
                            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                            transaction.remove(fragment);
                            transaction.commit();
                        }
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fl_layout_sidebar_form_child, createChildFragment(row.getTableName(),
                                fieldValues + "," + row.getPrimaryKeyValue(),
                                fieldNames + ",PK_UID", R.id.fl_layout_sidebar_form_child));
                        transaction.commitAllowingStateLoss();
                    }
                    adapter.notifyDataSetChanged();
                }

            }
        };
    }



    private void goBack() {
        List<ParentTableBean> parentTables = new ArrayList<>();
        // Both deeper containers are looked up before anything is removed; which of them are
        // removed depends on the level this list sits at.
        Fragment child = activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
        Fragment third = activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);
        if (layoutId == R.id.fl_layout_sidebar_form) {
            if (child != null) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(child);
                transaction.commit();
            }
            if (third != null) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(third);
                transaction.commit();
            }
        } else if (layoutId == R.id.fl_layout_sidebar_form_child) {
            if (third != null) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(third);
                transaction.commit();
            }
        }

        // Keeps the chain only up to the first entry naming this table; for example, chain [A, B,
        // C] and table B leave [A], while a table not found in the chain keeps the whole chain.
        for (ParentTableBean bean : activity.getParentTables()) {
            if (bean.getParentTableName().equals(tableName)) {
                break;
            }
            parentTables.add(bean);
        }//只添加当前表之前的父表
        activity.getParentTables().clear();
        activity.getParentTables().addAll(parentTables);
        PanelManager.closePanel();
        // The top-level list is replaced by the list for the first remaining parent; in every
        // other case this fragment simply removes itself.
        if (layoutId == R.id.fl_layout_sidebar_form && activity.getParentTables().size() > 0) {
            ParentTableBean bean = activity.getParentTables().get(0);
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_layout_sidebar_form, createChildFragment(
                    bean.getParentTableName(), bean.getParentPrimaryKeyValue(),
                    bean.getParentPrimaryKeyFieldName(), R.id.fl_layout_sidebar_form));
            transaction.commitAllowingStateLoss();
        } else {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

    /**
     * Joins one equality per key pair with "and"; for example, names "A,B" and values "1,x'y" give
     * A='1' and B='x''y'. Only the values are escaped.
     */
    private String buildWhereClause() {
        String whereClause = "";
        String[] fields = this.fieldNames.split(",");
        String[] values = this.fieldValues.split(",");
        for (int i = 0; i < fields.length; i++) {
            whereClause += i == fields.length - 1 ?
                    fields[i] + "='" + escapeSql(values[i]) + "'" :
                    fields[i] + "='" + escapeSql(values[i]) + "' and ";

        }
        return whereClause;
    }

    // Doubles single quotes so a value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public int getPosition() {
        return selectedPosition;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Re-runs the initView query and swaps the adapter's records; selectedPosition is not changed,
     * so it may point at a different row afterwards.
     */
    public void refreshRecords() {
        TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
        ArrayList<DataRow> rows = table.queryWhere("*", buildWhereClause()).getRows();
        adapter.setRecords(rows);
        adapter.notifyDataSetChanged();
    }
    private Fragment createChildFragment(String tag, String keyValues, String keyNames, int layoutId) {
        return FragmentRouter.getInstance().createFragment(tag, keyValues, keyNames, layoutId);
    }
    /**
     * Without a registered filter every table may be added to; with one, the table must be both
     * visible and editable.
     */
    private boolean canAdd(String tag) {
        VisibilityFilter filter = MapzoneApplication.getInstance().getFragmentListener();
        if (filter != null) {
            return filter.isVisible(tag) && filter.isEditable(tag);
        }
        return true;
    }

    /**
     * Supplied by the application through getFragmentListener and consulted only by canAdd.
     */
    public interface VisibilityFilter {
        boolean isVisible(String tag);

        /**
         * 表是否允许编辑（新增子表记录）
         */
        boolean isEditable(String tableName);
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }
    /**
     * Does the same container cleanup and parent-chain trimming as goBack, but keeps this fragment
     * in place and opens nothing.
     */
    public void clearChildForms() {
        List<ParentTableBean> parentTables = new ArrayList<>();
        Fragment child = activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
        Fragment third = activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);
        if (layoutId == R.id.fl_layout_sidebar_form) {
            if (child != null) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(child);
                transaction.commit();
            }
            if (third != null) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(third);
                transaction.commit();
            }
        } else if (layoutId == R.id.fl_layout_sidebar_form_child) {
            if (third != null) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(third);
                transaction.commit();
            }
        }

        for (ParentTableBean bean : activity.getParentTables()) {
            if (bean.getParentTableName().equals(tableName)) {
                break;
            }
            parentTables.add(bean);
        }//只添加当前表之前的父表
        activity.getParentTables().clear();
        activity.getParentTables().addAll(parentTables);
        PanelManager.closePanel();
    }
    public void setFieldNames(String fieldNames) {
        this.fieldNames = fieldNames;
    }

    public void setFieldValues(String fieldValues) {
        this.fieldValues = fieldValues;
    }
    /**
     * The title falls back to the raw table name when findLayer returns null; otherwise it uses
     * the table's toString, as the column headers do.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
        this.title = tableName;
        TableDefinition table = DataManager.getInstance().findLayer(tableName);
        if (table != null) {
            this.title = table.toString();
        }
    }
    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
        activity = (BaseMainActivity) getActivity();
        this.setActionInfo2("子列表界面初始化");
        BaseMainActivity.sidebarMode = "2";
        // Registers this fragment with the application; onDestroyTry hands the same instance to
        // applyPayload.
        MapzoneApplication.getInstance().setPayload(this);
        firstLayerUpdater = new AttributeAutoFiller();
        firstLayerUpdater.onStatusChanged(0);
        secondLayerUpdater = new CalculatedFieldFiller();
        secondLayerUpdater.onStatusChanged(0);
        thirdLayerUpdater = new IncreaseFieldFill();
        thirdLayerUpdater.setIndex(0);
    }

    /**
     * Copies the group's fields from the existing row with the highest integer value in the
     * group's key column. The search is limited to rows whose name column matches the new row,
     * when the group has a name.
     */
    private void fillDefaultValues(DataRow row, ValueGroup group) {
        String tableName = row.getTableName();
        String mzMax = "max(CAST(" + group.getKey() + " AS INTEGER))";
        // The one aggregate without GROUP BY yields a single row; in SQLite the bare columns
        // selected by * come from the row that holds the maximum.
        String sql = "SELECT " + mzMax + ", *  FROM " + tableName;
        String name = group.getName();
        if (!TextUtils.isEmpty(name)) {
            sql = sql + " WHERE " + name + "='" + escapeSql(row.getString(name)) + "'";
        }
        TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
        DataRowSet set = table.getProviderForTable().queryTableInfo(sql);
        // Any result other than exactly one row leaves the new row without defaults.
        if (set.getRowCount() != 1) {
            return;
        }
        DataRow dataRow = set.getRow(0);
        // An empty maximum means no existing row matched, because max over no rows is null, so
        // there is nothing to copy.
        if (TextUtils.isEmpty(dataRow.getString(mzMax))) {
            return;
        }
        for (String fieldName : group.getValues()) {
            // Group fields that the table does not define are skipped rather than written into the
            // new row.
            if (table.getField(fieldName) == null) {
                continue;
            }
            row.setValue(fieldName, dataRow.getString(fieldName));
        }
    }

    @Override
    public void onDestroyTry() throws Exception {
        // Registration is undone and the panel closed before the base class tears down.
        MapzoneApplication.getInstance().applyPayload(this);
        PanelManager.closePanel();
        super.onDestroyTry();
    }
    /**
     * Only columns shown in the list are pushed into the selected in-memory row, so the visible
     * cells stay current. A selectedPosition of -1 makes get() throw.
     */
    public void updateCurrentValue(String fieldName, String value) {
        if (displayedKeys.contains(fieldName.toUpperCase())) {
            // Changes only the adapter's in-memory row; nothing is saved here.
            DataRow row = adapter.getRecords().get(selectedPosition);
            row.setValue(fieldName, value);
            adapter.notifyDataSetChanged();
        }
    }
    public void setPosition(int position) {
        this.selectedPosition = position;
    }
    /**
     * The only place where all four values are set together; setTableName also resolves the title
     * through DataManager.
     */
    public static SidebarFormChildListFragment newInstance(String tableName, String keyNames, String keyValues, int layoutId) {
        SidebarFormChildListFragment fragment = new SidebarFormChildListFragment();
        fragment.setTableName(tableName);
        fragment.setFieldValues(keyValues);
        fragment.setFieldNames(keyNames);
        fragment.setLayoutId(layoutId);
        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sidebar_list_layout, container, false);
        initView(view);
        MzLog.logDebug("SidebarChildListFragment，执行侧栏列表");
        return view;
    }

    /**
     * Remembers the tapped index for updateCurrentValue, then opens the child list keyed by this
     * row's PK_UID at the next level down.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DataRow row = adapter.getRecords().get(position);
        selectedPosition = position;
        if (layoutId == R.id.fl_layout_sidebar_form_child) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_layout_sidebar_form_third, createChildFragment(row.getTableName(),
                    fieldValues + "," + row.getPrimaryKeyValue(),
                    fieldNames + ",PK_UID",
                    R.id.fl_layout_sidebar_form_third));
            transaction.commitAllowingStateLoss();
        } else if (layoutId == R.id.fl_layout_sidebar_form) {
            // As in addRecord, a stale third-level list is removed before the middle container
            // gets the new selection.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);
            if (fragment != null) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_layout_sidebar_form_child, createChildFragment(row.getTableName(),
                    fieldValues + "," + row.getPrimaryKeyValue(),
                    fieldNames + ",PK_UID",
                    R.id.fl_layout_sidebar_form_child));
            transaction.commitAllowingStateLoss();
        }
        // Refreshes the list after the selection change; this runs even when layoutId matches
        // neither container.
        adapter.notifyDataSetChanged();
    }

    /**
     * Uses the configured display fields first, upper-cased, skipping unknown names and stopping
     * at maxColumns. When none of them resolve, it uses the table's first maxColumns fields.
     */
    private List<FieldDefinition> loadDisplayColumns(TableDefinition table) {
        String columns = table.getLayerConfig().getDisplayFieldDef();
        List<FieldDefinition> list = new ArrayList<>();
        if (!TextUtils.isEmpty(columns)) {
            String[] array = columns.toUpperCase().split(",");
            if (array != null && array.length > 0) {
                for (String column : array) {
                    FieldDefinition field = table.getField(column);
                    if (field != null) {
                        list.add(field);
                        if (list.size() == maxColumns) {
                            break;
                        }
                    }
                }
            }
        }
        if (list.size() <= 0) {
            ArrayList<FieldDefinition> fields = table.getFields();
            // A table with three fields lowers maxColumns to 3, so the loop below cannot index
            // past the field list.
            if (fields.size() < maxColumns) {
                maxColumns = fields.size();
            }
            for (int i = 0; i < maxColumns; i++) {
                list.add(fields.get(i));
            }
        }
        return list;
    }
}
