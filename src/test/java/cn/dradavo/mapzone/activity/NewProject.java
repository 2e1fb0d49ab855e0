package cn.dradavo.mapzone.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.MapzoneConfigConstants;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.service.LocationService;

import com.calvira.dradavo.common.DelayConfig;
import com.calvira.dradavo.util.MapSettings;
import com.draderio.layer.config.DataManager;

import app.session.SessionCache;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

/**
 * Plays a user who makes a project with the app itself: the main screen is up (it opens what is made), then
 * 创建工程 with a name and a coordinate system, then 新建图层 for a polygon layer XB (小班; fields MC text, MJ double) and a
 * point layer DC (调查点; field BH integer). Tests of other jobs can start from {@link #create(String)}.
 */
public final class NewProject {

    public final ActivityController<MainActivity> main;
    public final File folder;

    private NewProject(ActivityController<MainActivity> main, File folder) {
        this.main = main;
        this.folder = folder;
    }

    /**
     * the device: grants, mounted shared storage with free space (and its Android/data), an ANDROID_ID, and the location
     * service that the main screen binds
     */
    public static ShadowApplication device() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        ComponentName location = new ComponentName(app, LocationService.class);
        shadowApp.setComponentNameAndServiceForBindService(location,
                Robolectric.buildService(LocationService.class).create().get().onBind(new Intent()));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c3f8a1d2b7e9046");
        return shadowApp;
    }

    /** the device, then the start up to the main screen */
    public static ActivityController<MainActivity> startMain() throws Exception {
        device();
        boolean firstStart = !RuntimeEnvironment.getApplication().getSharedPreferences(MapzoneConfigConstants.MAPZONE_3_SETTING, 0)
                .contains("autobackup_is_open_data");
        // the start: the launch screen prepares the workspace and the app's configuration, then opens the main screen
        Robolectric.buildActivity(StartActivity.class).setup();
        ActivityController<MainActivity> main = next(MainActivity.class);
        if (firstStart) {
            // its first start asks about the automatic backup; the user answers 取消 (no backup when a project opens)
            String title = main.get().getString(R.string.app_name) + "-数据自动备份提醒";
            click(find(find(title).getRootView(), "取消"));
            await("the question answered", () -> !shows(title));
        }
        // the licence check ends (refused) before the user goes on
        await("the licence check", () -> MapzoneApplication.getInstance().isAuthorized());
        return main;
    }

    /** a project "name" with the layers XB and DC, made and opened through the app's screens */
    public static NewProject create(String name) throws Exception {
        ActivityController<MainActivity> main = startMain();
        ActivityController<CreateMapActivity> create = Robolectric.buildActivity(CreateMapActivity.class).setup();
        CreateMapActivity screen = create.get();
        ((EditText) screen.findViewById(R.id.createmap_mapname_value)).setText(name);
        click(screen.findViewById(R.id.createmap_coordinatesystem_value));
        Dialog chooser = ShadowDialog.getLatestDialog();
        click(find(chooser.getWindow().getDecorView(), "WGS84"));
        click(find(chooser.getWindow().getDecorView(), "WGS84经纬度"));
        click(find(chooser.getWindow().getDecorView(), "确定"));
        click(screen.findViewById(R.id.btn_create_project_create_map_activity));
        // the main screen opens the new project in the background
        opened(new File(new File(MapSettings.getInstanceNoContext().getDataFolderPath(), name), name + ".zdb").getPath());

        addLayer(screen, "XB", "小班", "面", new String[][]{{"MC", "名称", null}, {"MJ", "面积", "双精度型"}});
        addLayer(screen, "DC", "调查点", "点", new String[][]{{"BH", "编号", "整型"}});
        create.pause().stop().destroy();
        settle();
        return new NewProject(main, new File(MapSettings.getInstanceNoContext().getDataFolderPath(), name));
    }

    /**
     * Ends the main screen and leaves what a fresh start has (no open project, no subscriber of the main screen's state
     * on the event bus), so that later tests in this JVM don't meet this project.
     */
    public void close() {
        main.pause().stop().destroy();
        EventBus.getDefault().unregister(MainPageStateBiz.getInstance());
        DataManager.getInstance().close();
        DataManager.getInstance().setSizeCalculator(null);
        SessionCache.getInstance().clear();
    }

    /** the main screen started again, as after a restart of the app; the project's files stay */
    public static NewProject reopen(NewProject closed) throws Exception {
        return new NewProject(startMain(), closed.folder);
    }

    /** waits until the main screen has opened the project of this database and its map document (its "打开工程中……" gone) */
    public static void opened(String zdb) throws InterruptedException {
        String mzmap = zdb.replaceAll("\\.zdb$", ".mzmap");
        await("project open: " + zdb, () -> DataManager.getInstance().isProjectOpen()
                && zdb.equals(new File(String.valueOf(DataManager.getInstance().getDbPath())).getPath())
                && mzmap.equals(new File(String.valueOf(MapSettings.getInstanceNoContext().getXmlPath())).getPath())
                && !shows("打开工程中……"));
    }

    /** whether a window shows the text */
    static boolean shows(String text) {
        try {
            for (View root : windows()) {
                if (search(root, text) != null) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 新建图层: name, alias, geometry type and fields {name, alias, type or null for text} */
    public static void addLayer(Activity from, String table, String alias, String type, String[][] fields) throws Exception {
        click(find(from.getWindow().getDecorView(), "新建图层"));
        ActivityController<CreateLayerActivity> layer = next(CreateLayerActivity.class);
        Activity screen = layer.get();
        ((EditText) screen.findViewById(R.id.templayeredit_layername)).setText(table);
        ((EditText) screen.findViewById(R.id.templayeredit_layeralias)).setText(alias);
        click(find(screen.getWindow().getDecorView(), type));
        click(find(screen.getWindow().getDecorView(), "添加字段"));
        ActivityController<StructFieldActivity> field = next(StructFieldActivity.class);
        Activity fieldScreen = field.get();
        for (String[] f : fields) {
            ((EditText) fieldScreen.findViewById(R.id.templayer_feildname)).setText(f[0]);
            ((EditText) fieldScreen.findViewById(R.id.templayer_feildalias)).setText(f[1]);
            if (f[2] != null) {
                click(fieldScreen.findViewById(R.id.templayer_feildtype));
                click(top(f[2]));
            }
            click(fieldScreen.findViewById(R.id.templayer_feild_add));
        }
        field.pause().stop().destroy();
        layer.resume();
        click(find(screen.getWindow().getDecorView(), "确定"));
        settle();
        layer.pause().stop().destroy();
        settle();
    }

    /** the screen of this class that the program started (skipping others, such as the licence screen), once started */
    static <T extends Activity> ActivityController<T> next(Class<T> type) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, started(type)).setup();
        settle();
        return controller;
    }

    /** the intent of the next screen of this class that the program starts */
    public static Intent started(Class<?> type) throws InterruptedException {
        ShadowApplication shadowApp = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        await("started: " + type.getName(), () -> {
            for (Intent i = shadowApp.getNextStartedActivity(); i != null; i = shadowApp.getNextStartedActivity()) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @SuppressWarnings("unchecked")
    static java.util.List<View> windows() throws Exception {
        Class<?> g = Class.forName("android.view.WindowManagerGlobal");
        java.lang.reflect.Field f = g.getDeclaredField("mViews");
        f.setAccessible(true);
        return (java.util.List<View>) f.get(g.getMethod("getInstance").invoke(null));
    }

    static View popupRoot() throws Exception {
        java.util.List<View> views = windows();
        return views.get(views.size() - 1);
    }

    /** the first shown view under root whose text (or description) is the given text, once it shows */
    public static View find(View v, String text) {
        View[] found = new View[1];
        try {
            await("a view \"" + text + "\"", () -> (found[0] = search(v, text)) != null);
        } catch (AssertionError | InterruptedException e) {
            throw new AssertionError("no view \"" + text + "\" in " + ProjectPage.texts(v));
        }
        return found[0];
    }

    /** the view showing the text in the topmost window that shows it (a popup or dialog over a screen), once it shows */
    public static View find(String text) {
        return inWindows(text, false);
    }

    /** the view showing the text in the topmost window (the dialog or popup that a step opened), once it shows */
    public static View top(String text) {
        return inWindows(text, true);
    }

    private static View inWindows(String text, boolean topOnly) {
        View[] found = new View[1];
        try {
            await("a view \"" + text + "\"", () -> {
                try {
                    java.util.List<View> roots = windows();
                    for (int i = roots.size() - 1; i >= (topOnly ? roots.size() - 1 : 0) && found[0] == null; i--) {
                        found[0] = search(roots.get(i), text);
                    }
                    return found[0] != null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            return found[0];
        } catch (AssertionError | InterruptedException e) {
            throw new AssertionError("no view \"" + text + "\" in " + (topOnly ? texts() : "any window"), e);
        }
    }

    private static String texts() {
        try {
            return ProjectPage.texts(popupRoot());
        } catch (Exception e) {
            return e.toString();
        }
    }

    private static View search(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()))
                || text.equals(String.valueOf(v.getContentDescription()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = search(((ViewGroup) v).getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** a tap: on the view or its first clickable parent, or on the list row that holds it */
    private static View lastTapped;

    public static void click(View v) throws Exception {
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View) {
            View parent = (View) target.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(target);
                list.performItemClick(target, pos, list.getItemIdAtPosition(pos));
                settle();
                return;
            }
            target = parent;
        }
        target = target.isClickable() ? target : v;
        // the app's click listeners let a second tap on the same view through only after a pause
        if (target == lastTapped) {
            Thread.sleep(DelayConfig.defaultDelay);
        }
        lastTapped = target;
        target.performClick();
        settle();
    }

    /** the main looper runs on until the condition that the next step needs holds, with a generous cap for a busy machine */
    public static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(120).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("not reached: " + what);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /**
     * the main looper runs on for a few seconds of the app's time, and on while the AsyncTask pool is busy; this lets
     * a step's work run, it waits for nothing in particular: what the next step needs is waited for with {@link #await}
     */
    public static void settle() throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor background = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 10 || (i < 100 && background.getActiveCount() + background.getQueue().size() > 0); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }
}
