/*
 * Runs as a service that waits for an acceptable location fix and hands it to UpdateManager.
 * onStartCommand attaches the service to the shared GpsLocationProvider. Each fix inside a
 * latitude/longitude box, slower than 40 m/s and more accurate than 400 m, is stored and saved to
 * MapSettings as "longitude:latitude", and handler message 1 is scheduled five seconds later.
 * Message 1 is also sent two minutes after onCreate, so UpdateManager still hears back when no fix
 * passes. The first message to run detaches from the provider, sets locationReady and reports
 * lastLocation, which is null if no fix passed.
 */
package com.dradavo.update.grauscaleupdate;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dradavo.update.R;
import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.util.MapSettings;

public class UpdateLocationService extends Service implements LocationCallback {
    private final IBinder binder = new LocalBinder();
    public Location lastLocation;
    private GpsLocationProvider gpsProvider;
    /**
     * Set by the first handled message. Afterwards onLocationUpdate returns at once and later
     * messages report nothing.
     */
    private boolean locationReady = false;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("GrayscaleUpdateManger", "onCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        // Fallback: after 120000 ms (two minutes) the handler reports whatever lastLocation holds,
        // even null.
        handler.sendEmptyMessageDelayed(1, 120000);
    }

    @Override
    public void onDestroy() {
        // Drops the pending timeout and any queued messages so none reaches UpdateManager after
        // the service is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onLocationUpdate(Location location) {
        if (locationReady) {
            return;
        }
        Log.e("GrayscaleUpdateManger", "location: " + location.getLongitude() + "    " + location.getLatitude() + "   " + location.getProvider());
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        Log.e("GrayscaleUpdateManger", "location: " + longitude + "    " + latitude + "   " + location.getProvider());
        if (!isWithinChina(longitude, latitude)) {
            return;
        }
        float speed = location.getSpeed();
        float accurancy = location.getAccuracy();
        Log.e("GrayscaleUpdateManger", "speed: " + speed + "    accuracy" + accurancy);

        // getSpeed is in metres per second, so fixes at 40 (144 km/h) and above are skipped, and
        // so are negative speeds.
        if (speed >= 40 || speed < 0) {
            return;
        }

        // Accuracy is a radius in metres; fixes of 400 m or worse are skipped.
        if (accurancy >= 400) {
            return;
        }

        Log.e("GrayscaleUpdateManger", "locations.add(location): " + longitude + "    " + latitude + "   " + location.getProvider());
        // Each accepted fix overwrites lastLocation and queues another message. The fix reported
        // is the latest one accepted before the first message runs.
        this.lastLocation = location;
        String locationInfo = location.getLongitude() + ":" + location.getLatitude();
        MapSettings.getInstanceNoContext().saveString(UpdateConstants.TYPE_UPDATE_LOCATION, locationInfo);
        handler.sendEmptyMessageDelayed(1, 5000);
    }

    /**
     * Uses the Looper of the thread that created the service. Detaching clears every listener of
     * the shared provider, not only this service.
     */
    public Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            Log.e("GrayscaleUpdateManger", "handleMessage");
            if (null != gpsProvider) {
                gpsProvider.clearListeners();
                gpsProvider.stopUpdates();
                gpsProvider = null;
            }
            if (locationReady) {
                return;
            }
            locationReady = true;
            if (lastLocation != null) {
                UpdateManager.getInstance().onLocationChanged(lastLocation);
            } else {
                UpdateManager.getInstance().onLocationChanged((Location) null);
            }
        }
    };

    /**
     * A plain rectangle test with inclusive bounds. Longitude 116.4 with latitude 39.9 passes,
     * while longitude 2.35 fails whatever the latitude.
     */
    private boolean isWithinChina(double longitude, double latitude) {
        // 中国的经纬度范围大致为：经度73.635679～135.744953，纬度4.021766～53.684336
        double minLongitude = 73.635679;
        double maxLongitude = 135.744953;
        double minLatitude = 4.021766;
        double maxLatitude = 53.684336;

        return longitude >= minLongitude && longitude <= maxLongitude &&
                latitude >= minLatitude && latitude <= maxLatitude;
    }

    @Override
    public void onSatelliteUpdate(int allCount, int fixCount) {

    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e("GrayscaleUpdateManger", "onProviderEnabled: ");
        // Re-runs provider start. addListener ignores the duplicate registration, so the service
        // is not notified twice.
        startLocationUpdates();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.e("GPSstatus", "onProviderDisabled: ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command calls startLocationUpdates again, and the return value is Service's
        // default.
        Log.e("GrayscaleUpdateManger", "onStartCommand");
        //        启动定位更新
        startLocationUpdates();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 启动前台服务，并更新通知
     */
    private void startForegroundNotification() {
        // Creates a silent, minimum-importance channel and starts the foreground notification with
        // id 7000. NotificationChannel exists only from Android 8.0 (O), which the caller and this
        // method both check.
        Log.e("GrayscaleUpdateManger", "setForegroundService");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel("update", getString(R.string.app_name) + "更新服务",
                    NotificationManager.IMPORTANCE_MIN);
            channel.setSound(null, null);
            channel.enableLights(true);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "update");
            builder.setVibrate(null);
            builder.setVibrate(new long[]{0});
            builder.setSound((Uri) null);
            builder.setLights(0, 0, 0);
            Notification notification = builder.build();
            startForeground(7000, notification);
        }
        Log.e("GrayscaleUpdateManger", "startForeground");
    }

    /**
     * A provider is fetched only when none is held, but start runs on every call. The service is
     * then added as a listener, which does nothing if it is already present.
     */
    public void startLocationUpdates() {
        if (gpsProvider == null) {
            Log.e("GrayscaleUpdateManger", "gpsLocationProvider null");
            gpsProvider = GpsLocationProvider.getInstance(this);
            gpsProvider.start();
        } else {
            gpsProvider.start();
        }
        gpsProvider.addListener(this);
        Log.e("GrayscaleUpdateManger", "initLocation");
    }

    /**
     * Adds nothing to Binder, so a bound client gets a handle but no service methods through it.
     */
    public class LocalBinder extends Binder {

    }
}
