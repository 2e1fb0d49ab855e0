/*
 * QueryFragment hosts the query screens. It picks a current table from the layers that the project
 * marks as queryable, then swaps child screens into the content frame and switches its title bar
 * to match. The static mode field and the static modeChangeListener hold the screen state: the
 * listener updates mode and the title bar, and the cancel button reads mode to choose where to go
 * back. In onCreateView, initCurrentTable must run before initViews, and the first filter screen
 * is only shown from a task posted after layout. The saved per-table filter values are cleared
 * both in attach and in onDestroy.
 */
package cn.dradavo.mapzone.fragment.query;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.layer.render.Selectable;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.ui.StatusListener;

import com.lorvetec.common.form2.AssetReader;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.ProjectProperties;
import com.draderio.layer.config.TableDefinition;
import com.draderio.screen.OrientationHelper;
import com.calvira.dradavo.listener.MenuItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 查询主界面
 */
@SuppressLint("ValidFragment")
public class QueryFragment extends DialogFragment {

    private TextView titleView;
    /**
     * Shared by the title row, the cancel button, the settings row and the query-all row. The
     * query-all row's id has no case here, so its clicks fall to default and change nothing.
     */
    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            switch (v.getId()) {
                case R.id.query_fragment_querytitle_ll:
                    //只有在查询页面才切换表
                    if (mode == 1) {
                        //切换表
                        View tablename = rootView.findViewById(R.id.query_fragment_querytitle_tablename);
                        // The popup is anchored on the table-name view, and picking an item only
                        // refreshes the retained filter fragment, so the title row opens the table
                        // menu only on the filter screen (mode 1).
                        showTablePopupMenu(tablename);
                    }
                    break;
                case R.id.query_fragment_cancel:
                    //筛选页面
                    if (mode == 1) {
                        if (screenOrientation == 1) {
                            //竖屏下在一个fragment中
                            hostActivity.finish();
                        } else {
                            // getFragmentManager returns null once the fragment is detached, and
                            // then the click does nothing. Otherwise this fragment is removed and
                            // index 0 of the application's stack is removed along with it.
                            if (getFragmentManager() != null) {
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.remove(QueryFragment.this);
                                fragmentTransaction.commit();
                                MapzoneApplication.getInstance().removeStackAt(0);
                            }
                        }
                    }
                    //设置查询结果字段返回查询结果
                    else if (mode == 8) {
                        // From the result-fields screen (mode 8), cancel returns to the results
                        // screen for the current table. mode is set here as well as in the
                        // listener because the listener returns early when the id is empty.
                        QueryContentFragment fragment = QueryContentFragment.newInstance(currentTableId);
                        showFragment(fragment);
                        mode = 4;
                        modeChangeListener.onStatusUpdate(4, currentTableId);
                    }
                    //条件选择返回筛选条件
                    else if (mode == 5) {
                        // Going back from condition choice (mode 5) reuses the retained filter
                        // instance, so the conditions already entered stay in place. If there is
                        // no instance, only the title resets.
                        if (contentFragment != null) {
                            showFragment(contentFragment);
                        }
                        mode = 1;
                        modeChangeListener.onStatusUpdate(1, currentTableId);
                    }
                    //从其他页面返回筛选条件
                    else {
                        // Every other mode (2, 3, 4, 6, 7) reloads the visible tables and returns
                        // to the filter screen through switchTable.
                        switchTable(currentTableId);
                    }
                    break;
                case R.id.query_fragment_setting_ll:
                    //切换到查询字段选择界面
                    QueryFilterFieldsFragment fragment = QueryFilterFieldsFragment.newInstance(currentTableId);
                    showFragment(fragment);
                    mode = 7;
                    // The listener returns at once on an empty id, so this call leaves the title
                    // bar unchanged. Only the mode = 7 above takes effect.
                    modeChangeListener.onStatusUpdate(7, "");
                    break;
                default:
                    break;
            }
        }


    };
    private LinearLayout cancelButton;
    private RelativeLayout queryAllLayout;
    protected View rootView;
    private Activity hostActivity;
    /**
     * Every available layer, filled by loadVisibleTables. It is the fallback for the title and the
     * popup menu when no table is visible.
     */
    private ArrayList<TableDefinition> allTables;
    /**
     * Layer name that keys the filter fragments, the saved settings and the title lookup.
     */
    private String currentTableId;
    /**
     * 当前表的显示名
     */
    private String currentTableName;
    /**
     * Queryable tables that are enabled on the map or have no map layer. Popup menu item ids are
     * index + 1 into this list.
     */
    private ArrayList<TableDefinition> visibleTables;
    private LinearLayout titleLayout;
    private TextView tableNameView;
    /**
     * Filter screen instance kept across back-navigation and table switches so that its state
     * survives.
     */
    protected QueryFilterFragment contentFragment;
    private LinearLayout subtitleLayout;
    /**
     * Read from the "AppScreenOrientation" setting in attach, default 0. The value 1 hides the
     * cancel button and makes cancel finish the host activity; the value 2 hands this fragment to
     * the application as its payload.
     */
    private int screenOrientation;

    private LinearLayout settingLayout;

    //对话框模式
    private int dialogMode = 0;

    /**
     * Current screen code, static and shared by every instance. Going by the listener's titles: 1
     * filter, 2 query settings, 3 history, 4 results, 5 condition choice, 6 queryable tables, 7
     * query source and fields, 8 result fields.
     */
    public static int mode = 1;

    /**
     * Last manager that showFragment used; getSupportFragmentManagerOf hands it out.
     */
    public static FragmentManager supportFragmentManager;

    /**
     * 临时保存，切换筛选表
     */
    public static boolean tableChangePending = false;

    /**
     * 临时保存，切换筛选表
     */
    public static boolean selectTablePending = false;

    /**
     * Replaced on each initViews call, so it always drives the views of the most recently created
     * instance.
     */
    public static StatusListener modeChangeListener;
    private LinearLayout titleLayout2;

    /**
     * Both caches are cleared in onDestroyView unless the last screen was the results screen (mode
     * 4).
     */
    public static HashMap<String, ArrayList<String>> tableNameCache = new HashMap<String, ArrayList<String>>();
    public static HashMap<String, BaseAdapter> adapterCache = new HashMap<String, BaseAdapter>();

    /**
     * Rebuilds both lists on every call, keeping the order of allTables. A table is kept when the
     * project has a query entry for it and either no map layer carries its name or that layer is
     * enabled.
     */
    private void loadVisibleTables() {
        visibleTables = new ArrayList<TableDefinition>();
        ProjectProperties proj = DataManager.getInstance().getTableConfig();
        allTables = DataManager.getInstance().getAvailableLayers(false);

        for (int i = 0; i < allTables.size(); i++) {
            TableDefinition tb = allTables.get(i);
            if (proj.containsQueryTableEntry(tb)) {
                //只加入可见的表
                Selectable tableLayer = MapzoneApplication.getInstance().getMapControl().getGeoMap().findDataLayerByLabel(tb.getName());
                if (null != tableLayer) {
                    if (tableLayer.isEnabled()) {
                        visibleTables.add(tb);
                    }
                } else {// 没有在地图图层中, 默认添加
                    visibleTables.add(tb);
                }
            }
        }
    }


    /**
     * Turns the dialog into a transparent, undimmed side panel anchored top-left. It needs the
     * dialog's window, which is why onStart calls it.
     */
    private void setupDialogWindow() {
        Window win = getDialog().getWindow();
        win.setGravity(Gravity.TOP | Gravity.LEFT);//对话框的对齐方式

        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        win.setDimAmount(0f);
        WindowManager.LayoutParams lp = win.getAttributes();//对话框的指定长、宽和x、y
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width is the larger of 320dp and a third of the screen. Example: at density 2 and 1920
        // px, max(640, 640) = 640; at 2400 px, max(640, 800) = 800.
        lp.width = Math.max((int) (320 * dm.density), (dm.widthPixels / 3));
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        win.getDecorView().setPadding(0, (int) (50 * getResources().getDisplayMetrics().density), 0, 0);//设置dialog中内容距离边界的距离
        // Lets touches outside the panel reach the window behind it. Together with
        // setCanceledOnTouchOutside(false), the map stays usable while the panel stays open.
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; //不屏蔽区域外的操作

        getDialog().setCanceledOnTouchOutside(false); //点击dialog区域外，dialog不消失

        //应用这些属性
        win.setAttributes(lp);
        //允许获取焦点并弹出输入法
        win.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Clearing the two focus flags lets the panel's fields take focus and raise the keyboard.
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public static void logCallStack() {
        // Logs the current call stack at info level. showFragment calls it on every screen swap.
        Log.i("TAG_trace", Log.getStackTraceString(new Throwable()));

    }

    /**
     * 控件初始化
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void initViews() {

        // Needs rootView to be inflated and currentTableName set by initCurrentTable. It also
        // reads screenOrientation, which attach sets.
        tableNameView = (TextView) rootView.findViewById(R.id.query_tablename_tv);
        tableNameView.setText(currentTableName);

        queryAllLayout = (RelativeLayout) rootView.findViewById(R.id.tool_query_all_rl);
        queryAllLayout.setOnClickListener(clickListener);

        titleLayout = (LinearLayout) rootView.findViewById(R.id.query_fragment_querytitle_ll);
        titleLayout2 = (LinearLayout) rootView.findViewById(R.id.query_fragment_querytitle_ll2);
        titleView = (TextView) rootView.findViewById(R.id.query_fragment_querytitle_tv);
        LinearLayout tableTextLayout = (LinearLayout) rootView.findViewById(R.id.query_fragment_querytitle_tablename);

        titleLayout.setOnClickListener(clickListener);

        cancelButton = (LinearLayout) rootView.findViewById(R.id.query_fragment_cancel);
        cancelButton.setOnClickListener(clickListener);
        // In orientation setting 1 the cancel button is hidden but still keeps its layout space.
        if (screenOrientation == 1) {
            cancelButton.setVisibility(View.INVISIBLE);
        }
        settingLayout = rootView.findViewById(R.id.query_fragment_setting_ll);
        settingLayout.setOnClickListener(clickListener);

        // Every status except 1 sets mode itself. For status 1, callers set mode = 1 before
        // calling. An empty tableId returns before any view or mode change.
        modeChangeListener = new StatusListener() {
            @Override
            public void onStatusUpdate(int status, String tableId) {
                if (TextUtils.isEmpty(tableId)) {
                    return;
                }
                if (status == 1) {
                    titleLayout.setVisibility(View.VISIBLE);
                    titleLayout2.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.VISIBLE);
                    // The id must name a layer that DataManager knows, since the display name is
                    // read straight from the returned layer.
                    String layerDisName = DataManager.getInstance().getLayerByName(tableId).getDisplayName();
                    tableNameView.setText(layerDisName);
                    // A pending table change points the retained filter fragment at the new layer.
                    // A pending selection instead goes through switchTable, which calls this
                    // listener with status 1 again. The flag is cleared first, so that second call
                    // does not run switchTable a second time.
                    if (tableChangePending) {
                        if (contentFragment != null) {
                            contentFragment.setLayerId(tableId);
                            showFragment(contentFragment);
                        }
                        tableChangePending = false;
                    } else if (selectTablePending) {
                        selectTablePending = false;
                        switchTable(tableId);
                    }
                    if (screenOrientation == 1) {
                        cancelButton.setVisibility(View.INVISIBLE);
                    }
                } else if (status == 2) {
                    mode = 2;
                    titleLayout.setVisibility(View.GONE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    settingLayout.setVisibility(View.GONE);

                    titleView.setText("查询设置");
                    cancelButton.setVisibility(View.VISIBLE);
                } else if (status == 3) {
                    //查询历史
                    mode = 3;
                    titleLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    titleView.setText("查询历史");
                    // History and results (statuses 3 and 4) record the id as the current table so
                    // that cancel later returns to it.
                    currentTableId = tableId;
                    cancelButton.setVisibility(View.VISIBLE);

                } else if (status == 4) {
                    mode = 4;
                    titleLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    titleView.setText("查询结果");
                    currentTableId = tableId;
                    cancelButton.setVisibility(View.VISIBLE);
                    //查询结果
                } else if (status == 5) {
                    mode = 5;
                    titleLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    // Status 5 appends the passed string to the title text.
                    titleView.setText("条件选择--" + tableId);
                    cancelButton.setVisibility(View.VISIBLE);
                    //条件选择（单选、多选）
                } else if (status == 6) {
                    mode = 6;
                    titleLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    titleView.setText("设置可查询表");
                    cancelButton.setVisibility(View.VISIBLE);
                    //设置可查询表
                } else if (status == 7) {
                    mode = 7;
                    titleLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    titleView.setText("设置查询源和查询字段");
                    cancelButton.setVisibility(View.VISIBLE);
                    //设置查询源和查询字段
                } else if (status == 8) {
                    mode = 8;
                    titleLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    titleLayout2.setVisibility(View.VISIBLE);
                    titleView.setText("设置查询结果字段");
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * 清除保存的之前的查询条件
     */
    protected void clearSavedQueryState() {
        //使用所有表格，而不是可查询表格
        ArrayList<TableDefinition> tables = DataManager.getInstance().getAvailableLayers(false);
        // Covers every available layer, not just the queryable ones. For each table, the three
        // keys built from the table name plus a suffix are blanked.
        for (int i = 0; i < tables.size(); i++) {
            String tableId = tables.get(i).getName();
            MapSettings.getInstanceNoContext().saveString(tableId + QueryFilterFragment.CLICK_POINT_KEY, "");
            MapSettings.getInstanceNoContext().saveString(tableId + QueryFilterFragment.DATE_KEY, "");
            MapSettings.getInstanceNoContext().saveString(tableId + QueryFilterFragment.FILTER_STR_KEY, "");
            String KEY = MapSettings.getInstanceNoContext().getExportDir();
            // The key comes from getExportDir. After the loop, the value under that key is the
            // name of the last table in the list.
            MapSettings.getInstanceNoContext().saveString(KEY, tableId);
        }
    }

    /**
     * 更新布局
     */
    protected void showDefaultContent() {
        // Always creates a fresh filter fragment for the current table, replacing any retained
        // one. If no table was found, the id is still null here.
        contentFragment = QueryFilterFragment.newInstance(currentTableId);
        contentFragment.setLayerId(currentTableId);
        showFragment(contentFragment);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.liebiao_query__fg, container, false);

        MzLog.logDebug("QueryFragment，执行查询");

        // Has to run before initViews so that the title view gets the current table's display
        // name.
        initCurrentTable();

        initViews();
        if (OrientationHelper.isLandscape()) {
            //横屏时手动设置布局参数
            BaseMainActivity mainAct = (BaseMainActivity) hostActivity;
            DisplayMetrics dm = new DisplayMetrics();
            hostActivity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Landscape panel: 380dp wide, and as tall as the screen minus the host's top view and
            // status bar. Example: 1080 − 120 − 60 = 900 px. The host must be a BaseMainActivity
            // that was passed to attach.
            FrameLayout.LayoutParams newLayoutParam = new FrameLayout.LayoutParams(AssetReader.dip2px(hostActivity, 380), dm.heightPixels - mainAct.getTopViewHeight() - mainAct.getStatusBarHeight());
            newLayoutParam.gravity = Gravity.BOTTOM;
            rootView.setLayoutParams(newLayoutParam);
        } else {
            LinearLayout.LayoutParams newLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            newLayoutParam.gravity = Gravity.TOP;
            rootView.setLayoutParams(newLayoutParam);
        }
        // Posting waits until the view is attached, so the content frame exists when the replace
        // transaction runs.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                showDefaultContent();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears the saved per-table filter values again when the fragment goes away.
        clearSavedQueryState();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        //查询结果会使用，且查询结果包括采集界面和地图界面
        if (mode != 4) {
            // mode is static, so this checks whatever screen was set last, possibly by another
            // instance.
            tableNameCache.clear();
            adapterCache.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs here because the dialog window exists by onStart.
        if (dialogMode == 1) {
            setupDialogWindow();
        }
    }

    /**
     * Example: visible [A, B] and tableId C gives A; tableId B stays B. With no visible tables,
     * the id is used as given. An existing filter fragment is reused and only its layer changes.
     */
    private void switchTable(String tableId) {
        mode = 1;//切换为基本查询模式
        loadVisibleTables();
        //重新进入查询界面时，默认显示可见的第一张表
        boolean enterFlag = false;
        if (visibleTables.size() > 0) {
            for (int j = 0; j < visibleTables.size(); j++) {
                if (visibleTables.get(j).getName().equals(tableId)) {
                    enterFlag = true;
                    break;
                }
            }
            //在可见表中选中之前编辑的修改
            if (enterFlag) {
                if (contentFragment == null) {
                    contentFragment = QueryFilterFragment.newInstance(tableId);
                }
                contentFragment.setLayerId(tableId);
            } else {//之前编辑的修改已不可见，则从可见表的第一张开始
                tableId = visibleTables.get(0).getName();
                if (contentFragment == null) {
                    contentFragment = QueryFilterFragment.newInstance(tableId);
                }
                contentFragment.setLayerId(tableId);
            }
        } else {//无可见表，使用default表
            if (contentFragment == null) {
                contentFragment = QueryFilterFragment.newInstance(tableId);
            }
            contentFragment.setLayerId(tableId);
        }
        showFragment(contentFragment);
        // Status 1 updates the title and can act on the pending flags set elsewhere.
        modeChangeListener.onStatusUpdate(1, tableId);
    }

    /**
     * 加载可查询表，并设置当前表及其名称
     */
    protected void initCurrentTable() {
        //重新进入查询界面时，默认显示可见的第一张表
        loadVisibleTables();
        // If both lists are empty, the current id and name keep their earlier values, which are
        // null on a new instance.
        if (visibleTables.size() > 0) {
            currentTableId = visibleTables.get(0).getName();
            currentTableName = visibleTables.get(0).getDisplayName();
        } else if (allTables.size() > 0) {
            currentTableId = allTables.get(0).getName();
            currentTableName = allTables.get(0).getDisplayName();
        }
    }

    /**
     * @param dialogMode 0--普通界面，1--对话框
     */
    public static QueryFragment newInstance(Activity activity, int dialogMode) {
        // The host and dialog mode are set on the instance by attach rather than through fragment
        // arguments.
        QueryFragment fragment = new QueryFragment();
        fragment.attach(activity, dialogMode);
        return fragment;
    }


    /**
     * Clears the saved filter values and reads the orientation setting. The value 2 stores this
     * instance as the application payload. The static mode is reset to 1.
     */
    public void attach(Activity activity, int dialogMode) {
        hostActivity = activity;
        this.dialogMode = dialogMode;
        // 在进入查询界面时, 清理查询界面保存的查询值
        clearSavedQueryState();
        // 获取朝向
        this.screenOrientation = MapSettings.getInstanceNoContext().getIntSetting("AppScreenOrientation", 0);
        if (this.screenOrientation == 2) {
            //横屏时将当前fragment交给应用保存
            MapzoneApplication.getInstance().setPayload(this);
        }
        mode = 1;
    }

    /**
     * 获取查询使用的FragmentManager
     */
    public static FragmentManager getSupportFragmentManagerOf(Context ctx) {
        // Returns the manager cached by showFragment when there is one. Otherwise it returns the
        // activity's support manager if ctx is a FragmentActivity, and null for any other context.
        if (supportFragmentManager == null) {
            if (ctx instanceof FragmentActivity) {
                return ((FragmentActivity) ctx).getSupportFragmentManager();
            }
        }
        return supportFragmentManager;
    }

    private void showFragment(Fragment fragment) {

        logCallStack();
        // Portrait replaces content through the manager that holds this fragment, landscape
        // through its child manager. The one used is cached in the static field, and commit runs
        // asynchronously.
        supportFragmentManager = getFragmentManager();
        //区分屏幕方向来来回切换fragment
        if (OrientationHelper.isLandscape()) {
            supportFragmentManager = getChildFragmentManager();
        }
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.query_fragment_content_fl, fragment);
        fragmentTransaction.commit();
    }


    @SuppressLint("ResourceType")
    protected void showTablePopupMenu(View v) {
        // Item ids are index + 1 and the order is the index. Example: the third visible table gets
        // id 3, and clicking it reads visibleTables.get(2). The click uses whichever list is
        // non-empty at that moment.
        PopupMenu popupMenu = new PopupMenu(hostActivity, v);
        Menu menu = popupMenu.getMenu();
        if (visibleTables.size() > 0) {
            for (int i = 0; i < visibleTables.size(); i++) {
                menu.add(Menu.NONE, i + 1, i, visibleTables.get(i).getDisplayName());
            }
        } else {
            for (int i = 0; i < allTables.size(); i++) {
                menu.add(Menu.NONE, i + 1, i, allTables.get(i).getDisplayName());
            }
        }
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(getActivity()) {

            @Override
            public void onMenuItemClickTry(MenuItem item) throws Exception {
                int ind = item.getItemId();
                //对已经设置可查询表的模式，进行以下操作
                if (visibleTables.size() > 0) {
                    currentTableId = visibleTables.get((ind - 1)).getName();
                    tableNameView.setText(visibleTables.get((ind - 1)).getDisplayName());
                } else {
                    currentTableId = allTables.get(ind - 1).getName();
                    tableNameView.setText(allTables.get(ind - 1).getDisplayName());
                }
                // 切换图层名字以后时要刷新内容
                contentFragment.refreshList(currentTableId);
            }
        });
        popupMenu.show();
    }

}
