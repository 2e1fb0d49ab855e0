/*
 * Shows saved query filters from MapSettings as list rows and turns a tapped row back into a
 * SQL-style where clause. loadHistory reads a single stored string and keeps only entries whose
 * table DataManager still returns. In that string, entries are joined by '#' and each entry has
 * the form "table=field:value;field:value". getView renders each entry with field aliases, and
 * with dictionary names in place of codes. The shared listener in HistoryClickHolder either
 * deletes an entry or builds a filter per field format. Deleting rewrites the stored string and
 * reloads. Applying saves the filter and a display string under per-table keys, swaps in a
 * QueryContentFragment and reports the mode change to QueryFragment.
 */
package cn.dradavo.mapzone.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.query.QueryContentFragment;
import cn.dradavo.mapzone.fragment.query.QueryFilterFragment;
import cn.dradavo.mapzone.fragment.query.QueryFragment;

import com.draderio.grid.cell.ValueFormat;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class HistoryQueryAdapter extends BaseAdapter {

    private Activity activity;

    private String historyText;

    /**
     * Holds the stored entries whose table exists. An entry's array index is the row position used
     * in view tags and in the delete rebuild.
     */
    private String[] historyItems;

    private HistoryClickHolder clickHolder;

    /**
     * Holds only the row built by the latest getView call. getView never reuses convertView and
     * inflates a new row each time.
     */
    private LinearLayout itemView;

    /**
     * The FragmentTransaction argument is not kept. loadHistory must run here because getView
     * needs both historyItems and clickHolder.
     */
    public HistoryQueryAdapter(Activity activity, FragmentTransaction supportFragmentManager) {
        this.activity = activity;
        loadHistory();
    }

    @Override
    public int getCount() {
        // Returns zero before any load. loadHistory sets an empty array when nothing is stored.
        if (historyItems != null) {
            return historyItems.length;
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Rows are built directly from historyItems, so getItem and getItemId return fixed
        // placeholder values.
        return "";
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        itemView = (LinearLayout) View.inflate(activity, R.layout.query_fg_history_item2, null);

        LinearLayout item_ll2 = (LinearLayout) itemView.findViewById(R.id.query_fg_history_item_ll2);
        TextView item_tv = (TextView) itemView.findViewById(R.id.query_fg_history_item_tv);
        LinearLayout item_iv = (LinearLayout) itemView.findViewById(R.id.query_fg_history_item_iv);
        // Both clickable parts carry the row position as their tag, so the one shared listener
        // knows which entry to act on.
        item_iv.setTag(position);
        item_iv.setOnClickListener(clickHolder.getListener());
        LinearLayout item_ll = (LinearLayout) itemView.findViewById(R.id.query_fg_history_item_ll);
        item_ll.setTag(position);
        item_ll.setOnClickListener(clickHolder.getListener());
        // The table name is the text before the first '='. For example, "roads=NAME:abc;WIDTH:2-5"
        // gives the table "roads" and the pairs "NAME:abc" and "WIDTH:2-5".
        String layerName = historyItems[position].split("=")[0];
        item_tv.setText(DataManager.getInstance().getTable(layerName).getDisplayName());
        String fieldsstring = historyItems[position].split("=")[1];
        String[] fieldsandvalues = fieldsstring.split(";");
        for (int i = 0; i < fieldsandvalues.length; i++) {
            LinearLayout otherview = (LinearLayout) View.inflate(activity, R.layout.query_fg_history_add_item, null);
            TextView item_othertv = (TextView) otherview.findViewById(R.id.query_fg_history_add_item_tv);
            TextView item_othertv2 = (TextView) otherview.findViewById(R.id.query_fg_history_add_item_tv2);
            String fieldname = fieldsandvalues[i].split(":")[0];
            // The limit of 2 keeps any further colons inside the value, so "T:10:30" gives the
            // field "T" and the value "10:30".
            String layervalue = fieldsandvalues[i].split(":", 2)[1];
            FieldDefinition layerField = DataManager.getInstance().getTable(layerName).getField(fieldname);
            // A field the table no longer defines produces no sub-row.
            if (null != layerField) {
                item_othertv.setText(layerField.aliasName);
                DictTree dictf = DataManager.getInstance().getTable(layerName).getFieldType(layerField);
                // A single value is looked up as a dictionary code and falls back to the raw text.
                // A comma list is mapped element by element and re-joined with commas. For
                // example, "01,99" becomes "Forest,99" when only 01 is a known code.
                if (!layervalue.contains(",")) {
                    DictNode code = dictf.getNodeByCode(layervalue);
                    if (null != code) {
                        item_othertv2.setText(code.name);
                    } else {
                        item_othertv2.setText(layervalue);
                    }
                } else {
                    String[] layervalues = layervalue.split(",");
                    String value = "";
                    for (int j = 0; j < layervalues.length; j++) {
                        String onelayervalue = layervalues[j];
                        DictNode code = dictf.getNodeByCode(onelayervalue);
                        if (null != code) {
                            if (TextUtils.isEmpty(value)) {
                                value = code.name;
                            } else {
                                value = value + "," + code.name;
                            }
                        } else {
                            if (TextUtils.isEmpty(value)) {
                                value = onelayervalue;
                            } else {
                                value = value + "," + onelayervalue;
                            }
                        }
                    }
                    item_othertv2.setText(value);
                }
                // The separator line is hidden only under the last pair. If that last field is
                // missing from the table, the line of the previous shown pair stays visible.
                if (i == fieldsandvalues.length - 1) {
                    otherview.findViewById(R.id.horizontal_line).setVisibility(View.INVISIBLE);
                }
                item_ll2.addView(otherview);
            }
        }

        return itemView;
    }

    /**
     * 加载历史
     */
    public void loadHistory() {
        // 历史记录格式：表名=字段:值;字段:值#表名=...
        historyText = MapSettings.getInstanceNoContext().getStringOrDefault(QueryFilterFragment.HISTORY_KEY, "");
        List<String> mylist = new ArrayList<String>();
        // Splitting on '#' gives one entry per saved query. Entries whose table is null are
        // dropped here. Because the delete handler rebuilds storage from historyItems, those
        // entries also leave storage on the next delete.
        if (!TextUtils.isEmpty(historyText)) {
            String[] filters = historyText.split("#");
            for (int i = 0; i < filters.length; i++) {
                String historyitem = filters[i];
                String layerName = historyitem.split("=")[0];
                if (null != DataManager.getInstance().getTable(layerName)) {
                    mylist.add(historyitem);
                }
            }
            historyItems = new String[mylist.size()];
            mylist.toArray(historyItems);
        } else {
            historyItems = new String[]{};
        }
        // A new holder is created on each load, and rows bound afterwards use its listener.
        clickHolder = new HistoryClickHolder();
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal; for example, O'Neil
     * becomes O''Neil.
     */
    private static String escapeLiteral(String value) {
        return value.replace("'", "''");
    }

    /**
     * Returns the trimmed text unchanged, but only after new BigDecimal accepts it. Non-numeric
     * text throws NumberFormatException, so only numbers are placed unquoted in the clause. For
     * example, " 12.5 " gives "12.5", and "1e3" passes as written.
     */
    private static String numberLiteral(String value) {
        String number = value.trim();
        new BigDecimal(number);
        return number;
    }

    class HistoryClickHolder {
        public ViewClickListener getListener() {
            return listener;
        }

        ViewClickListener listener = new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                int vid = v.getId();
                // Rebuilds the stored string from every entry except position p, joined by '#',
                // then reloads and redraws. Deleting the only entry saves an empty string.
                if (vid == R.id.query_fg_history_item_iv) {
                    int p = (int) v.getTag();
                    String newhistory = "";
                    for (int i = 0; i < historyItems.length; i++) {
                        String temp = historyItems[i];
                        if (p == i) {
                            continue;
                        }
                        if (!TextUtils.isEmpty(newhistory)) {
                            newhistory += "#" + temp;
                        } else {
                            newhistory = temp;
                        }
                    }
                    MapSettings.getInstanceNoContext().saveString(QueryFilterFragment.HISTORY_KEY, newhistory);
                    loadHistory();
                    notifyDataSetChanged();
                } else if (vid == R.id.query_fg_history_item_ll) {

                    int position = (int) v.getTag();
                    String layerName = historyItems[position].split("=")[0];
                    String[] layerFieldAndValues = historyItems[position].split("=")[1].split(";");
                    String whereSql = "";
                    String datemsg = "";
                    for (int i = 0; i < layerFieldAndValues.length; i++) {
                        String layerFieldAndValue = layerFieldAndValues[i];
                        String layerField = layerFieldAndValue.split(":")[0];
                        String layerValue = layerFieldAndValue.split(":", 2)[1];
                        // A field saved with the literal value "null" adds neither a clause nor a
                        // display pair.
                        if ("null".equals(layerValue)) {
                            continue;
                        }
                        // Every field named in the entry must still exist in the table, because
                        // its format is read here without a null check.
                        ValueFormat uniFormat = DataManager.getInstance().getTable(layerName).getField(layerField).getUniFormat();

                        // An empty value or field name is skipped entirely, both in the clause and
                        // in datemsg.
                        if ((!TextUtils.isEmpty(layerValue)) && (!TextUtils.isEmpty(layerField))) {

                            if (uniFormat == ValueFormat.UniValueFormatInt
                                    || uniFormat == ValueFormat.UniValueFormatDouble) {
                                if (layerValue.equals("null")) {
                                    if (TextUtils.isEmpty(whereSql)) {
                                        whereSql = layerField + "  =  ''";
                                    } else {
                                        whereSql += " and " + layerField + "  =  ''";
                                    }
                                } else {
                                    // The range is split on '-'. "2-5" gives "F between 2 and 5".
                                    // "-5" splits to ["", "5"] and gives "between 0 and 5". "5"
                                    // and "5-" both give "between 0 and 5", because split drops
                                    // the trailing empty part. Open-lower cases rewrite layerValue
                                    // to "0-5" for display. Three or more parts add no clause,
                                    // though the pair still goes into datemsg.
                                    String[] filterNumber = layerValue.split("-");

                                    if (filterNumber.length == 2) {
                                        String m = filterNumber[0];
                                        String n = numberLiteral(filterNumber[1]);
                                        if (!TextUtils.isEmpty(m)) {
                                            m = numberLiteral(m);
                                        }
                                        if (TextUtils.isEmpty(whereSql)) {
                                            if (TextUtils.isEmpty(m)) {
                                                whereSql = layerField + " between 0 and " + n;
                                                layerValue = "0-" + n;
                                            } else {
                                                whereSql = layerField + " between " + m + " and " + n;
                                            }
                                        } else {
                                            if (TextUtils.isEmpty(m)) {
                                                whereSql += " and " + layerField + " between 0 and " + n;
                                                layerValue = "0-" + n;
                                            } else {
                                                whereSql += " and " + layerField + " between " + m + " and " + n;
                                            }
                                        }

                                    } else if (filterNumber.length == 1) {
                                        String m = numberLiteral(filterNumber[0]);
                                        if (TextUtils.isEmpty(whereSql)) {
                                            whereSql = layerField + " between 0  and  " + m;
                                            layerValue = "0-" + m;
                                        } else {
                                            whereSql += " and " + layerField + " between 0  and " + m;
                                            layerValue = "0-" + m;
                                        }
                                    }
                                }
                            } else if (uniFormat == ValueFormat.UniValueFormatDate
                                    || uniFormat == ValueFormat.UniValueFormatTime
                                    || uniFormat == ValueFormat.UniValueFormatDateAndTime) {
                                // The stored value must hold both bounds separated by "--". Each
                                // bound is quote-escaped, and the clause is an inclusive between
                                // on the two quoted strings.
                                String[] filterDate = layerValue.split("--");
                                String m = escapeLiteral(filterDate[0]);
                                String n = escapeLiteral(filterDate[1]);

                                if (TextUtils.isEmpty(whereSql)) {
                                    whereSql = layerField + " between " + "'" + m + "'" + " and " + "'" + n + "'";
                                } else {
                                    whereSql += " and " + layerField + " between " + "'" + m + "'" + " and " + "'" + n + "'";
                                }
                            } else if (uniFormat == ValueFormat.UniValueFormatLevelDictionary || uniFormat == ValueFormat.UniValueFormatNoLevelDictionary || uniFormat == ValueFormat.UniValueFormatLayoutDictionary) {

                                // Each comma-separated code becomes three tests joined by OR: the
                                // exact value, the first element of a stored comma list, or the
                                // last element. For example, code "a" on field F gives "F = 'a' or
                                // F like 'a,%' or F like '%,a'". A code equal to "0000" instead
                                // tests for an empty string or null. Every term except the last
                                // ends with " or ", so all terms join into one OR chain.
                                String[] layerfieldcodes = layerValue.split(",");

                                int codelength = layerfieldcodes.length;
                                String wherecode = "";
                                for (int j = 0; j < codelength; j++) {
                                    String code = escapeLiteral(layerfieldcodes[j]);
                                    if (codelength == 1) {
                                        if (code.equals("0000")) {
                                            wherecode = layerField + "  =  ''" + "  or  " + layerField + " is null ";
                                        } else {
                                            wherecode = layerField + " =  '" + code + "'" + "   or  " + layerField + " like  '" + code + ",%'" + "   or  " + layerField + " like  '%," + code + "'";
                                        }
                                    } else {
                                        if (j == 0) {
                                            if (code.equals("0000")) {
                                                wherecode += layerField + "  =  ''" + "  or  " + layerField + "  is  null  or  ";
                                            } else {
                                                wherecode += layerField + " =  '" + code + "'" + "   or  " + layerField + " like  '" + code + ",%'" + "   or  " + layerField + " like  '%," + code + "'" + " or ";
                                            }
                                        } else if (j == codelength - 1) {
                                            if (code.equals("0000")) {
                                                wherecode += layerField + "  =  ''" + "  or  " + layerField + "  is  null ";
                                            } else {
                                                wherecode += layerField + " =  '" + code + "'" + "   or  " + layerField + " like  '" + code + ",%'" + "   or  " + layerField + " like  '%," + code + "'";
                                            }
                                        } else {
                                            if (code.equals("0000")) {
                                                wherecode += layerField + "  =  ''" + "  or  " + layerField + "  is  null  or  ";
                                            } else {
                                                wherecode += layerField + " =  '" + code + "'" + "   or  " + layerField + " like  '" + code + ",%'" + "   or  " + layerField + " like  '%," + code + "'" + " or ";
                                            }
                                        }
                                    }

                                }
                                // The parentheses keep the OR chain from mixing with the
                                // surrounding AND conditions.
                                wherecode = "( " + wherecode + " )";
                                if (TextUtils.isEmpty(whereSql)) {
                                    whereSql = wherecode;
                                } else {
                                    whereSql += " and " + wherecode;
                                }
                            } else if (uniFormat == ValueFormat.UniValueFormatText) {
                                // Text fields match by substring, as "F like '%value%'" with the
                                // value quote-escaped.
                                if (TextUtils.isEmpty(whereSql)) {
                                    whereSql = layerField + " like  '%" + escapeLiteral(layerValue) + "%' ";
                                } else {
                                    whereSql += " and " + layerField + " like  '%" + escapeLiteral(layerValue) + "%' ";
                                }
                            }
                            // datemsg records the pairs in the same history format with ranges
                            // normalised, for example "WIDTH:0-5".
                            if (TextUtils.isEmpty(datemsg)) {
                                datemsg = layerField + ":" + layerValue;
                            } else {
                                datemsg += ";" + layerField + ":" + layerValue;
                            }
                        }
                    }
                    // The clause and the display string are saved under keys prefixed with the
                    // table name before the content fragment is created and committed.
                    MapSettings.getInstanceNoContext().saveString(layerName + QueryFilterFragment.FILTER_STR_KEY, whereSql);
                    MapSettings.getInstanceNoContext().saveString(layerName + QueryFilterFragment.DATE_KEY, datemsg);


                    QueryContentFragment queryContentFragment4 = QueryContentFragment.newInstance(layerName);
                    FragmentTransaction beginTransaction2 = QueryFragment.getSupportFragmentManagerOf(activity).beginTransaction();
                    beginTransaction2.replace(R.id.query_fragment_content_fl, queryContentFragment4);
                    beginTransaction2.commit();

                    // The static mode is set first, and then the listener is notified with the
                    // same value and the table name.
                    QueryFragment.mode = 4;
                    QueryFragment.modeChangeListener.onStatusUpdate(4, layerName);
                }

            }
        };
    }
}
