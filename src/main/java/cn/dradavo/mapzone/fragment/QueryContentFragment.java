/*
 * Lists the records of one attribute table, shows up to four column headers, and lets the user
 * filter records or add a new one. createView inflates the layout, binds the list, adapter and
 * header view ids, then creates the two auto-fillers. onStartTry and filterRecords both reload the
 * adapter's data in an OperationTask's doingOperate step and redraw in its resultOperate step. The
 * add button first checks the table's lock flag. It then builds a row with a fresh UUID in
 * "mzguid", runs both fillers on it, saves it, reads it back by that id and opens the table's
 * detail activity with the row's primary key.
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.AttributeRecordAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import app.attribute.autofill.AttributeAutoFiller;
import app.attribute.autofill.CalculatedFieldFiller;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The lint suppression covers the constructor with arguments, which fragments normally avoid.
 */
@SuppressLint("ValidFragment")
public class QueryContentFragment extends BaseFragment {
    protected View rootView;
    protected ListView listView;
    private View addRecordButton;
    private AttributeRecordAdapter adapter;
    private String tableName;
    private Activity activity;
    private CalculatedFieldFiller layerHelper;
    private AttributeAutoFiller attributeHelper;

    /**
     * Both values are kept for the fragment's lifetime. tableName selects the layer in DataManager
     * for every later lookup.
     */
    public QueryContentFragment(Activity activity, String tableName) {
        this.tableName = tableName;
        this.activity = activity;
    }

