/*
 * A singleton wrapping the system GPS provider. start requests a fix every second on the main
 * looper; each fix is cached as lastLocation and forwarded to a snapshot of the registered
 * callbacks. It also keeps a static latitude/longitude offset, loaded from settings in the
 * constructor, saved whenever it changes, and added to the cached point by getCachedPoint.
 * setCorrectionTarget arms a one-shot correction: the target minus the current fix (or the next
 * one, if there is none yet) becomes the new offset.
 */
package app.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.location.Marker;
import com.calvira.dradavo.util.MapSettings;

import java.util.ArrayList;
import java.util.List;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;

/**
 * GPS定位：向系统定位服务请求位置，分发给监听者；并保存GNSS纠偏的经纬度偏移量
 */
public class GpsManager implements Marker, LocationListener {

    private static GpsManager instance;

    /** GNSS纠偏偏移量（度），加到定位结果上 */
    public static double offsetLat = 0;
    /**
     * Static, so code elsewhere can read the offset without the instance; creating the singleton
     * overwrites both values from settings.
     */
    public static double offsetLng = 0;

    private final Context context;
    private final LocationManager locationManager;
    private final List<LocationCallback> listeners = new ArrayList<>();
    /**
     * True only after a location request has succeeded.
     */
    private boolean running;
    private Location lastLocation;
    /**
     * A pending target in WGS84; while it is non-null, the next fix sets the offset.
     */
    private PointGeometry correctionTarget;

    public static synchronized GpsManager getInstance(Context context) {
        if (instance == null) {
            instance = new GpsManager(context.getApplicationContext() == null ? context : context.getApplicationContext());
        }
        return instance;
    }

    private GpsManager(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 纠偏量存于设置GPSOFFSET_LNG/GPSOFFSET_LAT（导航、采集GNSS点从设置读取），启动时取回
        offsetLng = Double.parseDouble(MapSettings.getInstanceNoContext().getStringOrDefault("GPSOFFSET_LNG", "0"));
        offsetLat = Double.parseDouble(MapSettings.getInstanceNoContext().getStringOrDefault("GPSOFFSET_LAT", "0"));
    }

    private static void saveOffset() {
        // When both offsets are zero, "0" is written for each.
        MapSettings.getInstanceNoContext().saveString("GPSOFFSET_LNG", hasOffset() ? String.valueOf(offsetLng) : "0");
        MapSettings.getInstanceNoContext().saveString("GPSOFFSET_LAT", hasOffset() ? String.valueOf(offsetLat) : "0");
    }

    public static boolean hasOffset() {
        return offsetLat != 0 || offsetLng != 0;
    }

    /**
     * 清除纠偏
     */
    public void resetOffset() {
        correctionTarget = null;
        offsetLat = 0;
        offsetLng = 0;
        saveOffset();
    }

    /**
     * 以目标点（地图中心）纠偏：当前（或下一次）定位与目标点的经纬度差作为偏移量
     */
    public void setCorrectionTarget(PointGeometry target) {
        // The target is converted to WGS84 (x longitude, y latitude) so it can be subtracted
        // directly from raw GPS coordinates.
        PointGeometry geo = new PointGeometry(SpatialReference.wgs84(), 0, 0);
        SpatialReference.transformPoint(target, geo);
        correctionTarget = geo;
        // With a cached fix the correction applies at once; otherwise it waits for
        // onLocationChanged.
        if (lastLocation != null) {
            applyCorrection(lastLocation);
        }
    }

    private void applyCorrection(Location location) {
        // Computed against the raw fix, so it replaces any earlier offset rather than adding to
        // it. For example, a target longitude of 116.40 and a fix of 116.39 give an offset of
        // 0.01.
        offsetLng = correctionTarget.getX() - location.getLongitude();
        offsetLat = correctionTarget.getY() - location.getLatitude();
        // Cleared so that each target corrects exactly once.
        correctionTarget = null;
        saveOffset();
    }

    @SuppressLint("MissingPermission")
    public synchronized void start() {
        // Repeated calls while running do nothing.
        if (running || locationManager == null) {
            return;
        }
        try {
            // Minimum interval of 1000 ms and minimum distance of 0 m, with callbacks delivered on
            // the main looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            running = true;
        } catch (SecurityException | IllegalArgumentException e) {
            running = false;
        }
    }

    /**
     * Same as start.
     */
    public void startGpsUpdates() {
        start();
    }

    public synchronized void stop() {
        removeUpdates();
    }

    public synchronized void removeUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        // Cleared even when there is no location manager.
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void addListener(LocationCallback callback) {
        synchronized (listeners) {
            // Null and duplicate callbacks are ignored.
            if (callback != null && !listeners.contains(callback)) {
                listeners.add(callback);
            }
        }
    }

    public void removeListener(LocationCallback callback) {
        synchronized (listeners) {
            listeners.remove(callback);
        }
    }

    public void addLocationCallback(LocationCallback callback) {
        addListener(callback);
    }

    public void removeLocationCallback(LocationCallback callback) {
        removeListener(callback);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * @return 最近一次定位的经纬度点（含纠偏），未定位时返回null
     */
    public PointGeometry getCachedPoint() {
        // Reads the field once, so a fix arriving in between cannot make the null check and the
        // use disagree.
        Location location = lastLocation;
        if (location == null) {
            return null;
        }
        // Adds the offset to the raw fix; lastLocation itself stays uncorrected.
        return new PointGeometry(SpatialReference.wgs84(), location.getLongitude() + offsetLng, location.getLatitude() + offsetLat);
    }

    @SuppressLint("MissingPermission")
    public GpsStatus getGpsStatus() {
        try {
            // Any failure here, including a missing permission, yields null.
            return locationManager == null ? null : locationManager.getGpsStatus(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A snapshot taken under the lock, so callbacks can register or unregister while being
     * notified.
     */
    private List<LocationCallback> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is cached before any correction, so a correction computed right now uses this
        // fix.
        lastLocation = location;
        if (correctionTarget != null) {
            applyCorrection(location);
        }
        for (LocationCallback callback : copyListeners()) {
            // Callbacks receive the raw Location without the offset; getCachedPoint gives the
            // corrected point.
            callback.onLocationUpdate(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        for (LocationCallback callback : copyListeners()) {
            callback.onStatusChanged(provider, status, extras);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        for (LocationCallback callback : copyListeners()) {
            callback.onProviderEnabled(provider);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        for (LocationCallback callback : copyListeners()) {
            callback.onProviderDisabled(provider);
        }
    }

    /**
     * Same as getLastLocation.
     */
    public Location getLocation() {
        return lastLocation;
    }
}
