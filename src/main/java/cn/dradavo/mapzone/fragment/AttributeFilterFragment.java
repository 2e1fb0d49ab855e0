/*
 * Builds a filter panel that lists a table's fields, minus a fixed set of system and geometry
 * columns, through QueryFieldAdapter. When the user confirms, it turns the values entered in the
 * adapter into a SQL-style where clause and hands that clause to the hosting
 * AttributeRecordActivity. createView inflates the layout, refills the static exclusion list and
 * then wires the views, so the list exists before any field is tested against it. populateList
 * depends on activity having been set by onCreateTry. Each field's ValueFormat picks the kind of
 * condition: numeric range, date range, dictionary codes or text match. The conditions are joined
 * with " and ".
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AttributeRecordActivity;
import cn.dradavo.mapzone.adapter.QueryFieldAdapter;
import com.draderio.grid.cell.ValueFormat;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("ValidFragment")
public class AttributeFilterFragment extends BaseFragment {

    /**
     * Upper-case column names hidden from the filter list. It is null until initExcludedFields
     * runs, and populateList calls contains on it. It is static, so all instances share it, and
     * each createView rebuilds it.
     */
    public static ArrayList<String> excludedFields;
    public static HashMap<String, BaseAdapter> adapterCache = new HashMap<String, BaseAdapter>();

    private Activity activity;
    private String tableName;
    private TextView resetButton;
    private TextView sureButton;
    private ListView listView;
    private QueryFieldAdapter filterAdapter;
    private View rootView;

    public AttributeFilterFragment(String tableName) {
        this.tableName = tableName;
    }


    /**
     * Replaces the shared list with a fresh one on every call, so repeated calls never add
     * duplicates. populateList upper-cases field names before comparing, so every entry here must
     * be upper case.
     */
    public static void initExcludedFields() {
        excludedFields = new ArrayList<>();
        excludedFields.add("PK_UID");
        excludedFields.add("MZLENGTH");
        excludedFields.add("MZAREA");
        excludedFields.add("GEOMETRY");
        excludedFields.add("MZGUID");
        excludedFields.add("EXTBLOB");
        excludedFields.add("OBJECTID");
        excludedFields.add("SHAPE_LENGHT");
        excludedFields.add("SHAPE_AREA");
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void initViews() {
        listView = (ListView) this.rootView
                .findViewById(R.id.tool_query_lv);
        resetButton = (TextView) this.rootView
                .findViewById(R.id.query_fragment_reset);
        resetButton.setOnClickListener(clickListener);
        sureButton = (TextView) this.rootView
                .findViewById(R.id.query_fragment_sure);
        sureButton.setOnClickListener(clickListener);
        // Runs last because it sets the adapter on listView, which must already be found.
        populateList();
    }

    /**
     * If the table is not found, no adapter is created, and the list stays empty. applyFilter then
     * returns at once because filterAdapter is null. Matching ignores case: a field named "pk_uid"
     * becomes "PK_UID" and is skipped.
     */
    private void populateList() {
        TableDefinition layer = DataManager.getInstance().findLayer(
                tableName);
        if (layer == null) {
            return;
        }
        ArrayList<FieldDefinition> allFields = layer.getFields();
        int count = allFields.size();
        ArrayList<FieldDefinition> validFields = new ArrayList<FieldDefinition>();
        for (int i = 0; i < count; i++) {
            FieldDefinition fieldDefinition = allFields.get(i);
            String fieldName = fieldDefinition.fieldName;
            if (!excludedFields.contains(fieldName.toUpperCase())) {
                validFields.add(fieldDefinition);
            }
        }
        filterAdapter = new QueryFieldAdapter(activity, validFields, this);
        filterAdapter.setFragment(this);
        listView.setAdapter(filterAdapter);
        activity.getResources().getDimension(R.dimen.list_more_size2);
    }

    /**
     * Turns each field/value pair from the adapter into one condition. The conditions are joined
     * with " and ", and the result is passed to the activity. If every value is empty, the clause
     * stays "" and that empty string is still passed on. HashMap key order decides the order of
     * conditions, so the clause text can differ between runs for the same input.
     */
    private void applyFilter() {
        if (filterAdapter == null) {
            return;
        }
        int count;
        String selectedValue;
        HashMap<String, String> fieldData = filterAdapter.removeEmptyValues();
        Iterator<String> iterator = fieldData.keySet().iterator();
        String whereClause = "";
        String displayText = "";

        while (iterator.hasNext()) {
            String fieldName = iterator.next(); // 字段名称
            String fieldValue = fieldData.get(fieldName); // 字段对应的值

            // The format is looked up before the emptiness check, so every key in the map must
            // name a field of the table.
            ValueFormat uniFormat = DataManager.getInstance().getLayerByName(tableName)
                    .getField(fieldName).getUniFormat(); // 字段的格式
            if (TextUtils.isEmpty(fieldName) || TextUtils.isEmpty(fieldValue)) {
                continue;
            }


            // Numeric fields accept ranges written "low-high". The text "null" makes an equality
            // test against ''. "5-10" gives "between 5 and 10", and "10-5" is swapped to the same
            // range. "-5" gives an empty front part, so the range becomes "between 0 and 5". A
            // value that splits into three or more parts adds no condition.
            if (uniFormat == ValueFormat.UniValueFormatInt || uniFormat == ValueFormat.UniValueFormatDouble) {
                // 数字字段
                if (fieldValue.equals("null")) {
                    if (TextUtils.isEmpty(whereClause)) {
                        whereClause = fieldName + "  =  ''";
                    } else {
                        whereClause = whereClause + " and " + fieldName
                                + "  =  ''";
                    }
                } else {
                    // String.split drops trailing empty parts, so "5-" yields one part and becomes
                    // an upper bound ("between 0 and 5"), not a lower one.
                    String[] fieldvalues = fieldValue.split("-");

                    if (fieldvalues.length == 2) {
                        String frontValue = fieldvalues[0];
                        String rearValue = fieldvalues[1];
                        // Each bound is rendered by toNumberLiteral: numeric text is inserted
                        // bare, anything else as a quoted string.
                        String frontLiteral = toNumberLiteral(frontValue);
                        String rearLiteral = toNumberLiteral(rearValue);
                        if (TextUtils.isEmpty(whereClause)) {
                            if (TextUtils.isEmpty(frontValue)) {
                                whereClause = fieldName + " between 0 and "
                                        + rearLiteral;
                                fieldValue = "0" + "-" + rearValue;
                            } else if (frontValue
                                    .matches("^[0-9]+(.[0-9]+)?$")
                                    && rearValue
                                    .matches("^[0-9]+(.[0-9]+)?$")) {
                                if (Float.parseFloat(rearValue) < Float
                                        .parseFloat(frontValue)) {
                                    whereClause = fieldName
                                            + " between "
                                            + rearLiteral
                                            + " and "
                                            + frontLiteral;
                                } else {
                                    whereClause = fieldName
                                            + " between "
                                            + frontLiteral
                                            + " and "
                                            + rearLiteral;
                                }
                            } else {
                                whereClause = fieldName + " between "
                                        + frontLiteral + " and " + rearLiteral;
                            }

                        } else {
                            if (TextUtils.isEmpty(frontValue)) {
                                whereClause = whereClause + " and "
                                        + fieldName + " between 0 and "
                                        + rearLiteral;
                                fieldValue = "0" + "-" + rearValue;
                            } else if (frontValue
                                    .matches("^[0-9]+(.[0-9]+)?$")
                                    && rearValue
                                    .matches("^[0-9]+(.[0-9]+)?$")) {
                                if (Float.parseFloat(rearValue) < Float
                                        .parseFloat(frontValue)) {
                                    whereClause = whereClause + " and "
                                            + fieldName + " between "
                                            + rearLiteral + " and "
                                            + frontLiteral;
                                } else {
                                    whereClause = whereClause + " and "
                                            + fieldName + " between "
                                            + frontLiteral + " and "
                                            + rearLiteral;
                                }
                            } else {
                                whereClause = whereClause + " and "
                                        + fieldName + " between " + frontLiteral
                                        + " and " + rearLiteral;
                            }
                        }
                    } else if (fieldvalues.length == 1) {
                        // A single value is an upper bound with an implied lower bound of 0: "7"
                        // gives "between 0 and 7".
                        String rearValue = fieldvalues[0];
                        String rearLiteral = toNumberLiteral(rearValue);
                        if (TextUtils.isEmpty(whereClause)) {
                            whereClause = fieldName + " between 0  and  "
                                    + rearLiteral;
                            fieldValue = "0" + "-" + rearValue;
                        } else {
                            whereClause = whereClause + " and " + fieldName
                                    + " between 0  and " + rearLiteral;
                            fieldValue = "0" + "-" + rearValue;
                        }

                    }
                }
                selectedValue = fieldValue;
            } else if (uniFormat == ValueFormat.UniValueFormatDate
                    || uniFormat == ValueFormat.UniValueFormatTime
                    || uniFormat == ValueFormat.UniValueFormatDateAndTime) {
                // 日期、时间、日期时间型

                String[] fieldvalues = fieldValue.split("--");
                String frontValue = fieldvalues[0].replace("'", "''");
                String rearValue = fieldvalues[1].replace("'", "''");
                if (TextUtils.isEmpty(whereClause)) {

                    whereClause = fieldName + " between " + "'" + frontValue
                            + "'" + " and " + "'" + rearValue + "'";

                } else {
                    whereClause = whereClause + " and " + fieldName
                            + " between " + "'" + frontValue + "'" + " and "
                            + "'" + rearValue + "'";

                }
                selectedValue = fieldValue;
            } else if (uniFormat == ValueFormat.UniValueFormatLevelDictionary
                    || uniFormat == ValueFormat.UniValueFormatNoLevelDictionary
                    || uniFormat == ValueFormat.UniValueFormatLayoutDictionary) {
                // 字典型
                String[] fieldvalues = fieldValue.split(",");
                count = fieldvalues.length;
                String valueSegment = "";
                for (int i = 0; i < count; i++) {
                    String itemValue = fieldvalues[i].replace("'", "''");
                    if (count == 1) {
                        if (itemValue.equals("0000")) {
                            valueSegment = fieldName + "  =  ''  or  "
                                    + fieldName + " is null ";
                        } else {
                            valueSegment = fieldName + " =  '" + itemValue
                                    + "'   or  " + fieldName
                                    + " like  '" + itemValue + ",%'   or  "
                                    + fieldName
                                    + " like  '%," + itemValue
                                    + "'";
                        }
                    }
                    // 第一个值
                    else if (i == 0) {
                        if (itemValue.equals("0000")) {
                            valueSegment = valueSegment + fieldName
                                    + "  =  ''  or  " + fieldName
                                    + "  is  null" + "  or  ";
                        } else {
                            valueSegment = valueSegment + fieldName
                                    + " =  '" + itemValue
                                    + "'   or  " + fieldName
                                    + " like  '" + itemValue + ",%'   or  "
                                    + fieldName
                                    + " like  '%," + itemValue
                                    + "' or ";
                        }
                    }
                    // 最后一个值
                    else if (i == count - 1) {
                        if (itemValue.equals("0000")) {
                            valueSegment = valueSegment + fieldName
                                    + "  =  ''  or  " + fieldName
                                    + "  is  null ";
                        } else {
                            valueSegment = valueSegment + fieldName
                                    + " =  '" + itemValue
                                    + "'   or  " + fieldName
                                    + " like  '" + itemValue + ",%'   or  "
                                    + fieldName
                                    + " like  '%," + itemValue
                                    + "'";
                        }
                    }
                    // 中间的值
                    else {
                        if (itemValue.equals("0000")) {
                            valueSegment = valueSegment + fieldName
                                    + "  =  ''  or  " + fieldName
                                    + "  is  null" + "  or  ";
                        } else {
                            valueSegment = valueSegment + fieldName
                                    + " =  '" + itemValue
                                    + "'   or  " + fieldName
                                    + " like  '" + itemValue + ",%'   or  "
                                    + fieldName
                                    + " like  '%," + itemValue
                                    + "' or ";
                        }
                    }
                }


                // The parentheses keep the OR chain from binding with the " and " of other fields'
                // conditions.
                valueSegment = "( " + valueSegment + " )";

                if (!TextUtils.isEmpty(whereClause)) {
                    valueSegment = whereClause + " and " + valueSegment;
                }
                whereClause = valueSegment;
                selectedValue = fieldValue;
            } else if (uniFormat == ValueFormat.UniValueFormatText) {

                // 文本型，单引号转义
                String likeValue = fieldValue.replace("'", "''");
                if (TextUtils.isEmpty(whereClause)) {
                    whereClause = fieldName + " like  '%" + likeValue
                            + "%' ";

                } else {
                    whereClause = whereClause + " and " + fieldName
                            + " like  '%" + likeValue + "%' ";
                }
                selectedValue = fieldValue;
            } else {
                selectedValue = fieldValue;
            }

            if (TextUtils.isEmpty(displayText)) {
                displayText = fieldName + ":" + selectedValue;
            } else {
                displayText = displayText + ";" + fieldName + ":"
                        + selectedValue;
            }

        }

        ArrayList<String> selectedIndexes = filterAdapter.getSelectedIndexes();
        count = selectedIndexes.size();
        String selectedString = "";
        for (int j = 0; j < count; j++) {
            String indexString = selectedIndexes.get(j);
            if (TextUtils.isEmpty(selectedString)) {
                selectedString = indexString;
            } else {
                String[] selectedArray = selectedString.split(",");
                Boolean stringExist = false;
                for (String string : selectedArray) {
                    if (string.equals(indexString)) {
                        stringExist = true;
                    }
                }
                if (!stringExist) {
                    selectedString = selectedString + "," + indexString;
                }
            }
        }

        // The host must be an AttributeRecordActivity, or this cast throws.
        AttributeRecordActivity parentView = (AttributeRecordActivity) activity;
        parentView.applyFilter(whereClause);
    }

    /**
     * Returns the trimmed text unchanged when it is a plain decimal or exponent number with an
     * optional sign, so " 12.5 " gives 12.5 and "1e3" gives 1e3. Any other text, including "",
     * becomes a quoted literal with inner quotes doubled: "o'k" gives 'o''k'.
     */
    private static String toNumberLiteral(String value) {
        String trimmed = value.trim();
        if (trimmed.matches("^[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?$")) {
            return trimmed;
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Reset clears the adapter's entered state and redraws the list. It does nothing if no adapter
     * was built. Confirm builds and applies the clause.
     */
    ViewClickListener clickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.query_fragment_reset) {
                if (filterAdapter != null) {
                    filterAdapter.resetState();
                    filterAdapter.notifyDataSetChanged();
                }

            } else if (id == R.id.query_fragment_sure) {
                applyFilter();
            }
        }
    };

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.attribute_record_filter_fg, container, false);
        MzLog.logDebug("QueryFilterConditionSelectFragment2，执行查询条件");
        // Must come before initViews, because populateList tests every field against this list.
        initExcludedFields();
        initViews();
        return rootView;
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
        // Held for building the adapter, reading resources and casting to the host activity during
        // filtering.
        activity = getActivity();
    }
}