    /**
     * Hides all four headers first, so any slot not filled below stays hidden. It reads
     * titleViewIds and rootView, so it must run after createView.
     */
    private void bindTitleFields() {
        for (int i = 0; i < titleViewIds.size(); i++) {
            TextView tv = (TextView) rootView.findViewById(titleViewIds.get(i));
            tv.setVisibility(View.GONE);
        }

        TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
        recordFields = table.getFields();
        String displayFieldDef = table.getTableInfo().getDisplayFieldDef();
        // The display definition is a comma-separated list of field names. For example, "NAME,
        // AREA,TYPE" splits into three entries, which are trimmed when used.
        if (!TextUtils.isEmpty(displayFieldDef)) {
            displayFields = displayFieldDef.split(",");
        }

        // With no display definition, header i takes the alias of the table's i-th field. A table
        // with two fields shows two headers and leaves two hidden.
        if (displayFields == null || displayFields.length == 0) {
            for (int i = 0; i < titleViewIds.size(); i++) {
                TextView tv = (TextView) rootView.findViewById(titleViewIds.get(i));
                if (recordFields.size() > i) {
                    FieldDefinition field = recordFields.get(i);
                    tv.setText(field.aliasName);
                    tv.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Only four header views exist, so at most four names are used. For example, six names
            // give four headers.
            int showCount = displayFields.length > 4 ? 4 : displayFields.length;
            for (int i = 0; i < showCount; i++) {
                FieldDefinition field = table.getField(displayFields[i].trim());
                // If a name matches no field, the trimmed name itself is shown as the header.
                String aliasName = field != null ? field.aliasName : displayFields[i].trim();
                int viewId = titleViewIds.get(i);
                TextView tv = (TextView) rootView.findViewById(viewId);
                tv.setVisibility(View.VISIBLE);
                tv.setText(aliasName);
            }
        }
    }

    private ArrayList<FieldDefinition> recordFields;
    /**
     * Holds the header view ids in column order, so index i maps to the i-th header TextView.
     */
    private ArrayList<Integer> titleViewIds;
    private String[] displayFields;

    /**
     * The filter is set before the task starts, so reloadFields in doingOperate already uses the
     * new query. The list is redrawn only in resultOperate, after that reload.
     */
    public void filterRecords(String query) {
        adapter.setFilter(query);
        new OperationTask(activity, "请稍等……", new OperationCallback() {
            @Override
            public boolean resultOperate(Context context, Object data) {
                adapter.notifyDataSetChanged();
                return false;
            }

            @Override
            public void resultCancel(Context context) {

            }

            @Override
            public Object doingOperate() {
                adapter.reloadFields();
                return null;
            }
        }).execute();
    }

    @Override
    public void onDestroyTry() throws Exception {
        super.onDestroyTry();
    }

    /**
     * Runs on every start, so headers and rows are rebuilt each time the user comes back to this
     * screen from another activity.
     */
    @Override
    public void onStartTry() throws Exception {
        super.onStartTry();
        new OperationTask(activity, "请稍等……", new OperationCallback() {
            @Override
            public boolean resultOperate(Context context, Object data) {
                // Headers are bound here and not in createView, because they depend on the table
                // definition at the time of the reload.
                bindTitleFields();
                adapter.notifyDataSetChanged();
                return false;
            }

            @Override
            public void resultCancel(Context context) {

            }

            @Override
            public Object doingOperate() {
                adapter.reloadFields();
                return null;
            }
        }).execute();
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void initViews() {
        listView = (ListView) rootView.findViewById(R.id.query_fg_content_lv);
        initAdapter();
        // The list must be bound before initAdapter runs.
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.query_content_lv_title_ll);
        ll.setBackgroundColor(activity.getResources().getColor(R.color.line_backgraound));
        titleViewIds = new ArrayList<>();
        titleViewIds.add(R.id.query_content_lv_title_tv1);
        titleViewIds.add(R.id.query_content_lv_title_tv2);
        titleViewIds.add(R.id.query_content_lv_title_tv3);
        titleViewIds.add(R.id.query_content_lv_title_tv4);

        addRecordButton = rootView.findViewById(R.id.add_record_btn);
        addRecordButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                LayerConfig tabInfo = DataManager.getInstance()
                        .findLayer(tableName).getTableInfo();
                // The table counts as locked only when its data lock equals "1". An empty or any
                // other value allows the new record.
                if (!TextUtils.isEmpty(tabInfo.getDataLock())
                        && tabInfo.getDataLock().equals("1")) {
                    // 数据已锁定
                    DialogUtils.showDefaultMessageDialog(getActivity(), "新增失败："
                            + "属性表被锁定，若需要修改请到设置中修改锁定状态。");
                    return;
                }

                // A random UUID goes into "mzguid" so the saved row can be found again below.
                String id = UUID.randomUUID().toString();
                DataRow row = new DataRow(tableName);
                TableDefinition table = DataManager.getInstance()
                        .findLayer(tableName);

                row.setValue("mzguid", id);

                List<DataRow> rows = new ArrayList<>();
                rows.add(row);
                // The attribute filler runs first, then the calculated-field filler. Both work on
                // the same one-row list, using the application's map control and this table.
                attributeHelper.autoFill(MapzoneApplication.getInstance().getMapControl(), table, rows);
                layerHelper.autoFill(MapzoneApplication.getInstance().getMapControl(), table, rows);

                // The row is taken back from the list before saving, so a filler that replaced the
                // list entry is honoured.
                row = rows.get(0);
                row.save();
                // The saved row is read back by its mzguid to get the primary key value that is
                // passed to the detail screen.
                DataRowSet rs = table.queryWhere(
                        "*", "mzguid='" + id + "'");

                Intent searchIntent = new Intent(activity,
                        APPConfiguration.DetailSettings.getActivityClass(tableName));
                Bundle bundle = new Bundle();
                bundle.putString("tableName", tableName);
                bundle.putString("PRIMARY_KEY", rs.getRow(0).getPrimaryKeyValue());
                searchIntent.putExtras(bundle);
                activity.startActivity(searchIntent);
            }

        });
    }

    /**
     * Needs listView to be set before it runs.
     */
    protected void initAdapter() {
        adapter = new AttributeRecordAdapter(
                activity, tableName);
        // ListView绑定adapter
        listView.setAdapter(adapter);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.attribute_record_show_fg, container, false);
        MzLog.logDebug("QueryContentFragment，执行查询结果界面");

        initViews();
        // Both fillers are created after initViews, and each gets onStatusChanged(0) before any
        // add click can use it.
        attributeHelper = new AttributeAutoFiller();
        attributeHelper.onStatusChanged(0);
        layerHelper = new CalculatedFieldFiller();
        layerHelper.onStatusChanged(0);
        return rootView;
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
    }
}
