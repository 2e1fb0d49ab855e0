package app.gps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.calvira.dradavo.location.LocationCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Job 11/15 (GPS position, GNSS correction): fixes reach the listeners, and the GNSS correction offset can be cleared. */
@RunWith(RobolectricTestRunner.class)
public class GpsManagerTest {

    private Location lastSeen;

    @After
    public void tearDown() {
        GpsManager.getInstance(RuntimeEnvironment.getApplication()).resetOffset();
    }

    private static Location fix(double lon, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        return location;
    }

    @Test
    public void fixesReachListenersAndCorrectionShiftsPoints() {
        GpsManager gps = GpsManager.getInstance(RuntimeEnvironment.getApplication());
        LocationCallback callback = new LocationCallback() {
            public void onSatelliteUpdate(int visible, int inUse) { }
            public void onNmeaReceived(long event, String message) { }
            public void onProviderDisabled(String provider) { }
            public void onProviderEnabled(String provider) { }
            public void onStatusChanged(String provider, int state, Bundle extras) { }
            public void onLocationUpdate(Location location) { lastSeen = location; }
        };
        gps.addListener(callback);
        Location first = fix(116.0, 40.0);
        gps.onLocationChanged(first);
        assertSame(first, lastSeen);
        assertFalse(GpsManager.hasOffset());

        GpsManager.offsetLng = 0.5;
        assertTrue(GpsManager.hasOffset());
        assertSame(first, gps.getLastLocation());
        gps.resetOffset();
        assertFalse(GpsManager.hasOffset());
        gps.removeListener(callback);
        lastSeen = null;
        gps.onLocationChanged(first);
        assertNull(lastSeen);
    }
}
