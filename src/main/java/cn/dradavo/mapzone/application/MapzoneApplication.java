/*
 * Application subclass that serves as the process-wide hub, published through a static instance
 * once onCreate has registered its lifecycle callbacks. onCreate sets screen adaptation, the
 * native database engine, crash handling, settings, authorization listeners, a one-time GPS
 * parameter migration and encryption flags, in that order. A shared Object stack holds activities
 * and fragments with the newest at index 0: setPayload inserts, applyPayload and removeStackAt
 * remove, and handleKeyEvent reads the top to decide what the back key closes. Both authorization
 * listeners post code 4 or 5 to authHandler, which either opens the authorization screen or shows
 * an expiry reminder and starts auto-login. Lifecycle callbacks track the resumed activity and
 * post a background notification, which release cancels; attachContext and shutdown stop
 * downloads, tracking, notifications and fragments before ending the process.
 */
package cn.dradavo.mapzone.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.multidex.MultiDex;

import app.upload.ActivityRegistry;
import app.upload.DownloadProgressDialog;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AuthorizationActivity;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.CoordinateParameterActivity;
import cn.dradavo.mapzone.activity.ModuleLoginAcitvity;
import cn.dradavo.mapzone.activity.XhFeedBackActivity;
import cn.dradavo.mapzone.bean.DefaultFillRulesActuator;
import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.SidebarFormChildListFragment;
import cn.dradavo.mapzone.fragment.update.ToolListener;
import cn.dradavo.mapzone.fragment.update.ToolManager;
import cn.dradavo.mapzone.helper.FieldChecker;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.helper2.BaseTransmitHandler;
import cn.dradavo.mapzone.helper2.CrashHandler;
import cn.dradavo.mapzone.helper2.OnlineLayerLoader;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;
import cn.dradavo.mapzone.helper2.SyncCallbackStub;
import cn.dradavo.mapzone.helper2.TransferManager;
import cn.dradavo.mapzone.download.OfflineDownloadManager;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mapzone.service.TrackService;
import cn.dradavo.mapzone.template.FormActionHandler;
import cn.dradavo.mapzone.template.NullResultProvider;
import cn.dradavo.mapzone.ui.ErrorFormRouter;
import cn.dradavo.mapzone.ui.FileActionListener;
import cn.dradavo.mapzone.ui.ItemLoader;
import cn.dradavo.mapzoneloginmodule.LoginCAS;

import com.lorvetec.api.NativeLibraries;
import com.lorvetec.common.cache.DictMemoryCache;
import com.lorvetec.common.binding.FormRegistry;
import com.lorvetec.common.expression.ExpressionDatabase;
import com.draderio.action.DatabaseEncryptHelper;
import com.draderio.datacheck.DataCheckLogic;
import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.listener.SafeHandler;
import com.calvira.dradavo.location.ActivityListener;
import com.calvira.dradavo.location.GpsListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.ActivityNavigator;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.ScreenAdapter;
import com.calvira.dradavo.view.DialogUtils;
import com.welleren.AuthRecord;
import com.welleren.AuthorizationListener;
import com.welleren.AuthorizationManager;
import com.welleren.AuthorizationObserver;
import com.tornelor.utils.DataConstants;
import com.tornelor.utils.NotificationHelper;

import app.map.geo.render.GeoMapView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * The ActivityListener methods (setPayload, applyPayload, attachContext, release, handleKeyEvent,
 * getGpsListener) let callers push and pop stack entries and route back keys, exit requests and
 * GPS lookups through this object.
 */
public class MapzoneApplication extends Application implements ActivityListener {
    /**
     * Assigned in onCreate after the lifecycle callbacks are registered, so getInstance returns
     * null for anything that runs before that point.
     */
    private static  MapzoneApplication instance;

    // 管理应用程序打开的主要活动页的堆栈
    private Stack<Object> activityStack = new Stack<Object>();
    private Class<?> mainClass;
    /**
     * Set in onActivityResumed and never cleared on pause or destroy, so it holds the most
     * recently resumed activity; the authorization screen, the reminder dialog and auto-login are
     * all started from it.
     */
    private Activity currentActivity;
    /**
     * 定位服务
     */
    private LocationService locationService;
    /**
     * Injected through setMapControl; shutdown and getGeoMap check it for null, and the exit task
     * passes it to the project error collector.
     */
    private MapControl mapControl;

