/*
 * Shows one table's query results in a QueryResultFragment and offers display-field settings and
 * grouped statistics. onCreate reads the extras, calls the subclass's loadQueryData, loads the
 * table's TableInfo from DataManager, shows the fragment and registers a local receiver. The
 * receiver saves new display fields and rebuilds the fragment. Without a "queryBean" extra the
 * fragment comes from the table name and filter; with one, each rebuild makes a new fragment from
 * the params. Each resume reloads the fragment about 500 ms later.
 */
package cn.dradavo.mapzone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.groupingstatistics.GroupingStatisticsActivity;
import cn.dradavo.mapzone.helper2.FileUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableInfo;
import com.draderio.mapzone.widget.query.QueryLoadTask;
import com.draderio.mapzone.widget.query.QueryResultFragment;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 在Activity中应用了QueryResultFragment
 */
public abstract class DataListActivity extends MzTitleBarActivity {

    private String tableName;
    private String filter;
    /**
     * When set, it takes over from tableName and filter in showResults, and the receiver updates
     * its condition.
     */
    private QueryLoadTask.QueryParams queryBean;
    /**
     * Set in onCreate after initData; holds the display fields that the receiver saves and
     * showResults passes to search.
     */
    private TableInfo queryHelper;
    /**
     * Copied from the "goBack" extra, 0 when absent.
     */
    public int goBackFlag = 0;
    /**
     * Reacts to field settings returned from FeatureLayerAdvancedSettingItem by updating the
     * display fields and the query condition, then rebuilds the fragment; showResults also runs
     * for actions that do not match.
     */
    private BroadcastReceiver queryResultReceiver = new BroadcastReceiver() {
        // For "查询显示字段" the returned condition and fields go onto queryHelper and are written to
        // the advanced settings file. The condition is also copied onto queryBean, if present,
        // before showResults rebuilds the view.
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "查询显示字段":
                    MzLog.logDebug("");
                    String condition = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
                    ArrayList<CharSequence> selectedFields = intent.getCharSequenceArrayListExtra("SHOWFIELDSFORQUERYRESULT");
                    queryHelper.setDisplayFieldList((List)selectedFields);
                    queryHelper.setDisplayFieldDef(condition);
                    queryHelper.saveToPath(FileUtils.getAdvancedSettingsPath());
                    if (queryBean != null) {
                        queryBean.condition = condition;
                    }

                    break;
                default:
                    break;
            }
            showResults();
        }
    };
    
    QueryResultFragment queryResultFragment = null;
      
    /**
     * A "queryBean" extra is kept only if it is a QueryLoadTask.QueryParams. loadQueryData runs
     * here, before onCreate sets queryHelper.
     */
    private void initData() {
        MzLog.logDebug("");
        Bundle bundle = getIntent().getExtras();
        Serializable params = bundle.getSerializable("queryBean");
        if (params != null && params instanceof QueryLoadTask.QueryParams) {
            queryBean = (QueryLoadTask.QueryParams) params;
        }
        tableName = bundle.getString("tableName");
        filter = bundle.getString("filter");
        goBackFlag = bundle.getInt("goBack", 0);
        loadQueryData(tableName, filter);
    }

    public abstract void loadQueryData(String tableName, String filter);
    /**
     * Without queryBean, an empty tableName shows nothing; otherwise the first call creates a
     * fragment that later calls reuse, each time rerunning search with the current display fields.
     */
    private void showResults() {
        MzLog.logDebug("");
        if (queryBean == null) {
            if (TextUtils.isEmpty(tableName)) {
                return;
            }
            if (queryResultFragment == null) {
                queryResultFragment = QueryResultFragment.newInstanceForTable(this.tableName, this.filter);
            }
            // queryHelper must already be set, so onCreate assigns it before the first showResults
            // call.
            this.queryResultFragment.search(tableName, queryHelper.getDisplayFieldDef(), this.filter);
            replaceFragment(R.id.fragment_query_result_activity, queryResultFragment);
        } else {
            QueryResultFragment fragment = new QueryResultFragment();
            fragment.setQueryParams(this.queryBean);
            queryResultFragment = fragment;
            replaceFragment(R.id.fragment_query_result_activity, queryResultFragment);
        }
    }

    /**
     * Only broadcasts sent through LocalBroadcastManager in this process arrive; onDestroy
     * unregisters it.
     */
    private void registerQueryReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("查询显示字段");
        LocalBroadcastManager.getInstance(this).registerReceiver(queryResultReceiver, filter);
    }


    @Override
    public boolean beforeActivityFinish() {
        goBack();
        return false;
    }

    @Override
    protected boolean keycodeBack() {
        goBack();
        return true;
    }
    
    
    /**
     * Both the back key and beforeActivityFinish go through here, so a subclass override changes
     * both.
     */
    protected void goBack() {
        this.closeActivity();
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        this.setContentView(R.layout.activity_search_result1);
        this.setTitle("返回");
        this.initData();
        this.queryHelper = DataManager.getInstance().getLayerByName(tableName).getTableInfo();
        this.showResults();
        this.registerQueryReceiver();
        
        // The title extra carries the same text as the action the receiver listens for.
        addTextMenuItem("设置显示字段", new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                Intent intent = new Intent();
                intent.setClass(DataListActivity.this, FeatureLayerAdvancedSettingItem.class);
                intent.putExtra("TableName", tableName);// 传递数据源(图层名)
                intent.putExtra("INTENTLAYERADVANCESETITLE", "查询显示字段");
                intent.putExtra("INTENTLAYERADVANCESEVALUE", queryHelper.getDisplayFieldDef());
                startActivity(intent);
            }
        });
        
        // 添加分组统计按钮
        addTextMenuItem("分组统计", new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                String[] second = null;
                String query = "";
                String filterString = "";
                // Pairs are built only if the filter has "and" and no "or", as lowercase whole
                // words. E.g. "name='A' and age>=3" splits into "name='A' " and " age>=3". The
                // first gives "name:A"; the second splits at "=" into " age>" and "3" and is
                // skipped, so the query is "name:A". "a='1' and b='2'" gives "a:1;b:2".
                if(!TextUtils.isEmpty(filter) && filter.matches("(?s).*\\band\\b.*") && !filter.matches("(?s).*\\bor\\b.*")){
                    second=filter.split("\\band\\b");
                    for (int i = 0; i < second.length; i++) {
                        String[] splist=second[i].split("=");
                        // A range (>=, <=, between) is no field=value clause and is left out.
                        if (splist.length != 2 || splist[0].trim().matches(".*[<>!]")) {
                            continue;
                        }
                        filterString = splist[0].trim().toString()+":"+splist[1].replace("'", "").trim().toString();
                        if(TextUtils.isEmpty(query)){
                            query = filterString;
                        }else{
                            query = query+";"+filterString;
                        }
                    }
                }
                Intent intent = new Intent(DataListActivity.this,GroupingStatisticsActivity.class);
                intent.putExtra("grouping_statistics_table_name", tableName);//传递数据源
                // The raw filter is sent wrapped in parentheses; a query of all rows sends no filter.
                intent.putExtra("QUERYFILTERSQL", TextUtils.isEmpty(filter) ? "" : "("+filter+")");//传递sql语句
                intent.putExtra("QUERYFILTERSTR", query);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy_try() throws Exception {
        super.onDestroy_try();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.queryResultReceiver);
    }
    

    /**
     * The waiting happens on a new thread and only the reload is posted to the UI thread; an
     * interrupted sleep prints its trace and skips the reload.
     */
    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        SafeTask task = new SafeTask(context)
        {
            @Override
            public void performTask(Context mContext) throws Exception{
                try {
                    Thread.sleep(500);
                    DataListActivity.this.runOnUiThread(new Runnable(){
                        public void run() {
                            queryResultFragment.reload();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(task).start();
    }
}
