/*
 * Renders one row per queryable field of a table layer and lets the user build a filter condition
 * for each row inline: a number range, free text, a date range, or a set of dictionary codes.
 * Tapping a row runs itemClickListener, which opens or clears the editor that fits the field's
 * value format, while getView rebuilds the editor of every row whose field index is recorded as
 * selected. Conditions live in the static map keyed by field name and are saved to MapSettings per
 * table as "name:value;name:value", and the selected field indexes are saved as a comma list;
 * loadConditions reads both back. Dictionary fields share QueryFragment's static value and adapter
 * caches, and longer value lists hand off to DictionarySelectFragment. The fields rowView,
 * actionText and conditionLayout point at the row last inflated or clicked, so the toggle methods
 * act on whichever row set them last.
 */
package cn.dradavo.mapzone.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.query.DictionarySelectFragment;
import cn.dradavo.mapzone.fragment.query.QueryFilterFragment;
import cn.dradavo.mapzone.fragment.query.QueryFragment;
import cn.dradavo.mapzone.view.FixedHeightGridView;

import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.panel.Panel;
import com.draderio.panel.PanelController;
import com.draderio.panel.PanelManager;
import com.draderio.grid.cell.ValueFormat;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * List adapter for the filter rows of one table. Each row is a field, and the editor shown under
 * it depends on the field's value format.
 */
public class QueryFilterFieldAdapter extends BaseAdapter {

    // ==========================================
    //  成员变量
    // ==========================================

    private LinearLayout rowView;
    /**
     * Container under the current row that holds at most one editor view. The toggle methods treat
     * a child count above zero as "editor already built" and only show it again; closing removes
     * child 0.
     */
    private LinearLayout conditionLayout;
    /**
     * Action label of the current row. Its text is the row's open state: "清除" means an editor is
     * open, so the next click clears it, and any other text means the next click opens one.
     */
    private TextView actionText;
    /**
     * Used to inflate layouts, build grids, show dialogs and reach the support fragment manager.
     */
    private Activity activity;
    /**
     * Field list indexed by the integer tag set on each row. selectedPositions holds indexes into
     * this list, not adapter positions, which matters when visibleFieldNames reorders the rows.
     */
    private ArrayList<FieldDefinition> fields;
    private String tableName;
    // 字段名 -> 查询条件
    public static HashMap<String, String> conditions = new HashMap<>();
    /**
     * Number range bounds parsed from a stored condition when a number editor is built. They are
     * copied into the array that the editor's text watchers update.
     */
    private String lowerBound;
    private String upperBound;
    /**
     * Distinct "code-name" strings for the dictionary field handled last. This is the same list
     * object kept in QueryFragment.tableNameCache, so anything appended here also appears in the
     * cache.
     */
    private ArrayList<String> optionValues;
    /**
     * Selected field indexes as decimal strings, for example "3". It is mirrored in MapSettings
     * under tableName + CLICK_POINT_KEY as a comma list, and both copies are kept in step by the
     * click handler and removeSelection.
     */
    private ArrayList<String> selectedPositions;
    /**
     * Field names from the layer's queried field list. When this list is non-empty it sets both
     * the row count and the row order.
     */
    private ArrayList<String> visibleFieldNames;

