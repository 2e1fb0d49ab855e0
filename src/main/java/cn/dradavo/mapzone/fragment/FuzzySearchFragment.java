/*
 * Shows a floating keyword search over several configured tables and lists the matching rows,
 * loading more pages as the list is scrolled. Settings come from DataManager's table config: a
 * comma-separated table list, the input hint and a page size, where 0 turns paging off. Each text
 * change resets the paging state and calls runSearch. runSearch builds a LIKE-based WHERE clause
 * per table, keeps it, the queried fields and the display template in maps keyed by table name,
 * and loads the first page into results. The scroll listener reuses those stored clauses to append
 * later pages, and the adapter renders each row from its table's template with keyword hits
 * highlighted.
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
import android.text.SpannableString;
import android.text.Spanned;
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
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.DataManager;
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
public class FuzzySearchFragment extends BaseFragment {
    /**
     * Host activity, set in onCreateTry; used for dialogs, resources, tasks and opening the
     * attribute view.
     */
    private BaseMainActivity activity;
    private View rootView;
    private EditText searchInput;
    private ListView resultList;
    /**
     * Last text read from the input; it is split on spaces into words that must all match.
     */
    private String keyword;
    private FuzzySearchResultAdapter resultAdapter;
    /**
     * All rows loaded so far, table by table in configured order; the adapter reads this list
     * directly.
     */
    private ArrayList<DataRow> results = new ArrayList<>();
    /**
     * Display template per table name, filled by runSearch and read by the adapter.
     */
    private Map<String, String> displayTemplates = new HashMap<>();
    private String hintText = "";
    /**
     * Rows per page; 0 loads every match with no LIMIT.
     */
    private int pageSize = 0;
    private String tableNames = "";
    /**
     * Rows targeted by the pages requested so far; the scroll handler aims for pageSize + offset
     * rows in total.
     */
    private int offset = 0;
    /**
     * Per-table WHERE clause and queried field list saved by runSearch for the scroll handler;
     * each search overwrites these entries but never clears the maps.
     */
    private Map<String, String> whereClauses = new HashMap<>();
    private Map<String, String> queriedFields = new HashMap<>();
    /**
     * Set once a page comes back short; paging then stops until the next text change resets it.
     */
    private boolean noMoreResults = false;

    /**
     * Registers the fragment with the application as its payload; closing the panel and
     * onDestroyTry call applyPayload.
     */
    public FuzzySearchFragment() {
        MapzoneApplication.getInstance().setPayload(this);
    }

    /**
     * pageSize changes only for a non-empty, non-zero setting, so it stays 0 otherwise.
     */
    private void loadSearchConfig() {
        tableNames = DataManager.getInstance().getTableConfig().getFuzzyQueryTable();
        hintText = DataManager.getInstance().getTableConfig().getFuzzyHint();
        String pageCount = DataManager.getInstance().getTableConfig().getFuzzyPageSize();
        if (!TextUtils.isEmpty(pageCount) && Integer.parseInt(pageCount) != 0) {
            pageSize = Integer.parseInt(pageCount);
        }
    }

    /**
     * Binds the input, the list and the buttons; it reads hintText, so loadSearchConfig must run
     * first.
     */
    @SuppressLint("NewApi")
    private void setupViews() {
        searchInput = rootView.findViewById(R.id.query_dic_select_et);
        if (!TextUtils.isEmpty(hintText)) {
            searchInput.setHint(hintText);
        }
        resultList = rootView.findViewById(R.id.query_dictionary_select_lv);
        LinearLayout fuzzySearchCancel = rootView.findViewById(R.id.fuzzy_search_cancel);
        fuzzySearchCancel.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // Closes the search by removing this fragment from the activity.
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(FuzzySearchFragment.this);
                transaction.commit();
                MapzoneApplication.getInstance().applyPayload(this);
            }
        });
        resultList.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                // 当点击到某一个item时,在地图上定位该item
                DataRow str = results.get(position);
                // Only rows whose value object is a geometry open the attribute view and select
                // the feature on the map; other rows do nothing.
                SpatialGeometry feature = (SpatialGeometry) str.getValueObject();
                if (feature != null) {
                    // 跳转到属性界面
                    activity.showAttributes(str.getTableName(), str.getPrimaryKeyValue(), "1");
                    MapzoneApplication.getInstance().getGeoMap().selectFeatureRow(str.getTableName(), str.getPrimaryKeyValue());
                }
            }

        });
        // 滚动到底部查下一页数据
        resultList.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Skips querying once a short page has shown that nothing is left.
                if (FuzzySearchFragment.this.noMoreResults) {
                    return;
                }
                // 滚动到底部查下一页
                int position = resultList.getLastVisiblePosition();
                // -1 means no row is visible, for example when the list is empty.
                if (position == -1) {
                    return;
                }
                // Loads the next page when the last row is visible. Paging resumes at the table of
                // the last loaded row, after the rows already loaded from it, and later tables fill the remaining
                // space from their start. For example, with pageSize 20 and tables A,B, after 20
                // rows from A the offset becomes 20. A is queried with LIMIT 20 OFFSET 20. If that
                // returns 5 rows, B is queried with LIMIT 40-25=15 OFFSET 0.
                if (position + 1 == results.size()) {
                    FuzzySearchFragment.this.offset = FuzzySearchFragment.this.offset + pageSize;
                    // 获取最后一个结果的表名
                    String lastTableName = results.get(results.size() - 1).getTableName();
                    // The loop starts at the table holding the last loaded row and walks on
                    // through the configured order.
                    List<String> listTableNames = Arrays.asList(tableNames.split(","));
                    int index = listTableNames.indexOf(lastTableName);
                    if (!TextUtils.isEmpty(keyword)) {
                        for (int i = index; i < listTableNames.size(); i++) {
                            String tableName = listTableNames.get(i);
                            TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
                            String where = whereClauses.get(tableName);
                            String fields = queriedFields.get(tableName);
                            // A table with no stored clause was not reached by runSearch, for
                            // example after a config error stopped it, so paging stops there.
                            if (where == null) {
                                break;
                            }
                            ArrayList<DataRow> rows = null;
                            if (lastTableName.equals(tableName)) {
                                int loaded = 0;
                                for (DataRow row : results) {
                                    if (tableName.equals(row.getTableName())) {
                                        loaded++;
                                    }
                                }
                                rows = table.queryWhere(fields, where + " LIMIT " + pageSize + " OFFSET " + loaded).getRows();
                                results.addAll(rows);
                                if (results.size() >= pageSize + offset) {
                                    break;
                                }
                            } else {
                                rows = table.queryWhere(fields, where + " LIMIT " + ((pageSize + offset) - results.size()) + " OFFSET " + 0).getRows();
                                results.addAll(rows);
                                if (results.size() >= pageSize + offset) {
                                    break;
                                }
                            }
                        }
                        // A total below the target ends paging for this keyword.
                        if (results.size() < pageSize + offset) {
                            noMoreResults = true;
                        }
                    }
                    // The list is refreshed even when the keyword is empty and no query ran.
                    resultAdapter.notifyDataSetChanged();
                }

            }
        });
        // 关键字变化的监听
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts a new search from scratch: paging state and loaded rows are
                // reset before runSearch rebuilds them.
                offset = 0;
                noMoreResults = false;
                results.clear();
                keyword = searchInput.getText().toString();
                //按照名字来查找信息
                runSearch();
            }
        });
        // 清空搜索内容按钮
        LinearLayout llClearSearch = rootView.findViewById(R.id.query_dic_clear);
        llClearSearch.setOnClickListener(new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                // Setting empty text fires afterTextChanged, which clears the results and shows an
                // empty list.
                searchInput.setText("");
            }
        });
    }

    /**
     * Builds a WHERE clause per table from the keyword and fetches the first page. Tables are read
     * in the configured order, and a table is queried only while fewer than pageSize rows are
     * held; with pageSize 0 every table is queried without a LIMIT.
     */
    private void runSearch() {
        new ImmediateTask(activity) {

            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("查询数据");
                String[] listTableNames = tableNames.split(",");
                if (!TextUtils.isEmpty(keyword)) {
                    for (int i = 0; i < listTableNames.length; i++) {
                        String tableName = listTableNames[i];
                        // 获取表实体
                        TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
                        // A missing display template or queried-field setting shows a dialog and
                        // ends the loop, so later tables are not searched and get no stored
                        // clause.
                        LayerConfig layerConfig = table.getTableInfo();
                        String resultTemplate = layerConfig.getResultSentence();
                        if (TextUtils.isEmpty(resultTemplate)) {
                            DialogUtils.getInstance().showMessageDialog(activity, "请到高级配置文件中配置" + tableName + "的模糊查询的结果显示语句");
                            break;
                        }
                        displayTemplates.put(tableName, resultTemplate);
                        String queriedFieldsTmp = layerConfig.getQueriedField();
                        if (TextUtils.isEmpty(queriedFieldsTmp)) {
                            DialogUtils.getInstance().showMessageDialog(activity, "请到高级配置文件中配置" + tableName + "的模糊查询的被查询字段");
                            break;
                        }
                        // Every word must match (joined with and), and a word matches when any
                        // queried field contains it. For keyword "ab cd" and fields Name,Code this
                        // builds (name like '%ab%' or code like '%ab%' ) and (name like '%cd%' or
                        // code like '%cd%' ).
                        String[] fieldArray = queriedFieldsTmp.split(",");
                        List<String> keywords = Arrays.asList(keyword.split(" "));
                        String whereConditionTmp = "";
                        for (int j = 0; j < keywords.size(); j++) {
                            String aeKeyword = keywords.get(j);
                            // Repeated spaces produce empty words, which are skipped.
                            if (!TextUtils.isEmpty(aeKeyword)) {
                                aeKeyword = aeKeyword.trim();
                            } else {
                                continue;
                            }
                            // 转义单引号,避免关键字破坏查询语句
                            String sqlKeyword = aeKeyword.replace("'", "''");
                            if (!TextUtils.isEmpty(whereConditionTmp)) {
                                whereConditionTmp += " and ";
                            }
                            if (fieldArray.length > 0) {
                                for (int k = 0; k < fieldArray.length; k++) {
                                    // Field names are lower-cased in the clause only; queryWhere
                                    // receives the list as configured.
                                    String fieldName = fieldArray[k].toLowerCase();
                                    // A single field gets its own brackets; with several fields,
                                    // the first opens the bracket and the last closes it.
                                    if (fieldArray.length == 1) {
                                        whereConditionTmp += "(" + fieldName + " like '%" + sqlKeyword + "%' )";
                                    } else if (k == 0) {
                                        whereConditionTmp += "(" + fieldName + " like '%" + sqlKeyword + "%'";
                                    } else if (k == fieldArray.length - 1) {
                                        whereConditionTmp += " or " + fieldName + " like '%" + sqlKeyword + "%' )";
                                    } else {
                                        whereConditionTmp += " or " + fieldName + " like '%" + sqlKeyword + "%' ";
                                    }
                                }
                            }
                        }
                        whereClauses.put(tableName, whereConditionTmp);
                        queriedFields.put(tableName, queriedFieldsTmp);
                        // 结果不足一页时查询
                        if (pageSize == 0 || results.size() < pageSize) {
                            //查询第一页
                            ArrayList<DataRow> rows = null;
                            // Each table queried here gets LIMIT pageSize, so the first load can
                            // exceed one page: with pageSize 20, 15 rows from A and 20 from B give
                            // 35.
                            if (pageSize != 0) {
                                rows = table.queryWhere(queriedFieldsTmp, whereConditionTmp + " LIMIT " + pageSize + " OFFSET " + 0).getRows();
                            } else {
                                rows = table.queryWhere(queriedFieldsTmp, whereConditionTmp).getRows();
                            }
                            results.addAll(rows);
                        }

                    }
                }
                // A new adapter is set after every search so the list redraws from results.
                resultAdapter = new FuzzySearchResultAdapter();
                resultList.setAdapter(resultAdapter);
            }
        };
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
        // The host must be a BaseMainActivity; the cast throws for any other activity.
        this.activity = (BaseMainActivity) getActivity();
    }

    // 关闭搜索
    @Override
    public void onDestroyTry() throws Exception {
        // Releases the payload registered in the constructor before the base teardown runs.
        MapzoneApplication.getInstance().applyPayload(this);
        super.onDestroyTry();
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fuzzy_search_pop, container, false);
        //同时加载XML初始化位置，查询界面初始化
        loadSearchConfig();
        setupViews();
        // The panel is sized from a dimension, with height 1.5 times the width; a width of 400 px
        // gives a height of 600 px.
        int width = activity.getResources().getDimensionPixelSize(R.dimen.fuzzy_search_width);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, (int) (width * 1.5));
        rootView.setLayoutParams(layoutParams);
        return rootView;
    }

    /**
     * Renders rows from the fragment's results, displayTemplates and keyword, read directly, so
     * each redraw reflects their current state.
     */
    private class FuzzySearchResultAdapter extends BaseAdapter {
        private LinearLayout.LayoutParams itemLayoutParams;

        public FuzzySearchResultAdapter() {
            // Every row gets the same fixed height from resources.
            float height = activity.getResources().getDimension(R.dimen.fuzzy_search_item_height);
            itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) height);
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
            // 父容器,设置背景和高度,子容器textView,设置内容
            View rootView = View.inflate(activity, R.layout.fuzzy_search_item, null);
            LinearLayout ll_fuzzy_search = rootView.findViewById(R.id.fuzzy_search_ll);
            // A new row view is inflated on every call, since convertView is not reused; even and
            // odd rows alternate between two backgrounds.
            if (position % 2 == 0) {
                ll_fuzzy_search.setBackgroundResource(R.drawable.query_result_selector1);
            } else {
                ll_fuzzy_search.setBackgroundResource(R.drawable.query_result_selector2);
            }
            ll_fuzzy_search.setLayoutParams(itemLayoutParams);
            // A position beyond the current results leaves the row empty.
            if (results.size() > position) {
                DataRow item = results.get(position);
                String tableName = item.getTableName();
                // 拿到模板, 替换内容
                String template = displayTemplates.get(tableName).toLowerCase();
                int columnCount = item.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    String columnName = item.getKeyName(i);
                    if (template.contains("#" + columnName + "#")) {
                        String value = item.getString(columnName);
                        template = template.replace("#" + columnName + "#", value);
                    }
                }
                // 替换图层名称
                if (template.contains("#table_name#")) {
                    String table_name = DataManager.getInstance().getLayerByName(tableName).getDisplayName();
                    StringBuilder builder = new StringBuilder(template);
                    int startIndex = template.indexOf("#table_name#");
                    // 12 is the length of "#table_name#", so only its first occurrence is replaced
                    // with the layer's display name.
                    int endIndex = startIndex + 12;
                    builder.replace(startIndex, endIndex, table_name);
                    template = builder.toString();
                }
                TextView textView = new TextView(activity);
                if (!template.isEmpty()) {
                    // The text is lower-cased again after substitution so keyword matching ignores
                    // case; as a result, all shown text is lower case.
                    template = template.toLowerCase();
                    // 获取关键字
                    SpannableString ss = new SpannableString(template);
                    List<String> keywords = Arrays.asList(keyword.split(" "));
                    for (int i = 0; i < keywords.size(); i++) {
                        String aeKeyword = keywords.get(i);
                        if (!TextUtils.isEmpty(aeKeyword)) {
                            aeKeyword = aeKeyword.trim();
                        } else {
                            continue;
                        }
                        String lowerKeyword = aeKeyword.toLowerCase();
                        if (template.contains(lowerKeyword)) {
                            // The first hit is styled here, then the loop searches again from one
                            // past each hit until indexOf returns -1. For "axaxa" and keyword "a",
                            // spans cover positions 0, 2 and 4.
                            int targetIndex = template.indexOf(lowerKeyword);
                            if (targetIndex >= 0) {
                                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#FA6B6B"));
                                ss.setSpan(span, targetIndex, targetIndex + aeKeyword.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                                ss.setSpan(boldSpan, targetIndex, targetIndex + aeKeyword.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                while (targetIndex != -1) {
                                    targetIndex = template.indexOf(lowerKeyword, targetIndex + 1);
                                    if (targetIndex > 0) {
                                        ForegroundColorSpan spanSub = new ForegroundColorSpan(
                                                Color.parseColor("#FA6B6B"));
                                        ss.setSpan(spanSub, targetIndex, targetIndex + aeKeyword.length(),
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        StyleSpan boldSpanSub = new StyleSpan(Typeface.BOLD);
                                        ss.setSpan(boldSpanSub, targetIndex, targetIndex + aeKeyword.length(),
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                }
                            }
                        }
                    }
                    textView.setText(ss);
                }
                // The text view is added to the row container; an empty template adds a blank
                // view.
                ll_fuzzy_search.addView(textView);
            }
            return rootView;
        }
    }
}
