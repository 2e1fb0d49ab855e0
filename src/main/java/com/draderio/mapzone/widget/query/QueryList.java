/*
 * Paged table of query results: a title row of column headers, a ListView backed by
 * QueryResultAdapter, a thin divider and a bottom bar with first, previous, next and last buttons
 * around a page indicator. All paging state lives in one shared QueryParams object (pageOffset,
 * pageSize, and reserved as the total row count); the page buttons move the offset and runQuery
 * starts a QueryLoadTask whose callback fills the adapter and rebuilds the headers. applyQueryBean
 * only does its layout-dependent work after onSizeChanged has set measured, columnCount and
 * pageSize, and onSizeChanged reapplies a complete bean itself, so a bean set before layout takes
 * effect at the first size change.
 */
package com.draderio.mapzone.widget.query;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.draderio.R;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class QueryList
        extends LinearLayout {
    private static final float TITLE_HEIGHT = 32F;
    private static final float ITEM_HEIGHT = 48F;
    /**
     * Right padding in dp that setTableName adds to the title row for spatial tables.
     */
    private static final float WIDTH_BUTTON_WIDER = 54F;
    /**
     * Width in dp given to each column; computeColumnCount divides the view width in dp by it, so
     * a 360 dp wide view shows 3 columns.
     */
    private static final int WIDTH_COLUMN = 100;

    private String[] pageLabels;
    private int bottomBarHeight = 48;
    private LinearLayout bottomBar;
    /**
     * Row height in pixels; starts at 48 dp and is stretched by updateItemHeight so that whole
     * rows fill the list.
     */
    private double itemHeight;
    private ListView listView;
    private int dividerHeight;
    private int titleHeight = 32;
    private int titleSize = 14;
    private int titleTextColor = Color.BLACK;
    private LinearLayout titleLayout;
    /**
     * Header texts kept parallel to showFields and read by index in fillTitles.
     */
    private String[] cellTexts;
    private QueryLoadTask queryTask;
    private QueryResultAdapter adapter;
    /**
     * 可显示的列数，根据宽度自动计算。
     */
    private int columnCount;
    private String[] showFields = new String[0];
    private float density;
    /**
     * Set by the first onSizeChanged with a nonzero size; until then applyQueryBean only stores
     * and normalizes the bean.
     */
    private boolean measured;
    private TextView pageIndicator;
    /**
     * Created in initSizes, so it is non-null from construction, but setQueryBean replaces it with
     * whatever is passed in.
     */
    private QueryLoadTask.QueryParams queryBean;
    private boolean itemClickable = true;
    /**
     * When a QueryLoadTask delivers rows, the rows go to the adapter and the page text is updated
     * first, then the header cells are synced to showFields.
     */
    private QueryLoadTask.ResultCallback taskCallback = new QueryLoadTask.ResultCallback() {
        @Override
        public void onResult(DataRowSet found) {
            applyResult(found);
            refreshTitles();
        }
    };
    /**
     * Dispatches on the tag set in createBottomBar, which equals the button label; a view without
     * a String tag is ignored and a label outside the four cases falls through the switch.
     */
    View.OnClickListener pageButtonListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            Object tag;
            if ((tag = v.getTag()) == null ||
                    !(tag instanceof String)) {
                return;
            }

            String text = (String) tag;
            switch (text) {
                case "首页":
                    goToFirstPage();

                    break;
                case "上一页":
                    goToPreviousPage();

                    break;
                case "下一页":
                    goToNextPage();

                    break;
                case "尾页":
                    goToLastPage();

                    break;
            }
        }
    };

    public QueryList(Context context) {
        this(context, null, 0);
    }

    public QueryList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initSizes must run before buildViews because createBottomBar reads pageLabels and the
     * density is needed for the divider height.
     */
    public QueryList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initSizes(context);
        buildViews(context);
    }

    /**
     * 设置查询表名。
     */
    public void setTableName(String tableName) {
        // Does not store the table name, which stays in queryBean.tableName; it only sets the
        // title padding and the adapter's location option. A spatial table gets a right padding of
        // 54 dp, e.g. 162 px at density 3, and location enabled.
        boolean addPadding = hasVerticalScroll(tableName);
        float deviceDensity = getContext().getResources().getDisplayMetrics().density;
        if (addPadding) {
            titleLayout.setPadding(0, 0, (int) (WIDTH_BUTTON_WIDER * deviceDensity),
                    0);
        } else {
            titleLayout.setPadding(0, 0, 0, 0);
        }

        adapter.setLocationEnabled(addPadding);
    }

    public String getTableName() {
        return queryBean.tableName;
    }

    public int getBottomBarHeight() {
        return bottomBarHeight;
    }

    public ArrayList<DataRow> getData() {
        return adapter.getItems();
    }

    public int getDividerHeight() {
        return dividerHeight;
    }

    public double getItemHeight() {
        return itemHeight;
    }

    /**
     * Jumps to the first row of the last page, e.g. 45 rows with page size 10 give offset 40; if
     * already there only a toast is shown.
     */
    private void goToLastPage() {
        int offset = getEndPagerFirstIndex();

        if (offset == queryBean.pageOffset) {
            showToast("当前已经是尾页了");
        } else {
            queryBean.pageOffset = offset;
            runQuery();
        }
    }

    private void goToFirstPage() {
        if (queryBean.pageOffset == 0) {
            showToast("当前已经是首页了");
        } else {
            queryBean.pageOffset = 0;
            runQuery();
        }
    }

    private void goToPreviousPage() {
        int offset = queryBean.pageOffset;
        if (offset == 0) {
            showToast("当前已经是第一页了");
        } else {
            // Clamps at 0, so offset 5 with page size 10 moves to 0 rather than -5.
            queryBean.pageOffset = Math.max(offset - getPageSize(), 0);
            runQuery();
        }
    }

    private void goToNextPage() {
        int pageSize = getPageSize();
        int offset = queryBean.pageOffset;

        // With 45 rows and page size 10 the limit is 35: offset 30 advances to 40, while offset 40
        // shows the last-page toast.
        if (offset >= (queryBean.reserved - pageSize)) {
            showToast("当前已经是最后一页了");
        } else {
            queryBean.pageOffset = offset + pageSize;
            runQuery();
        }
    }

    /**
     * 获取末页的首行的偏移量
     */
    private int getEndPagerFirstIndex() {
        // The last page holds the remainder, or a full page when the total divides evenly: 45 rows
        // with size 10 give offset 40, 40 rows give 30.
        int end = queryBean.reserved % getPageSize();
        if (end == 0) {
            end = getPageSize();
        }

        return queryBean.reserved - end;
    }

    private int getFirstDataIndex() {
        return queryBean.pageOffset;
    }

    /**
     * 异步查询总记录数并更新页数。
     */
    @SuppressLint("StaticFieldLeak")
    private void getPagerCount() {
        // The count query runs on a background thread and its result is applied in onPostExecute;
        // when the layer is not found or no row comes back the total falls back to 1.
        AsyncTask<String, String, Integer> loader =
                new AsyncTask<String, String, Integer>() {
                    @Override
                    protected Integer doInBackground(String... strings) {
                        String path = queryBean.tableName;
                        StringBuilder sql = new StringBuilder();
                        sql.append("SELECT COUNT(*) as count FROM ");
                        sql.append(
                                (path.indexOf('[') < 0 ? "[" + path + "]" : path));

                        if (!TextUtils.isEmpty(queryBean.orderBy)) {
                            sql.append(" where ").append(queryBean.orderBy);
                        }
                        TableDefinition table =
                                DataManager.getInstance().findLayer(queryBean.tableName);
                        if (table == null) {
                            return 1;
                        }
                        DataRowSet rs;
                        if (((rs = table.getProviderForTable().queryTableInfo(sql.toString()))
                                == null) || (rs.getRowCount() <= 0)) {
                            return 1;
                        } else {
                            return Integer.parseInt(rs.getRow(0).getString("count"));
                        }
                    }

                    @Override
                    protected void onPostExecute(Integer size) {
                        // onPostExecute runs on the UI thread, so reserved and the page indicator
                        // are updated there rather than in doInBackground.
                        queryBean.reserved = size;
                        setQueryResultSize(size);
                    }
                };

        loader.execute();

    }

    public int getPageSize() {
        return queryBean.pageSize;
    }

    /**
     * 创建分页按钮。返回分页栏布局。
     */
    private LinearLayout createBottomBar(Context context) {
        // Builds the bar from pageLabels in order: index 2 becomes the page indicator TextView
        // with its own wrap-content params, and the other four become weighted buttons of equal
        // width.
        LinearLayout bottomBar = new LinearLayout(context);

        //控件间割距。
        int groupMargin = (int) context.getResources().getDimension(R.dimen.query_result_btn_marginlorr);
        //分页栏上下内边距。
        int topAndBottom = (int) context.getResources().getDimension(R.dimen.query_result_btn_margintorb);
        //分页指示距翻页按钮间割距。
        int magin = (int) context.getResources().getDimension(R.dimen.page_magin);
        // All four buttons share this one LayoutParams object, so the margins set in the last
        // button iteration (right margin groupMargin) are what every button gets at layout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT);
        // 页码指示使用单独的布局参数，翻页按钮共用 lp。
        LinearLayout.LayoutParams childLp = lp;
        Button btn = null;
        TextView child;
        TextView pageHy = null;

        for (int i = 0, size = pageLabels.length; i < size; i++) {
            if (i == 2) {
                pageHy = new TextView(getContext());
                pageHy.setTextColor(Color.BLACK);
                pageHy.setGravity(Gravity.CENTER);
                childLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                childLp.setMargins((int) context.getResources().getDimension(R.dimen.uni_panel_common_padding),
                        0, magin, 0);
                child = pageHy;
                // The only place pageIndicator is assigned; updatePageIndicator and
                // refreshPageText rely on its text keeping the x/y form taken from pageLabels.
                pageIndicator = pageHy;
            } else {
                if (i == 0) {
                    btn = new Button(context);
                    btn.setTextColor(Color.WHITE);
                    btn.setPadding(0, 0, 0, 0);
                    btn.setGravity(Gravity.CENTER);
                    btn.setBackgroundResource(R.drawable.button_selector_query_menu);
                    btn.setOnClickListener(pageButtonListener);
                    lp.setMargins(0, 0, groupMargin, 0);
                    lp.weight = 1;

                } else if (i == 3) {
                    btn = new Button(context);
                    btn.setTextColor(Color.WHITE);
                    btn.setPadding(0, 0, 0, 0);
                    btn.setGravity(Gravity.CENTER);
                    btn.setBackgroundResource(R.drawable.button_selector_query_menu);
                    btn.setOnClickListener(pageButtonListener);
                    lp.setMargins(0, 0, groupMargin, 0);
                    lp.weight = 1;

                } else if (i == 4) {
                    btn = new Button(context);
                    btn.setTextColor(Color.WHITE);
                    btn.setPadding(0, 0, 0, 0);
                    btn.setGravity(Gravity.CENTER);
                    btn.setBackgroundResource(R.drawable.button_selector_query_menu);
                    btn.setOnClickListener(pageButtonListener);
                    lp.setMargins(0, 0, groupMargin, 0);
                    lp.weight = 1;

                } else if (i == 1) {

                    btn = new Button(context);
                    btn.setTextColor(Color.WHITE);
                    btn.setPadding(0, 0, 0, 0);
                    btn.setGravity(Gravity.CENTER);
                    btn.setBackgroundResource(R.drawable.button_selector_query_menu);
                    btn.setOnClickListener(pageButtonListener);
                    lp.setMargins(0, 0, 0, 0);
                    lp.weight = 1;

                }
                child = btn;
                childLp = lp;

            }
            child.setText(pageLabels[i]);
            // The tag equals the label and is what pageButtonListener switches on, so a label
            // change needs the matching case changed too.
            child.setTag(pageLabels[i]);
            child.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            child.setSingleLine(true);
            bottomBar.addView(child, childLp);
        }
        bottomBar.setPadding(groupMargin, topAndBottom, 0, topAndBottom);
        return bottomBar;
    }

    private LinearLayout createTitleLayout(Context context) {
        LinearLayout l = new LinearLayout(context);
        l.setBackgroundResource(R.drawable.titlesview_bg);
        return l;
    }


    private void showToast(String msg) {
        Toast.makeText(QueryList.this.getContext(), msg,
                Toast.LENGTH_SHORT).show();
    }

    private void showMessage(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog title is the user id from MapSettings; the OK button only closes the dialog.
        String username = MapSettings.getInstanceNoContext().getUserId();
        builder.setTitle(username);
        builder.setMessage(msg);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int whichBtn) {

            }
        });

        builder.show();
    }

    private ListView createListView(Context context) {
        return new ListView(context);
    }

    public int getTitleHeight() {
        return titleHeight;
    }

    public int getShowFieldSize() {
        return showFields.length;
    }

    public String[] getShowFields() {
        return showFields;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public int getTitleTextColor() {
        return titleTextColor;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * 设置选择行是否响应点击事件。
     */
    public void setItemClickable(boolean clickable) {
        itemClickable = clickable;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Column count comes from the width in dp, e.g. 1080 px at density 3 is 360 dp and gives 3
        // columns; the page size comes from the list's measured height.
        double width = getMeasuredWidth();
        double height = listView.getMeasuredHeight();

        if ((width > 0) || (height > 0)) {
            columnCount = computeColumnCount((int) (getMeasuredWidth()
                    / density));
            updateItemHeight(height);
            measured = true;
            // Reapplies a complete bean so a query set before the first layout, or after a size
            // change, is rebuilt with the new column and page counts.
            if ((queryBean != null) && !queryBean.isIncomplete()) {
                applyQueryBean(queryBean);
            }
        }
    }

    public void setPageSize(int size) {
        queryBean.pageSize = size;
        // Aligns the offset down to a multiple of the new size, e.g. offset 25 with size 10
        // becomes 20, before recomputing pages and rerunning the query.
        queryBean.pageOffset -= queryBean.pageOffset % size;
        updatePageCounts(queryBean.reserved, size);
        runQuery();
    }

    public void setQueryBean(QueryLoadTask.QueryParams bean) {
        queryBean = bean;
    }

    public void setQueryResultSize(int rows) {
        updatePageCounts(rows, getPageSize());
    }

    public void setTitleHeight(int height) {
        titleHeight = height;
        LayoutParams lp = (LayoutParams) titleLayout.getLayoutParams();
        // The value is kept in dp while the layout height is set in pixels scaled by density.
        lp.height = (int) (height * density);
        titleLayout.invalidate();
    }

    /**
     * 更新分页栏的指示字符串。
     */
    private void updatePageIndicator(int count) {
        // The total is at least 1 and the current part is ceil(pageOffset / pageSize), e.g. offset
        // 20, size 10 and count 5 give 2/5; refreshPageText later rewrites the current part.
        count = Math.max(count, 1);
        String[] pageText = pageIndicator.getText().toString().split("/");

        // Leaves the text unchanged if it has no slash.
        if (pageText.length < 2) {
            return;
        }

        pageIndicator.setText(Integer.toString((int) Math.ceil(
                getFirstDataIndex() * 1.0 / getPageSize())) + "/" + Integer.toString(count));
    }

    private void updatePageCounts(int rows, int pageSize) {
        // Rounds up so a partial last page counts, e.g. 45 rows with size 10 give 5 pages.
        updatePageIndicator((int) Math.ceil(rows * 1.0 / pageSize));
    }

    private void runQuery() {
        // No task is started until a table name is set.
        if (TextUtils.isEmpty(queryBean.tableName)) {
            return;
        }

        queryTask = new QueryLoadTask(getContext(), queryBean, taskCallback);
        queryTask.execute();
    }

    /**
     * Passes the field list as the condition too, and the condition is what setShowFields uses as
     * the column list.
     */
    public void setQuery(String table, String fields, String orderBy) {
        setQuery(table, fields, fields, orderBy);
    }

    /**
     * 指定查询表名、查询字段、查询条件和排序要求。
     *
     * @param table  要查询的表名。
     * @param fields 字段名，多个字段间以,分隔。
     */
    @Deprecated
    public void setQuery(String table, String fields, String condition,
                         String orderBy) {
        queryBean.tableName = table;
        queryBean.fields = fields;
        queryBean.condition = condition;
        queryBean.orderBy = orderBy;
        applyQueryBean(queryBean);
    }

    /**
     * The condition string picks the visible columns and fields becomes the expanded select list;
     * a non-empty group-by resets the adapter first.
     */
    public void applyQueryBean(QueryLoadTask.QueryParams bean) {
        if (bean == null) {
            return;
        }

        queryBean = bean;
        queryBean.normalize();

        // Column-dependent steps wait for measured because parseShowFields caps the columns at
        // columnCount, which is 0 before the first size change.
        if (measured) {
            setQueryOrderby(queryBean.getGroupBy());
            setShowFields(bean.condition);
            setQueryFields(bean.fields);
            setTableName(bean.tableName);
            reloadQuery();
        }
    }

    private void setQueryFields(String fields) {
        queryBean.fields = expandFields(fields);
    }

    private void reloadQuery() {
        loadPagerCount();
        runQuery();
    }

    private void loadPagerCount() {
        // A positive reserved is taken as the known total and reused, skipping the count query.
        if (queryBean.reserved > 0) {
            setQueryResultSize(queryBean.reserved);
        } else {
            getPagerCount();
        }
    }

    /**
     * 根据已知字段，自动计算与这些字段关联的其它字段。
     */
    private String expandFields(String field) {
        // Adds every condition field missing from the list and, for a condition field in a
        // relation group, each field of that group whose relationIndex is not above its own. For
        // example fields A and condition A,B, with B in group g at index 2 and C in g at index 1,
        // give A,B,C. Names from the two lists are compared in upper case, and the original field
        // string starts the result.
        if (TextUtils.isEmpty(field)) {
            field = "*";
        }

        // A star already selects all columns, so nothing is added.
        if (field.equalsIgnoreCase("*")) {
            return field;
        }

        TableDefinition table =
                DataManager.getInstance().getLayerByName(queryBean.tableName);
        String[] fields = field.toUpperCase().split(",");
        String[] conditions = queryBean.condition.toUpperCase().split(",");
        StringBuffer result = new StringBuffer(field);
        HashMap<String, Boolean> found = toFieldMap(fields);

        for (String f : conditions) {
            if (!found.containsKey(f)) {
                result.append(",").append(f);
                found.put(f, true);
            }

            if (table != null) {
                FieldDefinition fa = table.getField(f);
                if (fa != null) {
                    String group = fa.getRelationGroup();
                    if (!TextUtils.isEmpty(group)) {
                        int index = fa.relationIndex;
                        HashMap<String, Integer> matched =
                                filterFieldLengths(table.getFields(), group);

                        for (String key : matched.keySet()) {
                            if (matched.get(key) <= index) {
                                if (!found.containsKey(key)) {
                                    result.append(",").append(key);
                                    found.put(key, true);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result.toString();
    }

    private HashMap<String, Boolean> toFieldMap(String[] fields) {
        HashMap<String, Boolean> map = new HashMap<>();
        for (String f : fields) {
            map.put(f, true);
        }

        return map;
    }

    /**
     * Maps field name to relationIndex for each field in the given group; fields without a group
     * are skipped.
     */
    private HashMap<String, Integer> filterFieldLengths(
            ArrayList<FieldDefinition> fields, String group) {
        HashMap<String, Integer> result = new HashMap<>();
        String groupName;
        for (FieldDefinition f : fields) {
            groupName = f.getRelationGroup();
            if ((groupName != null) && (groupName.length() > 0)) {
                if (groupName.equals(group)) {
                    result.put(f.fieldName, f.relationIndex);
                }
            }
        }

        return result;
    }

    /**
     * 设置列表标题。
     */
    private void setShowFields(String fields) {
        showFields = parseShowFields(fields);
        cellTexts = resolveShowFields(queryBean.tableName, showFields);
    }

    /**
     * Each header uses the FieldDefinition's toString when the layer has that field, otherwise the
     * raw field name.
     */
    private String[] resolveShowFields(String layer,
                                       String[] showFields) {
        int length;
        String[] resolved = new String[(length = showFields.length)];
        TableDefinition table = DataManager.getInstance().getLayerByName(layer);
        FieldDefinition field;

        for (int n = 0; n < length; n++) {
            field = null;
            if (table != null) {
                field = table.getField(showFields[n]);
            }

            resolved[n] = (field == null ? showFields[n] : field.toString());
        }

        return resolved;
    }

    /**
     * A star expands to the layer's field names from joinFieldNames(false), or to none if the
     * layer is unknown; the list is then cut to columnCount, e.g. 8 fields with 3 columns keep the
     * first 3.
     */
    private String[] parseShowFields(String showFields) {
        String[] fields;
        if (showFields.equals("*")) {
            TableDefinition table = DataManager.getInstance().getLayerByName(queryBean.tableName);
            fields = (table == null) ? new String[0] : table.joinFieldNames(false).split(
                    ",");
        } else {
            fields = showFields.split(",");
        }
        int length = Math.min(fields.length, columnCount);
        String[] selected = new String[length];

        for (int n = 0; n < length; n++) {
            selected[n] = fields[n];
        }

        return selected;
    }

    private String cellText(int col) {
        return cellTexts[col];
    }

    /**
     * Adds or removes header cells at the end until there is one per show field; new cells share
     * one weighted LayoutParams so the columns split the width equally.
     */
    private void updateTitleViews() {
        int count = showFields.length,
                children = titleLayout.getChildCount();
        if (count > children) {
            Context context = getContext();
            int size = getTitleSize(),
                    color = getTitleTextColor();
            TextView cell;
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 1;

            for (int n = 0, length = count - children; n < length; n++) {
                cell = new TextView(context);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                cell.setMaxLines(1);
                cell.setEllipsize(TextUtils.TruncateAt.END);
                cell.setTextColor(color);
                cell.setGravity(Gravity.CENTER);
                titleLayout.addView(cell, lp);
            }
        } else if (count < children) {
            // Removes from the end so the remaining indices stay valid.
            for (int n = children; n > count; n--) {
                titleLayout.removeViewAt(n - 1);
            }
        }
    }

    private void applyResult(DataRowSet dataTable) {
        ArrayList<DataRow> result;

        // A null or empty result clears the list rather than keeping the previous page's rows.
        if ((dataTable == null) || (dataTable.getRowCount()<=0)) {
           result = new ArrayList<>();
        } else {
            result = dataTable.getRows();
        }

        adapter.setItems(result);
        refreshPageText();
    }

    private void refreshPageText() {
        String[] parts = pageIndicator.getText().toString().split("/");
        if (parts.length < 2) {
            return;
        }

        // Shows ceil(offset / pageSize) + 1 as the current page, e.g. offset 20 with page size 10
        // gives 3, and keeps the total after the slash.
        pageIndicator.setText(Integer.toString((int) Math.ceil(
                getFirstDataIndex() * 1.0 / getPageSize()) + 1) + "/" + parts[1]);
    }

    public void refreshTitles() {
        updateTitleViews();
        fillTitles();
    }

    public QueryLoadTask.QueryParams getQueryBean() {
        return queryBean;
    }

    private void fillTitles() {
        TextView cell;
        int n = 0, children = titleLayout.getChildCount();

        while (n < children) {
            cell = (TextView) titleLayout.getChildAt(n);
            // Relies on cellTexts having an entry for each title cell, which holds because
            // updateTitleViews matches the cell count to showFields.
            cell.setText(cellText(n));
            n++;
        }
    }

    private void updateItemHeight(double height) {
        // Fits as many whole rows as the current row height allows and stretches them to fill the
        // height exactly, e.g. 1000 px with 144 px rows gives 6 rows of about 166.7 px; a height
        // below one row leaves both values unchanged.
        int pageSize = (int) (height / itemHeight);
        if (pageSize <= 0) {
            return;
        }
        itemHeight = height / (double) pageSize;
        queryBean.pageSize = pageSize;
    }

    private void initSizes(Context context) {
        Resources res = context.getResources();
        density = res.getDisplayMetrics().density;
        setOrientation(VERTICAL);
        // The dp constants become pixels here, e.g. 32 dp title and 48 dp rows are 96 px and 144
        // px at density 3.
        titleHeight = (int) (TITLE_HEIGHT * density);
        bottomBarHeight = (int) res.getDimension(R.dimen.query_btn_height);
        itemHeight = ((int) (ITEM_HEIGHT * density));
        // Index 2 is the indicator text and must keep the x/y form; the other four labels double
        // as button tags.
        pageLabels = new String[]{"首页", "上一页", "1/1", "下一页", "尾页"};
        queryBean = new QueryLoadTask.QueryParams();
    }

    private void buildViews(Context context) {
        titleLayout = createTitleLayout(context);
        int height = (int) context.getResources().getDimension(R.dimen.query_list_item_height);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        addView(titleLayout, lp);
        listView = createListView(context);
        listView.setVerticalScrollBarEnabled(false);
        Resources res = getResources();
        dividerHeight = listView.getDividerHeight();
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1;
        addView(listView, lp);
        TextView lineH = new TextView(context);
        lineH.setBackgroundColor(res.getColor(R.color.item_line_backgraound));
        // A 0.6 dp tall view serves as the divider line above the bottom bar.
        addView(lineH, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (0.6 * density)));
        bottomBar = createBottomBar(context);
        bottomBar.setBackgroundColor(0xFFFFFFFF);

        int btnHeight = getBottomBarHeight();
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, btnHeight);

        addView(bottomBar, lp);
        adapter = new QueryResultAdapter(this);
        listView.setAdapter(adapter);
        // Clicks act only on DataRow items while itemClickable is true; a row with an empty
        // primary key shows a dialog, otherwise the row is passed to DataManager.isRuleValid.
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                Object obj = adapter.getItem(position);
                if (obj instanceof DataRow&&itemClickable) {
                    DataRow row = (DataRow) obj;
                    if (TextUtils.isEmpty(row.getPrimaryKeyValue())) {
                        showMessage(view.getContext(), "当前记录的主键为空，无法跳到详情界面。");

                        return;
                    } else {
                        DataManager.getInstance().isRuleValid(row);
                    }
                }
            }
        });
    }

    /**
     * 是否存在垂直滚动条。
     */
    private boolean hasVerticalScroll(String tableName) {
        TableDefinition ta = DataManager.getInstance().findLayer(
                tableName);

        // True only when the layer is found and is spatial.
        return ((ta != null) && ta.isSpatial());
    }

    public void setQueryOrderby(String orderby) {
        // Only a non-empty value resets the adapter, creating one first if none exists yet.
        if (!TextUtils.isEmpty(orderby)) {
            if (adapter == null) {
                adapter = new QueryResultAdapter(this);
            }

            adapter.reset();
        }
    }

    public static int computeColumnCount(int screenWidth) {
        // Integer division, so any width below 100 dp gives 0 columns.
        return screenWidth / WIDTH_COLUMN;
    }
}
