/*
 * Shows query results one record per page in a ViewPager backed by GraphicLocationPagerAdapter,
 * with previous and next buttons and a back button that opens QueryResultActivity. Closing sets
 * MainPageStateBiz to state 0. newInstance stores the context and QueryData in fields; createView
 * reads queryData for the title and the pager, so it must already be set. When a swipe settles,
 * the current record is located on the map. A local "custorm_setting" broadcast, registered in
 * createView and removed in onDestroyTry, updates and saves the table summary, then refreshes the
 * shown page.
 */
package cn.dradavo.mapzone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.QueryResultActivity;
import cn.dradavo.mapzone.adapter.GraphicLocationPagerAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.QueryData;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.FileUtils;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.layer.render.HitResult;

import java.util.ArrayList;

public class QueryItemFragment extends BaseFragment {
    private Context context;
    private TableInfo tableInfo;

    private QueryData queryData;
    private ViewPager viewPager;
    private GraphicLocationPagerAdapter pagerAdapter;

    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.btn_back_query_item_fragment) {
                openResultActivity();
            } else if (id == R.id.fragment_queryitem_back) {
                // Stays on the first page with a message instead of moving to index -1.
                int prePosition =  viewPager.getCurrentItem() - 1;
                if (prePosition < 0) {
                    Toast.makeText(v.getContext(), "当前已经是第一条记录。", Toast.LENGTH_LONG).show();
                    return;
                }
                viewPager.setCurrentItem(prePosition,true);
            } else if (id == R.id.fragment_queryitem_next) {
                int nextPosition =  viewPager.getCurrentItem() + 1;
                // queryBean.reserved serves as the page count here: the last reachable index is
                // reserved - 1.
                if (nextPosition < queryData.queryBean.reserved) {
                    viewPager.setCurrentItem(nextPosition,true);
                } else {
                    Toast.makeText(v.getContext(), "当前已经最后一条记录。", Toast.LENGTH_LONG).show();
                }
            } else {//btn_close_query_item_fragment
                close();
            }
        }
    };

    /**
     * 广播接收者。接收自定义设置变更的广播
     */
    private BroadcastReceiver filterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            new ImmediateTask(getActivity()) {
                @Override
                public void performTask(Context context) throws Exception {
                    if (intent == null) return;
                    String action = intent.getAction();
                    switch (action) {
                        case "custorm_setting":
                            String dataString = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
                            // Acts only when loadTableInfo found a feature layer. A missing or
                            // empty extra is stored as "", which clears the summary. It is saved
                            // to the advanced-settings path, and then the selected page is
                            // redrawn.
                            if (tableInfo != null) {
                                dataString = TextUtils.isEmpty(dataString) ? "" : dataString;
                                tableInfo.setTableSummary(dataString);
                                tableInfo.saveToPath(FileUtils.getAdvancedSettingsPath());
                                pagerAdapter.refreshSelectedItem();
                            }
                            break;
                    }
                }
            };
        }
    };

    private void initView(View view) {
        TextView tableNameTextView = (TextView) view.findViewById(R.id.tv_table_name_query_item_fragment);
        tableNameTextView.setText(getTableName());

        View backButtonView = view.findViewById(R.id.btn_back_query_item_fragment);
        backButtonView.setOnClickListener(clickListener);
        View closeButtonView = view.findViewById(R.id.btn_close_query_item_fragment);
        closeButtonView.setOnClickListener(clickListener);
        viewPager = (ViewPager) view.findViewById(R.id.vp_location_data_query_item_fragment);
        view.findViewById(R.id.fragment_queryitem_back).setOnClickListener(clickListener);
        view.findViewById(R.id.fragment_queryitem_next).setOnClickListener(clickListener);
        // Creates pagerAdapter before the receiver is registered in createView, so the broadcast
        // handler can use it.
        setupPager(viewPager);
        loadTableInfo();
    }

    /**
     * Prefers the table definition's toString for the title, and falls back to the raw table name
     * when the table is not found.
     */
    private String getTableName() {
        String tableName = queryData.queryBean.tableName;
        TableDefinition tableDefinition = DataManager.getInstance().findLayer(tableName);
        if (tableDefinition != null) {
            return tableDefinition.toString();
        }
        return tableName;
    }

    /**
     * 打开查询到的记录信息汇总界面
     */
    private void openResultActivity() {
        // Uses the context passed to newInstance. The query's orderBy is sent under the "filter"
        // key, and this panel closes after the activity starts.
        Intent intent = new Intent(context, QueryResultActivity.class);
        intent.putExtra("queryBean", queryData.queryBean);
        intent.putExtra("tableName", queryData.queryBean.tableName);
        intent.putExtra("filter", queryData.queryBean.orderBy);
        context.startActivity(intent);
        close();
    }

    /**
     * 加载表自定义格式
     */
    private void loadTableInfo() {
        String tableName;
        // The table comes from the first map hit result, not from queryData. With no hits, or with
        // a first hit outside a FeatureLayer, tableInfo stays null and settings broadcasts are
        // ignored.
        ArrayList<HitResult> data = MapzoneApplication.getInstance().getMapControl().getGeoMap().collectHitResults(0);
        if (data.size() == 0) {
            return;
        }
        Selectable sa = data.get(0).getLayer();
        if(!(sa instanceof FeatureLayer)){
            return;
        }

        FeatureLayer featureLayer = (FeatureLayer) sa;
        tableName = featureLayer.getSource().getName();
        tableInfo = DataManager.getInstance().getLayerByName(tableName).getTableInfo();
    }

    /**
     * 注册广播
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("custorm_setting");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(filterReceiver, filter);
    }

    public void close() {
        // State 0 is what this panel sets to close itself, whether from the close button or after
        // opening the results activity.
        MainPageStateBiz.getInstance().setState(0);
    }


    @Override
    public void onDestroyTry() throws Exception {
        super.onDestroyTry();
        // 取消广播注册
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(filterReceiver);
    }

    @Override
    public void onDetachTry() throws Exception {
        super.onDetachTry();
    }

    @Override
    public void onResumeTry() throws Exception {
        super.onResumeTry();
        // The adapter is null until createView runs, hence the check.
        if (pagerAdapter != null) {
            pagerAdapter.refreshSelectedItem();
        }
    }

    public void setQueryData(QueryData queryData) {
        this.queryData = queryData;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 创建定位查询的记录信息界面
     */
    public static QueryItemFragment newInstance(int index, Context context, QueryData queryData){
        QueryItemFragment fragment = new QueryItemFragment();
        fragment.setContext(context);
        fragment.setQueryData(queryData);

        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt("index");
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_query_item, container, false);
        initView(view);
        registerReceiver();
        setActionInfo2("执行查询");
        MzLog.logDebug("QueryItemFragment，执行QueryItemFragment");
        return view;
    }

    private void setupPager(ViewPager viewPager) {
        pagerAdapter = new GraphicLocationPagerAdapter(getContext(), queryData);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Tracks the last selected page, so the idle-state callback knows which row to locate.
            private int currentPage = 0;
            @Override
            public void onPageSelected(final int position) {
                currentPage = position;
                pagerAdapter.setSelectedPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(final int position) {
                new ImmediateTask(getActivity()) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        if (position == 0) {
                            DataRow dataRow = queryData.getDataRow(currentPage);
                            pagerAdapter.locateOnMap(dataRow);
                        }
                    }
                };
            }

            @Override
            public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
            }
        });
        viewPager.setAdapter(pagerAdapter);

        // Opens on the record given by queryData.position. This is called after setAdapter, so the
        // index refers to existing pages.
        viewPager.setCurrentItem(queryData.position);
    }
}
