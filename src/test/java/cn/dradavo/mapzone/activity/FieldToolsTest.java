/*
 * Drives the main screen, with a project open, through GNSS fixes and typed coordinates, using the
 * `main` activity that MainScreenTestBase provides. The fix helper passes each location straight
 * to GpsManager for that activity and then settles, so the fix has been handled before a test
 * asserts. The tests cover four behaviours: the GNSS correction taken from the map centre, fixes
 * ignored once the marker or the map view is detached, the altitude line of the coordinate
 * display, and moving the map to a typed longitude and latitude.
 */
package cn.dradavo.mapzone.activity;

import static cn.dradavo.mapzone.MapProjectFixture.device;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static cn.dradavo.mapzone.MapProjectFixture.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dataset.geometry.PointGeometry;
import app.gps.GpsManager;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.GPSLocationView;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/** On the main screen with a project open: GNSS correction and typed coordinates. */
@RunWith(RobolectricTestRunner.class)
public class FieldToolsTest extends MainScreenTestBase {

    /**
     * Timestamp of the last fix fed in; it starts at the test's start time and only grows, so each
     * fix is newer than the one before.
     */
    private long time = System.currentTimeMillis();

    /** The device's GNSS reports a fix to the app's location manager, two seconds after the last one. */
    private void fix(double lon, double lat) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(3);
        // The prefix compound assignment stores the new value before using it, so the first fix is
        // stamped start+2000 ms and the second start+4000 ms.
        location.setTime(time += 2000);
        // The fix goes directly into GpsManager's location callback, so no system location
        // provider is involved.
        GpsManager.getInstance(main).onLocationChanged(location);
        settle();
    }

    @Test
    public void gnssCorrectionMovesTheFixToTheMapCentre() throws Exception {
        PointGeometry centre = main.getMapControl().getCenterPoint();
        // The first fix lies 0.001 degrees west of the map centre; the correction chosen next is
        // taken from this gap.
        fix(centre.getX() - 0.001, centre.getY());
        tap(main.findViewById(R.id.btn_layers_main_activity));
        tap(withText(device.getLatestPopupWindow().getContentView(), "GNSS修正"));
        // the next fix, with the same drift: the GNSS marker on the map stands at the centre
        fix(centre.getX() - 0.001, centre.getY());
        PointGeometry marker = ((GPSLocationView) main.findViewById(R.id.gps_location_view_main_activity)).getGeoPoint();
        // The offset kept by GpsManager is cleared before the assertions, so a failed assertion
        // does not leave the correction applied in the tests that follow.
        GpsManager.getInstance(main).resetOffset();
        assertEquals(centre.getX(), marker.getX(), 1e-6);
        assertEquals(centre.getY(), marker.getY(), 1e-6);
    }

    @Test
    public void gnssMarkerTakesNoFixOnceOffTheScreen() throws Exception {
        GPSLocationView marker = main.findViewById(R.id.gps_location_view_main_activity);
        ((ViewGroup) marker.getParent()).removeView(marker);
        fix(116.4, 39.9);
        assertNull(marker.getGeoPoint());
    }

    @Test
    public void gpsPointToolTakesNoFixOnceTheMapIsOffTheScreen() throws Exception {
        MapControl map = main.getMapControl();
        ((ViewGroup) map.getParent()).removeView(map);
        fix(116.4, 39.9);
        // The point collector of a detached map must not finish on a fix.
        assertFalse(map.getPointCollector().isFinished());
    }

    @Test
    public void coordinateDisplaySettingShowsTheAltitude() throws Exception {
        fix(116.4, 39.9);
        tap(main.findViewById(R.id.coordinatesetting)); // the fix shown at the top: its display setting
        tap(topWindowText("海拔"));
        tap(topWindowText("确定"));
        // The display text changes only when a fix arrives, so a second fix is fed after the
        // setting is confirmed.
        fix(116.4, 39.9);
        String shown = ((TextView) main.findViewById(R.id.coordinatesetting)).getText().toString();
        assertTrue(shown, shown.contains("海  拔"));
    }

    @Test
    public void typedCoordinatesMoveTheMap() throws Exception {
        tapMoreTool("定位信息");
        // Selects the decimal-degree entry form, whose longitude and latitude fields are filled
        // next.
        tap(main.findViewById(R.id.coordinate_location_d));
        ((EditText) main.findViewById(R.id.et_coordinate_loacation_d_j)).setText("116.405");
        ((EditText) main.findViewById(R.id.et_coordinate_loacation_d_w)).setText("39.904");
        tap(main.findViewById(R.id.bt_location_cll));
        PointGeometry centre = main.getMapControl().getCenterPoint();
        // With a tolerance of 1e-6 degrees, the map centre must equal the typed values.
        assertEquals(116.405, centre.getX(), 1e-6);
        assertEquals(39.904, centre.getY(), 1e-6);
    }
}
