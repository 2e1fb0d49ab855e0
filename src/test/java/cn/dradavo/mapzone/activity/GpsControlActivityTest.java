/*
 * Checks that GpsControlActivity shows a fix that reaches LocationService. Before the activity
 * starts, the test grants fine location, registers a Robolectric-built service with
 * MapzoneApplication and sets SymbolStyles' display metrics, as the main screen would. The fix is
 * then handed to the service, and the main looper is idled so the screen's update runs before its
 * texts are compared.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import app.render.overlay.SymbolStyles;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The GNSS screen shows the fix that the device gives. */
@RunWith(RobolectricTestRunner.class)
public class GpsControlActivityTest {

    @Test
    public void satelliteScreenShowsTheFix() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the screen starts.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the main screen, which opens this screen, has bound the location service and shown the map
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        MapzoneApplication.getInstance().setLocationService(service);
        SymbolStyles.setDisplayMetrics(app.getResources().getDisplayMetrics());

        GpsControlActivity activity = Robolectric.buildActivity(GpsControlActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.3);
        fix.setLatitude(39.9);
        fix.setAltitude(52.5);
        // the GPS hands the device's fix to the location service
        service.onLocationUpdate(fix);
        // Idling the main looper runs the UI updates posted by the service before the texts are
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals("已定位", ((TextView) activity.findViewById(R.id.tv_gps_state)).getText().toString());
        // Longitude and latitude are shown with seven decimals, so 116.3 becomes "116.3000000".
        assertEquals("116.3000000", ((TextView) activity.findViewById(R.id.lon_text)).getText().toString());
        assertEquals("39.9000000", ((TextView) activity.findViewById(R.id.lat_text)).getText().toString());
        // Altitude is shown with three decimals, so 52.5 becomes "52.500".
        assertEquals("52.500", ((TextView) activity.findViewById(R.id.altitude_text)).getText().toString());
    }
}
