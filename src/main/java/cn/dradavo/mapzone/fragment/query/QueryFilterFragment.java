/*
 * Shows one layer's fields as a filter form and, on confirm, turns each field's entered condition
 * into a SQL-like where clause chosen by the field's value format. The adapter supplies the field
 * list, the conditions keyed by field name, and the selected positions. submitQuery saves three
 * things in MapSettings under keys prefixed with layerId: the clause, a "field:value" summary, and
 * the de-duplicated positions. It also appends the summary to a history string shared by all
 * layers and swaps the content area to QueryContentFragment. EXCLUDED_FIELDS and layerId must be
 * set before the list is built, because initList reads both.
 */
package cn.dradavo.mapzone.fragment.query;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.QueryFilterFieldAdapter;

import com.draderio.grid.cell.ValueFormat;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("ValidFragment")
public class QueryFilterFragment extends BaseFragment {
    /**
     * These key suffixes are appended to layerId, so each layer keeps its own saved clause,
     * summary and positions. HISTORY_KEY is the exception: it is used alone, and its single value
     * holds entries for every layer.
     */
    public static String FILTER_STR_KEY = "CHAXUNFILTERSTR";
    public static String DATE_KEY = "CHAXUNDATE";
    public static String CLICK_POINT_KEY = "CHAXUNCLICKPOINT";
    public static String HISTORY_KEY = "QUERYHISTORY";
    public static String DICTIONARY_SELECTED_KEY = "DICTIONARYSELECTED";
    /**
     * Holds upper-case names of fields hidden from the form. It is null until initExcludedFields
     * runs, and initList and refreshList both call contains on it.
     */
    public static ArrayList<String> EXCLUDED_FIELDS;
    private View rootView;
    private Activity activity;
    private ListView listView;
    private TextView resetView;
    private TextView sureView;
    /**
     * Stays null when initList finds no layer for layerId; reset and submitQuery then do nothing.
     */
    private QueryFilterFieldAdapter adapter;
    /**
     * Used both as the DataManager lookup key and as the prefix of every per-layer MapSettings
     * key.
     */
    private String layerId;
    // 操作的点击监听
    ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // Dispatches on the clicked view's id. A view whose id matches no branch is ignored.
            int id = v.getId();
            if (id == R.id.query_fragment_reset) {
                if (adapter != null) {
                    // Reset blanks the three per-layer settings and the adapter's conditions. The
                    // shared history string is left as it is.
                    MapSettings.getInstanceNoContext().saveString(layerId + CLICK_POINT_KEY, "");
                    MapSettings.getInstanceNoContext().saveString(layerId + DATE_KEY, "");
                    MapSettings.getInstanceNoContext().saveString(layerId + FILTER_STR_KEY,"");
                    adapter.clearConditions();
                    adapter.notifyDataSetChanged();
                }
            } else if (id == R.id.query_fragment_sure) {
                submitQuery();

            } else if (id == R.id.query_fragment_setting_ll) {
                // Replaces the content area with the field-settings screen, then sets the static
                // QueryFragment.mode to 7 before notifying the listener, so the listener sees the
                // new mode.
                QueryFilterFieldsFragment filterFieldsFragment = QueryFilterFieldsFragment.newInstance(layerId);
                FragmentTransaction transaction = QueryFragment.getSupportFragmentManagerOf(getActivity()).beginTransaction();
                transaction.replace(R.id.query_fragment_content_fl, filterFieldsFragment);
                transaction.commit();
                QueryFragment.mode = 7;
                QueryFragment.modeChangeListener.onStatusUpdate(7, "");
            } else if (id == R.id.query_fragment_history_ll) {
                // Same pattern as the settings branch, but with mode 3 and layerId passed to the
                // listener instead of an empty string.
                QueryHistoryFragment historyFragment = QueryHistoryFragment.newInstance(layerId);
                FragmentTransaction transaction = QueryFragment.getSupportFragmentManagerOf(getActivity()).beginTransaction();
                transaction.replace(R.id.query_fragment_content_fl, historyFragment);
                transaction.commit();
                QueryFragment.mode = 3;
                QueryFragment.modeChangeListener.onStatusUpdate(3, layerId);
            }
        }
    };

    /**
     * The returned fragment has no layer yet; setLayerId or refreshList must supply layerId before
     * the list can be built.
     */
    public static QueryFilterFragment newInstance(String layerId) {
        QueryFilterFragment queryFragment = new QueryFilterFragment();
        return queryFragment;
    }

    /**
     * Each call builds a new list, so repeated calls replace the set rather than duplicating
     * entries. Entries must be upper case because field names are upper-cased before the lookup.
     */
    public static void initExcludedFields() {
        EXCLUDED_FIELDS = new ArrayList<>();
        EXCLUDED_FIELDS.add("PK_UID");
        EXCLUDED_FIELDS.add("MZLENGTH");
        EXCLUDED_FIELDS.add("MZAREA");
        EXCLUDED_FIELDS.add("GEOMETRY");
        EXCLUDED_FIELDS.add("MZGUID");
        EXCLUDED_FIELDS.add("EXTBLOB");
        EXCLUDED_FIELDS.add("OBJECTID");
        EXCLUDED_FIELDS.add("SHAPE_LENGHT");
        EXCLUDED_FIELDS.add("SHAPE_AREA");
    }

    /**
     * Looks the layer up by layerId and keeps every field not in EXCLUDED_FIELDS, compared
     * case-insensitively, so "pk_uid" is hidden like "PK_UID". If the lookup returns null, the
     * adapter stays null and the list stays empty.
     */
    private void initList() {
        TableDefinition tableDefinition = DataManager.getInstance().findLayer(layerId);// 按图层Name'
        if (tableDefinition != null) {

            ArrayList<FieldDefinition> fields = tableDefinition.getFields();

            int size = fields.size();
            ArrayList<FieldDefinition> realFields = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                FieldDefinition field = fields.get(i);
                String fieldName = field.fieldName;
                if (!EXCLUDED_FIELDS.contains(fieldName.toUpperCase())) {
                    realFields.add(field);
                }
            }

            adapter = new QueryFilterFieldAdapter(activity, layerId, realFields, this);
            adapter.setFragment(this);
            listView.setAdapter(adapter);
            activity.getResources().getDimension(R.dimen.list_more_size2);

        }
    }

    /**
     * Walks the adapter's conditions once and builds two strings side by side: filterStr, the
     * where clause, and measureFilterStr, the summary. Every clause after the first is joined with
     * " and ".
     */
    private void submitQuery() {
        if (adapter != null) {
            // 查询条件
            String filterStr = "";
            String measureFilterStr = "";
            HashMap<String, String> conditions = adapter.getConditions();
            /*-----------------------------------数值处理------------------------------------------*/
            for (String fieldName : conditions.keySet()) {
                String measureStr = conditions.get(fieldName);// D1:23-45
                String strFormat;
                // The value format decides which branch below builds the clause. A format matching
                // no branch adds no clause, but the value still goes into the summary.
                ValueFormat valueFormat = DataManager.getInstance().getLayerByName(layerId).getField(fieldName)
                        .getUniFormat();
                // A skipped entry contributes to neither the clause nor the summary.
                if (TextUtils.isEmpty(fieldName) || TextUtils.isEmpty(measureStr)) {
                    continue;
                }
                if (valueFormat == ValueFormat.UniValueFormatInt || valueFormat == ValueFormat.UniValueFormatDouble) {
                    // For number fields the literal text "null" is turned into an equality against
                    // an empty string.
                    if (measureStr.equals("null")) {
                        if (TextUtils.isEmpty(filterStr)) {
                            filterStr = fieldName + "  =  ''";
                        } else {
                            filterStr += " and " + fieldName + "  =  ''";
                        }
                    } else {
                        // Splits a range typed as "min-max": "23-45" gives ["23","45"] and "D1
                        // between 23 and 45". "-45" gives ["","45"], so the minimum becomes 0 and
                        // measureStr becomes "0-45". Java drops trailing empty pieces, so "12-"
                        // gives ["12"] and is handled by the one-piece branch as "between 0 and
                        // 12". Three or more pieces add no clause, though the raw value still
                        // reaches the summary.
                        String[] split = measureStr.split("-");// 出现数字且标式为‘-’的号是该问题出的根源所在
                        // A piece that is not a number skips the whole field, including its
                        // summary entry.
                        if (!isNumericValues(split)) {
                            continue;
                        }
                        if (split.length == 2) {
                            String minValue = split[0];// 如果要修改最小值的话更改为来自界面
                            String maxValue = split[1];
                            if (TextUtils.isEmpty(filterStr)) {
                                if (TextUtils.isEmpty(minValue)) {
                                    strFormat = " between 0 and ";
                                    filterStr = fieldName + strFormat + maxValue;
                                    measureStr = "0-" + maxValue;
                                } else {
                                    strFormat = " between ";
                                    // When both ends match the digit pattern they are compared as
                                    // floats and a reversed pair is swapped: "45-23" gives
                                    // "between 23 and 45". Otherwise the typed order is kept.
                                    if (minValue.matches("^[0-9]+(.[0-9]+)?$") && maxValue.matches("^[0-9]+(.[0-9]+)?$")) {
                                        if ((Float.parseFloat(maxValue) < Float.parseFloat(minValue))) {
                                            filterStr = fieldName + strFormat + maxValue + " and " + minValue;
                                        } else {
                                            filterStr = fieldName + strFormat + minValue + " and " + maxValue;
                                        }
                                    } else {
                                        filterStr = fieldName + strFormat + minValue + " and " + maxValue;
                                    }
                                }
                            } else {
                                // Mirrors the first-clause branch above, prefixing " and " because
                                // filterStr already holds a clause.
                                if (TextUtils.isEmpty(minValue)) {
                                    filterStr += " and " + fieldName + " between 0 and " + maxValue;
                                    measureStr = "0-" + maxValue;
                                } else {
                                    strFormat = " between ";
                                    if (minValue.matches("^[0-9]+(.[0-9]+)?$") && maxValue.matches("^[0-9]+(.[0-9]+)?$")) {
                                        if ((Float.parseFloat(maxValue) < Float.parseFloat(minValue))) {
                                            filterStr += " and " + fieldName + strFormat + maxValue + " and "
                                                    + minValue;
                                        } else {
                                            filterStr += " and " + fieldName + strFormat + minValue + " and "
                                                    + maxValue;
                                        }
                                    } else {
                                        filterStr += " and " + fieldName + strFormat + minValue + " and " + maxValue;
                                    }
                                }
                            }
                        } else if (split.length == 1) {
                            if (TextUtils.isEmpty(filterStr)) {
                                filterStr = fieldName + " between 0  and  " + split[0];
                                measureStr = "0-" + split[0];
                            } else {
                                filterStr += " and " + fieldName + " between 0  and " + split[0];
                                measureStr = "0-" + split[0];
                            }
                        }
                    }
                } else if (valueFormat == ValueFormat.UniValueFormatDate || valueFormat == ValueFormat.UniValueFormatTime
                        || valueFormat == ValueFormat.UniValueFormatDateAndTime) {
                    // Date and time values hold begin and end joined by "--". Each end has its
                    // single quotes doubled before being quoted into the clause.
                    String[] dates = measureStr.split("--");
                    String begin = dates[0].replace("'", "''");
                    String end = dates[1].replace("'", "''");
                    if (TextUtils.isEmpty(filterStr)) {
                        filterStr = fieldName + " between " + "'" + begin + "'" + " and " + "'" + end + "'";
                    } else {
                        filterStr += " and " + fieldName + " between " + "'" + begin + "'" + " and " + "'" + end + "'";
                    }
                }
                // 字典表处理
                else if (valueFormat == ValueFormat.UniValueFormatLevelDictionary
                        || valueFormat == ValueFormat.UniValueFormatNoLevelDictionary
                        || valueFormat == ValueFormat.UniValueFormatLayoutDictionary) {
                    // Dictionary values are comma-separated codes, and their quotes are doubled
                    // before quoting. Each code matches the column exactly, as a leading "code,"
                    // or as a trailing ",code". The conditions for several codes are joined with "
                    // or ".
                    String[] split = measureStr.split(",");
                    int length = split.length;
                    for (int k = 0; k < length; k++) {
                        split[k] = split[k].replace("'", "''");
                    }
                    String temp = "";
                    // 字典值"0000"表示空值
                    for (int i = 0; i < length; i++) {
                        // The first and middle codes end with a trailing " or " and the last does
                        // not, so "A,B" yields "F = 'A' or F like 'A,%' or F like '%,A' or F = 'B'
                        // or ... '%,B'". A lone code has no trailing " or ".
                        if (length == 1) {
                            if (split[i].equals("0000")) {
                                temp = fieldName + "  =  ''" + "  or  " + fieldName + " is null ";
                            } else {
                                temp = fieldName + " =  '" + split[i] + "'" + "   or  " + fieldName + " like  '"
                                        + split[i] + ",%'" + "   or  " + fieldName + " like  '%," + split[i] + "'";
                            }
                        } else if (i == 0) {
                            if (split[i].equals("0000")) {
                                temp += fieldName + "  =  ''" + "  or  " + fieldName + "  is  null" + "  or  ";
                            } else {
                                temp += fieldName + " =  '" + split[i] + "'" + "   or  " + fieldName + " like  '"
                                        + split[i] + ",%'" + "   or  " + fieldName + " like  '%," + split[i] + "' or ";
                            }
                        } else if (i == length - 1) {
                            if (split[i].equals("0000")) {
                                temp += fieldName + "  =  ''" + "  or  " + fieldName + "  is  null ";
                            } else {
                                temp += fieldName + " =  '" + split[i] + "'" + "   or  " + fieldName + " like  '"
                                        + split[i] + ",%'" + "   or  " + fieldName + " like  '%," + split[i] + "'";
                            }
                        } else {
                            if (split[i].equals("0000")) {
                                temp += fieldName + "  =  ''" + "  or  " + fieldName + "  is  null" + "  or  ";
                            } else {
                                temp += fieldName + " =  '" + split[i] + "'" + "   or  " + fieldName + " like  '"
                                        + split[i] + ",%'" + "   or  " + fieldName + " like  '%," + split[i]
                                        + "' or ";
                            }
                        }
                    }
                    // The parentheses keep this group of or-terms together when it is joined to
                    // other fields with " and ".
                    temp = "( " + temp + " )";
                    if (TextUtils.isEmpty(filterStr)) {
                        filterStr = temp;
                    } else {
                        filterStr += " and " + temp;
                    }
                } else if (valueFormat == ValueFormat.UniValueFormatText) {// 处理文本字段查询
                    // Text fields use a contains match. Doubling single quotes keeps a typed
                    // apostrophe inside the string literal.
                    String escaped = measureStr.replace("'", "''");
                    if (TextUtils.isEmpty(filterStr)) {
                        filterStr = fieldName + " like  '%" + escaped + "%' ";
                    } else {
                        filterStr += " and " + fieldName + " like  '%" + escaped + "%' ";
                    }
                }
                // The summary uses measureStr after any rewrite above, for example
                // "D1:0-45;NAME:abc". Entries are joined with ";" in the map's iteration order.
                if (TextUtils.isEmpty(measureFilterStr)) {
                    measureFilterStr = fieldName + ":" + measureStr;
                } else {
                    measureFilterStr += ";" + fieldName + ":" + measureStr;

                }

            }
            // Joins the selected positions with commas and drops repeats by re-splitting the
            // string built so far: ["3","5","3"] gives "3,5".
            ArrayList<String> selectList = adapter.getSelectedPositions();
            String mDate = "";
            int size = selectList.size();
            for (int i = 0; i < size; i++) {
                String date = selectList.get(i);
                if (TextUtils.isEmpty(mDate)) {
                    mDate = date;
                } else {
                    String[] arr = mDate.split(",");
                    boolean addFlag = false;
                    for (String s : arr) {
                        if (s.equals(date)) {
                            addFlag = true;
                        }
                    }
                    if (!addFlag) {
                        mDate = mDate + "," + date;
                    }
                }
            }


            //保存到历史记录
            String history = "";
            // History is stored as one string of "layerId=record" entries joined by "#". Pieces
            // without "=" are skipped, since both sides are read after the split.
            history= MapSettings.getInstanceNoContext().getStringOrDefault(HISTORY_KEY, "");
            // History changes only when there is a summary. The first entry is stored without a
            // leading "#".
            if (!TextUtils.isEmpty(measureFilterStr)) {
                if (!TextUtils.isEmpty(history)) {
                    String temp = layerId + "=" + measureFilterStr;
                    String[] split = history.split("#");
                    boolean isExgist = false;
                    for (String s1 : split) {
                        if (!isExgist) {
                            String[] pair = s1.split("=", 2);
                            if (pair.length < 2) {
                                continue;
                            }
                            String lId = pair[0];
                            String mzFilterStr = pair[1];

                            // A stored entry is treated as the same query when its layer matches,
                            // its summary has the same length, and it is either identical or made
                            // of the same ";" parts in any order. For example, "A:1;B:2" matches
                            // "B:2;A:1".
                            if (lId.equals(layerId) && mzFilterStr.length() == measureFilterStr.length()) {

                                if (s1.equals(temp)) {
                                    isExgist = true;
                                    break;
                                }
                                String[] fields = mzFilterStr.split(";");
                                String[] fields2 = measureFilterStr.split(";");
                                int length1 = fields.length;
                                int length2 = fields2.length;
                                if (length1 == length2) {
                                    boolean istrue = false;
                                    for (int j = 0; j < length1; j++) {
                                        // The check stops at the first stored part missing from
                                        // the current summary. istrue ends true only if every
                                        // stored part was found.
                                        if (j == 0 || istrue) {
                                            boolean isaccord = false;
                                            String field = fields[j];
                                            for (int i1 = 0; i1 < length2; i1++) {
                                                if (field.equals(fields2[i1])) {
                                                    isaccord = true;
                                                    break;
                                                }
                                            }
                                            if (!isaccord) {
                                                istrue = false;
                                            }else{
                                                istrue = true;
                                            }
                                        }
                                    }
                                    isExgist = istrue;
                                }
                            }
                        }
                    }
                    // A new or different query is appended with a "#" separator; a matching one
                    // leaves history untouched.
                    if (!isExgist) {
                        temp = history + "#" + layerId + "=" + measureFilterStr;
                        MapSettings.getInstanceNoContext().saveString(HISTORY_KEY, temp);
                    }
                } else {
                    MapSettings.getInstanceNoContext().saveString(HISTORY_KEY, layerId + "=" + measureFilterStr);
                }
            }


            // All three keys are overwritten on every submit, even with empty strings, so
            // submitting an empty form clears the layer's previous filter.
            MapSettings.getInstanceNoContext().saveString(layerId + DATE_KEY, measureFilterStr);
            MapSettings.getInstanceNoContext().saveString(layerId + CLICK_POINT_KEY, mDate);
            MapSettings.getInstanceNoContext().saveString(layerId + FILTER_STR_KEY, filterStr);


            // Shows the query results for this layer, setting mode 4 before the listener is told.
            QueryContentFragment contentFragment = QueryContentFragment.newInstance( layerId);
            FragmentTransaction transaction = QueryFragment.getSupportFragmentManagerOf(activity).beginTransaction();
            transaction.replace(R.id.query_fragment_content_fl, contentFragment);
            transaction.commit();
            QueryFragment.mode = 4;
            QueryFragment.modeChangeListener.onStatusUpdate(4, layerId);
        }
    }

    /**
     * Sets layerId, then in an ImmediateTask rebuilds the visible fields with the same exclusion
     * rule as initList and makes the adapter reload its fields and conditions. It relies on an
     * adapter already created by initList and on findLayer finding tableName.
     */
    public void refreshList(final String tableName) {
        this.layerId = tableName;
        new ImmediateTask(activity) {
            @Override
            public void performTask(Context param) throws Exception {
                setActionInfo("ListView页面刷新");
                TableDefinition tableDefinition = DataManager.getInstance().findLayer(tableName);// 按图层Name'
                ArrayList<FieldDefinition> fields = tableDefinition.getFields();

                int size = fields.size();
                ArrayList<FieldDefinition> realFields = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    FieldDefinition field = fields.get(i);
                    String fieldName = field.fieldName;
                    if (!EXCLUDED_FIELDS.contains(fieldName.toUpperCase())) {
                        realFields.add(field);
                    }
                }
                adapter.setFields(realFields);
                adapter.loadVisibleFields();
                adapter.loadConditions();
                adapter.notifyDataSetChanged();
                // Reads the positions submitQuery saved under CLICK_POINT_KEY and parses them into
                // distinct integers, skipping empty pieces: "3,5,3" gives [3, 5].
                String string = MapSettings.getInstanceNoContext().getStoredString(tableName + CLICK_POINT_KEY);

                if (!TextUtils.isEmpty(string)) {

                    ArrayList<Integer> list = new ArrayList<>();
                    String[] split = string.split(",");
                    for (String s : split) {
                        if (!TextUtils.isEmpty(s) && !list.contains(Integer.parseInt(s))) {
                            list.add(Integer.parseInt(s));
                        }
                    }
                }

            }
        };

    }

    /**
     * Only stores the id; the list is not rebuilt until initList or refreshList runs.
     */
    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    /**
     * Returns true when every non-empty piece parses as a BigDecimal after trimming. Empty pieces
     * are allowed because a leading "-" leaves an empty first piece: ["","45"] is true and
     * ["a","5"] is false.
     */
    private static boolean isNumericValues(String[] values) {
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            try {
                new BigDecimal(value.trim());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the views in rootView, so it must run after inflation. It wires the reset, confirm and
     * history views to the shared listener and then fills the list.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void bindViews() {
        listView = (ListView) rootView.findViewById(R.id.tool_query_lv);
        resetView = (TextView) rootView.findViewById(R.id.query_fragment_reset);
        resetView.setOnClickListener(clickListener);
        sureView = (TextView) rootView.findViewById(R.id.query_fragment_sure);
        sureView.setOnClickListener(clickListener);

        LinearLayout historyLL = (LinearLayout) rootView.findViewById(R.id.query_fragment_history_ll);
        historyLL.setOnClickListener(clickListener);
        initList();
    }

    /**
     * 获取Fragment布局并绑定控件
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching, and the returned root is handed back to the
        // framework.
        rootView = inflater.inflate(R.layout.liebiao_query__filter_fg, container, false);// 设置布局
        MzLog.logDebug("QueryFilterConditionSelectFragment2，执行查询条件");

        // Must run before bindViews, since bindViews calls initList, which reads EXCLUDED_FIELDS.
        initExcludedFields();
        bindViews();
        return rootView;
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
        // The cached activity is used by initList to build the adapter and by submitQuery to reach
        // the fragment manager.
        activity = getActivity();
    }
}
