/*
 * Bound Android service that keeps location updates running and fans them out to registered
 * callbacks. On creation it enters the foreground on Android 8.0 and later, then starts the
 * GpsManager and registers itself as its listener. Provider, status, satellite and NMEA events are
 * forwarded directly to every callback in the list. Location updates are first copied, stamped
 * with local time and stored in CameraParams.lastLocation, then handed to the callbacks inside an
 * ImmediateTask. Clients reach the instance through LocalBinder, and a static ServiceConnection,
 * if set, receives the binder on each start command.
 */
package cn.dradavo.mapzone.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import cn.dradavo.mapzone.R;

import app.gps.GpsManager;

import com.calvira.dradavo.location.GpsListener;
import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.location.Marker;
import com.calvira.dradavo.error.ImmediateTask;

import java.util.ArrayList;

import main.com.mapzone_utils_camera.download.CameraParams;

// @Summary: 定位更新控制服务，可以在后台长期接收位置更新。
//           向此服务中注册listener，可以接收位置更新。
public class LocationService extends Service implements LocationCallback, GpsListener {
    /**
     * Static so it can be set before the service exists; onStartCommand hands it the binder on
     * Android 8.0 and later.
     */
    private static ServiceConnection serviceConnection = null;
    private final IBinder binder = new LocalBinder();
    private GpsManager locationManager;
    /**
     * addLocationListener keeps this list free of duplicates, and every forwarding method walks it
     * in insertion order.
     */
    private ArrayList<LocationCallback> listeners = new ArrayList<LocationCallback>();

    /**
     * 前台服务通知(适配8.0以上手机)
     */
    private void showForegroundNotification() {
        CharSequence name = getString(R.string.app_name) + "定位服务";
        // Channel "10000" is shared with TrackService; this method needs API 26, which onCreate
        // checks before calling it.
        NotificationChannel notificationChannel = new NotificationChannel("10000", name, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription("定位服务");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "10000");
        builder.setSmallIcon(R.drawable.ic_launcher);// 设置通知的图标
        builder.setContentTitle("定位服务");
        builder.setContentText("正在后台获取当前设备的位置。");
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel has to be registered before a notification on channel "10000" is shown.
        manager.createNotificationChannel(notificationChannel);
        Notification notification = builder.build();
        // Foreground id 2000 keeps the service alive while the app is in the background.
        startForeground(2000, notification);
    }

    @Override
    public void addLocationListener(LocationCallback listener) {
        if (listeners != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 开始定位
     */
    public void startLocating() {
        // The first call fetches the GpsManager singleton. Later calls stop it first, so start()
        // restarts it. This service is then added as its listener.
        if (locationManager == null) {
            locationManager = GpsManager.getInstance(this);
        } else {
            locationManager.stop();
        }
        locationManager.start();
        locationManager.addListener(this);
    }

    /**
     * Needs startLocating to have run first, which onCreate does; otherwise locationManager is
     * null.
     */
    public synchronized void resumeLocating() {
        locationManager.start();
    }

    public synchronized void ensureLocating() {
        // Restarts the manager only when it reports it is not running.
        if (!locationManager.isRunning()) {
            resumeLocating();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification();
        }

        // gps定位
        startLocating();
    }

    @Override
    public void onDestroy() {
        // Stops GPS updates. The callback list is left as it is.
        locationManager.removeUpdates();
        super.onDestroy();
    }

    @Override
    public void onProviderDisabled(String provider) {
        for (LocationCallback listener : listeners) {
            listener.onProviderDisabled(provider);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        for (LocationCallback listener : listeners) {
            listener.onProviderEnabled(provider);
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (serviceConnection != null) {
                // Passes a null component name; the connection gets this service's binder without
                // going through bindService.
                serviceConnection.onServiceConnected(null, binder);
            }
        }
        return result;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        for (LocationCallback listener : listeners) {
            listener.onStatusChanged(provider, status, extras);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onLocationUpdate(Location location) {
        // 复制位置对象，并在其附加信息中记录本地时间
        Location newLoc = new Location(location);
        // 本地时间
        Bundle extraBundle = newLoc.getExtras();
        // A copied location may carry no extras, so a new bundle is made before adding the stamp.
        if (extraBundle == null) {
            extraBundle = new Bundle();
        }
        // Device wall-clock time in milliseconds, kept apart from the fix's own timestamp.
        extraBundle.putLong("LOCAL_TIME", System.currentTimeMillis());
        newLoc.setExtras(extraBundle);

        // Only this stamped copy is published. Listeners below get fresh copies of the original
        // location, not of newLoc.
        CameraParams.lastLocation = newLoc;

        new ImmediateTask(this) {
            // 逐个通知监听者，每个监听者收到一个新的位置副本
            @Override
            public void performTask(Context template) throws Exception {
                for (LocationCallback listener : listeners) {
                    // Each listener gets its own copy, so one listener changing its Location
                    // cannot affect the others.
                    listener.onLocationUpdate(new Location(location));
                }
            }
        };
    }

    /**
     * Returns the GpsManager typed as Marker; it is null until startLocating runs.
     */
    public Marker getLocationManager() {
        return locationManager;
    }

    @Override
    public void onSatelliteUpdate(int inView, int inUse) {
        for (LocationCallback listener : listeners) {
            listener.onSatelliteUpdate(inView, inUse);
        }
    }

    @Override
    public void onNmeaReceived(long start, String tricks) {
        for (LocationCallback listener : listeners) {
            listener.onNmeaReceived(start, tricks);
        }
    }

    /**
     * Shared by all instances, since the field is static.
     */
    public static void setServiceConnection(ServiceConnection serviceConnection) {
        LocationService.serviceConnection = serviceConnection;
    }

    @Override
    public void removeLocationListener(LocationCallback listener) {
        if (listeners != null) {
            // The contains check makes removing an unregistered callback a no-op.
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Lets clients in the same process get the service object from the binder that onBind returns.
     */
    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public GpsStatus getStatus() {
        // Delegates to GpsManager, so startLocating must have run first.
        return locationManager.getGpsStatus();
    }

}
