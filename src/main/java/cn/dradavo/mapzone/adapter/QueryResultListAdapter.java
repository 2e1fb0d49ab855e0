/*
 * Lists the rows of one table, filtered by the SQL condition saved in MapSettings for that table,
 * showing up to four fields per row plus a details button. initColumns runs in the constructor and
 * fixes both the shown fields and rowSet, which getCount, getView and the click handler all index
 * by position. Tapping a row or its details button records selectedRow, redraws, selects the
 * feature on the map and then, by the AppScreenOrientation setting, opens the record detail in
 * place (2) or moves to a main map activity (1).
 */
package cn.dradavo.mapzone.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.QueryNewActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.query.QueryContentFragment;
import cn.dradavo.mapzone.fragment.query.QueryFilterFragment;
import cn.dradavo.mapzone.fragment.query.QueryFragment;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class QueryResultListAdapter extends BaseAdapter {

    /**
     * Read once in the constructor: 1 uses the "_p" row layout with the details area hidden and
     * leaves for another activity on click; 2 shows details in place; other values do neither.
     */
    private final int screenOrientation;
    /**
     * Field names from the table's display-field definition; null when none is defined, which
     * makes getView fall back to the first fields of fieldList.
     */
    private String[] displayFields;// 显示字段定义

    private int displayCount = 0;

    private TableDefinition queryTable;
    private ArrayList<FieldDefinition> fieldList;

    private String tableName;
    /**
     * A start value that no real row reaches in practice, so no row shows the selection spacer
     * until a click.
     */
    private int selectedRow = 10000000;

    private DataRowSet rowSet;

    private Activity activity;
    private QueryContentFragment fragment;

    private ArrayList<Integer> viewIds;

    public QueryResultListAdapter(Activity activity, String tableName,
            QueryContentFragment queryContentFragment) {
        new HashMap<>();
        this.activity = activity;
        this.tableName = tableName;
        this.fragment = queryContentFragment;
        initColumns();

        MapSettings setInstanceNoContext = MapSettings.getInstanceNoContext();
        screenOrientation = setInstanceNoContext.getIntSetting("AppScreenOrientation", 0);
    }

    @Override
    public int getCount() {
        // rowSet is assigned in both branches of initColumns, so this is the number of rows that
        // matched the saved filter.
        return this.rowSet.getRowCount();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return this.rowSet.getRow(position);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A new row view is inflated on every call and convertView is ignored, so each row starts
        // from the layout defaults; the visibility changes below only switch things on and rely on
        // that.
        if (screenOrientation == 1) {
            view = View.inflate(activity, R.layout.query_content_fg_lv_item_p, null);
        } else {
            view = View.inflate(activity,
                    R.layout.query_content_fg_lv_item, null);
        }
        TextView tv1 = (TextView) view.findViewById(R.id.query_content_lv_tv1);
        TextView tv2 = (TextView) view.findViewById(R.id.query_content_lv_tv2);
        TextView tv3 = (TextView) view.findViewById(R.id.query_content_lv_tv3);
        TextView tv4 = (TextView) view.findViewById(R.id.query_content_lv_tv4);
        TextView tv5 = (TextView) view.findViewById(R.id.query_content_lv_tv5);
        View space = view.findViewById(R.id.query_content_lv_space);
        LinearLayout ll = (LinearLayout) view
                .findViewById(R.id.query_content_lv_ll);
        LinearLayout query_content_details_ll = (LinearLayout) view
                .findViewById(R.id.query_content_details_ll);
        if (screenOrientation == 1) {
            query_content_details_ll.setVisibility(View.INVISIBLE);
        }
        // Without a display definition the first up to four table fields fill tv1..tv4 in order,
        // e.g. a table with three fields fills tv1..tv3 and leaves tv4 at its layout default.
        if (displayFields == null || displayFields.length == 0) {
            DataRow row = rowSet.getRow(position);
            if (fieldList.size() >= 1) {
                tv1.setText(row.getFormattedValue(fieldList.get(0).fieldName));
                tv1.setVisibility(View.VISIBLE);
            }
            if (fieldList.size() >= 2) {
                tv2.setText(row.getFormattedValue(fieldList.get(1).fieldName));
                tv2.setVisibility(View.VISIBLE);
            }
            if (fieldList.size() >= 3) {
                tv3.setText(row.getFormattedValue(fieldList.get(2).fieldName));
                tv3.setVisibility(View.VISIBLE);
            }
            if (fieldList.size() >= 4) {
                tv4.setText(row.getFormattedValue(fieldList.get(3).fieldName));
                tv4.setVisibility(View.VISIBLE);
            }
        } else {
            // 最多显示 4 个字段
            if (displayFields.length > 4) {
                // The cap matches viewIds, whose indexes 0..3 are tv1..tv4; tv5 is the details
                // button.
                displayCount = 4;
            } else {
                displayCount = displayFields.length;
            }

            DataRow row = rowSet.getRow(position);
            for (int i = 0; i < displayCount; i++) {
                String key = displayFields[i];
                FieldDefinition field = row.getFieldDef(key);
                String value = row.getString(key);
                String disString = row.formatValue(value, key);
                // A dictionary field may hold several codes split by commas; each code is
                // formatted alone and the results rejoined, e.g. "1,3" becomes formatValue("1") +
                // "," + formatValue("3").
                if (field != null && field.isDictionary() && !TextUtils.isEmpty(value) && value.contains(",")) {
                    StringBuilder allValue = new StringBuilder();
                    String[] split = value.split(",");
                    for (int j = 0; j < split.length; j++) {
                        String s = split[j];
                        if (j == 0) {
                            allValue.append(row.formatValue(s, key));
                        } else {
                            allValue.append(",").append(row.formatValue(s, key));
                        }
                    }
                    disString = allValue.toString();
                }
                value = disString;
                TextView tv = (TextView) view.findViewById(viewIds.get(i));
                tv.setVisibility(View.VISIBLE);
                tv.setText(value);
            }
        }
        // The position tags let the shared click handler find which row was tapped.
        tv5.setTag(position);
        ll.setTag(position);
        tv5.setText("详情");
        tv5.setOnClickListener(new ItemClickHelper().getClickListener());
        ll.setOnClickListener(new ItemClickHelper().getClickListener());
        // Shows the spacer only on the last clicked row.
        if (selectedRow == position) {
            space.setVisibility(View.VISIBLE);
        }
        // Even rows use selector1 with a white details area, odd rows selector2 with
        // item_backgraound.
        if (position % 2 == 0) {
            ll.setBackgroundResource(R.drawable.query_result_selector1);
            query_content_details_ll.setBackgroundColor(activity.getResources().getColor(R.color.white));
        } else {
            ll.setBackgroundResource(R.drawable.query_result_selector2);
            query_content_details_ll.setBackgroundColor(activity.getResources().getColor(R.color.item_backgraound));
        }
        return view;
    }

    /**
     * 初始化每列标题
     */
    private void initColumns() {
        viewIds = new ArrayList<Integer>();
        viewIds.add(R.id.query_content_lv_tv1);
        viewIds.add(R.id.query_content_lv_tv2);
        viewIds.add(R.id.query_content_lv_tv3);
        viewIds.add(R.id.query_content_lv_tv4);
        viewIds.add(R.id.query_content_lv_tv5);

        MapSettings mapSettings = MapSettings.getInstanceNoContext();
        // The filter is stored per table under tableName + FILTER_STR_KEY; an empty string is used
        // when none is saved.
        String value = tableName + QueryFilterFragment.FILTER_STR_KEY;
        String conditionSql = mapSettings.getStringOrDefault(value, "");

        queryTable = DataManager.getInstance().getLayerByName(tableName);
        fieldList = queryTable.getFields();
        String displayFieldDef = queryTable.getTableInfo().getDisplayFieldDef();

        // A non-empty definition is used as the column list with PK_UID appended, and is kept
        // split by commas for getView.
        if (!TextUtils.isEmpty(displayFieldDef)) {
            displayFields = displayFieldDef.split(",");
            rowSet = queryTable.queryWhere(displayFieldDef + ",PK_UID", conditionSql);
            return;
        }

        String f1 = "", f2 = "", f3 = "", f4 = "";

        if (fieldList.size() > 0) {
            f1 = fieldList.get(0).fieldName;
        }
        if (fieldList.size() > 1) {
            f2 = fieldList.get(1).fieldName;
        }
        if (fieldList.size() > 2) {
            f3 = fieldList.get(2).fieldName;
        }
        if (fieldList.size() > 3) {
            f4 = fieldList.get(3).fieldName;
        }

        // Builds the column list from the first up to four fields plus PK_UID, e.g. fields A, B, C
        // give "A,B,C,PK_UID"; a table with no fields queries with an empty column list.
        displayFieldDef = "";
        if (!TextUtils.isEmpty(f4)) {
            displayFieldDef = f1 + "," + f2 + "," + f3 + "," + f4 + ",PK_UID";
        } else if (!TextUtils.isEmpty(f3)) {
            displayFieldDef = f1 + "," + f2 + "," + f3 + ",PK_UID";
        } else if (!TextUtils.isEmpty(f2)) {
            displayFieldDef = f1 + "," + f2 + ",PK_UID";
        } else if (!TextUtils.isEmpty(f1)) {
            displayFieldDef = f1 + ",PK_UID";
        }

        rowSet = queryTable.queryWhere(displayFieldDef, conditionSql);

    }

    /**
     * 展示详情
     */
    public void showDetail(String tableName, String dataRowPK, String action) {
        // The fragment must be attached to a BaseMainActivity, or this cast throws.
        BaseMainActivity baseMainActivity = (BaseMainActivity) fragment.getActivity();
        baseMainActivity.showRecordDetail(tableName, dataRowPK, action);
    }

    /**
     * A new helper is made for each bound button and row, but every one works on the adapter's
     * shared fields.
     */
    private class ItemClickHelper {
        ViewClickListener clickListener = new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                MapzoneApplication instance;
                DataRow row;
                int id = v.getId();
                switch (id) {
                    case R.id.query_content_lv_tv5:
                        // The tag set in getView gives the tapped row's position.
                        int position = (Integer) v.getTag();
                        selectedRow = position;
                        // Redraws so the spacer moves to the newly selected row.
                        notifyDataSetChanged();
                        row = rowSet.getRow(position);
                        // The details button passes action "2" and a row tap passes "1"; their
                        // meaning lies in showRecordDetail.
                        if(screenOrientation==2){
                            showDetail(tableName,row.getString("PK_UID"), "2");
                        }

                        instance = MapzoneApplication.getInstance();
                        // Selects the tapped row's feature on the map whatever the orientation.
                        instance.getGeoMap().selectFeatureRow(row.getTableName(), row.getPrimaryKeyValue());

                        // 如果是手机模式则跳转
                        if (screenOrientation == 1) {
                            // Sets QueryFragment.mode and turns off keep-alive on a
                            // QueryNewActivity before opening BaseMainActivity.
                            QueryFragment.mode = 1;
                            if (activity instanceof QueryNewActivity) {
                                ((QueryNewActivity) activity).setKeepAlive(false);
                            }

                            Intent intent = new Intent(activity, BaseMainActivity.class);
                            activity.startActivity(intent);
                        }
                        break;
                    case R.id.query_content_lv_ll:
                        position = (Integer) v.getTag();
                        selectedRow = position;
                        notifyDataSetChanged();
                        row = rowSet.getRow(position);

                        if(screenOrientation==2){
                            showDetail(tableName,row.getString("PK_UID"), "1");
                        }

                        instance = MapzoneApplication.getInstance();
                        instance.getGeoMap().selectFeatureRow(row.getTableName(), row.getPrimaryKeyValue());

                        // 如果是手机模式则跳转
                        if (screenOrientation == 1) {
                            QueryFragment.mode = 1;
                            if (activity instanceof QueryNewActivity) {
                                ((QueryNewActivity) activity).setKeepAlive(false);
                            }

                            // A row tap opens the activity registered under START_MAINACTIVITY,
                            // while the details button opens BaseMainActivity directly.
                            Intent intent = new Intent(activity, MapSourceConfig.activityClasses.get("START_MAINACTIVITY"));
                            activity.startActivity(intent);
                        }
                        break;
                }
            }
        };

        public ViewClickListener getClickListener() {
            return clickListener;
        }
    }
}
