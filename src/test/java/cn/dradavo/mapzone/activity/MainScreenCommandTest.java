package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.fragment.CoordinateLocationFragment;
import cn.dradavo.mapzone.fragment.RollingShutterFragment;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mzldtmodule.activity.LDTMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.dataset.geometry.PointGeometry;
import app.gps.GpsManager;

/** The main screen's commands (BaseMainActivity.broadcastAction) and its location view. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenCommandTest extends MainScreenTestBase {

    private static Location fix(double lon, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void locationFixIsOnTheMap() throws Exception {
        main.findViewById(R.id.btn_my_location_main_activity).performClick();
        assertEquals(null, main.getMapControl().getMyLocationGeoPoint());

        // the device's GNSS reports a fix to the app's location manager
        GpsManager.getInstance(main).onLocationChanged(fix(116.40, 39.91));
        settle();
        main.findViewById(R.id.btn_my_location_main_activity).performClick();
        PointGeometry centre = main.getMapControl().getCenterPoint();
        assertEquals(116.40, centre.getX(), 1e-6);
        assertEquals(39.91, centre.getY(), 1e-6);
    }

    @Test
    public void rollingShutterOpensItsPanel() throws Exception {
        tapMoreTool("卷帘");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_top_center_pager_main_activity)
                instanceof RollingShutterFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_top_center_pager_main_activity).getVisibility());
    }

    @Test
    public void exitCommandEndsMeasuringAndTheLdtScreenTakesOverTheState() throws Exception {
        tapMoreTool("测量");
        assertEquals(5, MainPageStateBiz.getInstance().getState());
        // 114, sent when the app exits from the settings (then the process ends, so the test sends it), returns to browsing
        // and closes the tool bar
        MapToolHelper.sendFlag114Broadcast(main);
        settle();
        assertEquals(0, MainPageStateBiz.getInstance().getState());
        assertEquals(null, bottomBar());

        // the LDT main screen opened after this one takes over the page state (one event bus registration)
        LDTMainActivity ldt = Robolectric.buildActivity(LDTMainActivity.class).setup().get();
        settle();
        assertTrue(MainPageStateBiz.getInstance().getActivity() == ldt);
        assertNotNull(ldt.getMapControl().getCurrentTool());
    }

    @Test
    public void backClosesTheCoordinatePanel() throws Exception {
        // 定位信息 opens the coordinate panel over the map; back returns to browsing and takes the panel away
        MapProjectFixture.tap(main.findViewById(R.id.btn_more_main_activity));
        MapProjectFixture.tap(topWindowText("更多"));
        ActivityController<MoreSettingsActivity> more =
                Robolectric.buildActivity(MoreSettingsActivity.class, MapProjectFixture.next(MoreSettingsActivity.class)).setup();
        settle();
        MapProjectFixture.tap(MapProjectFixture.withText(more.get().getWindow().getDecorView(), "定位信息"));
        // the tool finished the 更多 screen, which Android then ends
        assertTrue(more.get().isFinishing());
        more.pause().stop().destroy();
        NewProject.await("the coordinate panel", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.main_bottom_navigation_input) instanceof CoordinateLocationFragment);
        assertEquals(8, MainPageStateBiz.getInstance().getState());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals(0, MainPageStateBiz.getInstance().getState());
        assertEquals(null, main.getSupportFragmentManager().findFragmentById(R.id.main_bottom_navigation_input));
    }
}
