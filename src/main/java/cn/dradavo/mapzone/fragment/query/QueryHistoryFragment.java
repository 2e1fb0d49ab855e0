/*
 * QueryHistoryFragment shows the saved query history in a list and offers a clear action.
 * newInstance stores the table id. createView inflates the layout and builds the adapter with a
 * transaction from this fragment's manager. The clear button blanks the history key and this
 * table's date and click-point keys, then reloads the list.
 */
package cn.dradavo.mapzone.fragment.query;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.HistoryQueryAdapter;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

/**
 * 查询历史
 */
@SuppressLint("ValidFragment")
public class QueryHistoryFragment extends BaseFragment {

    private HistoryQueryAdapter historyAdapter;
    private String tableId;

    private View rootView;

    public static QueryHistoryFragment newInstance(String tableId) {
        QueryHistoryFragment historyFragment = new QueryHistoryFragment();
        historyFragment.setTableId(tableId);
        return historyFragment;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initHistoryList() {
        // The adapter receives a transaction that has been begun but not committed here.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        //初始化历史查询
        ListView historyList = (ListView) rootView.findViewById(R.id.query_history_lv);
        historyAdapter = new HistoryQueryAdapter(getActivity(), fragmentTransaction);
        historyList.setAdapter(historyAdapter);

        TextView clear = (TextView) rootView.findViewById(R.id.query_fragment_clear);
        clear.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // 清空保存历史查询
                MapSettings.getInstanceNoContext().saveString(QueryFilterFragment.HISTORY_KEY, "");
                MapSettings.getInstanceNoContext().saveString(tableId + QueryFilterFragment.DATE_KEY, "");
                MapSettings.getInstanceNoContext().saveString(tableId + QueryFilterFragment.CLICK_POINT_KEY, "");
                // 重新加载查询历史
                historyAdapter.loadHistory();
                historyAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Must be set before a clear click. A null id makes string concatenation build keys starting
     * with "null".
     */
    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.liebiao_query__history_fg, container, false);
        MzLog.logDebug("QueryHistoryFragment，执行历史查询功能");
        initHistoryList();
        return rootView;
    }

}
