/*
 * Hosts the grouped statistics screen: a title row of field labels above a list backed by
 * GroupingStatisticsAdapter. loadData fills the titles at once, then runs an OperationTask that
 * executes the builder's summary SQL through the table's data provider. The task splits the sorted
 * rows into GroupingLevel blocks and passes the GroupingResult to the adapter, or shows a toast
 * when nothing came back. queryRows and buildGroupData are static and touch no view state, which
 * is how the task's doingOperate calls them.
 */
package cn.dradavo.mapzone.groupingstatistics;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.NativeSQLiteAccess;
import com.draderio.mapzone.data.provider.RowCallback;
import com.draderio.mapzone.data.provider.SQLiteDataProvider;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;
import com.draderio.mapzone.mzform.view.RoundRectBackgroundDrawable;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;

import org.json.JSONArray;

public class GroupingStatisticsView {

    private Context context;
    private GroupingStatisticsAdapter adapter;
    private ListView listView;
    private LinearLayout titleLayout;
    private int borderWidth;
    private int padding;

    public GroupingStatisticsView(ViewGroup parent) {
        this.context = parent.getContext();
        float density = this.context.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and converted to pixels, with the same factors the adapter uses
        // for its padding and border.
        this.borderWidth = ((int) (0.2D * density));
        this.padding = ((int) (4.0F * density));
        initView(parent);
    }

    // Splits the sorted rows into levels whenever the first group field changes.
    private static GroupingResult buildGroupData(GroupingSqlBuilder query, ArrayList<DataRow> rows) {
        GroupingLevel currentLevel = null;
        // A null row list, which queryRows gives for an unknown table or an empty result, yields
        // null, so loadData shows its toast.
        if (rows == null) {
            return null;
        }
        GroupingResult displayGroup = new GroupingResult(query);
        ArrayList<String> fields = query.getGroupFields();
        // Without a first group field no levels are added, and the empty result also ends in the
        // toast.
        if (fields.size() <= 0) {
            return displayGroup;
        }
        String groupByField = fields.get(0);
        if (TextUtils.isEmpty(groupByField)) {
            return displayGroup;
        }
        // All levels share this one list of group fields followed by sum fields, in the same order
        // as the result's columns.
        ArrayList<String> displayKey = (ArrayList) query.getGroupFields().clone();
        displayKey.addAll(query.getSumFields());
        String previous = null;
        int size = rows.size();
        // Rows arrive sorted by the group fields, so equal first-field values are adjacent.
        // Example: first-field values a, a, b, a would give three levels of 2, 1 and 1 rows,
        // because a value that recurs later starts a new level.
        for (int i = 0; i < size; i++) {
            DataRow row = rows.get(i);
            String value = row.getString(groupByField);
            if ((previous == null) || (!value.equals(previous))) {
                currentLevel = new GroupingLevel(displayKey);
                currentLevel.addCursor(row);
                displayGroup.addLevel(currentLevel);
                previous = value;
            } else {
                currentLevel.addCursor(row);
            }
        }
        return displayGroup;
    }

    public void loadData(final GroupingSqlBuilder query) {
        MzLog.logDebug("");
        ArrayList<String> allFields = (ArrayList) query.getGroupFields().clone();
        allFields.addAll(query.getSumFields());
        fillTitle(allFields, query.getTableName());
        new OperationTask(this.context, R.string.loading, false, new OperationCallback() {
            @Override
            public Object doingOperate() {
                ArrayList<DataRow> list = queryRows(query);
                return GroupingStatisticsView.buildGroupData(query, list);
            }

            @Override
            public boolean resultOperate(Context context, Object result) {
                // Only a non-empty GroupingResult reaches the adapter. A null or empty one leaves
                // the previous data on screen and raises the toast.
                if ((result != null) && ((result instanceof GroupingResult))) {
                    GroupingResult data = (GroupingResult) result;
                    if (!data.isEmpty()) {
                        adapter.setData(data);
                        return false;
                    }
                }
                Toast.makeText(context, "没有获取到分组数据", Toast.LENGTH_LONG).show();
                return false;
            }

            @Override
            public void resultCancel(Context context) {
            }
        }).execute(new Void[0]);
    }

    private void initView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflating with attachToRoot true returns the parent itself, so the lookups below search
        // the parent, which now contains the inflated layout.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.view_grouping_statistics_layout,
                parent, true);
        this.titleLayout = ((LinearLayout) rootView.findViewById(R.id.ll_title_grouping_statistics_activity));
        this.listView = ((ListView) rootView.findViewById(R.id.lv_grouping_statistics_activity));

        this.titleLayout.setBackgroundDrawable(new RoundRectBackgroundDrawable(-16777216,
                this.context.getResources().getColor(R.color.query_result_full_bg),
                this.borderWidth, 0.0F));
        this.adapter = new GroupingStatisticsAdapter(this.context);
        this.listView.setAdapter(this.adapter);
    }

    private void fillTitle(ArrayList<String> allFields, String tableName) {
        this.titleLayout.removeAllViews();

        TableDefinition tableDef = DataManager.getInstance().findLayer(tableName);
        TableInfo tableInfo = tableDef != null ? tableDef.getTableInfo() : null;
        // Every title cell uses one params object with width 0 and weight 1, the same as the
        // adapter's columns, so the headers line up with the table columns.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1.0F;

        for (String fieldName : allFields) {
            TextView textView = createTextView(this.context);
            if (tableInfo != null) {
                // When the table info resolves the name to a field, that field's text replaces the
                // raw name; otherwise the raw name is shown.
                FieldDefinition field = tableInfo.applyMultiSelect(fieldName);
                if (field != null) {
                    fieldName = field.toString();
                }
            }
            textView.setText(fieldName);
            this.titleLayout.addView(textView, params);
        }
    }

    public static ArrayList<DataRow> queryRows(GroupingSqlBuilder query) {
        MzLog.logDebug("");
        final String tableName = query.getTableName();
        TableDefinition tableDef = DataManager.getInstance().findLayer(tableName);
        // An unknown table gives null rather than an exception.
        if (tableDef == null) {
            return null;
        }
        DataProvider provider = tableDef.getProviderForTable();
        String sql = query.buildSummarySql();
        // A one-element array lets the anonymous callback hand back its result. It is read right
        // after fillRows returns, so only a callback made during that call is seen.
        final DataRowSet[] holder = new DataRowSet[1];
        provider.fillRows(new RowCallback() {
            // Rows delivered through a plain Cursor are ignored; only the native cursor path fills
            // the holder.
            @Override
            public void readCursor(Cursor cursor) {
            }

            @Override
            public void readNativeCursor(UniNativeDBCursor cursor) {
                JSONArray rowArray = NativeSQLiteAccess.cursorToJson(cursor, false);
                String[] names = SQLiteDataProvider.getColumnNames(rowArray);
                holder[0] = SQLiteDataProvider.buildResult(rowArray, tableName, names, false);
            }
        }, sql);
        DataRowSet rowSet = holder[0];
        // A missing result set and a result with zero rows both give null, which buildGroupData
        // passes on as null.
        if ((rowSet == null) || (rowSet.getRowCount() == 0)) {
            return null;
        }
        return rowSet.getRows();
    }

    private TextView createTextView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        textView.setTextColor(context.getResources().getColor(R.color.default_text_color));
        textView.setPadding(this.padding, 0, 0, 0);
        // Each title cell gets its own bordered background, with the same border width as the
        // table cells.
        textView.setBackgroundDrawable(new RoundRectBackgroundDrawable(-16777216, 0, this.borderWidth, 0.0F));
        return textView;
    }
}
