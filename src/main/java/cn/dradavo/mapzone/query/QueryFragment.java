/*
 * Drives the advanced query screen. A spinner lists the visible layers behind a placeholder at
 * position 0, a QueryPagerView holds the conditions for the chosen table, and a ListView shows
 * saved queries. Picking a spinner entry calls setCurrentTable, which resets the conditions. The
 * query button turns the conditions into a where filter, opens QueryResultActivity with the table
 * name and filter, and stores a history key in QueryHistory. createView must set historyManager
 * and run initView before loadHistory, because loading history uses historyList, tableList and
 * tableSpinner.
 */
package cn.dradavo.mapzone.query;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.HistoryAdapter;
import cn.dradavo.mapzone.activity.QueryResultActivity;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.query.range.RangeCode;

import com.draderio.base.data.AbstractDataTarget;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.widget.query.QueryLoadTask;
import com.calvira.dradavo.listener.ItemSelectedListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;

/**
 * 高级查询页面
 */
public class QueryFragment extends AbstractDataTarget<QueryLoadTask.QueryParams> {

    /**
     * Visible layers in spinner order; spinner position p shows tableList entry p - 1 because the
     * placeholder occupies position 0.
     */
    private ArrayList<TableDefinition> tableList;
    private QueryHistory historyManager; //历史管理类
    private ArrayList<RangeCode> historyItems;
    /// 选择图层
    private Spinner tableSpinner;
    /// 选择字段
    private QueryPagerView queryView;
    /// 历史记录
    private ListView historyList;

    /**
     * 历史记录的适配器
     */
    private HistoryAdapter historyAdapter;
    /**
     * Name of the selected table: null until the spinner reports a selection and empty while the
     * placeholder is selected. runQuery refuses both.
     */
    private String tableName;

