/*
 * Hosts the main map screen: onCreate_try wires the map view, the bottom and top-centre fragment
 * stacks, the toolbar buttons, two broadcast receivers, the location service binding and the
 * authorization check, then reopens the last project. One page state held by MainPageStateBiz
 * drives the screen; changes arrive in onStateChanged and showState applies them on the UI thread,
 * swapping the map tool and showing the select bar, the collect bar or the sketch toolbar. Map
 * render callbacks run onRenderEnd, which updates the scale view and, in browse state, shows point
 * info, the identify panel and the selection toolbar. Integer commands sent to broadcastAction are
 * dispatched in onCommand, and sidebar form fragments are placed and removed through
 * showBottomFragment and removeFragmentIn. Each new instance reassigns the static stacks and
 * popupHelper in onCreate_try.
 */
package cn.dradavo.mapzone.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ParentTableBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.ConfigMenu;
import cn.dradavo.mapzone.config.MapzoneConfigConstants;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.container.FragmentStack;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.fragment.AutoBackupDialogFragment;
import cn.dradavo.mapzone.fragment.IdentifyFragment;
import cn.dradavo.mapzone.fragment.MeasureFragment;
import cn.dradavo.mapzone.fragment.RollingShutterFragment;
import cn.dradavo.mapzone.fragment.SelectToolFragment;
import cn.dradavo.mapzone.fragment.SketchToolFragment;
import cn.dradavo.mapzone.helper.CopyAttributesBiz;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.helper2.LayerEditController;
import cn.dradavo.mapzone.helper2.MapCommands;
import cn.dradavo.mapzone.helper2.ProjectOpener;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.ui.SelectToolManager;
import cn.dradavo.mapzone.ui.ToolButtonController;
import cn.dradavo.mapzone.ui.popup.PointInfoPresenter;
import cn.dradavo.mapzone.view.AdapterPopupWindow;
import cn.dradavo.mapzone.view.LayerListPopup;
import cn.dradavo.mapzone.view.PopupActions;
import cn.dradavo.mapzone.view.StateCheckable;
import cn.dradavo.mapzone.view.TrackInfoWindow;
import cn.dradavo.mapzone.wiget.ImageTextView;
import cn.dradavo.mapzone.wiget.ScaleView;
import cn.dradavo.mapzone.wiget.cache.CacheLoader;
import cn.dradavo.mapzone.wiget.cache.LayerFile;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.welleren.AuthorizationManager;

import app.geo.projection.SpatialReference;
import app.gps.GpsManager;
import app.layer.render.HitResult;
import app.map.geo.render.RenderListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.GPSLocationView;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 主界面基类：地图、工具栏、侧栏表单、主界面命令广播、定位服务和授权检查
 */
