package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.config.APPConfigReflection;
import cn.dradavo.mapzone.helper2.ProjectOpener2;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.session.SessionCache;

/**
 * The main screen as the start leaves it, behind the licence check: the device's grants, the app's configuration,
 * the location service bound, and a project 林场 in the data folder with a polygon layer 小班 of two squares.
 */
public abstract class MainScreenTestBase {
    protected Application application;
    protected ShadowApplication shadowApp;
    protected MainActivity main;

    @Before
    public void startMainScreen() throws Exception {
        application = RuntimeEnvironment.getApplication();
        shadowApp = Shadows.shadowOf(application);
        NativeLibraries.loadLibraries();
        new APPConfigReflection(application).reflectionConfig();
        main = NewProject.startMain().get();
    }

    /** The opened project stays in the process's singletons: later tests start without it. */
    @After
    public void closeProject() throws Exception {
        DataManager.getInstance().close();
        Field session = SessionCache.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
        DataManager.getInstance().setSizeCalculator(null);
        TestSettings.fresh(application);
    }

    protected static void settle() throws InterruptedException {
        NewProject.settle();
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

    /** The topmost window that shows a text (a popup over the main screen). */
    @SuppressWarnings("unchecked")
    protected static View topWindowText(String text) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findText(roots.get(i), text);
            if (found != null) {
                return found;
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
