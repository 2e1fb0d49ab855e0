package cn.dradavo.mapzone.activity;

import static cn.dradavo.mapzone.MapProjectFixture.device;
import static cn.dradavo.mapzone.MapProjectFixture.popupItem;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static cn.dradavo.mapzone.MapProjectFixture.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.service.TrackService;
import cn.dradavo.mapzone.view.TrackInfoWindow;

import com.calvira.dradavo.track.TrackManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import app.dataset.geometry.PointGeometry;
import app.gps.GpsManager;

/** Jobs 25 to 28 on the main screen with a project open: GNSS correction, coordinates, navigation and tracks. */
@RunWith(RobolectricTestRunner.class)
public class FieldToolsTest extends MainScreenTestBase {

    private long time = System.currentTimeMillis();

    /** The device's GNSS reports a fix to the app's location manager, two seconds after the last one. */
    private void fix(double lon, double lat) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(3);
        location.setTime(time += 2000);
        GpsManager.getInstance(main).onLocationChanged(location);
        settle();
    }

    @Test
    public void gnssCorrectionMovesTheFixToTheMapCentre() throws Exception {
        PointGeometry centre = main.getMapControl().getCenterPoint();
        fix(centre.getX() - 0.001, centre.getY());
        tap(main.findViewById(R.id.btn_layers_main_activity));
        tap(withText(device.getLatestPopupWindow().getContentView(), "GNSS修正"));
        PointGeometry corrected = GpsManager.getInstance(main).getCachedPoint();
        assertEquals(centre.getX(), corrected.getX(), 1e-6);
        assertEquals(centre.getY(), corrected.getY(), 1e-6);
        GpsManager.getInstance(main).resetOffset();
    }

    @Test
    public void typedCoordinatesMoveTheMap() throws Exception {
        MapToolHelper.startCoordinateLocation(main); // More 定位信息
        settle();
        tap(main.findViewById(R.id.coordinate_location_d));
        ((EditText) main.findViewById(R.id.et_coordinate_loacation_d_j)).setText("116.405");
        ((EditText) main.findViewById(R.id.et_coordinate_loacation_d_w)).setText("39.904");
        tap(main.findViewById(R.id.bt_location_cll));
        PointGeometry centre = main.getMapControl().getCenterPoint();
        assertEquals(116.405, centre.getX(), 1e-6);
        assertEquals(39.904, centre.getY(), 1e-6);
    }

    @Test
    public void navigationShowsDistanceAndBearing() throws Exception {
        PointGeometry centre = main.getMapControl().getCenterPoint();
        fix(centre.getX() - 0.001, centre.getY() - 0.001);
        MapToolHelper.startNavigationFromMap(main); // More 导航: to the map centre
        settle();
        tap(topWindowText("开始导航"));
        View info = TrackInfoWindow.getInstance().getRootView();
        assertTrue(TrackInfoWindow.getInstance().isShowing());
        assertTrue(((TextView) info.findViewById(R.id.navigation_distance)).getText().toString().matches("全程:1\\d\\d(\\.\\d+)?米"));
        assertTrue(((TextView) info.findViewById(R.id.navigation_distancet)).getText().toString().startsWith("目标方位:北偏东"));
    }

    @Test
    public void trackIsRecordedStoppedListedAndExported() throws Exception {
        tap(main.findViewById(R.id.btn_track_main_activity));
        // Android runs the track service that the window starts
        Intent start = device.getNextStartedService();
        while (!TrackService.class.getName().equals(start.getComponent().getClassName())) {
            start = device.getNextStartedService();
        }
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 5; i++) {
            fix(116.40 + i * 0.0002, 39.91 + i * 0.0002);
        }
        View stop = withText(TrackInfoWindow.getInstance().getRootView(), "结束轨迹");
        stop.performClick();
        service.destroy(); // Android ends the stopped service at once
        settle();

        TrackRecordActivity tracks = Robolectric.buildActivity(TrackRecordActivity.class).setup().get();
        settle();
        ListView list = tracks.findViewById(R.id.history_track_listview);
        assertEquals(1, list.getAdapter().getCount());
        tap(menuIcon(tracks.getWindow().getDecorView()));
        popupItem("批 量 导 出");
        tap(list.getChildAt(0));
        tap(withText(tracks.getWindow().getDecorView(), "导出"));
        File[] gpx = new File(Environment.getExternalStorageDirectory(), MapSourceConfig.appName + "/GPX/").listFiles((d, n) -> n.endsWith(".gpx"));
        assertEquals(1, gpx.length);
        assertEquals(5, new String(Files.readAllBytes(gpx[0].toPath()), "UTF-8").split("<trkpt").length - 1);
    }

    /** Tracks and navigation leave the process's track database open: the next test starts as in a new process. */
    @After
    public void closeTrackDatabase() {
        TrackManager.getDatabase().close();
    }

    /** The title bar's icon (the "more" menu of a screen). */
    private static View menuIcon(View v) {
        if (v instanceof ImageButton && v.getTag() != null && v.getTag().getClass().getSimpleName().equals("ViewItem")) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = menuIcon(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