public class BaseMainActivity extends MzTitleBarActivity implements StateCheckable, RenderListener,
        MainPageStateBiz.StateListener {
    /**
     * 主界面命令广播, 附加 intentFlag: 102 测量, 103 导航, 106 坐标定位, 108 影像下载, 110 显示离线任务,
     * 111 卷帘, 112/113 设置后刷新地图, 114 退出, 116 照片墙
     */
    public static String broadcastAction = "cn.dradavo.mapzone.MAIN_BROADCAST";
    // 侧栏模式 "1" 表单, "2" 子表列表
    public static String sidebarMode = "1";
    // 底部工具栏, 每个主界面新建
    public static FragmentStack fragmentStack;
    // 顶部中间(卷帘等)
    public static FragmentStack secondaryFragmentStack;
    // 顶部坐标栏
    public static PopupActions popupHelper;

    protected MapControl mapControl;
    protected ProjectOpener projectOpener;
    protected SelectToolManager selectToolManager;
    // 采集方式按钮(手绘、轨迹、文件、点缓冲、线缓冲)
    private HashMap<String, ImageTextView> collectButtons = new HashMap<>();
    // 选择方式按钮(框选、多选、清除)
    private HashMap<String, ImageTextView> selectButtons = new HashMap<>();
    /**
     * Handed out by getParentTables and emptied whenever removeSidebarFragments runs.
     */
    private List<ParentTableBean> parentTables = new ArrayList<>();
    /**
     * Kept so that a callback set before the location service connects is still added in
     * bindLocationService.
     */
    private LocationCallback locationCallback;
    /**
     * Time in ms of the last back press that showed the exit hint; starting at 0 makes the first
     * press in browse state always show the hint.
     */
    private long lastBackPressed = 0;
    /**
     * Held so onDestroy_try can unbind; it stays null only if startLocationService never ran.
     */
    private ServiceConnection locationConnection;
    /**
     * Built with this activity when the instance is constructed, before onCreate_try runs.
     */
    private CopyAttributesBiz copyAttributesBiz = new CopyAttributesBiz(this);
    /**
     * Kept in a field because the item click listener passed to the popup's constructor reads the
     * popup back after it exists.
     */
    private LayerListPopup editLayerPopup;
    private PointInfoPresenter pointInfoPresenter = new PointInfoPresenter(this);
    // 已显示的在线点查结果
    private HitResult pointInfoShown;
    private ScaleView scaleView;

    /**
     * Every broadcast on broadcastAction goes to onCommand with its intentFlag; a missing extra
     * gives 0, which matches no case.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCommand(intent.getIntExtra("intentFlag", 0), intent);
        }
    };

    /**
     * A missing check flag defaults to true and a missing new-project flag to false.
     */
    private BroadcastReceiver openReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            projectOpener.openProjectInternal(BaseMainActivity.this, intent.getStringExtra(ProjectSwitcher.EXTRA_MZMAP_PATH),
                    intent.getBooleanExtra(ProjectSwitcher.EXTRA_CHECK, true),
                    intent.getBooleanExtra(ProjectSwitcher.EXTRA_NEW_PROJECT, false));
        }
    };

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_main_mapzone);
        setTitle(MapSourceConfig.appName);
        MapzoneApplication.getInstance().setPayload(this);
        // The static stacks are created before anything can push onto them; a later main screen
        // replaces them with its own.
        fragmentStack = new FragmentStack(R.id.main_bottom_uni_tool_fragment);
        secondaryFragmentStack = new FragmentStack(R.id.fl_top_center_pager_main_activity);
        mapControl = (MapControl) findViewById(R.id.map_control_main_activity);
        popupHelper = (PopupActions) findViewById(R.id.coordinate_top_view_main_activity);
        GPSLocationView locationView = (GPSLocationView) findViewById(R.id.gps_location_view_main_activity);
        locationView.setmMyLocationProvider(GpsManager.getInstance(this));
        locationView.setMapControl(mapControl);
        initButtons();
        projectOpener = new ProjectOpener(mapControl, this);
        // A failure in initMapView is only logged, so the rest of the screen is still built.
        try {
            projectOpener.initMapView();
        } catch (Exception e) {
            MapControl.logException(e);
        }
        MainPageStateBiz stateBiz = MainPageStateBiz.getInstance();
        // The state object gets this activity before any listener registers or any setState call
        // runs.
        stateBiz.init(this);
        // the track window is there from the start: navigation and the track screen's switch use it
        new TrackInfoWindow(this);
        // Registered before setState(0) below so that the first state change already reaches
        // showState.
        stateBiz.registerListener(this);
        // Must exist before initSelectButtons hands it the buttons and before showState reads its
        // mode.
        selectToolManager = new SelectToolManager(this);
        initSelectButtons();
        // Browse state 0 is set only after the select buttons exist, since showState shows their
        // bar and may unhighlight the rectangle-select button.
        stateBiz.setState(0);
        initCollectButtons();
        // Both receivers must be unregistered again in onDestroy_try.
        registerLocalReceiver(commandReceiver, broadcastAction);
        registerLocalReceiver(openReceiver, ProjectSwitcher.OPEN_ACTION);
        startLocationService();
        checkAuthorization(this);
        // Opening the project comes last, after the map view, page state, receivers and service
        // binding are in place.
        showAutoBackupOrMain();
    }

    /**
     * From Android 13 (TIRAMISU) a runtime-registered receiver must say whether it is exported;
     * these are registered as not exported, so broadcasts from other apps do not reach them. Older
     * versions use the two-argument call.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(action));
        }
    }

    private void initButtons() {
        findViewById(R.id.btn_layers_main_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new cn.dradavo.mapzone.view.ShortcutLayerPopup(BaseMainActivity.this, mapControl).show();
            }
        });
        findViewById(R.id.btn_data_main_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseMainActivity.this, MapManageActivity.class));
            }
        });
        findViewById(R.id.btn_track_main_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the track window that onCreate_try created, so getInstance has an instance
                // by the time a click arrives.
                TrackInfoWindow.getInstance().onStateChanged(true);
            }
        });
        View queryButton = findViewById(R.id.btn_query_main_activity);
        // Each optional button is shown or hidden once here from configuration; showState changes
        // undo and redo again later.
        queryButton.setVisibility(APPConfiguration.MainPager.isShowQuery ? View.VISIBLE : View.GONE);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseMainActivity.this, QueryActivity.class));
            }
        });
        View searchButton = findViewById(R.id.btn_fuzzy_search_main_activity);
        searchButton.setVisibility(APPConfiguration.MainPager.isShowFuzzySearchButton ? View.VISIBLE : View.GONE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search panel replaces whatever fragment the top-centre container held,
                // including an identify panel.
                showBottomFragment(R.id.fl_top_center_pager_main_activity, new cn.dradavo.mapzone.fragment.FuzzySearchFragment());
            }
        });
        findViewById(R.id.btn_more_main_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMorePop(v);
            }
        });
        findViewById(R.id.btn_zoom_in_main_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Halving the scale value zooms in and doubling it zooms out, e.g. 10000 becomes
                // 5000 on zoom in; the map is then re-rendered and the coordinate bar refreshed.
                mapControl.setMapScale(mapControl.getMapScale() / 2);
                mapControl.getGeoMap().submitRender();
                refreshCenterAndScale();
            }
        });
        findViewById(R.id.btn_zoom_out_main_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapControl.setMapScale(mapControl.getMapScale() * 2);
                mapControl.getGeoMap().submitRender();
                refreshCenterAndScale();
            }
        });
        scaleView = (ScaleView) findViewById(R.id.scale_view_main_activity);
        scaleView.setOnClickListener(scaleView.getOnClickListener());
        View createButton = findViewById(R.id.btn_create_main_activity);
        createButton.setVisibility(APPConfiguration.MainPager.isShowCreateButton ? View.VISIBLE : View.GONE);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseEditLayer(v);
            }
        });
        View undoButton = findViewById(R.id.btn_undo_main_activity);
        undoButton.setVisibility(APPConfiguration.MainPager.isShowUnDoButton ? View.VISIBLE : View.GONE);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo and redo go through the page state's confirm methods rather than acting on
                // the map directly.
                MainPageStateBiz.getInstance().confirmUndo();
            }
        });
        View redoButton = findViewById(R.id.btn_redo_main_activity);
        redoButton.setVisibility(APPConfiguration.MainPager.isShowReDoButton ? View.VISIBLE : View.GONE);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainPageStateBiz.getInstance().confirmRedo();
            }
        });
        findViewById(R.id.btn_my_location_main_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When moveToMyLocation returns false, the map does not move and a toast says GNSS
                // signal is still being searched for.
                if (!mapControl.moveToMyLocation()) {
                    Toast.makeText(BaseMainActivity.this, "正在搜索GNSS信号", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 新建: 在可编辑的图层(快捷图层中的编辑开关)中选择采集图层, 上次的图层高亮; 选中后开始采集。
     * 没有可编辑的图层时照常进入新建, 由其检查提示原因
     */
    private void chooseEditLayer(View anchor) {
        // Final so the listener below can reach it; the previously chosen layer name is passed in
        // so the popup can highlight it.
        final MainPageStateBiz stateBiz = MainPageStateBiz.getInstance();
        editLayerPopup = new LayerListPopup(this, stateBiz.getLayerName(), anchor,
                mapControl.getGeoMap().getDataFeatureLayers(), new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                // The value setContentGravity returns for the clicked position is stored as the
                // layer name that state 2 will collect into.
                stateBiz.setLayerName(editLayerPopup.setContentGravity(position));
                // a sketch under way ends, so that state 2 starts again on the chosen layer
                stateBiz.setState(0);
                stateBiz.setState(2);
            }
        });
        // A popup height of 0 is taken to mean no editable layer is listed, so state 2 starts
        // directly; otherwise state 2 waits for a pick.
        if (editLayerPopup.getPopupHeight() == 0) {
            stateBiz.setState(2);
        } else {
            editLayerPopup.showAtTopRight();
        }
    }

    /**
     * 启动定位服务, 连接后绑定到主界面和应用
     */
    private void startLocationService() {
        // The callback runs after onCreate_try has returned, so bindLocationService never sees a
        // half-built screen; a disconnect is ignored and the stored service stays in the
        // application.
        locationConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bindLocationService(((LocationService.LocalBinder) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        LocationService.setServiceConnection(locationConnection);
        Intent intent = new Intent(this, LocationService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(intent, locationConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stores the service in the application so setLocationCallback can reach it later, then adds
     * any callback that was set before the connection arrived.
     */
    protected void bindLocationService(LocationService service) {
        MapzoneApplication.getInstance().setLocationService(service);
        if (locationCallback != null) {
            service.addLocationListener(locationCallback);
        }
        // The coordinate bar is attached only once the service exists.
        if (popupHelper != null) {
            popupHelper.attach(this);
        }
    }

    /**
     * 授权检查, 结果由 MapzoneApplication 的授权监听处理(失败时打开授权页面)
     */
    protected void checkAuthorization(Context context) {
        AuthorizationManager.getInstance().initialize(context, MapSettings.getInstanceNoContext().getBaseDir(),
                context.getResources().getString(R.string.mapzone_id));
    }

    /**
     * 打开上次的工程; 自动备份尚未设置时先询问, 答后再打开
     */
    public void showAutoBackupOrMain() {
        // Only whether the key exists is checked, not its value: with the key present the last
        // project opens at once, without it the dialog is shown first.
        if (getSharedPreferences(MapzoneConfigConstants.MAPZONE_3_SETTING, MODE_PRIVATE).contains("autobackup_is_open_data")) {
            projectOpener.reopenLastProject();
        } else {
            AutoBackupDialogFragment dialog = new AutoBackupDialogFragment();
            dialog.setOnConfirmListener(new AutoBackupDialogFragment.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    // The project opens only on confirm; no other answer to the dialog is handled
                    // here.
                    projectOpener.reopenLastProject();
                }
            });
            dialog.show(getSupportFragmentManager(), "AutoBackupDialogFragment");
        }
    }

    /**
     * 刷新中心点和比例尺显示
     */
    protected void refreshCenterAndScale() {
        // popupHelper is static, so the null check covers a call made before any main screen has
        // set it.
        if (popupHelper != null) {
            popupHelper.refresh();
        }
    }

    /**
     * Flags not listed, including 0 for a missing extra, fall through and are only logged.
     */
    protected void onCommand(int flag, Intent intent) {
        MzLog.logDebug("主界面命令 intentFlag = " + flag);
        MainPageStateBiz stateBiz = MainPageStateBiz.getInstance();
        switch (flag) {
            case 102:// 测量
                stateBiz.setState(5);
                // Measure enters state 5 before its fragment is pushed onto the bottom stack.
                fragmentStack.push(new MeasureFragment(), this);
                break;
            case 103:// 导航, 目标为地图中心
                // Navigation uses the current map centre as its target, not the device position.
                MapCommands.selectLocation(mapControl.getCenterPoint());
                break;
            case 106:// 坐标定位
                stateBiz.setState(8);
                break;
            case 108:// 影像下载
                MapToolHelper.canDownloadImage(this);
                break;
            case 110:// 显示离线任务
                // The task id defaults to 0 when the extra is absent and travels with state 12.
                stateBiz.setState(12, intent.getLongExtra("task_id", 0));
                break;
            case 111:// 卷帘
                // The swipe view goes onto the top-centre stack, leaving the bottom toolbar as it
                // is.
                secondaryFragmentStack.push(new RollingShutterFragment(), this);
                break;
            case 112:
            case 113:// 设置改变后刷新地图
                // Flags 112 and 113 share one redraw.
                mapControl.getGeoMap().redraw();
                break;
            case 114:// 退出
                stateBiz.setState(0);
                break;
            case 116:// 照片墙
                showPhotoWall();
                break;
        }
    }

    /**
     * Left empty here, so command 116 has no effect unless a subclass overrides this method.
     */
    protected void showPhotoWall() {
    }

    /**
     * Makes the container visible and replaces whatever fragment it held; commitAllowingStateLoss
     * lets the call run after state is saved, at the risk that the change is lost on restore.
     */
    private void showBottomFragment(int containerId, Fragment fragment) {
        findViewById(containerId).setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The fragment, if any, is removed and passed to the application's applyPayload; the container
     * is hidden even when it was already empty.
     */
    private void removeFragmentIn(int containerId) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(containerId);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
            MapzoneApplication.getInstance().applyPayload(fragment);
        }
        View container = findViewById(containerId);
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public MapControl getMapControl() {
        return mapControl;
    }

    /**
     * 返回键: 先交给页面状态处理, 两次返回退出程序
     */
    public void exitOrPressAgain() {
        // Back is consumed first by the state's own handling, then by returning to browse state;
        // the two-press timing applies only in browse state.
        if (MainPageStateBiz.getInstance().handleBackKey()) {
            return;
        }
        if (MainPageStateBiz.getInstance().getState() != 0) {
            MainPageStateBiz.getInstance().setState(0);
            return;
        }
        long now = System.currentTimeMillis();
        // Presses measured from the hint: at 0 ms and 1500 ms the second reaches attachContext, at
        // 0 ms and 2500 ms the second only shows the hint again and restarts the window.
        if (now - lastBackPressed > 2000) {
            lastBackPressed = now;
            Toast.makeText(this, "再按一次退出" + MapSourceConfig.appName, Toast.LENGTH_SHORT).show();
            return;
        }
        MapzoneApplication.getInstance().attachContext(this);
    }

    public List<ParentTableBean> getParentTables() {
        return parentTables;
    }

    public void hideEditToolbar() {
        // Clears the bottom tool stack and the buffer-area container, then hides the collect bar.
        fragmentStack.clear();
        removeFragmentIn(R.id.main_bottom_uni_bufferarea_tool_fragment);
        findViewById(R.id.ll_collect_mode_main_activity).setVisibility(View.GONE);
    }

    /**
     * 选择模式变化: 按当前选择显示选择工具栏
     */
    public void onSelectModeChanged(int mode, boolean multi) {
        // Re-running onRenderEnd rebuilds the selection toolbar from the map's current hits.
        onRenderEnd();
    }

    /**
     * 采集方式按钮, 由 ToolButtonController 处理, 交给 LayerEditController 按图层启用
     */
    private void initCollectButtons() {
        ViewGroup bar = (ViewGroup) findViewById(R.id.ll_collect_mode_main_activity);
        // One controller's listener is shared by all the collect buttons.
        ToolButtonController controller = new ToolButtonController();
        String[] names = {"手绘", "轨迹", "文件", "点缓冲", "线缓冲"};
        int[] icons = {R.drawable.ic_sketch_reshape, R.drawable.ic_sketch_gnss_point, R.drawable.ic_import_data_normal,
                R.drawable.ic_sketch_center, R.drawable.ic_sketch_split};
        for (int i = 0; i < names.length; i++) {
            // Indices 3 and 4 are the two buffer buttons; with buffer area turned off the loop
            // stops at 3, so only the first three buttons are added.
            if (i > 2 && !APPConfiguration.MainBottomEditingToolbar.isShowBufferArea) {
                break;
            }
            addToolButton(bar, names[i], icons[i], controller.getClickListener(), collectButtons);
        }
    }

    /**
     * Each button is square at main_collect_button_size and stored under its label, which is how
     * later code finds it.
     */
    private void addToolButton(ViewGroup bar, String name, int icon, View.OnClickListener listener,
                               HashMap<String, ImageTextView> buttons) {
        ImageTextView button = new ImageTextView(this, null);
        button.setContent(name, icon);
        button.setOnClickListener(listener);
        bar.addView(button, new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.main_collect_button_size),
                getResources().getDimensionPixelSize(R.dimen.main_collect_button_size)));
        // A repeated name would replace the earlier map entry while both views stay in the bar.
        buttons.put(name, button);
    }

    /**
     * 选择方式按钮(浏览时显示): 框选与点选切换, 多选开关, 清除选择(回到点选), 由 SelectToolManager 处理
     */
    private void initSelectButtons() {
        ViewGroup bar = (ViewGroup) findViewById(R.id.ll_select_mode_main_activity);
        View.OnClickListener listener = new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // Buttons are told apart by their text, so the labels here must match the keys
                // used in addToolButton below.
                String name = ((ImageTextView) v).getText();
                if (name.equals("框选")) {
                    // Rectangle mode 2 and point mode 1 toggle: pressing 框选 in mode 2 returns to
                    // 1, in any other mode it sets 2.
                    selectToolManager.setMode(selectToolManager.getMode() == 2 ? 1 : 2);
                } else if (name.equals("多选")) {
                    // Multi-select flips while the current mode is kept.
                    selectToolManager.setMode(selectToolManager.getMode(), !selectToolManager.isMultiSelect());
                } else {
                    // Any other label, here only 清除, clears the selection.
                    selectToolManager.clearSelection();
                }
                // Highlights are re-read from the manager after every press, so a clear that
                // returns to point select also unhighlights 框选.
                selectButtons.get("框选").setSelected(selectToolManager.getMode() == 2);
                selectButtons.get("多选").setSelected(selectToolManager.isMultiSelect());
            }
        };
        addToolButton(bar, "框选", R.drawable.ic_layer_selectable, listener, selectButtons);
        addToolButton(bar, "多选", R.drawable.ic_all_select_pressed, listener, selectButtons);
        addToolButton(bar, "清除", R.drawable.ic_select_clear, listener, selectButtons);
        // The manager gets the same map, so it can change highlights itself.
        selectToolManager.setToolButtons(selectButtons);
    }

    /**
     * 页面状态变化: 浏览(0)时地图用选择工具, 显示选择方式按钮与撤销/重做(离开浏览时回到点选); 新建(2)、修边(31)、分割(32)时显示
     * 采集工具栏。11 只是选择方式或选择集的变化
     */
    @Override
    public void onStateChanged(int oldState, final int newState) {
        // 节点编辑 sets state 99 from the parts loader's pool thread (PartsLoadTask): the views change on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showState(newState);
            }
        });
    }

    private void showState(int newState) {
        MainPageStateBiz stateBiz = MainPageStateBiz.getInstance();
        // State 11 only reports a selection change, so the bars keep their visibility; for any
        // other state the select bar and undo/redo show only in state 0, and undo/redo also need
        // their configuration flags.
        if (newState != 11) {
            findViewById(R.id.ll_select_mode_main_activity).setVisibility(newState == 0 ? View.VISIBLE : View.GONE);
            findViewById(R.id.btn_undo_main_activity).setVisibility(newState == 0 && APPConfiguration.MainPager.isShowUnDoButton ? View.VISIBLE : View.GONE);
            findViewById(R.id.btn_redo_main_activity).setVisibility(newState == 0 && APPConfiguration.MainPager.isShowReDoButton ? View.VISIBLE : View.GONE);
        }
        // Entering any real state from rectangle mode drops back to point mode 1 and unhighlights
        // its button, e.g. going from 0 to 2 while 框选 is on.
        if (newState != 0 && newState != 11 && selectToolManager.getMode() == 2) {
            selectToolManager.setMode(1);
            selectButtons.get("框选").setSelected(false);
        }
        if (newState == 0) {
            mapControl.setCurrentTool(stateBiz.getDrawTool());
        } else if (newState == 2) {
            // The controller is built before the check; if the map's current tool is not the
            // state's sketch config, collection did not start and the state falls back to 0
            // without showing the collect bar.
            LayerEditController editController = new LayerEditController(this, stateBiz, stateBiz.getLayerName());
            if (mapControl.getCurrentTool() != stateBiz.getSketchConfig()) {
                stateBiz.setState(0);
                return;
            }
            // The bar is shown before the controller enables buttons per layer and before the
            // sketch toolbar is pushed.
            findViewById(R.id.ll_collect_mode_main_activity).setVisibility(View.VISIBLE);
            editController.setToolButtons(collectButtons);
            editController.updateToolState();
            showSketchToolbar();
        } else if (newState == 31 || newState == 32) {
            showSketchToolbar();
        }
    }

    /**
     * Clearing the stack first makes the sketch toolbar replace any tool fragment on top instead
     * of stacking over it.
     */
    private void showSketchToolbar() {
        SketchToolFragment sketchToolFragment = new SketchToolFragment();
        sketchToolFragment.setSketchController(MainPageStateBiz.getInstance().getSketchConfig());
        fragmentStack.clear();
        fragmentStack.push(sketchToolFragment, this);
    }

    /**
     * 地图绘制或选择变化后: 浏览状态下有选中要素时显示选择工具栏, 没有时关闭
     */
    @Override
    public void onRenderEnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The scale view is updated on every render end, before any of the state checks
                // below.
                scaleView.onScaleChanged(mapControl.getMapScale(), mapControl.getGeoMap().getMapScale());
                Fragment top = fragmentStack.top();
                // Outside browse state, or while some other tool fragment is on top, the selection
                // toolbar is left alone.
                if (MainPageStateBiz.getInstance().getState() != 0 || (top != null && !(top instanceof SelectToolFragment))) {
                    return;
                }
                // The first entry of collectHitResults(1) is shown once; comparing by reference
                // keeps the same result from being shown again on every render.
                List<HitResult> queried = mapControl.getGeoMap().collectHitResults(1);
                if (!queried.isEmpty() && queried.get(0) != pointInfoShown) {
                    pointInfoShown = queried.get(0);
                    pointInfoPresenter.showPointInfo(pointInfoShown);
                }
                // collectHitResults(0) is the selection; when it is empty the bottom stack is
                // cleared, closing the selection toolbar.
                List<HitResult> selection = mapControl.getGeoMap().collectHitResults(0);
                if (selection.isEmpty()) {
                    fragmentStack.clear();
                    return;
                }
                if (MapSettings.getInstanceNoContext().getBooleanSetting("identify_is_open", true)) {
                    // The identify panel gets the last entry, e.g. the third of three hits.
                    showIdentifyFragment(selection.get(selection.size() - 1));
                }
                // top was read before any push: null means nothing was shown, so a
                // SelectToolFragment is pushed; otherwise the check above already proved it is
                // one, so the cast below holds.
                if (top == null) {
                    fragmentStack.push(new SelectToolFragment(), BaseMainActivity.this);
                }
                ((SelectToolFragment) fragmentStack.top()).setSelection(selection);
            }
        });
    }

    /**
     * I键面板: 点选要素的简要信息、长度和面积(设置"点击查看要素信息"), 已显示时换成新选的要素
     */
    private void showIdentifyFragment(HitResult hit) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fl_top_center_pager_main_activity);
        // Three cases: an active identify panel is updated in place, a container holding something
        // else or nothing gets a new panel, and an inactive identify panel is left as it is.
        if (shown instanceof IdentifyFragment && ((IdentifyFragment) shown).isActive()) {
            ((IdentifyFragment) shown).setIdentifyQuery(hit);
        } else if (!(shown instanceof IdentifyFragment)) {
            IdentifyFragment identifyFragment = new IdentifyFragment();
            identifyFragment.setIdentifyQuery(hit);
            showBottomFragment(R.id.fl_top_center_pager_main_activity, identifyFragment);
        }
    }

    /**
     * 回到主界面时, 设置页改变的地图中心十字与定位图标生效
     */
    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        // Both settings are read again on every resume, so changes made on the settings screen
        // show once the map is refreshed.
        mapControl.setCrossShow(MapSettings.getInstanceNoContext().isCrossShown());
        mapControl.setGnssShow(MapSettings.getInstanceNoContext().isGnssIconShown());
        mapControl.refresh();
    }

    /**
     * Only render end is acted on by this screen.
     */
    @Override
    public void onRenderStart() {
    }

    @Override
    public void onRenderCancel() {
    }

    public View findCoordinateView() {
        return findViewById(R.id.coordinate_top_view_main_activity);
    }

    public int getTopViewHeight() {
        return findViewById(R.id.rl_top_area_main_content).getHeight();
    }

    public void setTrackVisibility(int visibility) {
        findViewById(R.id.btn_track_main_activity).setVisibility(visibility);
    }

    /**
     * Unlike setTrackVisibility, this changes nothing while the track button is turned off in
     * configuration.
     */
    public void setTrackButtonVisibility(int visibility) {
        if (APPConfiguration.MainPager.isShowTrackButton) {
            setTrackVisibility(visibility);
        }
    }

    public void hideZqTitle() {
    }

    public ArrayList<LayerFile> loadLayerFiles(CacheLoader loader, SpatialReference spatialReference) {
        return loader.loadAll(spatialReference, this);
    }

    /**
     * "更多"菜单
     */
    public void showMorePop(View v) {
        // Items come from buildMenuItems and clicks go to onPopupItemClick, so overriding either
        // changes the menu.
        AdapterPopupWindow popupWindow = new AdapterPopupWindow(v, buildMenuItems(this), false, true);
        popupWindow.setItemClickListener(new AdapterPopupWindow.OnItemSelectListener() {
            @Override
            public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
                return onPopupItemClick(parent, view, position, id);
            }
        });
        popupWindow.showPopup();
    }

    /**
     * 菜单项来自配置的主菜单 (APPConfiguration.MainMenu.list), alias 为动作名
     */
    public ArrayList<AdapterPopupWindow.PopupItem> buildMenuItems(BaseMainActivity activity) {
        ArrayList<AdapterPopupWindow.PopupItem> items = new ArrayList<>();
        List<ConfigMenu> menus = APPConfiguration.MainMenu.list;
        // A null configured list gives an empty menu rather than an error.
        if (menus != null) {
            for (int i = 0; i < menus.size(); i++) {
                ConfigMenu menu = menus.get(i);
                if (menu.isShow) {
                    // The action string becomes the item's alias, which onPopupItemClick matches
                    // against fixed names.
                    items.add(new AdapterPopupWindow.PopupItem(menu.action, menu.title, 0, true));
                }
            }
        }
        return items;
    }

    /**
     * The alias is matched against fixed action names; an unknown alias opens nothing, yet true is
     * still returned as handled.
     */
    public boolean onPopupItemClick(AdapterView<?> parent, View v, int position, long id) {
        AdapterPopupWindow.PopupItem item = (AdapterPopupWindow.PopupItem) parent.getAdapter().getItem(position);
        if ("工程属性".equals(item.alias)) {
            startActivity(new Intent(this, ProjectPropertyActivity.class));
        } else if ("返回方案列表".equals(item.alias)) {
            startActivity(new Intent(this, SelectPlanActivity.class));
        } else if ("数据管理".equals(item.alias)) {
            startActivity(new Intent(this, MapManageActivity.class));
        } else if ("设置".equals(item.alias)) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if ("关于".equals(item.alias)) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if ("更多".equals(item.alias)) {
            startActivity(new Intent(this, MoreSettingsActivity.class));
        }
        return true;
    }

    public void onLayerSaved(String message) {
        mapControl.getGeoMap().redraw();
    }

    public void removeSidebarFragments() {
        // The third, child and base form containers are cleared in that order, each one hidden
        // afterwards.
        removeFragmentIn(R.id.fl_layout_sidebar_form_third);
        removeFragmentIn(R.id.fl_layout_sidebar_form_child);
        removeFragmentIn(R.id.fl_layout_sidebar_form);
        // The parent tables are forgotten along with the forms, so the next form starts from an
        // empty list.
        parentTables.clear();
    }

    public void removeBaseSidebar() {
        removeFragmentIn(R.id.fl_layout_sidebar_form);
    }

    public void showSidebarFormFragment() {
        // Only makes the container visible; whatever fragment it holds stays.
        findViewById(R.id.fl_layout_sidebar_form).setVisibility(View.VISIBLE);
    }

    public void hidePhotoWall() {
        // The photo layer is turned off before it is cleared.
        mapControl.setShowPhotoLayer(false);
        mapControl.clearPhotoLayer();
    }

    public void copyAttributes() {
        // Copy and paste share one CopyAttributesBiz, so a paste uses what the last copy stored in
        // it.
        copyAttributesBiz.copy(this, mapControl);
    }

    public void pasteAttributes() {
        copyAttributesBiz.paste(this, mapControl);
    }

    public void openNodeEditing() {
        // Takes the first entry of findHitResults(0), so a selected feature must exist; with an
        // empty list get(0) throws.
        fragmentStack.push(cn.dradavo.mapzone.fragment.NodeEditFragment.newInstance(new cn.dradavo.mapzone.parts.PartsManager(
                mapControl, mapControl.getGeoMap().findHitResults(0).get(0))), this);
    }

    public void openAnalysisFragment() {
        // The analysis panel goes into the base sidebar container, replacing any form shown there.
        showBottomFragment(R.id.fl_layout_sidebar_form, new cn.dradavo.mapzone.fragment.AnalyzeFragment());
    }

    public void deleteSelectedGeometry() {
        // Deletion is requested only by entering state 34.
        MainPageStateBiz.getInstance().setState(34);
    }

    public void removeIdentifyFragment() {
        // Removing the identify panel also hides the top-centre container, which other top-centre
        // fragments share.
        removeFragmentIn(R.id.fl_top_center_pager_main_activity);
    }

    /**
     * The callback is stored for a later connection and is also added at once when the service is
     * already there.
     */
    public void setLocationCallback(LocationCallback callback) {
        this.locationCallback = callback;
        LocationService service = MapzoneApplication.getInstance().getLocationService();
        if (service != null) {
            service.addLocationListener(callback);
        }
    }

    /**
     * 在侧栏显示要素表单, action "1" 列表行点击, "2" 详情按钮
     */
    public void showRecordDetail(String tableName, String primaryKey, String action) {
        // All sidebar forms are cleared and the mode reset to form "1" before the new fragment
        // goes into the base sidebar container.
        removeSidebarFragments();
        sidebarMode = "1";
        Fragment fragment = FragmentRouter.getInstance().createSidebarFragment(tableName, primaryKey, R.id.fl_layout_sidebar_form);
        showBottomFragment(R.id.fl_layout_sidebar_form, fragment);
    }

    /**
     * openDetailPage, showAttributes and locateFeature all show the same sidebar form as
     * showRecordDetail.
     */
    public void openDetailPage(String tableName, String primaryKey, String action) {
        showRecordDetail(tableName, primaryKey, action);
    }

    public void showAttributes(String tableName, String primaryKey, String action) {
        showRecordDetail(tableName, primaryKey, action);
    }

    public void locateFeature(String tableName, String primaryKey, String action) {
        showRecordDetail(tableName, primaryKey, action);
    }

    @Override
    protected void onDestroy_try() throws Exception {
        // Both receivers registered in onCreate_try are unregistered here.
        unregisterReceiver(commandReceiver);
        unregisterReceiver(openReceiver);
        if (locationConnection != null) {
            // The null check covers the case where startLocationService never ran.
            unbindService(locationConnection);
        }
        // The activity is passed to applyPayload before the base teardown runs.
        MapzoneApplication.getInstance().applyPayload(this);
        super.onDestroy_try();
    }

    /**
     * 影像下载已在进行（状态 7）时，工具箱不再重复开始下载
     */
    @Override
    public boolean canProceed() {
        // Returns true only in state 7, false in every other state.
        return MainPageStateBiz.getInstance().getState() == 7;
    }
}
