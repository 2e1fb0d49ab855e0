/*
 * Records a GPS track while showing a notification with elapsed time and distance. onCreate,
 * inside an ImmediateTask, enters the foreground on Android 8.0 and later, turns the map's track
 * yellow and posts a custom notification with id 1222. onStartCommand registers with GpsManager,
 * starts a one-second timer and opens a track in the TrackPointRecorder singleton. While a track
 * is open, each location goes to the recorder, and any accepted point is stored and the map
 * reloaded. Timer ticks reach refreshHandler, which rewrites the notification text; stopTracking,
 * run on destroy, closes the track, unregisters and cancels the timer.
 */
package cn.dradavo.mapzone.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.TrackRecordActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.SafeHandler;
import com.calvira.dradavo.util.MzLog;

import app.gps.GpsManager;
import app.track.TrackPoint;
import app.track.TrackPointRecorder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

//@Summary: 轨迹通知栏
public class TrackService extends Service implements LocationCallback {
    /**
     * Set to this service when the onCreate task runs.
     */
    public static TrackService instance = null;
    private final IBinder binder = new LocalBinder();
    /**
     * Epoch milliseconds taken from the track name by parseTrackTime; elapsed time is measured
     * from it.
     */
    private long trackStartTime;
    private GpsManager locationManager;
    /**
     * Non-null only between onStartCommand and stopTracking; onLocationUpdate records only while
     * it is set.
     */
    private TrackPointRecorder trackRecorder;
    private NotificationManager notificationManager;
    /**
     * Null until showTrackNotification runs; the handler skips refreshing until then.
     */
    private RemoteViews remoteViews;
    private Timer timer;
    @SuppressLint("HandlerLeak")
    private SafeHandler refreshHandler = new SafeHandler(this) {
        @Override
        public void handleMessageTry(Message msg) throws Exception {
            addMessage("刷新轨迹通知栏");
            // For example, a start 90,500 ms ago is shown as "00:01:30".
            long pastTime = System.currentTimeMillis() - trackStartTime;
            if (remoteViews != null) {
                remoteViews.setTextViewText(R.id.notification_bar_detail_track_time, formatDuration(pastTime));
                // Reads the distance from the recorder singleton rather than the trackRecorder
                // field.
                remoteViews.setTextViewText(R.id.notification_bar_detail_track_distances, TrackPointRecorder.getInstance().getDistanceText());
                Notification notification;
                // Both branches build the notification; only the newer one sets a priority.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    notification = notificationBuilder.build();
                } else {
                    notification = notificationBuilder.build();
                }
                // Reusing id 1222 replaces the notification in place instead of adding a new one.
                notificationManager.notify(1222, notification);
            }
        }
    };
    /**
     * Created in showTrackNotification and rebuilt by the handler on every tick.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        new ImmediateTask(this) {
            @Override
            public void performTask(Context template) throws Exception {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createForegroundNotification();
                }

                // The track color is only set when a map and its GeoMap exist.
                MapControl control = MapzoneApplication.getInstance().getMapControl();
                if (control != null && control.getGeoMap() != null) {
                    control.getGeoMap().setTrackColor(Color.YELLOW);
                }

                // Must be assigned before showTrackNotification, which posts through it.
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                instance = TrackService.this;
                showTrackNotification();
            }
        };
    }

    @Override
    public void onDestroy() {
        stopTracking();
        // Removes the track notification, which is separate from the foreground one.
        notificationManager.cancel(1222);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // gps定位轨迹监听
        startTracking();
        trackRecorder = TrackPointRecorder.getInstance();
        trackRecorder.openTrack();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * 显示轨迹通知
     */
    private void showTrackNotification() {
        // Starts with zero time and distance until the first timer tick.
        remoteViews = new RemoteViews(getPackageName(),
                R.layout.track_notification_bar);
        remoteViews.setTextViewText(
                R.id.notification_bar_detail_track_time,
                "0分钟");
        remoteViews.setTextViewText(R.id.notification_bar_detail_track_distances, "0公里");
        Intent intent = new Intent(this, TrackRecordActivity.class);
        intent.setAction("OPEN_FROM_NOTICE_BAR");
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 1.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses channel "10000", which createForegroundNotification registers earlier in
            // onCreate on these versions.
            notificationBuilder = new NotificationCompat.Builder(this, "10000");
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContent(remoteViews);
        notificationBuilder.setTicker("轨迹通知栏启动");
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notification = notificationBuilder.build();
        } else {
            notification = notificationBuilder.build();
        }
        notificationManager.notify(1222,
                notification);
    }

    /**
     * 前台服务通知(适配8.0以上手机)
     */
    private void createForegroundNotification() {
        CharSequence name = getString(R.string.app_name) + "轨迹服务";
        NotificationChannel notificationChannel = new NotificationChannel("10000", name, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription("轨迹服务");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "10000");
        builder.setSmallIcon(R.drawable.ic_launcher);// 设置通知的图标
        builder.setContentTitle("轨迹服务");
        builder.setContentText("轨迹服务");
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
        Notification notification = builder.build();
        // Id 20020 differs from 1222, so the foreground notice and the track notification appear
        // separately.
        startForeground(20020, notification);
    }

    /**
     * 开始计时
     */
    private void startTimer() {
        // Cancels any earlier timer so only one timer ever refreshes the notification.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The name is read before onStartCommand calls openTrack. An empty name or "0" falls back
        // to the current time.
        trackStartTime = parseTrackTime(TrackPointRecorder.getInstance()
                .getTrackName());
        timer = new Timer();
        // First tick after 1 s, then one every 1 s.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshHandler.sendEmptyMessage(1);
            }
        }, 1000, 1000);
    }

    // ==================================================
    // ========== recording ==========
    /**
     * 记录轨迹 轨迹与gps监听捆绑
     */
    public void startTracking() {
        // The manager is fetched and started only once. Later calls just re-add this service as a
        // listener and restart the timer.
        if (locationManager == null) {
            locationManager = GpsManager.getInstance(this);
            locationManager.start();
        }

        locationManager.addListener(this);
        startTimer();
    }

    public void stopTracking() {
        // Nulling the field makes onLocationUpdate ignore later fixes. GpsManager itself keeps
        // running.
        if (trackRecorder != null) {
            trackRecorder.closeTrack();
            trackRecorder = null;
        }
        if (locationManager != null) {
            locationManager.removeListener(this);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // 只在录制状态下才处理新的数据
    @Override
    public void onLocationUpdate(Location location) {
        if (trackRecorder != null) {
            MzLog.logDebug("TrackService，轨迹记录中");
            // A null result means the location gave no point to store; lastMessage is logged with
            // it.
            TrackPoint pointTrack = trackRecorder.recordLocation(location);
            // 输出相关信息到logcat
            Log.i("LOG_TAG",
                    "x=" + location.getLongitude() + ", y="
                            + location.getLatitude() + ", point is discard:"
                            + trackRecorder.lastMessage.toString());
            // 记进轨迹库
            if (pointTrack != null) {
                // The point is stored first, then the map is reloaded so the new point shows.
                trackRecorder.storePoint(pointTrack);
                MapzoneApplication.getInstance().getMapControl()
                        .reloadGeoMap();
            }
        }
    }

    // 轨迹时间
    private long parseTrackTime(String trackName) {
        // An empty name or "0" means the track time is now.
        if (TextUtils.isEmpty(trackName) || trackName.equals("0")) {
            return System.currentTimeMillis();
        }
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // Names with '-' use the dashed pattern and others the compact one, both read in the
        // default time zone.
        if (trackName.contains("-")) {
            formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        }
        long currentTime = 0L;
        try {
            currentTime = formatter.parse(trackName).getTime();
        } catch (ParseException e) {
            Log.e("TrackService", "ParseException:" + e.getMessage());
        }
        return currentTime;
    }

    /**
     * 格式化毫秒数为 HH:MM:SS 形式的字符串
     *
     * @param millisecond 毫秒数
     * @return HH:MM:SS
     */
    public String formatDuration(long millisecond) {
        StringBuffer sb = new StringBuffer();
        // Uses integer division, and hours are not capped at 24; for example, 3,725,000 ms gives 1
        // h, 2 min and 5 s, shown as "01:02:05".
        int hour = (int) Math.floor(millisecond / 3600 / 1000);
        long minute = (millisecond % (1000 * 60 * 60)) / (1000 * 60);
        long second = (millisecond % (1000 * 60)) / (1000);
        if (hour < 10) {
            sb.append("0");
        }
        sb.append(hour);
        sb.append(":");

        if (minute < 10) {
            sb.append("0");
        }
        sb.append(minute);
        sb.append(":");

        if (second < 10) {
            sb.append("0");
        }
        sb.append(second);
        return sb.toString();
    }

    /**
     * Provider, status, satellite and NMEA events play no part in recording.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onSatelliteUpdate(int inView, int inUse) {
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
    }

    /**
     * Has no methods, so the binder from onBind gives clients no way to reach the service.
     */
    public class LocalBinder extends Binder {
    }

}
