package cn.dradavo.mapzone.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.config.APPConfigReflection;
import cn.dradavo.mapzone.helper2.ProjectOpener2;
import cn.dradavo.mapzone.service.LocationService;

import com.calvira.dradavo.util.MapSettings;
import com.draderio.layer.config.DataManager;
import com.lorvetec.api.NativeLibraries;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;
import com.lorvetec.api.spatialdatabase.mzDataSource;
import com.lorvetec.api.spatialdatabase.mzDatasetVector;
import com.lorvetec.api.spatialdatabase.mzFeature;
import com.lorvetec.api.spatialdatabase.mzFieldInfo;
import com.lorvetec.api.spatialdatabase.mzFieldInfos;
import com.lorvetec.api.spatialdatabase.mzProviderManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.session.SessionCache;

/**
 * The main screen as the start leaves it, behind the licence check: the device's grants, the app's configuration,
 * the location service bound, and a project 林场 in the data folder with a polygon layer 小班 of two squares.
 */
@Config(qualifiers = "w400dp-h800dp")
public abstract class MainScreenTestBase {
    protected Application application;
    protected ShadowApplication shadowApp;
    protected MainActivity main;

    @Before
    public void startMainScreen() throws Exception {
        application = RuntimeEnvironment.getApplication();
        shadowApp = Shadows.shadowOf(application);
        shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ComponentName location = new ComponentName(application, LocationService.class);
        shadowApp.setComponentNameAndServiceForBindService(location,
                Robolectric.buildService(LocationService.class).create().get().onBind(new Intent()));
        NativeLibraries.loadLibraries();
        new APPConfigReflection(application).reflectionConfig();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /** The opened project's session stays in the process's singletons: later tests start without it. */
    @After
    public void closeSession() throws Exception {
        Field session = SessionCache.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
        DataManager.getInstance().setSizeCalculator(null);
    }

    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    /** Writes the project 林场 into the data folder, as the project list finds it. */
    protected File makeProject() throws Exception {
        File dir = new File(MapSettings.getInstanceNoContext().getDataFolderPath(), "林场");
        dir.mkdirs();
        File zdb = new File(dir, "林场.zdb");
        mzDataSource source = mzProviderManager.createSqliteDataSource(12, zdb.getPath());
        source.create();
        mzFieldInfo name = new mzFieldInfo();
        name.setFieldName("MC");
        name.setFieldAliasName("名称");
        name.setFieldType(10);
        name.setFieldSize(50);
        mzFieldInfos fields = new mzFieldInfos();
        fields.addFieldInfo(name);
        mzDatasetVector layer = source.createDatasetVector(fields, "XB", "小班", 7, 4490, 2, 1);
        layer.addFeature(square(116.386, 39.903, "甲"));
        layer.addFeature(square(116.392, 39.903, "乙"));
        source.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(zdb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO FL_SYS_DATAREG(OBJECTID, I_VERSION, S_TABLEID, S_TABLENAME, S_TABLEALIASNAME) VALUES(1, 1, 'XB', 'XB', '小班')");
        db.execSQL("INSERT INTO FL_SYS_TABLE(I_VERSION, S_TABLEID, S_TABLEALIASNAME, I_TABLETYPE) VALUES(1, 'XB', '小班', 1)");
        db.close();
        FileOutputStream out = new FileOutputStream(new File(dir, "林场.mzmap"));
        out.write(("<Map name=\"林场\" srid=\"4490\" mapscale=\"20000\" centerx=\"116.391\" centery=\"39.905\">"
                + "<Layer name=\"小班\" srid=\"4490\"><DataSource><Parameter name=\"file\">林场.zdb</Parameter>"
                + "<Parameter name=\"type\">zdb</Parameter><Parameter name=\"table\">XB</Parameter></DataSource></Layer></Map>")
                .getBytes("UTF-8"));
        out.close();
        return dir;
    }

    private static mzFeature square(double x, double y, String name) {
        mzRing ring = new mzRing();
        ring.addPoint(x, y);
        ring.addPoint(x + 0.004, y);
        ring.addPoint(x + 0.004, y + 0.004);
        ring.addPoint(x, y + 0.004);
        mzPolygon polygon = new mzPolygon();
        polygon.addRing(ring);
        polygon.setSrid(4490);
        mzFeature feature = new mzFeature();
        feature.setGeometry(polygon);
        feature.setValueString("MC", name);
        return feature;
    }

    /** Opens the project as the project list does. */
    protected void openProject() throws Exception {
        ProjectOpener2.openProject(main, makeProject().getPath());
        for (int i = 0; i < 40 && !DataManager.getInstance().isProjectOpen(); i++) {
            settle();
        }
        settle();
    }

    /** A finger tap on the map at a map point. */
    protected void tapMap(double x, double y) throws Exception {
        PointF p = main.getMapControl().geoToScreen(new PointGeometry(SpatialReference.cgcs2000(), x, y));
        long t = SystemClock.uptimeMillis();
        main.getMapControl().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        main.getMapControl().onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        settle();
    }

    protected Fragment bottomBar() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_bottom_uni_tool_fragment);
    }

    protected static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next screen started from here, by class. */
    protected Intent nextStarted(Class<? extends Activity> cls) {
        Intent next = shadowApp.getNextStartedActivity();
        while (next != null && !cls.getName().equals(next.getComponent().getClassName())) {
            next = shadowApp.getNextStartedActivity();
        }
        return next;
    }
}
