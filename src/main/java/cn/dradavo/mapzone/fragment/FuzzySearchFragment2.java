/*
 * Shows a fuzzy keyword search over the tables named in a comma-separated config value, lists the
 * matches and locates a tapped match on the map. Each edit of the search box resets the paging
 * state and runs search(), which builds one LIKE clause per table and fills the shared results
 * list, stopping early once a page is full. Scrolling to the last row loads further pages,
 * resuming in the table the last row came from and then moving on through later tables.
 * ResultAdapter renders each row from a per-table display template and highlights the keywords.
 * createView needs activity from onCreateTry and runs loadConfig before initViews, because the
 * hint and page size are read there.
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import app.dataset.geometry.SpatialGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class FuzzySearchFragment2 extends BaseFragment {

    /**
     * Host activity, set in onCreateTry; the list listeners, search() and the adapter all use it.
     */
    private BaseMainActivity activity;
    private ResultAdapter adapter;
    private View rootView;

    private EditText searchEdit;
    private ListView resultList;

    /**
     * Rows shown in the list, in table order; the adapter, the click handler and the paging code
     * all index into this one list.
     */
    private ArrayList<DataRow> results = new ArrayList<>();
    /**
     * Display template per table name, filled by search() and read by the adapter; a row whose
     * table has no entry here cannot be rendered.
     */
    private Map<String, String> displayTemplates = new HashMap<>();
    private String keyword;
    private String hint = "";
    /**
     * Rows per page; 0 means no paging, so search() reads every match from every table.
     */
    private int pageSize = 0;
    private String tableNames = "";
    /**
     * Total rows requested so far, grown by pageSize on each scroll page; a page counts as full
     * when results reaches offset + pageSize.
     */
    private int offset = 0;//分页查询的偏移值
    private Map<String, String> whereClauses = new HashMap<>();//保留分页查询的Where子句
    private Map<String, String> queriedFields = new HashMap<>();//保留分页查询的被查询字段
    /**
     * Set when a page comes back short; stops further scroll loading until the next text change
     * clears it.
     */
    private boolean allLoaded = false;

    /**
     * Registers this fragment as the application singleton's payload; onDestroyTry hands it back
     * through applyPayload.
     */
    public FuzzySearchFragment2() {
        super();
        MapzoneApplication.getInstance().setPayload(this);
    }

    /**
     * Reads the table list, hint and page size from the table config. pageSize stays 0 when the
     * size is empty or "0", and a non-numeric size makes Integer.parseInt throw.
     */
    private void loadConfig() {
        tableNames = DataManager.getInstance().getTableConfig().getFuzzyQueryTable();
        hint = DataManager.getInstance().getTableConfig().getFuzzyHint();
        String PageSizeStr = DataManager.getInstance().getTableConfig().getFuzzyPageSize();
        if (!TextUtils.isEmpty(PageSizeStr) && Integer.parseInt(PageSizeStr) != 0) {
            pageSize = Integer.parseInt(PageSizeStr);
        }
    }

    @SuppressLint("NewApi")
    private void initViews() {
        searchEdit = rootView.findViewById(R.id.query_dic_select_et);

        if (!TextUtils.isEmpty(hint)) {
            searchEdit.setHint(hint);
        }

        resultList = rootView.findViewById(R.id.query_dictionary_select_lv);
        LinearLayout layout = rootView.findViewById(R.id.fuzzy_search_cancel);
        LinearLayout layout1 = rootView.findViewById(R.id.query_dic_clear);

        // The cancel area removes this fragment from the activity's fragment manager.
        layout.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(FuzzySearchFragment2.this);
                transaction.commit();
                MapzoneApplication.getInstance().applyPayload(this);
            }
        });

        // Tapping a row whose value object is a non-null geometry asks the activity to locate that
        // feature by table and primary key, then selects the same row on the map. Rows without a
        // geometry are ignored.
        resultList.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int whichButton,
                                       long id) {
                DataRow dr = results.get(whichButton);
                SpatialGeometry geometry = (SpatialGeometry) dr.getValueObject();
                if (geometry != null) {
                    activity.locateFeature(dr.getTableName(), dr.getPrimaryKeyValue(),
                            "1");
                    MapzoneApplication.getInstance().getGeoMap()
                            .selectFeatureRow(dr.getTableName(), dr.getPrimaryKeyValue());
                }
            }
        });

        // 滚动到最后一条时，按表顺序继续加载下一页
        resultList.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY,
                                       int oldScrollX, int oldScrollY) {
                // Paging is skipped once allLoaded is set; -1 means the list has no visible item
                // yet.
                if (allLoaded) {
                    return;
                }
                int lastItemIndex = resultList.getLastVisiblePosition();
                if (lastItemIndex == -1) {
                    return;
                }
                // Loads more only when the last visible item is the final loaded row. Example with
                // pageSize 10 and 25 matches in table a: rows 0-9 are loaded, so scrolling to row
                // 9 sets offset to 10 and reads a with OFFSET 10, which brings results to 20 and
                // ends the loop.
                if (lastItemIndex + 1 == results.size()) {
                    offset += pageSize;
                    String lastItemTableName = results.get(results.size() - 1).getTableName();
                    List<String> tableNameList = Arrays.asList(tableNames.split(","));
                    // Tables before the last row's table are already exhausted, so the loop starts
                    // at its index.
                    int lastItemTableNameIndex = tableNameList.indexOf(lastItemTableName);
                    if (!TextUtils.isEmpty(keyword)) {
                        for (int i = lastItemTableNameIndex; i < tableNameList.size(); i++) {
                            String tableName = tableNameList.get(i);
                            TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
                            String whereClause = whereClauses.get(tableName);
                            String queriedField = queriedFields.get(tableName);
                            // A table with no stored clause was never reached by search(), so
                            // paging stops there.
                            if (whereClause == null) {
                                break;
                            }

                            ArrayList<DataRow> dataRows;
                            if (lastItemTableName.equals(tableName)) {
                                // For the table the last row came from, resume after the rows
                                // already read from it; the stored clause has no LIMIT, so each
                                // page appends its own.
                                whereClause = whereClause + " LIMIT " + pageSize + " OFFSET " + countRows(tableName);
                                dataRows = table.queryWhere(queriedField, whereClause).getRows();
                                results.addAll(dataRows);
                                if (results.size() >= offset + pageSize) {
                                    break;
                                }
                            } else {
                                // A later table is read from its start, asking only for the rows
                                // still missing from this page. Continuing the example, the next
                                // scroll has offset 20 and a gives 5 rows, making 25; table b is
                                // then asked for 20 + 10 - 25 = 5 rows.
                                whereClause = whereClause + " LIMIT " + (offset + pageSize - results.size()) + " OFFSET 0";
                                dataRows = table.queryWhere(queriedField, whereClause).getRows();
                                results.addAll(dataRows);
                                if (results.size() >= offset + pageSize) {
                                    break;
                                }
                            }
                        }
                        // If every remaining table together still could not fill the page, nothing
                        // more exists, so later scrolls stop querying.
                        if (results.size() < offset + pageSize) {
                            allLoaded = true;
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each edit starts a fresh search: the offset, the loaded flag, the rows and the
            // stored clauses are reset before the new keyword is read.
            @Override
            public void afterTextChanged(Editable s) {
                offset = 0;
                allLoaded = false;
                results.clear();
                whereClauses.clear();
                keyword = searchEdit.getText().toString();
                search();

            }
        });

        // The clear area empties the box, which fires afterTextChanged and so runs a search with
        // an empty keyword.
        layout1.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                searchEdit.setText("");
            }
        });

    }

    /**
     * Counts rows already loaded from one table; the scroll code uses it as the OFFSET for
     * resuming that table.
     */
    private int countRows(String tableName) {
        int count = 0;
        for (DataRow dr : results) {
            if (tableName.equals(dr.getTableName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs the first page of the search inside an ImmediateTask for the activity. Once the table
     * loop ends, the adapter is recreated and attached, so an empty keyword leaves an empty list.
     */
    private void search() {
        new ImmediateTask(activity) {
            @Override
            public void performTask(Context ctx) throws Exception {
                setActionInfo("查询数据");
                String[] names = tableNames.split(",");
                if (!TextUtils.isEmpty(keyword)) {
                    for (int i = 0; i < names.length; i++) {
                        String tableName = names[i];
                        TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
                        LayerConfig layerConfig = table.getTableInfo();

                        // A table with no display template or no queried field shows a dialog and
                        // ends the loop. Tables after it are neither searched nor given a stored
                        // clause.
                        String simpleDisplayField = layerConfig.getFullScreenFieldDef();
                        if (!TextUtils.isEmpty(simpleDisplayField)) {
                            displayTemplates.put(tableName, simpleDisplayField);
                        } else {
                            DialogUtils.getInstance().showMessageDialog(activity, "请到高级配置文件中配置" + tableName + "的模糊查询的结果显示语句");
                            break;
                        }
                        String queriedField = layerConfig.getQueriedField();
                        if (TextUtils.isEmpty(queriedField)) {
                            DialogUtils.getInstance().showMessageDialog(activity, "请到高级配置文件中配置" + tableName + "的模糊查询的被查询字段");
                            break;
                        }
                        String[] fields = queriedField.split(",");

                        // Splits the keyword on spaces; each non-empty word becomes a
                        // parenthesised OR group over all queried fields, and the groups are
                        // joined with AND. Example: "ab cd" over fields name,code gives (name like
                        // '%ab%' or code like '%ab%' ) and (name like '%cd%' or code like '%cd%'
                        // ).
                        List<String> keyWordList = Arrays.asList(keyword.split(" "));
                        String whereClause = "";
                        for (int j = 0; j < keyWordList.size(); j++) {
                            String word = keyWordList.get(j);
                            if (!TextUtils.isEmpty(word)) {
                                // 转义单引号，避免拼接到SQL中出错
                                word = word.trim().replace("'", "''");
                                if (!TextUtils.isEmpty(whereClause)) {
                                    whereClause += " and ";
                                }
                                if (fields.length > 0) {
                                    for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++) {
                                        String fieldName = fields[fieldIndex].toLowerCase();
                                        // With one field the group opens and closes in a single
                                        // step. With several, the first field opens the
                                        // parenthesis, the last closes it and middle fields only
                                        // add " or ".
                                        if (fields.length == 1) {
                                            whereClause = whereClause + "(" + fieldName + " like " + "'%" + word + "%' )";
                                        } else {
                                            if (fieldIndex == 0) {
                                                whereClause = whereClause + "(" + fieldName + " like " + "'%" + word + "%'";
                                            } else if (fieldIndex == fields.length - 1) {
                                                whereClause = whereClause + " or " + fieldName + " like " + "'%" + word + "%' )";
                                            } else {
                                                whereClause = whereClause + " or " + fieldName + " like " + "'%" + word + "%' ";
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The clause is stored without LIMIT so paging can append its own limit
                        // and offset later; the LIMIT below changes only the local copy.
                        whereClauses.put(tableName, whereClause);
                        queriedFields.put(tableName, queriedField);
                        // The check is made before each table, so a table is still read with a
                        // full LIMIT even when only a few rows are missing, and results can exceed
                        // pageSize. With pageSize 0 every table is read in full.
                        if (pageSize == 0 || results.size() < pageSize) {
                            if (pageSize != 0) {
                                whereClause += " LIMIT " + pageSize + " OFFSET 0";
                                ArrayList<DataRow> dataRows = table.queryWhere(queriedField, whereClause).getRows();
                                results.addAll(dataRows);
                            } else {
                                ArrayList<DataRow> dataRows = table.queryWhere(queriedField, whereClause).getRows();
                                results.addAll(dataRows);
                            }
                        }
                    }
                }

                adapter = new ResultAdapter();
                resultList.setAdapter(adapter);
            }
        };
    }


    /**
     * Casts the host to BaseMainActivity; any other host activity makes this throw.
     */
    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
        activity = (BaseMainActivity) getActivity();
    }

    @Override
    public void onDestroyTry() throws Exception {
        // Hands the payload back to the application singleton before the base teardown.
        MapzoneApplication.getInstance().applyPayload(this);
        super.onDestroyTry();
    }

    @SuppressLint("NewApi")
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fuzzy_search_pop_p, container,
                false);
        loadConfig();
        initViews();

        // The panel height is 1.5 times the fuzzy_search_width dimension, so 200 px gives 300.
        double height = activity.getResources().getDimensionPixelSize(
                R.dimen.fuzzy_search_width);
        android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (height * 1.5));
        rootView.setLayoutParams(params);
        return rootView;
    }

    /**
     * Builds each list item from the shared results list and displayTemplates, using the current
     * keyword for highlighting.
     */
    private class ResultAdapter extends BaseAdapter {

        private LinearLayout.LayoutParams itemParams;

        public ResultAdapter() {
            // A single item height taken from the dimension resource is reused for every row.
            float height = activity.getResources().getDimension(
                    R.dimen.fuzzy_search_item_height);
            itemParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) height);
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new item view is inflated on every call, and rows alternate between two background
            // selectors by position parity.
            View v = View.inflate(activity, R.layout.fuzzy_search_item, null);
            LinearLayout item = (LinearLayout) v.findViewById(R.id.fuzzy_search_ll);
            if (position % 2 == 0) {
                item.setBackgroundResource(R.drawable.query_result_selector1);
            } else {
                item.setBackgroundResource(R.drawable.query_result_selector2);
            }

            item.setLayoutParams(itemParams);

            if (results.size() > position) {
                DataRow dr = results.get(position);
                String tableName = dr.getTableName();
                // The template is lowercased, then each #key# placeholder that names one of the
                // row's columns is replaced with that column's string value.
                String text = displayTemplates.get(tableName).toLowerCase();
                int columnCount = dr.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    String keyName = dr.getKeyName(i);
                    if (text.contains("#" + keyName + "#")) {
                        String value = dr.getString(keyName);
                        text = text.replace("#" + keyName + "#", value);
                    }
                }

                // 12 为 "#table_name#" 的长度
                if (text.contains("#table_name#")) {
                    // Only the first #table_name# is replaced, using the table name from the layer
                    // definition.
                    String tbName = DataManager.getInstance().getLayerByName(tableName).getTableName();
                    StringBuilder sb = new StringBuilder(text);
                    int index = text.indexOf("#table_name#");
                    sb.replace(index, index + 12, tbName);
                    text = sb.toString();
                }
                TextView tv = new TextView(activity);
                if (!text.isEmpty()) {
                    // The text is lowercased again because the substituted values may contain
                    // capitals, so keywords are matched in lowercase.
                    text = text.toLowerCase();
                    SpannableString spStr = new SpannableString(text);
                    List<String> keyWordList = Arrays.asList(keyword.split(" "));
                    for (int j = 0; j < keyWordList.size(); j++) {
                        String word = keyWordList.get(j);
                        if (!TextUtils.isEmpty(word)) {
                            word = word.trim();
                            String lowerCaseWord = word.toLowerCase();
                            if (text.contains(lowerCaseWord)) {
                                // Each word's first match is coloured and bolded, then the loop
                                // searches again from one past each match until indexOf returns
                                // -1. The span length is the trimmed word's length.
                                int index = text.indexOf(lowerCaseWord);
                                if (index >= 0) {
                                    spStr.setSpan(new ForegroundColorSpan(Color.parseColor("#FA6B6B"))
                                            , index, index + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    spStr.setSpan(new StyleSpan(Typeface.BOLD), index, index + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    while (index != -1) {
                                        index = text.indexOf(lowerCaseWord, index + 1);
                                        if (index > 0) {
                                            spStr.setSpan(new ForegroundColorSpan(Color.parseColor("#FA6B6B"))
                                                    , index, index + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            spStr.setSpan(new StyleSpan(Typeface.BOLD), index, index + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    tv.setText(spStr);
                }
                // A row whose text is empty still gets an added TextView, with no text set.
                item.addView(tv);
            }
            return v;
        }
    }
}