    private FileActionListener mapStore;
    private ItemLoader projectStore;

    private SidebarFormChildListFragment.VisibilityFilter fragmentListener;

    /**
     * Built once in onCreate through the overridable createDbHelper.
     */
    private TransferManager dbHelper;
    private FieldChecker.FlagLookup callback;

    /**
     * Created in onCreate and handed to DataCheckLogic as its router.
     */
    private ErrorFormRouter cacheListener;
    public SyncCallbackStub dataManager;
    /**
     * Built lazily by showBackgroundNotification on the first trip to the background and cancelled
     * by release.
     */
    public NotificationHelper backgroundNotifier;
    private BaseTransmitHandler dataStore;

    /**
     * showBackgroundNotification sets 0 and release only acts while it is 0, so the notification
     * is cancelled once for each trip to the background.
     */
    public int backgroundState = -1;// 是 0 后台运行中, 1 恢复前台可见 -1 初始状态

    private boolean authorized = false;
    // 当前页面标记, 0 = 主页面
    private int pageFlag = 0;

    /**
     * 应用程序是否完成了要返回主界面
     * **/
    protected boolean appReady = true;
    private HashMap<String, FormActionHandler> cacheMap = new HashMap<String, FormActionHandler>();
    /**
     * Funnels both authorization listeners into one place: code 4 opens the authorization screen,
     * code 5 runs the success path, and any other code only marks authorization as finished.
     */
    private SafeHandler authHandler = new SafeHandler(null) {

        @Override
        public void handleMessageTry(Message msg) throws Exception {
            setContext(getBaseContext());
            // Set before the switch, so a failure or an unknown code also sets it; the flag
            // records that authorization has finished, not that it passed.
            authorized = true;
            switch (msg.what) {
                case 4:// 授权失败
                    MzLog.logDebug("授权结束 失败");
                    showAuthorization();
                    break;
                case 5:
                    onAuthorizationSuccess();
                    break;
            }
        }
    };

    /**
     * Starts AuthorizationActivity from the current activity, or, if that activity is already in
     * front, asks it to refresh its menu instead of opening a second copy; it needs a resumed
     * activity to have set currentActivity.
     */
    private void showAuthorization() {
        if (!(currentActivity instanceof AuthorizationActivity)) {
            Intent intent = new Intent(currentActivity, AuthorizationActivity.class);
            currentActivity.startActivity(intent);
        } else {
            ((AuthorizationActivity) currentActivity).refreshMenu();
        }
    }

