package cn.dradavo.mapzone.activity;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;

import org.junit.Before;
import org.junit.Rule;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;

/** The main screen after the start, with the project of {@link MapProjectFixture} open (squares 001-003 of XB). */
public abstract class MainScreenTestBase {
    @Rule
    public MapProjectFixture project = new MapProjectFixture();
    protected MainActivity main;

    @Before
    public void openProject() throws Exception {
        main = project.open();
    }

    protected static void settle() throws InterruptedException {
        MapProjectFixture.settle();
    }

    /** The user zooms in to a map point and taps it. */
    protected void tapMap(double x, double y) throws Exception {
        tapMap(main, x, y);
    }

    static void tapMap(MainActivity main, double x, double y) throws Exception {
        main.getMapControl().getGeoMap().translate(x, y);
        main.getMapControl().setMapScale(20000);
        settle();
        tapShown(main, x, y);
    }

    /** The user taps a map point where the map shows it now. */
    static void tapShown(MainActivity main, double x, double y) throws Exception {
        PointF p = main.getMapControl().geoToScreen(new PointGeometry(SpatialReference.cgcs2000(), x, y));
        long t = SystemClock.uptimeMillis();
        main.getMapControl().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        main.getMapControl().onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        settle();
    }

    protected Fragment bottomBar() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_bottom_uni_tool_fragment);
    }

    /** The user opens 更多 → 更多 from the main screen's more button and taps a tool in its grid. */
    protected void tapMoreTool(String tool) throws InterruptedException {
        MapProjectFixture.tap(main.findViewById(R.id.btn_more_main_activity));
        MapProjectFixture.tap(topWindowText("更多"));
        MoreSettingsActivity more = MapProjectFixture.start(MoreSettingsActivity.class);
        MapProjectFixture.tap(MapProjectFixture.withText(more.getWindow().getDecorView(), tool));
    }

    /** The view showing a text in the topmost window that has it (a popup over the main screen), once it shows. */
    protected static View topWindowText(String text) {
        return NewProject.find(text);
    }
}