    private void initView(View fragment) {
        fragment.findViewById(R.id.btn_query_item_advanced_select).setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                runQuery();
            }
        });
        queryView = ((QueryPagerView) fragment.findViewById(R.id.sv_advanced_select_fragment));
        tableSpinner = ((Spinner) fragment.findViewById(R.id.sp_table_advanced_fragment));

        //加载数据了
        tableList = DataManager.getInstance().getVisibleLayers();
        ArrayList<String> list_String = buildTableNames(tableList);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getContext(), R.layout.item_spinner_query, list_String);
        adapter.setDropDownViewResource(R.layout.item_spinner_query);
        tableSpinner.setAdapter(adapter);
        //接收监听
        tableSpinner.setOnItemSelectedListener(tableSelectListener);
        historyList = ((ListView) fragment.findViewById(R.id.lv_history_fragment_advanced));

        queryView.addNextCondition();
    }

    /**
     * Maps a table name to its spinner label (toString of the matching TableDefinition). When no
     * visible layer matches it falls back to the name itself, so the history key always has a
     * label.
     */
    private String findTableLabel(String tableName) {

        int size = tableList.size();
        for (int i = 0; i < size; i++) {
            if (tableList.get(i).getName().equals(tableName)) {
                return tableList.get(i).toString();
            }
        }
        return tableName;
    }

    /**
     * Only a complete filter is acted on. The result screen is opened first, then the history
     * entry is saved with queryView.toString() as its display text.
     */
    private void runQuery() {
        if (TextUtils.isEmpty(tableName)) {
            Toast.makeText(getContext(), "请选择表名", Toast.LENGTH_SHORT).show();
            return;
        }
        String whereFilter = queryView.getWhereFilter();
        // QueryPagerView returns this exact marker instead of a filter when any condition is
        // incomplete.
        if("填写不完整".equals(whereFilter)){
            Toast.makeText(getContext(),"数据填写不完整",Toast.LENGTH_LONG).show();
        } else {
            openResultActivity(tableName, whereFilter);
            saveHistory(tableName, queryView.toString(), whereFilter);
        }
    }


    /**
     * 保存历史信息
     *
     * @param tableName
     * @param displayText
     * @param filter
     */
    private void saveHistory(String tableName, String displayText, String filter) {
        if (TextUtils.isEmpty(displayText)) {
            displayText = "全部";
        }
        if (filter == null) {
            filter = "";
        }
        // The key layout is label～display！name～filter. For example, label Roads, name roads, empty
        // display text and a null filter give Roads～全部！roads～.
        String key = findTableLabel(tableName) + "～" + displayText + "！"
                + tableName + "～" + filter;

        historyManager.addAdvancedItem(key);
        refreshHistory();
    }

    /**
     * Rereads the list from historyManager so historyItems and the adapter show the persisted
     * state after each change.
     */
    private void refreshHistory() {
        historyItems = historyManager.getAdvancedHistory();
        historyAdapter.setItems(historyItems);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * 清除所有的历史
     */
    public void clearHistory() {
        // historyItems is set by loadHistory during createView, so this must not run before the
        // view exists.
        if (historyItems.size() <= 0) {
            Toast.makeText(getContext(), "当前历史项为空,不需要清除", Toast.LENGTH_LONG).show();
            return;
        }

        DialogUtils.getInstance().showMessageDialogOptional(getContext(), MapSourceConfig.appName,
                "确定清除当前的所有的历史记录", false, new DialogUtils.ClickHandler() {
                    @Override
                    public void onClickListener_try(View btn, Dialog dialog) {
                        // The dialog closes for both buttons; only the cancel button skips the
                        // clearing.
                        dialog.dismiss();
                        if (btn.getId() == R.id.dialog_cancel) {
                            return;
                        }

                        historyManager.clearAdvancedHistory();

                        refreshHistory();

                        // Success is reported only when the reloaded list really is empty.
                        if (historyItems.size() <= 0) {
                            Toast.makeText(getContext(), "历史记录清除成功", Toast.LENGTH_LONG).show();
                        }

                    }
                });
    }


    /**
     * 表名重新加载图层数据
     */
    public void reloadTables() {
        // Rebuilds the spinner labels with the placeholder first. The item listener set in
        // initView stays attached, so only the adapter is swapped.
        MzLog.logDebug("");
        tableList = DataManager.getInstance().getVisibleLayers();
        ArrayList<String> list_String = buildTableNames(tableList);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getContext(), R.layout.item_spinner_query, list_String);
        adapter.setDropDownViewResource(R.layout.item_spinner_query);
        tableSpinner.setAdapter(adapter);
    }

    private void selectHistoryItem(RangeCode item) {
        selectSpinnerItem(item.second);
    }

    /// 当前图层发生变化
    private ItemSelectedListener tableSelectListener = new ItemSelectedListener() {

        @Override
        public void onItemSelectedTry(AdapterView<?> parent, View view, int position, long id) {

            // Position 0 is the placeholder and clears the table. Otherwise position 3, for
            // example, selects tableList.get(2).
            if (position == 0) {
                setCurrentTable("");
            } else {
                int n = position - 1;
                // Guards against a position beyond the current list.
                if (tableList != null && tableList.size() > n) {
                    TableDefinition layer = tableList.get(n);
                    setCurrentTable(layer.getName());
                }
            }

        }

        @Override
        public void onNothingSelectedTry(AdapterView<?> parent) {

        }
    };

    /**
     * Matches by display label rather than table name, and adds one to skip the placeholder. Empty
     * values and labels with no match leave the spinner unchanged.
     */
    private void selectSpinnerItem(String value) {
        if (TextUtils.isEmpty(value)) return;
        int size = tableList.size();
        for (int i = 0; i < size; i++) {
            if (tableList.get(i).toString().equals(value)) {
                tableSpinner.setSelection(i + 1);
                break;
            }
        }
    }

    /**
     * 将项添加进去
     */
    private ArrayList<String> buildTableNames(ArrayList<TableDefinition> tableList) {

        //转化数据项目
        ArrayList<String> list_String = new ArrayList<String>();
        // The placeholder stays at index 0 even for a null list; the position offsets in
        // tableSelectListener and selectSpinnerItem rely on this.
        list_String.add("请选择表名");

        if (tableList == null) {
            return list_String;
        }

        int size = tableList.size();
        for (int i = 0; i < size; i++) {
            list_String.add(tableList.get(i).toString());
        }

        return list_String;
    }

    /**
     * Carries the table name and filter handed to QueryResultActivity.
     */
    public static class HistoryParams {

        public String tableName;
        public String filter;

        public HistoryParams(String tableName, String filter) {
            this.tableName = tableName;
            this.filter = filter;
        }
    }

    private void openResultActivity(String tableName, String filter) {
        HistoryParams params = new HistoryParams(tableName, filter);
        Intent intent = new Intent(getContext(), QueryResultActivity.class);
        // QueryResultActivity receives these under the extra keys tableName and filter.
        intent.putExtra("tableName", params.tableName);
        intent.putExtra("filter", params.filter);
        startActivity(intent);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_advanced_query, container, false);
        // historyManager must be set before initView and loadHistory use it.
        historyManager = QueryHistory.getInstance(getActivity());
        initView(fragment);
        loadHistory();
        return fragment;
    }

    /**
     * 删除指定位置的历史记录
     *
     * @param position
     */
    public void removeHistory(int position) {
        // position indexes historyItems; an index outside the list throws
        // IndexOutOfBoundsException before anything is saved. The shortened list is persisted and
        // then reread.
        historyItems.remove(position);
        historyManager.saveAdvancedItems(historyItems);
        refreshHistory();
    }

    private void loadHistory() {
        MzLog.logDebug("");
        historyItems = historyManager.getAdvancedHistory();
        historyAdapter = new HistoryAdapter(getContext(), historyItems, this);
        historyList.setAdapter(historyAdapter);
        // Preselects the table of the first history entry.
        if (historyItems.size() > 0) {
            selectHistoryItem(historyItems.get(0));
        }
    }

    @Override
    public void setData(QueryLoadTask.QueryParams data) {
    }

    /**
     * Reopens results straight from a stored entry, using its second field as the table name and
     * secondValue as the filter. No new history entry is added.
     */
    public void openHistoryItem(RangeCode item) {
        openResultActivity(item.second, item.secondValue);
    }

    //有效性
    @Override
    public boolean isValid() {
        return false;
    }

    /**
     * Keeps the fragment's table name and queryView in step; queryView.setTableName also drops the
     * existing conditions.
     */
    private void setCurrentTable(String newName) {
        tableName = newName;
        queryView.setTableName(newName);
    }
}