    /**
     * Computes the days left between the current module's timestamp and its fingerprint, read as a
     * yyyyMMdd end day, and shows at most one reminder per band: 21–30, 11–20, 6–10 and 3–5 days,
     * then 2, 1 and 0. The last band shown is saved under authorizationToastTime, so a restart
     * within the same band stays silent. Any exception is printed and swallowed.
     */
    private void checkAuthorizationToast() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        try {
            //当前系统天数
            long currentMillis = AuthorizationManager.getInstance().getCurrentModule().getTimestamp();
            // Formatting to yyyyMMdd and parsing the result as a long drops the time of day and
            // leaves an eight-digit day number in the same form as the fingerprint.
            long currentImpTime = Long.parseLong(format.format(new Date(currentMillis)));
            //到期天数
            long impTime = Long.parseLong(AuthorizationManager.getInstance().getCurrentModule().getFingerprint());

            // Both day numbers are passed to daysBetween as strings; a result above 30 or below 0
            // matches no band, so no reminder is shown.
            long remainderDay = AppStartup.daysBetween(currentImpTime + "", impTime + "");
            //判断上次弹窗范围
            int time = MapSettings.getInstanceNoContext().getIntSetting("authorizationToastTime", -1);
            boolean shouldToast = false;
            //首先判断授权多少天，且判断上次弹窗范围,是否需要 弹窗
            if (remainderDay <= 30 && remainderDay > 20) {
                if (time != 1) {//同一范围内不会重复弹出
                    MapSettings.getInstanceNoContext().saveInt("authorizationToastTime", 1);
                    shouldToast = true;
                }
            } else if (remainderDay <= 20 && remainderDay > 10) {
                if (time != 2) {
                    MapSettings.getInstanceNoContext().saveInt("authorizationToastTime", 2);
                    shouldToast = true;
                }
            } else if (remainderDay <= 10 && remainderDay > 5) {
                if (time != 3) {
                    MapSettings.getInstanceNoContext().saveInt("authorizationToastTime", 3);
                    shouldToast = true;
                }
            } else if (remainderDay <= 5 && remainderDay > 2) {
                if (time != 4) {
                    MapSettings.getInstanceNoContext().saveInt("authorizationToastTime", 4);
                    shouldToast = true;
                }
            } else if (remainderDay == 2) {
                if (time != 5) {
                    MapSettings.getInstanceNoContext().saveInt("authorizationToastTime", 5);
                    shouldToast = true;
                }
            } else if (remainderDay == 1) {
                if (time != 6) {
                    MapSettings.getInstanceNoContext().saveInt("authorizationToastTime", 6);
                    shouldToast = true;
                }
            } else if (remainderDay == 0) {
                if (time != 7) {
                    MapSettings.getInstanceNoContext().saveInt("authorizationToastTime", 7);
                    shouldToast = true;
                }
            }

            if (shouldToast) {
                String overTime = AuthorizationManager.getInstance().getCurrentModule().getExpiryDate();
                String fingerprint = AuthorizationManager.getInstance().getCurrentModule().getFingerprint();
                Date date = format.parse(overTime);
                Date finger = format.parse(fingerprint);
                SimpleDateFormat format2 = new SimpleDateFormat("yyyy年MM月dd日");

                String message = "";
                // Day 0 gets its own wording; every other band shows the remaining count.
                if (remainderDay == 0) {//判断是否今天就提示
                    message = "授权将于本日到期 \n有效期:" + format2.format(date) + "到" + format2.format(finger);
                } else {
                    message = "授权剩余时间" + remainderDay + "天 \n有效期:" + format2.format(date) + "到" + format2.format(finger);
                }
                // Dismissing the dialog also closes AuthorizationActivity if it is the current
                // screen, which matches the branch without a reminder below.
                DialogUtils.getInstance().showMessageDialogOptional(currentActivity, MapSourceConfig.appName,
                        message, true, new DialogUtils.ClickHandler() {

                            @Override
                            public void onClickListener_try(View v, Dialog dialog) {
                                if (currentActivity instanceof AuthorizationActivity) {
                                    currentActivity.finish();
                                }
                                dialog.dismiss();
                            }
                        });
            } else {
                // Without a reminder, an open AuthorizationActivity is closed at once.
                if (currentActivity instanceof AuthorizationActivity) {
                    currentActivity.finish();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static MapzoneApplication getInstance() {
        return instance;
    }


    /**
     * 初始化app设置参数
     */
    private void initAppConfig() {
        // 配置app名称
        MapSourceConfig.appName = getResources().getString(R.string.app_name);
        MapSettings sett = MapSettings.getInstance(this);
        sett.setUserId(MapSourceConfig.appName);
        sett.setProductName(getResources().getString(R.string.app_controlas_type));
        sett.setRootFolderName(getAppName());
        //保存查询测试的状态
        sett.saveInt("query status", 0); // 查询测试
        // Only reports in the log whether the marker file exists; this method neither creates nor
        // deletes it.
        File file = new File(MapSettings.getInstanceNoContext().getBaseDir() + "/beMurderedFile");
        MzLog.logDebug("initData: Check MAPZONE_WAS_KILL_BY_CRASHHANDLER = " + file.exists() + "\n\r" +
                "beMurderedFile = " + file.getAbsolutePath() + "\n\r" +
                "Build.VERSION.SDK_INT = " + android.os.Build.VERSION.SDK_INT);
    }

    // 尚未修改过时，将 54/80/2000 参数之间以外的转换参数取反后保存
    private void negateGpsParameters() {
        // Runs only while GNSSISMODIFICATION is unset. The flag is saved before the loop, so later
        // starts skip the migration even if the loop stops early.
        if (!MapSettings.getInstanceNoContext().getBooleanSetting("GNSSISMODIFICATION")) {
            String[] names = CoordinateParameterActivity.loadSettingNames();
            // With no saved names the flag stays unset, so the check is repeated on the next
            // start.
            if (names == null || names.length <= 0) return;
            MapSettings.getInstanceNoContext().saveBoolean("GNSSISMODIFICATION", true);
            for (String setName : names) {
                // An empty name ends the whole pass, and the names after it stay untouched even
                // though the flag is already saved.
                if (TextUtils.isEmpty(setName)) {
                    return;
                } else {
                    String value = MapSettings.getInstanceNoContext().getStringOrDefault(setName, "");
                    if (!TextUtils.isEmpty(value)) {
                        // The text before the first comma is split on 到. For example,
                        // "54参数到80参数,…" yields the pair 54参数 and 80参数 and is left unchanged, as
                        // are the other two pairings of the 54, 80 and 2000 parameters. Any other
                        // pair has dx, dy and dz negated, so 1.5 becomes -1.5.
                        String[] parameterNames = setName.split(",")[0].split("到");
                        if (parameterNames[0].equals("54参数") && parameterNames[1].equals("80参数")) {
                        } else if (parameterNames[0].equals("54参数") && parameterNames[1].equals("2000参数")) {
                        } else if (parameterNames[0].equals("80参数") && parameterNames[1].equals("2000参数")) {
                        } else {
                            GPSCoordinateParameterBean gpsCoordinateParameterBean = new GPSCoordinateParameterBean(value);
                            double dx = 0 - gpsCoordinateParameterBean.getDx();
                            double dy = 0 - gpsCoordinateParameterBean.getDy();
                            double dz = 0 - gpsCoordinateParameterBean.getDz();
                            gpsCoordinateParameterBean.setDx(dx);
                            gpsCoordinateParameterBean.setDy(dy);
                            gpsCoordinateParameterBean.setDz(dz);
                            gpsCoordinateParameterBean.setCanshu(new double[]{dx, dy, dz});
                            // The bean is rebuilt from the stored value, its three offsets and its
                            // parameter array are negated, and its string form is written back
                            // under the bean's field name.
                            MapSettings.getInstanceNoContext().saveString(gpsCoordinateParameterBean.getFieldName(), gpsCoordinateParameterBean.toString());
                        }

                    }

                }
            }
        }
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Walks the stack from the last index down to 0 and finishes every Activity that is not a
     * BaseMainActivity. Fragments and null entries are skipped, and nothing is removed from the
     * stack here; entries leave it through applyPayload, removeStackAt or clearFragments.
     */
    public void finishActivitiesExceptMain() {
        String api = "";
        MzLog.logDebug(api);
        for (int i = activityStack.size() - 1; i > -1; i--) {// 从后者到前面扫描
            Object object = activityStack.get(i);
            if (object == null) {
                continue;
            }
            if (object instanceof Activity && !(object instanceof BaseMainActivity)) {
                Activity activity = (Activity) object;
                activity.finish();
            }
        }
        for (int i = 0; i < activityStack.size(); i++) {
            api += "," + activityStack.get(i).getClass().getName();
        }
        MzLog.logDebug("returnHomePage " + api);
    }

    public void stopTrackService() {
        // Checks the running services first, so stopService is only sent while TrackService is
        // live.
        boolean isRunning = AppStartup.isServiceRunning(this, TrackService.class.getName());
        if (isRunning) {
            Intent trackServiceIntent = new Intent(this, TrackService.class);
            stopService(trackServiceIntent);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Has to run here, before onCreate, so classes in secondary dex files can be loaded when
        // onCreate first uses them.
        MultiDex.install(this);
    }

    /**
     * Scans from the highest index down, so removing an entry does not shift the indices still to
     * visit. Each Fragment is removed from its host with commitAllowingStateLoss, which does not
     * throw after the host has saved its state. A fragment is dropped from the stack even when it
     * has no host activity.
     */
    public void clearFragments() {
        String api = "";
        MzLog.logDebug(api);
        for (int i = activityStack.size() - 1; i > -1; i--) {// 从后者到前面扫描
            Object object = activityStack.get(i);
            if (object == null) {
                continue;
            }
            if (object instanceof Fragment) {
                Fragment fragment = (Fragment) object;
                FragmentActivity activity = fragment.getActivity();

                if (activity != null) {
                    FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();

                    fragmentTransaction.remove(fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }

                activityStack.remove(object);// 删除自己
            }
        }

        // 显示各活动形式
        for (int i = 0; i < activityStack.size(); i++) {
            api += "," + activityStack.get(i).getClass().getName();
        }
        MzLog.logDebug("clearFragment " + api);
    }

    /**
     * 关闭整个应用
     */
    public void exitProcess() {
        // Finishes each Activity entry and skips fragments, then ends the process with status 1.
        for (Object object : activityStack) {
            if (object instanceof Activity) {
                Activity activity = (Activity) object;
                activity.finish();
            }
        }
        System.exit(1);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Stops offline downloads, live tracking, the track service, all notifications and the
     * location service's foreground state, then clears fragments and stops logging. exitProcess
     * comes last because System.exit does not return.
     */
    public void shutdown() {
        OfflineDownloadManager.getInstance().destroy(getBaseContext());

        if (mapControl != null) {
            if (mapControl.getTrackStatus()) {
                mapControl.setTrackStatus(false);
            }
        }
        stopTrackService();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels every notification of this app, including the background one.
        manager.cancelAll();
        if (locationService != null) {
            // stopForeground(true) also removes the service's own notification.
            locationService.stopForeground(true);
        }
        clearFragments();
        MzLog.stop();
        exitProcess();
    }

    /**
     * Registered in onCreate through addListener; it maps onSuccessAt to code 4, the failure path,
     * and onSuccess to code 5.
     */
    private AuthorizationObserver authListener = new AuthorizationObserver() {

        @Override
        public void onSuccessAt(AuthRecord validator, long second) {
            authHandler.sendEmptyMessage(4);
        }

        @Override
        public void onSuccess(AuthRecord validator) {
            authHandler.sendEmptyMessage(5);
        }
    };
    /**
     * Registered in onCreate through setListener, with the same 4/5 mapping as the observer above,
     * so either registration reaches authHandler.
     */
    private AuthorizationListener authCallback = new AuthorizationListener() {

        @Override
        public void onSuccessAt(AuthRecord validator, long second) {
            authHandler.sendEmptyMessage(4);
        }

        @Override
        public void onSuccess(AuthRecord validator) {
            authHandler.sendEmptyMessage(5);
        }
    };



    /**
     * Called once from onCreate; a subclass can override it to supply its own TransferManager.
     */
    protected TransferManager createDbHelper() {
        return new TransferManager(this);
    }

    public FieldChecker.FlagLookup getCallback() {
        return callback;
    }

    public TransferManager getDbHelper() {
        return dbHelper;
    }

    public SyncCallbackStub getDataManager() {
        return dataManager;
    }

    public boolean isAppReady() {
        return appReady;
    }

    /**
     * ScreenAdapter values and the native database engine are set before super.onCreate. The crash
     * handler and settings come next, and instance is assigned only after the lifecycle callbacks
     * are registered.
     */
    @Override
    public void onCreate() {
        ScreenAdapter.adaptEnabled = true;
        ScreenAdapter.baseDensityDpi = 399;
        ScreenAdapter.phoneDiagonalInches = 6.8f;
        DataManager.getInstance().setEngine(DataManager.Engine.DBEngineNative);
        super.onCreate();

        CrashHandler.getInstance().initDefault(this);
        MapSettings.getInstance(this);//赋值上下文
        // Resets the pending delete-project path to empty on every start.
        MapSettings.getInstanceNoContext().saveString(DataConstants.DELETE_PROJECT_PATH_KEY, "");

        // Any tool update or clear asks the online layer loader to refresh.
        ToolManager.getInstance().addListener(new ToolListener() {

            @Override
            public void onUpdated(String toolJPath) {
                OnlineLayerLoader.getInstance().requestRefresh();
            }

            @Override
            public void onCleared() {
                OnlineLayerLoader.getInstance().requestRefresh();
            }
        });

        // Registered before instance is published, so resume and stop events from the first
        // activity onward update currentActivity and the background notification.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        instance = this;
        this.initAppConfig();
        // Native libraries load after the settings are configured and before the data-check
        // router, the authorization listeners and the database helper are set up.
        NativeLibraries.loadLibraries();
        cacheListener = new ErrorFormRouter();
        DataCheckLogic.getInstance().setRouter(cacheListener);
        AuthorizationManager.getInstance().setListener(authCallback);
        AuthorizationManager.getInstance().addListener(authListener);
        // Must follow the MapSettings initialisation above because it reads and writes settings.
        negateGpsParameters();
        dbHelper = createDbHelper();
        // The photo wall flag is reset to closed on each start.
        MapSettings.getInstanceNoContext().saveBoolean("PHOTOWALLISOPEN", false);
        ActivityNavigator.getInstance().init(this);// 封装的跳转
        ActivityNavigator.getInstance().registerActivity(LoginCAS.LOGIN_ACTIVITY, ModuleLoginAcitvity.class);
        // Replaces the 6.8 diagonal set at the start of onCreate, so 4.5 is the value in force
        // once onCreate finishes.
        ScreenAdapter.phoneDiagonalInches = 4.5f;
        ExpressionDatabase.init(this);
        // Tags sockets opened on this thread so TrafficStats can attribute their traffic.
        TrafficStats.setThreadStatsTag(10000);
        FormRegistry.getInstance().setDataSource(new DefaultFillRulesActuator());
        initLocationCollector();//初始化采集里的绑定配置
        // Resource booleans decide whether DatabaseEncryptHelper uses the secondary id and whether
        // it encrypts data; they are applied after dbHelper has been created.
        boolean secondaryId = getResources().getBoolean(R.bool.is_used_app_id);
        boolean encryptData = getResources().getBoolean(R.bool.is_encrypt_data);
        DatabaseEncryptHelper.useSecondaryId = secondaryId;
        DatabaseEncryptHelper.encryptEnabled = encryptData;
        ActivityRegistry.getInstance().setActivityClass(XhFeedBackActivity.class);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void setPageFlag(int pageFlag) {
        this.pageFlag = pageFlag;
    }

    /**
     * Only resume and stop do work. On resume the current activity is recorded and the download
     * dialog is pointed at it; on stop a background notification is posted if the whole app has
     * left the foreground.
     */
    private ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
            DownloadProgressDialog.getInstance().setActivity(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Runs for every stopped activity; showBackgroundNotification checks the process
            // importance, so moving between this app's screens normally does not post the
            // notification.
            showBackgroundNotification(activity.getClass());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        // 监听Activity启动
        public void onActivityStarted(Activity activity) {

        }
    };

    public LocationService getLocationService() {
        return locationService;
    }

    public Class<?> getMainClass() {
        return mainClass;
    }

    public MapControl getMapControl() {
        return mapControl;
    }

    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    public ItemLoader getProjectStore() {
        return projectStore;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Stack<Object> getActivityStack() {
        return activityStack;
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public String getVersionName() {
        PackageManager packageManager = getPackageManager();
        try {

            return packageManager.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public FileActionListener getMapStore() {
        return mapStore;
    }

    public int getStackSize() {
        return activityStack.size();
    }

    public BaseTransmitHandler getDataStore() {
        return dataStore;
    }

    /**
     * Gives the dictionary cache a NullResultProvider; onCreate calls it during start-up.
     */
    public void initLocationCollector() {
        DictMemoryCache.getInstance().setProvider(new NullResultProvider());// 初始化采集里的绑定配置
    }

    public GeoMapView getGeoMap() {
        // Returns null while no MapControl has been set.
        return mapControl == null ? null : mapControl.getGeoMap();
    }

    public SidebarFormChildListFragment.VisibilityFilter getFragmentListener() {
        return fragmentListener;
    }

    /**
     * Looks for a running process whose name equals the package name and whose importance is
     * IMPORTANCE_FOREGROUND. A null process list, or no match, counts as background.
     */
    public boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> runningProcesses;
        if ((runningProcesses = activityManager.getRunningAppProcesses()) == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.processName.equals(packageName)) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 从堆栈中移除第一个与给定对象同类的项
     */
    @Override
    public void applyPayload(Object info) {
        // Matches by exact class, not identity, so with two instances of one screen the one
        // nearest index 0 (the most recently added) is removed. info must be non-null because
        // getClass is called on it.
        for (int i = 0; i < activityStack.size(); i++) {
            if (activityStack.get(i).getClass().equals(info.getClass())) {
                activityStack.remove(i);
                break;
            }
        }

        // 显示各活动形式
        String api = "";
        for (int i = 0; i < activityStack.size(); i++) {
            api += "," + activityStack.get(i).getClass().getName();
        }
        MzLog.logDebug("remove " + api);
    }

    @Override
    public void attachContext(Context mContext) {
        // Without an Activity context the app shuts down at once. Otherwise an OperationTask shows
        // a progress message, collects project errors in doingOperate and shuts down in
        // resultOperate.
        if (mContext == null || !(mContext instanceof Activity)) {
            shutdown();

        } else {
            MzLog.logDebug("MapzoneApplication，退出程序中");
            new OperationTask(mContext, "退出程序中……", new OperationCallback() {

                @Override
                public boolean resultOperate(Context mContext, Object data) {
                    shutdown();
                    return false;
                }

                @Override
                public Object doingOperate() {
                    try {
                        List<?> list = ProjectSwitcher.collectProjectErrors(mContext, getMapControl());

                        // An empty error list marks the open project as checked in the CHECKDATA
                        // preferences, keyed by the project path.
                        if (list.size() == 0) {// 没有错误时标记当前工程已检查
                            String projectPath = MapSettings.getInstanceNoContext().getProject();// 获取到当前打开的工程
                            if (!TextUtils.isEmpty(projectPath)) {
                                SharedPreferences.Editor editor = mContext.getSharedPreferences("CHECKDATA", mContext.MODE_PRIVATE).edit();
                                editor.putBoolean(projectPath, true);
                                // commit writes synchronously, so the flag reaches disk before
                                // shutdown ends the process.
                                editor.commit();// 保存
                            }
                        }
                    } catch (Exception e) {
                        // Failures are only printed and logged; doingOperate still returns false
                        // normally.
                        e.printStackTrace();
                        MzLog.logDebug("退出程序出错，错误信息: " + e.toString());
                    }
                    return false;
                }

                @Override
                public void resultCancel(Context context) {

                }
            }).execute();
        }

    }

    /**
     * 授权结束, 授权成功
     */
    public void onAuthorizationSuccess() {
        // Shows any reminder that is due, then starts auto-login from the current activity.
        MzLog.logDebug("授权结束 成功");
        //是否需要弹窗
        checkAuthorizationToast();
        AppStartup.autoLogin(currentActivity);
    }


    public FormActionHandler getCacheEntry(String key) {
        return cacheMap.get(key);
    }

    public void removeStackAt(int index) {
        // index must lie in 0..size-1; the empty check only skips the call when nothing is stored.
        if (!activityStack.isEmpty()) {
            activityStack.remove(index);
        }
        // 显示各活动形式
        String api = "";
        for (int i = 0; i < activityStack.size(); i++) {
            api += "," + activityStack.get(i).getClass().getName();
        }
        MzLog.logDebug("removeStack " + api);
    }

    @Override
    public GpsListener getGpsListener() {
        // The LocationService acts as the GPS listener; it stays null until setLocationService is
        // called.
        return locationService;
    }

    public void onTrackStatusChanged(boolean status) {

    }

    public void onStatusMessage(String msg) {

    }

    /**
     * 添加到堆栈顶部（索引 0）
     */
    @Override
    public void setPayload(Object activityZero) {
        // Index 0 is the top, so getStackItem(0) returns the latest entry. Appending to an empty
        // stack gives the same result as inserting at 0.
        if (activityStack.size() < 1) {
            activityStack.add(activityZero);
        } else {
            activityStack.add(0, activityZero);
        }

        // 显示各活动形式
        String api = "";
        for (int i = 0; i < activityStack.size(); i++) {
            api += "," + activityStack.get(i).getClass().getName();
        }
        MzLog.logDebug("add " + api);
    }

    @Override
    public void release() {
        // When the app is in the foreground again after a stop left backgroundState at 0, the
        // state moves to 1 and the background notification is cancelled. The table-suffix setup
        // for DatabaseEncryptHelper runs on every call.
        if (isAppInForeground()) {
            // Activity恢复前台可见, 取消通知
            if (backgroundState == 0) {
                backgroundState = 1;
                if (backgroundNotifier != null) {
                    backgroundNotifier.cancelNotification();
                }
            }
        }
        DatabaseEncryptHelper.initTableSuffix(this);
    }

    @Override
    public boolean handleKeyEvent(FragmentActivity fragmentActivity, KeyEvent event) {
        // With two or more entries the top entry decides. A BaseMainActivity on top triggers
        // exitOrPressAgain on the passed activity; another Activity returns false so the caller
        // handles the key; a Fragment is removed from the passed activity and from the stack. With
        // fewer entries, the main activity gets exitOrPressAgain and any other activity finishes.
        // Example: with [FragmentX, MainActivity], FragmentX is removed and true is returned.
        if (getStackSize() >= 2) {
            // 返回 true 表示已经消费了
            Object object = getStackItem(0);
            if (object instanceof Activity) {
                if (object instanceof BaseMainActivity) {
                    BaseMainActivity main = (BaseMainActivity) fragmentActivity;
                    main.exitOrPressAgain();
                    return true;
                }
                return false;
            }
            if (object instanceof Fragment) {
                // 关闭前一个Fragment
                getStackItem(0);

                FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove((Fragment) getStackItem(0));
                fragmentTransaction.commit();
                // applyPayload removes the first entry of that class, which is the top entry just
                // removed from the fragment manager.
                applyPayload(getStackItem(0));
                // 从堆栈中删除
            }
            return true;
        }

        if (fragmentActivity instanceof BaseMainActivity) {
            BaseMainActivity main = (BaseMainActivity) fragmentActivity;
            main.exitOrPressAgain();
        } else {
            fragmentActivity.finish();
        }
        return true;
    }

    public void setLocationService(LocationService locationService) {
        this.locationService = locationService;
    }

    public void setMainClass(Class<?> mClass) {
        this.mainClass = mClass;
    }

    public Object getStackItem(int index) {
        // Returns null on an empty stack; on a non-empty stack an index out of range still throws.
        if (activityStack.isEmpty()) {
            return null;
        }

        return activityStack.get(index);
    }

    public void setMapControl(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    public void showBackgroundNotification(Class<? extends Activity> cls) {
        // Acts only when the app has left the foreground: it sets backgroundState to 0, builds the
        // notifier once with texts based on the app name, points its tap target at the stopped
        // activity's class, and shows it under id 5231 each time.
        if (!isAppInForeground()) {
            backgroundState = 0;
            if (backgroundNotifier == null) {
                MapSourceConfig.appName = getResources().getString(R.string.app_name);
                backgroundNotifier = new NotificationHelper(this, MapSourceConfig.appName + "进入后台运行", MapSourceConfig.appName + "正在后台运行", MapSourceConfig.appName + "正在后台，点击进入程序", null);
            }

            backgroundNotifier.setContentActivity(getBaseContext(), cls);
            backgroundNotifier.clearDefaults();
            backgroundNotifier.showNotification(5231);
        }
    }
}