    /**
     * One click listener shared by every row. The row's tag carries the index of its field in
     * fields, set in getView.
     */
    ViewClickListener itemClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            // 处理逻辑分发
            if (view.getId() == R.id.query_fields_item) {
                // On the first click on a row, its index is recorded in memory and appended to the
                // stored comma list. For example, stored "2" plus index 5 becomes "2,5". The
                // in-memory contains check stops the same index from being appended twice.
                int index = (Integer) view.getTag();
                String fieldPosition = "" + index;
                if (!selectedPositions.contains(fieldPosition)) {
                    selectedPositions.add(fieldPosition);
                    String fieldNames = MapSettings.getInstanceNoContext().getStoredString((tableName + QueryFilterFragment.CLICK_POINT_KEY));
                    if (!TextUtils.isEmpty(fieldNames)) {
                        fieldNames = fieldNames + "," + index;
                        MapSettings.getInstanceNoContext().saveString((tableName + QueryFilterFragment.CLICK_POINT_KEY), fieldNames);
                    } else {
                        MapSettings.getInstanceNoContext().saveString((tableName + QueryFilterFragment.CLICK_POINT_KEY), "" + index);
                    }
                }
                // Point the shared row fields at the clicked row, because getView leaves them on
                // the row it inflated last. The toggle methods below read these fields.
                actionText = (TextView) view.findViewById(R.id.tool_query_lv_tv);
                conditionLayout = (LinearLayout) view.findViewById(R.id.query_condition);
                FieldDefinition field = fields.get(index);
                ValueFormat valueFormat = field.getUniFormat();
                // The label text decides the action: "清除" clears the open editor, and anything
                // else opens one.
                if (valueFormat == ValueFormat.UniValueFormatInt) {
                    if (actionText.getText().toString().equals("清除")) {
                        conditionLayout.setVisibility(View.GONE);
                        actionText.setText("输入");
                        // Clearing path. It removes the index from the stored list and from
                        // memory, drops the condition, and tears down the editor. It returns
                        // before saveConditions, so the stored condition string is rewritten only
                        // on a later save.
                        removeSelection(fieldPosition);
                        selectedPositions.remove(fieldPosition);
                        conditions.remove(field.fieldName);
                        toggleNumberFill(field, false);
                        return;
                    } else {
                        // Opening path. It builds the range editor, or shows the existing one
                        // again, and then switches the label to clear.
                        toggleNumberFill(field, true);
                        actionText.setText("清除");
                    }
                } else if (valueFormat == ValueFormat.UniValueFormatDouble) {
                    if (actionText.getText().toString().equals("清除")) {
                        conditionLayout.setVisibility(View.GONE);
                        actionText.setText("输入");
                        removeSelection(fieldPosition);
                        selectedPositions.remove(fieldPosition);
                        conditions.remove(field.fieldName);
                        toggleNumberFill(field, false);
                        return;
                    } else {
                        toggleNumberFill(field, true);
                        actionText.setText("清除");
                    }
                } else if ((valueFormat == ValueFormat.UniValueFormatLevelDictionary)
                        || (valueFormat == ValueFormat.UniValueFormatNoLevelDictionary)
                        || (valueFormat == ValueFormat.UniValueFormatLayoutDictionary)) {
                    // Clearing a dictionary field also evicts its cached distinct values and
                    // blanks its stored dictionary selection. The stored condition string is
                    // rewritten here directly because this branch returns before saveConditions.
                    if (actionText.getText().toString().equals("清除")) {
                        conditionLayout.setVisibility(View.GONE);
                        actionText.setText("选择");
                        removeSelection(fieldPosition);
                        selectedPositions.remove(fieldPosition);
                        conditions.remove(field.fieldName);
                        QueryFragment.tableNameCache.remove(tableName + field.fieldName);
                        MapSettings.getInstanceNoContext().saveString(tableName + QueryFilterFragment.DICTIONARY_SELECTED_KEY + field.fieldName, "");
                        toggleOptionFill(field, false);
                        // An empty map stores an empty string. Otherwise the loop joins every
                        // entry as "name:value", separated by ";". Unlike saveConditions, it does
                        // not skip entries whose name or value is empty.
                        if (conditions.size() == 0) {
                            MapSettings.getInstanceNoContext().saveString(tableName + QueryFilterFragment.DATE_KEY, "");
                        } else {
                            String key = "";
                            Iterator<String> it = conditions.keySet().iterator();
                            while (it.hasNext()) {
                                String condition = it.next();
                                String val = conditions.get(condition);
                                if (TextUtils.isEmpty(key)) {
                                    key = condition + ":" + val;
                                } else {
                                    key = key + ";" + condition + ":" + val;
                                }
                            }
                            MapSettings.getInstanceNoContext().saveString(tableName + QueryFilterFragment.DATE_KEY, key);
                        }
                        return;
                    } else {
                        // The layer is needed only when the distinct values are not cached yet.
                        TableDefinition ldf = DataManager.getInstance().getLayerByName(tableName);
                        // The cache key is the table name joined to the field name with no
                        // separator. Once queried, the values are reused until the field is
                        // cleared.
                        ArrayList<String> distinctValues = QueryFragment.tableNameCache.get(tableName + field.fieldName);
                        if (distinctValues == null) {
                            distinctValues = queryDistinctValues(field, ldf);
                            QueryFragment.tableNameCache.put(tableName + field.fieldName, distinctValues);
                        }
                        // No value of this column maps to a dictionary entry. The code drops the
                        // last entry of selectedPositions and its stored copy, which is the index
                        // appended above when the row was not selected before, and then tells the
                        // user.
                        if (distinctValues.size() == 0) {
                            String removePosition = selectedPositions.get(selectedPositions.size() - 1);
                            removeSelection(removePosition);
                            selectedPositions.remove(selectedPositions.size() - 1);
                            DialogUtils.getInstance();
                            DialogUtils.showMessageDialog(activity, "该数据中没有使用该字段字典项的数据");
                            return;
                        }
                        // More than five values: the full-screen picker replaces the query content
                        // frame, QueryFragment switches to mode 5, and the mode listener receives
                        // the field's alias name. The label stays unchanged.
                        if (distinctValues.size() > 5) {
                            DictionarySelectFragment dictionarySelectFragment = new DictionarySelectFragment(activity, field, index, distinctValues);
                            androidx.fragment.app.FragmentTransaction ft = QueryFragment.getSupportFragmentManagerOf(activity).beginTransaction();
                            ft.replace(R.id.query_fragment_content_fl, dictionarySelectFragment);
                            ft.commit();
                            QueryFragment.mode = 5;
                            QueryFragment.modeChangeListener.onStatusUpdate(5, field.aliasName);
                            return;
                        } else if ((distinctValues.size() > 0) && (distinctValues.size() <= 5)) {
                            toggleOptionFill(field, true);
                        }
                    }
                } else if (valueFormat == ValueFormat.UniValueFormatText) {
                    // Text fields follow the same clear/open pattern, using a single text box.
                    if (actionText.getText().toString().equals("清除")) {
                        conditionLayout.setVisibility(View.GONE);
                        actionText.setText("输入");
                        removeSelection(fieldPosition);
                        selectedPositions.remove(fieldPosition);
                        conditions.remove(field.fieldName);
                        toggleTextFill(field, false);
                        return;
                    } else {
                        toggleTextFill(field, true);
                        actionText.setText("清除");
                    }
                } else if ((valueFormat == ValueFormat.UniValueFormatDate)
                        || (valueFormat == ValueFormat.UniValueFormatTime)
                        || (valueFormat == ValueFormat.UniValueFormatDateAndTime)) {
                    // Date, time and date-time fields share a two-box start/end editor.
                    if (actionText.getText().toString().equals("清除")) {
                        conditionLayout.setVisibility(View.GONE);
                        actionText.setText("输入");
                        removeSelection(fieldPosition);
                        selectedPositions.remove(fieldPosition);
                        conditions.remove(field.fieldName);
                        toggleDateFill(field, false);
                        return;
                    } else {
                        toggleDateFill(field, true);
                        actionText.setText("清除");
                    }
                }
                // Reached after an editor opens inline, and also for a value format that none of
                // the branches handle. Every clearing branch and the picker hand-off return before
                // this point.
                saveConditions();
            }
        }
    };

    // ==========================================
    //  核心逻辑方法
    // ==========================================

    public HashMap<String, String> getConditions() {
        // Prunes the static map in place, removing entries whose value is "", "-" or "--", and
        // returns that same map. The placeholder "null" that number editors store is not removed.
        Iterator<String> it = conditions.keySet().iterator();
        while (it.hasNext()) {
            String value = conditions.get(it.next());
            if (value.equals("") || value.equals("-") || value.equals("--")
                    || TextUtils.isEmpty(value)) {
                it.remove();
            }
        }
        return conditions;
    }

    /**
     * Joins every entry that has a non-empty name and value into "name:value;name:value" and
     * stores it under tableName + DATE_KEY. The segments follow HashMap iteration order, so
     * {a:"1", b:"x"} may be saved as "a:1;b:x" or as "b:x;a:1".
     */
    private void saveConditions() {
        String key = "";
        Iterator<String> it = conditions.keySet().iterator();
        while (it.hasNext()) {
            String condition = it.next();
            String val = conditions.get(condition);
            if (TextUtils.isEmpty(condition) || TextUtils.isEmpty(val)) {
                continue;
            }
            if (TextUtils.isEmpty(key)) {
                key = condition + ":" + val;
            } else {
                key = key + ";" + condition + ":" + val;
            }
        }
        MapSettings.getInstanceNoContext().saveString(tableName + QueryFilterFragment.DATE_KEY, key);
    }

    /**
     * Replaces both the static map and the selection list with new empty objects. Stored
     * MapSettings values are left alone, so a later loadConditions brings the saved state back.
     */
    public void clearConditions() {
        conditions = new HashMap<>();
        selectedPositions = new ArrayList<>();
    }

    /**
     * Rebuilds both the static condition map and the selected row indexes from the per-table
     * stored strings. The condition string has the form "name:value;name:value", and each segment
     * is split at its first ":" into name and value; a segment without ":" is dropped. A date
     * condition "2020-01-01--2020-02-01" has no colon and survives, and a value that itself
     * contains ":" is kept whole on reload.
     */
    public void loadConditions() {
        // The map is static, so replacing it here replaces it for every adapter instance.
        conditions = new HashMap<>();
        String key = MapSettings.getInstanceNoContext().getStoredString((tableName + QueryFilterFragment.DATE_KEY));
        if (!TextUtils.isEmpty(key)) {
            String[] datas = key.split(";");
            for (String data : datas) {
                String[] datas1 = data.split(":", 2);
                if (datas1.length == 2) {
                    conditions.put(datas1[0], datas1[1]);
                }
            }
        }
        // Restores the selection from the stored comma list: "2,5" becomes ["2", "5"]. The
        // fixed-size list from Arrays.asList is copied into an ArrayList so that add and remove
        // work on it later.
        key = MapSettings.getInstanceNoContext().getStoredString((tableName + QueryFilterFragment.CLICK_POINT_KEY));
        if (!TextUtils.isEmpty(key)) {
            String[] indexs = key.split(",");
            List<String> list = Arrays.asList(indexs);
            selectedPositions = new ArrayList<>(list);
        } else {
            selectedPositions = new ArrayList<>();
        }
    }

    /**
     * Reads the comma-separated field names that the layer's table info marks as queried. It needs
     * tableName to name a layer that DataManager can find.
     */
    public void loadVisibleFields() {
        TableDefinition layer = DataManager.getInstance().getLayerByName(tableName);
        String visibleFields = layer.getTableInfo().getQueriedFieldDef();
        if (!TextUtils.isEmpty(visibleFields)) {
            String[] datas = visibleFields.split(",");
            List<String> list = Arrays.asList(datas);
            // Copied into an ArrayList for the same reason as the selection list: the list from
            // Arrays.asList has a fixed size.
            visibleFieldNames = new ArrayList<>(list);
        } else {
            visibleFieldNames = new ArrayList<>();
        }
    }

    /**
     * Rewrites the stored comma list without any entry equal to index. For example, "2,5,7"
     * without "5" becomes "2,7". The match is on the exact string, so removing "5" leaves "15" in
     * place.
     */
    private void removeSelection(String index) {
        String key = MapSettings.getInstanceNoContext().getStoredString((tableName + QueryFilterFragment.CLICK_POINT_KEY));
        String[] indexs = key.split(",");
        key = "";
        for (String ind : indexs) {
            if (!ind.equals(index)) {
                if (TextUtils.isEmpty(key)) {
                    key = ind;
                } else {
                    key = key + "," + ind;
                }
            }
        }
        MapSettings.getInstanceNoContext().saveString((tableName + QueryFilterFragment.CLICK_POINT_KEY), key);
    }

    // ==========================================
    //  筛选项切换方法
    // ==========================================

    @SuppressLint("NewApi")
    @TargetApi(19)
    private void toggleNumberFill(final FieldDefinition field, boolean z) {
        // Opening when the editor already exists only shows it again, so text typed earlier is
        // kept.
        if (z) {
            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.setVisibility(View.VISIBLE);
            } else {
                // Builds a two-box editor for the lower and upper bound, sized to fill the
                // condition container.
                final LinearLayout numberFillLayout = (LinearLayout) View.inflate(activity, R.layout.query_number_fill, null);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                EditText et1 = (EditText) numberFillLayout.findViewById(R.id.query_num_fill_et1);
                EditText et2 = (EditText) numberFillLayout.findViewById(R.id.query_num_fill_et2);
                // Reset first so that a field with no stored range does not inherit the bounds of
                // the field opened before it.
                lowerBound = "";
                upperBound = "";
                // A stored range has the form "low-high". "10-20" fills both boxes. "10-" splits
                // to ["10"] and fills only the lower box. "-20" splits to ["", "20"], which has
                // length 2, so the lower box is set to empty and the upper box to "20".
                if (conditions.containsKey(field.fieldName)) {
                    String value = conditions.get(field.fieldName);
                    // "null" is the placeholder text for a selected range with no bounds entered,
                    // so there is nothing to parse.
                    if (!value.equals("null")) {
                        String[] bonds = value.split("-");
                        if (bonds.length == 2) {
                            et1.setText(bonds[0]);
                            lowerBound = bonds[0];
                            et2.setText(bonds[1]);
                            upperBound = bonds[1];
                        } else {
                            if (value.indexOf("-") == 0) {
                                lowerBound = "0";
                                upperBound = bonds[0];
                            } else {
                                et1.setText(bonds[0]);
                                lowerBound = bonds[0];
                                upperBound = "";
                            }
                        }
                    }
                } else {
                    // A field opened for the first time gets the placeholder, which marks it as
                    // present in the map. saveConditions keeps it because the value is non-empty.
                    conditions.put(field.fieldName, "null");
                }

                // The editor is tagged with the field name so that its watchers write under that
                // name.
                numberFillLayout.setTag(field.fieldName);
                numberFillLayout.setLayoutParams(params);
                conditionLayout.addView(numberFillLayout);
                conditionLayout.setVisibility(View.VISIBLE);
                // Shared by both watchers: slot 0 holds the lower bound and slot 1 the upper
                // bound. Typing "3" in the first box and then "8" in the second stores "3-8".
                // Emptying both boxes stores "null". The watchers change only the in-memory map.
                final String[] bounds = new String[]{lowerBound, upperBound};
                et1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                        // The tag set above identifies the field, so the condition key comes from
                        // the editor and not from the row that is current now.
                        String tag = (String) numberFillLayout.getTag();
                        bounds[0] = arg0.toString();
                        if (!TextUtils.isEmpty(bounds[0]) || !TextUtils.isEmpty(bounds[1])) {
                            String value = bounds[0] + "-" + bounds[1];
                            conditions.put(tag, value);
                        } else {
                            conditions.put(tag, "null");
                        }
                    }
                });
                et2.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                        // Mirror of the lower-bound watcher. It replaces slot 1 and rebuilds the
                        // same "low-high" string.
                        String tag = (String) numberFillLayout.getTag();
                        bounds[1] = arg0.toString();
                        if (!TextUtils.isEmpty(bounds[0]) || !TextUtils.isEmpty(bounds[1])) {
                            String value = bounds[0] + "-" + bounds[1];
                            conditions.put(tag, value);
                        } else {
                            conditions.put(tag, "null");
                        }
                    }
                });
            }
        } else {
            // Closing hides the container and removes its single editor, so the next open builds a
            // fresh one from the stored condition.
            conditionLayout.setVisibility(View.GONE);

            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.removeViewAt(0);
            }
        }
    }

    public void setFragment(QueryFilterFragment queryFilterFragment) {
    }

    /**
     * Uses the field's own table name, not the adapter's tableName, for the cache, adapter and
     * storage keys.
     */
    private void toggleOptionFill(final FieldDefinition field, boolean z) {
        String tName = field.tableName;
        if (z) {
            // An existing grid is shown again, and the label is switched here because this method
            // owns the label for dictionary rows.
            if (conditionLayout.getChildCount() > 0) {
                actionText.setText("清除");
                conditionLayout.setVisibility(View.VISIBLE);
            } else {
                TableDefinition layer = DataManager.getInstance().getLayerByName(tName);
                // The value list comes from the shared cache when present. Otherwise it is queried
                // and cached, and the same list object is kept in both places.
                optionValues = null;
                ArrayList<String> curTableData = QueryFragment.tableNameCache.get(tName + field.fieldName);
                if (curTableData != null) {
                    optionValues = curTableData;
                } else {
                    optionValues = queryDistinctValues(field, layer);
                    QueryFragment.tableNameCache.put(tName + field.fieldName, optionValues);
                }
                // A field that already has a condition goes to the branch below. A field without
                // one gets the inline grid only when it has at most five values.
                if (conditions.containsKey(field.fieldName)) {
                    // The threshold ignores the "0000-未填写" entry. For example, 7 entries including
                    // it count as 6, which is above 5, so the summary grid of chosen codes is
                    // shown instead of every option.
                    if ((optionValues.contains("0000-未填写") && (optionValues.size() - 1) > 5)
                            || (!optionValues.contains("0000-未填写") && optionValues.size() > 5)) {


                        DictTree formatCache = DataManager.getInstance().getFieldCatalog(field);
                        String value = conditions.get(field.fieldName);

                        ArrayList<String> keys = new ArrayList<>();
                        // For an empty stored value, the code queries rows where the field equals
                        // "" and keeps the "value-formatted value" pair of the first row whose
                        // string equals the stored value.
                        if (TextUtils.isEmpty(value)) {
                            DataRowSet rows = layer.queryWhere(field.fieldName, "");
                            int rowC = rows.getRowCount();
                            for (int r = 0; r < rowC; r++) {
                                DataRow row = rows.getRow(r);
                                String fv = row.getString(field.fieldName);
                                if (value.equals(fv)) {
                                    String key = fv + "-" + row.getFormattedValue(field.fieldName);
                                    keys.add(key);
                                    break;
                                }
                            }
                        } else {
                            // A stored comma list of codes is turned into display entries. "0000"
                            // maps to "0000-未填写", and every other code maps to "code-name" taken
                            // from the field's dictionary tree.
                            String[] values = value.split(",");
                            for (String dc : values) {
                                if (dc.equals("0000")) {
                                    keys.add(dc + "-" + "未填写");
                                } else {
                                    String formatValue = formatCache.getNodeByCode(dc).name;
                                    String key = dc + "-" + formatValue;
                                    keys.add(key);
                                }
                            }
                        }
                        // Three-column summary grid of the chosen entries. Its adapter is cached
                        // per table and field and is reused through setItems.
                        GridView gridView = new FixedHeightGridView(activity);
                        TextListAdapter textListAdapter;
                        if (QueryFragment.adapterCache.containsKey(tName + field.fieldName)) {
                            textListAdapter = (TextListAdapter) QueryFragment.adapterCache.get(tName + field.fieldName);
                            textListAdapter.setItems(keys);
                        } else {
                            textListAdapter = new TextListAdapter(activity, keys);
                            QueryFragment.adapterCache.put(tName + field.fieldName, textListAdapter);
                        }
                        gridView.setVerticalSpacing(8);
                        gridView.setHorizontalSpacing(8);
                        gridView.setNumColumns(3);
                        gridView.setAdapter(textListAdapter);
                        conditionLayout.addView(gridView);
                        actionText.setText("清除");
                        conditionLayout.setVisibility(View.VISIBLE);

                        // Tapping any summary entry opens the full picker for this field, passing
                        // the extra argument 1 and the cached value list. The field's index is
                        // looked up again with indexOf.
                        gridView.setOnItemClickListener(new ItemClickListener() {
                            @Override
                            public void onItemClickTry(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                                int index = fields.indexOf(field);
                                ArrayList<String> dictData = QueryFragment.tableNameCache.get(tName + field.fieldName);
                                DictionarySelectFragment dictionarySelectFragment = new DictionarySelectFragment(activity, field, index, 1, dictData);
                                androidx.fragment.app.FragmentTransaction ft = QueryFragment.getSupportFragmentManagerOf(activity).beginTransaction();
                                ft.replace(R.id.query_fragment_content_fl, dictionarySelectFragment);
                                ft.commit();
                                QueryFragment.mode = 5;
                                QueryFragment.modeChangeListener.onStatusUpdate(5, field.aliasName);
                            }
                        });
                    } else {
                        // The inline grid always offers the "0000-未填写" option, added at most once.
                        // Because the list is shared, the option is also added to the cache.
                        if (!optionValues.contains("0000-未填写")) {
                            optionValues.add("0000-未填写");
                        }
                        // Inline grid that lists every option of a field that already has a
                        // condition. Its adapter is cached under the same table and field key.
                        GridView gridView = new FixedHeightGridView(activity);
                        QueryItemAdapter queryItemAdapter;
                        if (QueryFragment.adapterCache.containsKey(tName + field.fieldName)) {
                            queryItemAdapter = (QueryItemAdapter) QueryFragment.adapterCache.get(tName + field.fieldName);
                            queryItemAdapter.setData(optionValues, field);
                        } else {
                            queryItemAdapter = new QueryItemAdapter(activity, optionValues, field);
                            QueryFragment.adapterCache.put(tName + field.fieldName, queryItemAdapter);
                        }
                        gridView.setVerticalSpacing(4);
                        gridView.setHorizontalSpacing(4);
                        gridView.setNumColumns(3);
                        gridView.setAdapter(queryItemAdapter);
                        gridView.setOnItemClickListener(new ItemClickListener() {
                            @Override
                            public void onItemClickTry(AdapterView<?> arg0, View arg1, int index, long arg3) {
                                // Reread from the cache, so the index refers to the list the grid
                                // was built from.
                                optionValues = QueryFragment.tableNameCache.get(tName + field.fieldName);
                                String key = optionValues.get(index);
                                // The code is the text before the first "-": "11-Name" gives "11".
                                String[] datas = key.split("-");
                                key = datas[0];
                                String condition = conditions.get(field.fieldName);
                                String newSelect = "";
                                boolean contain = false;
                                // Rebuilds the comma list without the tapped code and records
                                // whether the code was present. With the condition "11,12",
                                // tapping 12 leaves "11", and tapping 13 gives "11,12,13".
                                if (!TextUtils.isEmpty(condition)) {
                                    String[] conditionIndex = condition.split(",");
                                    if (conditionIndex.length > 0) {
                                        for (String ci : conditionIndex) {
                                            if (key.equals(ci)) {
                                                contain = true;
                                                continue;
                                            }
                                            if (TextUtils.isEmpty(newSelect)) {
                                                newSelect = ci;
                                            } else {
                                                newSelect = newSelect + "," + ci;
                                            }
                                        }
                                    }
                                }
                                // Removing the only chosen code drops the field from the map
                                // entirely.
                                if (contain) {
                                    if (TextUtils.isEmpty(newSelect)) {
                                        conditions.remove(field.fieldName);
                                    } else {
                                        conditions.put(field.fieldName, newSelect);
                                    }
                                } else {
                                    // An empty or absent condition starts a new list with the
                                    // tapped code.
                                    conditions.put(field.fieldName, TextUtils.isEmpty(condition) ? key : condition + "," + key);
                                }
                                // The change is saved to MapSettings at once, using the same
                                // format as saveConditions, under the field's table name.
                                Iterator<String> it = conditions.keySet().iterator();
                                String value = "";
                                while (it.hasNext()) {
                                    String con = it.next();
                                    String val = conditions.get(con);
                                    if (TextUtils.isEmpty(con) || TextUtils.isEmpty(val)) {
                                        continue;
                                    }
                                    if (TextUtils.isEmpty(value)) {
                                        value = con + ":" + val;
                                    } else {
                                        value = value + ";" + con + ":" + val;
                                    }
                                }
                                MapSettings.getInstanceNoContext().saveString(tName + QueryFilterFragment.DATE_KEY, value);
                                // Refreshes the cached adapter so the grid redraws after the
                                // change.
                                QueryFragment.adapterCache.get(tName + field.fieldName).notifyDataSetChanged();
                            }
                        });
                        conditionLayout.addView(gridView);
                        actionText.setText("清除");
                        conditionLayout.setVisibility(View.VISIBLE);
                    }
                } else if (optionValues.size() <= 5) {
                    if (!optionValues.contains("0000-未填写")) {
                        optionValues.add("0000-未填写");
                    }
                    GridView gridView = new FixedHeightGridView(activity);
                    QueryItemAdapter queryItemAdapter;
                    if (QueryFragment.adapterCache.containsKey(tName + field.fieldName)) {
                        queryItemAdapter = (QueryItemAdapter) QueryFragment.adapterCache.get(tName + field.fieldName);
                        queryItemAdapter.setData(optionValues, field);
                    } else {
                        queryItemAdapter = new QueryItemAdapter(activity, optionValues, field);
                        QueryFragment.adapterCache.put(tName + field.fieldName, queryItemAdapter);
                    }
                    gridView.setVerticalSpacing(4);
                    gridView.setHorizontalSpacing(4);
                    gridView.setNumColumns(3);
                    gridView.setAdapter(queryItemAdapter);
                    gridView.setOnItemClickListener(new ItemClickListener() {
                        @Override
                        public void onItemClickTry(AdapterView<?> arg0, View arg1, int index, long arg3) {
                            // Same code extraction as the other inline grid.
                            optionValues = QueryFragment.tableNameCache.get(tName + field.fieldName);
                            String key = optionValues.get(index);
                            String[] datas = key.split("-");
                            key = datas[0];
                            String value = conditions.get(field.fieldName);
                            // The first selection only records the code and refreshes the grid. It
                            // returns before the save below, so nothing is written to MapSettings
                            // at this point.
                            if (value == null || TextUtils.isEmpty(value)) {
                                conditions.put(field.fieldName, key);
                                QueryFragment.adapterCache.get(tName + field.fieldName).notifyDataSetChanged();
                                return;
                            }

                            // Toggles the tapped code in the comma list exactly as the other
                            // inline grid does. An existing list gets the code appended, so "11"
                            // plus 12 becomes "11,12".
                            String[] conditionIndex = value.split(",");
                            String newSelect = "";
                            boolean contain = false;
                            if (conditionIndex.length > 0) {
                                for (String ci : conditionIndex) {
                                    if (key.equals(ci)) {
                                        contain = true;
                                        continue;
                                    }
                                    if (TextUtils.isEmpty(newSelect)) {
                                        newSelect = ci;
                                    } else {
                                        newSelect = newSelect + "," + ci;
                                    }
                                }
                            }
                            if (contain) {
                                if (TextUtils.isEmpty(newSelect)) {
                                    conditions.remove(field.fieldName);
                                } else {
                                    conditions.put(field.fieldName, newSelect);
                                }
                            } else {
                                conditions.put(field.fieldName, value + "," + key);
                            }

                            // Joins and saves every non-empty entry, as saveConditions does, under
                            // the field's table name.
                            Iterator<String> it = conditions.keySet().iterator();
                            value = "";
                            while (it.hasNext()) {
                                String con = it.next();
                                String val = conditions.get(con);
                                if (TextUtils.isEmpty(con) || TextUtils.isEmpty(val)) {
                                    continue;
                                }
                                if (TextUtils.isEmpty(value)) {
                                    value = con + ":" + val;
                                } else {
                                    value = value + ";" + con + ":" + val;
                                }
                            }
                            MapSettings.getInstanceNoContext().saveString(tName + QueryFilterFragment.DATE_KEY, value);
                            QueryFragment.adapterCache.get(tName + field.fieldName).notifyDataSetChanged();
                        }
                    });
                    conditionLayout.addView(gridView);
                    actionText.setText("清除");
                    conditionLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Closing restores the "选择" label for dictionary rows and removes the grid.
            actionText.setText("选择");
            conditionLayout.setVisibility(View.GONE);

            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.removeViewAt(0);
            }
        }
    }

    // ==========================================
    //  数据库查询方法
    // ==========================================

    private ArrayList<String> queryDistinctValues(FieldDefinition field, TableDefinition layer) {
        // Collects the distinct dictionary entries used in one column as "code-name" strings. It
        // runs SELECT DISTINCT against the adapter's table and looks up each code in the field's
        // dictionary tree.
        String name = field.fieldName;
        // The column name is inserted unquoted and the table name inside square brackets.
        String sql = "SELECT DISTINCT " + name + " FROM [" + tableName + "]";
        DataRowSet rowsCondition = layer.getProviderForTable().queryTableInfo(sql);
        ArrayList<String> optionvalues = new ArrayList<>();
        if (rowsCondition.getRowCount() > 0) {
            DictTree formatCache = DataManager.getInstance().getFieldCatalog(field);
            int rowC = rowsCondition.getRowCount();
            for (int r = 0; r < rowC; r++) {
                DataRow row = rowsCondition.getRow(r);
                String value = row.getString(name);

                // A cell may hold several codes separated by commas, and each code is looked up on
                // its own. For example, rows "11" and "11,12" give ["11-A", "12-B"] in the order
                // first seen, where A and B are the dictionary names.
                if (value.contains(",")) {
                    String[] values = value.split(",");
                    for (String dc : values) {
                        String formatValue = "";
                        DictNode node = formatCache.getNodeByCode(dc);
                        // Codes that have no dictionary node, or that give an empty code or name,
                        // are left out, and an entry already in the list is not added again.
                        if (node != null) {
                            formatValue = node.name;
                            if (!TextUtils.isEmpty(dc) && !TextUtils.isEmpty(formatValue) && !optionvalues.contains(dc + "-" + formatValue)) {
                                optionvalues.add(dc + "-" + formatValue);
                            }
                        }
                    }
                } else {
                    String formatValue = "";
                    DictNode node = formatCache.getNodeByCode(value);
                    if (node != null) {
                        formatValue = node.name;
                        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(formatValue) && !optionvalues.contains(value + "-" + formatValue)) {
                            optionvalues.add(value + "-" + formatValue);
                        }
                    }
                }
            }
        }
        // An empty list means no row uses a dictionary code. The click handler then undoes the
        // selection and shows a message.
        return optionvalues;
    }

    /**
     * Single text box editor. Its text is the condition value as typed, and it is prefilled from
     * an existing condition.
     */
    private void toggleTextFill(final FieldDefinition field, boolean z) {
        if (z) {
            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.setVisibility(View.VISIBLE);
            } else {
                LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.query_editview_fill, null);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                final EditText filEt = (EditText) layout.findViewById(R.id.query_text_fill_et1);
                // The field name is kept on the box so the watcher writes under the right key
                // after the shared row fields move on.
                filEt.setTag(field.fieldName);
                layout.setLayoutParams(params);
                conditionLayout.addView(layout);
                conditionLayout.setVisibility(View.VISIBLE);
                if (conditions.containsKey(field.fieldName)) {
                    String fillValue = conditions.get(field.fieldName);
                    filEt.setText(fillValue);
                }
                filEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                        String value = arg0.toString();
                        // Stores the raw text on every edit, including "". saveConditions skips an
                        // empty value and getConditions removes it.
                        conditions.put((filEt.getTag()) + "", value);
                    }
                });
            }
        } else {
            conditionLayout.setVisibility(View.GONE);

            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.removeViewAt(0);
            }
        }
    }

    /**
     * Start/end editor for date and time fields. The condition is stored as "start--end".
     */
    private void toggleDateFill(final FieldDefinition field, boolean z) {
        if (z) {
            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.setVisibility(View.VISIBLE);
            } else {
                LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.query_datatime_fill, null);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                final TextView filTv1 = (TextView) layout.findViewById(R.id.query_datatime_fill_tv1);
                final TextView filTv2 = (TextView) layout.findViewById(R.id.query_datatime_fill_tv2);
                layout.setTag(field.fieldName);
                layout.setLayoutParams(params);
                conditionLayout.addView(layout);
                conditionLayout.setVisibility(View.VISIBLE);
                if (conditions.containsKey(field.fieldName)) {
                    String fillValue = conditions.get(field.fieldName);
                    // The stored form is split on "--", putting the start in the first box and the
                    // end in the second.
                    String[] values = fillValue.split("--");
                    filTv1.setText(values[0]);
                    filTv2.setText(values[1]);
                }
                ValueFormat valueFormat = field.getUniFormat();
                // 1: 起始时间, 2: 结束时间
                final int[] index = new int[]{0};
                // Callback for the picker panel. It fills whichever box opened it and rebuilds the
                // condition from both boxes.
                final PanelController controler = new PanelController() {
                    @Override
                    public boolean onPanelValue(Panel panel, String txt) {
                        // If only one box is filled, its value is used as both ends: start A alone
                        // gives "A--A", and A with B gives "A--B". Returning false is passed back
                        // to the panel.
                        if (!TextUtils.isEmpty(filTv1.getText()) || !TextUtils.isEmpty(filTv2.getText())) {
                            String value1 = filTv1.getText().toString();
                            String value2 = filTv2.getText().toString();
                            if (!TextUtils.isEmpty(value1) && TextUtils.isEmpty(value2)) {
                                String value = value1 + "--" + value1;
                                conditions.put(field.fieldName, value);
                            } else if (TextUtils.isEmpty(value1) && !TextUtils.isEmpty(value2)) {
                                String value = value2 + "--" + value2;
                                conditions.put(field.fieldName, value);
                            } else if (!TextUtils.isEmpty(value1) && !TextUtils.isEmpty(value2)) {
                                String value = value1 + "--" + value2;
                                conditions.put(field.fieldName, value);
                            } else if (TextUtils.isEmpty(value1) && TextUtils.isEmpty(value2)) {
                                if (conditions.containsKey(field.fieldName)) {
                                    conditions.remove(field.fieldName);
                                }
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onValueSelected(String strDate, String taDateType) {
                        if (index[0] == 1) {
                            filTv1.setText(strDate);
                        } else if (index[0] == 2) {
                            filTv2.setText(strDate);
                        }
                        return false;
                    }

                    @Override
                    public int getIndex() {
                        // Gives the panel the field's maxLength.
                        return field.maxLength;
                    }

                    @Override
                    public void next() {
                    }

                    @Override
                    public boolean onPanelValueWithText(Panel panel, String time, String actionName) {
                        return false;
                    }

                    @Override
                    public void setRange(int startValue, int subValue) {

                    }

                    @Override
                    public boolean isEnabled() {
                        return false;
                    }
                };
                // Marks the start box as active and opens the panel with its current text. The
                // format check passes for every call here, because the private toggleDateFill is
                // called only for date and time formats.
                filTv1.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onClick_try(View arg0) throws Exception {
                        index[0] = 1;
                        if (valueFormat == ValueFormat.UniValueFormatDate || valueFormat == ValueFormat.UniValueFormatTime || valueFormat == ValueFormat.UniValueFormatDateAndTime) {
                            PanelManager.showPanel((TextView) arg0, field, filTv1.getText().toString(), controler, null);
                        }
                    }
                });
                filTv2.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onClick_try(View arg0) throws Exception {
                        // Same as the start box, but the panel's value goes to the end box.
                        index[0] = 2;
                        if (valueFormat == ValueFormat.UniValueFormatDate || valueFormat == ValueFormat.UniValueFormatTime || valueFormat == ValueFormat.UniValueFormatDateAndTime) {
                            PanelManager.showPanel((TextView) arg0, field, filTv2.getText().toString(), controler, null);
                        }
                    }
                });
            }
        } else {
            // Closing hides the container and removes the editor, but leaves the condition in the
            // map.
            conditionLayout.setVisibility(View.GONE);

            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.removeViewAt(0);
            }
        }
    }

    // ==========================================
    //  构造方法
    // ==========================================

    public QueryFilterFieldAdapter(Activity activity, String tableName, ArrayList<FieldDefinition> fields, QueryFilterFragment fragment) {
        // tableName and the lists must be set before loading, because loadVisibleFields looks up
        // the layer by tableName and loadConditions uses it in the storage keys.
        this.tableName = tableName;
        this.activity = activity;
        this.fields = new ArrayList<>();
        this.visibleFieldNames = new ArrayList<>();
        this.selectedPositions = new ArrayList<>();
        this.lowerBound = "";
        this.upperBound = "";
        if (fields != null) {
            this.fields = fields;
        }
        // The assigned list is checked here, so a null argument skips loading.
        if (this.fields.size() > 0) {
            loadVisibleFields();
            loadConditions();
        }
    }

    /**
     * Ignores null. A non-empty list also takes the table name from its first field. Visible
     * fields and conditions are not reloaded here.
     */
    public void setFields(ArrayList<FieldDefinition> fields) {
        if (fields == null) {
            return;
        }
        this.fields = fields;
        if (fields.size() > 0) {
            this.tableName = fields.get(0).tableName;
        }
    }

    /**
     * Returns the live list of selected field indexes as strings, not a copy.
     */
    public ArrayList<String> getSelectedPositions() {
        return selectedPositions;
    }

    // ==========================================
    //  BaseAdapter接口方法
    // ==========================================

    @Override
    public int getCount() {
        // The visible field names, when present, take precedence over the full field list for the
        // row count.
        if (this.visibleFieldNames.size() > 0) {
            return this.visibleFieldNames.size();
        }
        if (this.fields == null || this.fields.size() <= 0) {
            return 0;
        }
        return this.fields.size();
    }

    @Override
    public Object getItem(int position) {
        // Looks up fields directly by the adapter position.
        return fields.get(position).aliasName;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi")
    @TargetApi(19)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not used. The shared row fields
        // are pointed at this new row so the toggle calls below act on it.
        rowView = (LinearLayout) View.inflate(activity, R.layout.query_fields_item, null);
        actionText = (TextView) rowView.findViewById(R.id.tool_query_lv_tv);
        conditionLayout = (LinearLayout) rowView.findViewById(R.id.query_condition);
        actionText.setText("输入");

        ValueFormat valueFormat;
        // Visible-name mode: the row shows the field whose fieldName equals the visible name at
        // this position. A name with no matching field leaves the row with the "输入" label and no
        // click listener.
        if (this.visibleFieldNames.size() > 0) {
            String visibleFieldAliasName = this.visibleFieldNames.get(position);
            int fieldSize = fields.size();

            for (int i = 0; i < fieldSize; i++) {
                FieldDefinition field = fields.get(i);
                if (visibleFieldAliasName.equals(field.fieldName)) {
                    valueFormat = field.getUniFormat();
                    // The tag is the index in fields, not the adapter position, so the stored
                    // selection stays valid whatever the visible order is.
                    rowView.setTag(i);
                    rowView.setOnClickListener(itemClickListener);
                    // A recorded index means the condition editor is rebuilt open, prefilled from
                    // the map, and the label shows clear.
                    boolean isSelected = selectedPositions.contains(("" + i));
                    if (valueFormat == ValueFormat.UniValueFormatInt) {
                        toggleNumberFill(field, isSelected);
                        if (isSelected) {
                            actionText.setText("清除");
                        } else {
                            actionText.setText("输入");
                        }
                    } else if (valueFormat == ValueFormat.UniValueFormatDouble) {
                        toggleNumberFill(field, isSelected);
                        if (isSelected) {
                            actionText.setText("清除");
                        } else {
                            actionText.setText("输入");
                        }
                    } else if ((valueFormat == ValueFormat.UniValueFormatLevelDictionary)
                            || (valueFormat == ValueFormat.UniValueFormatNoLevelDictionary)
                            || (valueFormat == ValueFormat.UniValueFormatLayoutDictionary)) {
                        // The label is set to select first; toggleOptionFill changes it to clear
                        // when it builds a grid.
                        actionText.setText("选择");
                        toggleOptionFill(field, isSelected);
                    } else if (valueFormat == ValueFormat.UniValueFormatText) {
                        toggleTextFill(field, isSelected);
                        if (isSelected) {
                            actionText.setText("清除");
                        } else {
                            actionText.setText("输入");
                        }
                    } else if ((valueFormat == ValueFormat.UniValueFormatDate)
                            || (valueFormat == ValueFormat.UniValueFormatTime)
                            || (valueFormat == ValueFormat.UniValueFormatDateAndTime)) {
                        toggleDateFill(field, isSelected);
                        if (isSelected) {
                            actionText.setText("清除");
                        } else {
                            // Date rows that are not selected show "选择", not the "输入" used by
                            // number and text rows.
                            actionText.setText("选择");
                        }
                    }

                    // The row title is the alias name, or the field name when the alias is empty.
                    TextView aliasName = (TextView) rowView.findViewById(R.id.layername);
                    if (!TextUtils.isEmpty(field.aliasName)) {
                        aliasName.setText(field.aliasName);
                    } else {
                        aliasName.setText(field.fieldName);
                    }
                    break;
                }
            }
        } else {
            // All-fields mode: the position is itself the field index, so it serves as both the
            // tag and the selection key.
            FieldDefinition field = fields.get(position);
            valueFormat = field.getUniFormat();
            actionText.setText("输入");
            rowView.setTag(position);
            rowView.setOnClickListener(itemClickListener);
            boolean z = selectedPositions.contains("" + position);
            if (valueFormat == ValueFormat.UniValueFormatInt) {
                toggleNumberFill(field, z);
                if (z) {
                    actionText.setText("清除");
                } else {
                    actionText.setText("输入");
                }
            } else if (valueFormat == ValueFormat.UniValueFormatDouble) {
                toggleNumberFill(field, z);
                if (z) {
                    actionText.setText("清除");
                } else {
                    actionText.setText("输入");
                }
            } else if ((valueFormat == ValueFormat.UniValueFormatLevelDictionary)
                    || (valueFormat == ValueFormat.UniValueFormatNoLevelDictionary)
                    || (valueFormat == ValueFormat.UniValueFormatLayoutDictionary)) {
                actionText.setText("选择");
                toggleOptionFill(field, z);
            } else if (valueFormat == ValueFormat.UniValueFormatText) {
                toggleTextFill(field, z);
                if (z) {
                    actionText.setText("清除");
                } else {
                    actionText.setText("输入");
                }
            } else if ((valueFormat == ValueFormat.UniValueFormatDate) || (valueFormat == ValueFormat.UniValueFormatTime) || (valueFormat == ValueFormat.UniValueFormatDateAndTime)) {
                // Date rows follow the same pattern as in visible-name mode, showing clear when
                // selected and select otherwise.
                toggleDateFill(field, z);
                if (z) {
                    actionText.setText("清除");
                } else {
                    actionText.setText("选择");
                }
            }
            TextView aliasName = (TextView) rowView.findViewById(R.id.layername);
            if (!TextUtils.isEmpty(field.aliasName)) {
                aliasName.setText(field.aliasName);
            } else {
                aliasName.setText(field.fieldName);
            }
        }
        // The returned row is also the one the shared fields point to, until another row is
        // inflated or clicked.
        return this.rowView;
    }
}
