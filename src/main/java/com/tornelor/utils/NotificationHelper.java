/*
 * Wraps one Android notification that is built at construction and reposted under a chosen id. The
 * constructor gets the notification service and, on API 26 and later, first registers a silent
 * default-importance channel and binds the builder to it. It then fills in ticker, title, text,
 * icon and auto-cancel. showNotification builds and posts the notification and remembers its id;
 * updateProgress and cancelNotification reuse that id, so showNotification has to be called before
 * them.
 */
package com.tornelor.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.tornelor.R;

public class NotificationHelper {

    @TargetApi(26)
    private void createChannel() {
        String channelId = "notify1";
        String channelName = "Channel1";

        // The channel id must equal the one passed to the builder in the constructor; on API 26
        // and later the channel's sound, lights and vibration settings apply to every notification
        // posted on it.
        channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null, null);
        channel.enableLights(true);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    private static final int smallIconRes = R.drawable.ic_notification;
    private NotificationManager manager;
    private boolean persistent = false;
    /**
     * -1 means nothing has been posted yet, which makes cancelNotification a no-op.
     */
    private int notificationId = -1;

    public Notification.Builder builder = null;
    private NotificationChannel channel;

    public NotificationHelper(Context context, String tickerText, String contentTitle, String contentText, PendingIntent contentIntent) {

        this.manager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
            builder = new Notification.Builder(context, "notify1");
        } else builder = new Notification.Builder(context);

        if (!TextUtils.isEmpty(tickerText))
            this.builder.setTicker(tickerText);
        if (!TextUtils.isEmpty(contentTitle))
            this.builder.setContentTitle(contentTitle);
        if (!TextUtils.isEmpty(contentText))
            this.builder.setContentText(contentText);
        this.builder.setAutoCancel(true);
        this.builder.setWhen(System.currentTimeMillis());
        // clearDefaults removes this vibration default again.
        this.builder.setDefaults(Notification.DEFAULT_VIBRATE);
        this.builder.setSmallIcon(smallIconRes);

        if (contentIntent != null)
            this.builder.setContentIntent(contentIntent);
    }

    @TargetApi(16)
    public NotificationHelper showNotification(int id) {
        android.app.Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            notification = this.builder.build();
        } else
            notification = this.builder.getNotification();
        // A persistent notification cannot be swiped away and is shown as ongoing.
        if (persistent)
            notification.flags |= android.app.Notification.FLAG_NO_CLEAR | android.app.Notification.FLAG_ONGOING_EVENT;
        this.manager.notify(id, notification);
        notificationId = id;

        return this;
    }

    public void clearDefaults() {
        this.builder.setDefaults(0);
    }

    public NotificationHelper setPersistent(boolean b) {
        this.persistent = b;
        return this;
    }

    public void updateProgress(long max, long progress) {

        // A max of -1 marks an unknown total, so only the raw progress count is shown, with a
        // placeholder and no bar.
        if (max == -1) {
            this.builder.setContentText("下载进度：" + progress + "/计算中……");
            showNotification(notificationId);
        } else {
            // Progress is scaled to tenths of a percent so the bar has 1000 steps: progress 250 of
            // max 400 gives 625, a bar at 625/1000 and the label 62.5%.
            double percent = (progress * 1000d) / (double) max;
            percent = Math.round(percent);
            this.builder.setProgress(1000, (int) percent, false);
            this.builder.setContentText("下载进度：" + Double.toString(percent / 10) + "%");
            showNotification(notificationId);
        }
    }


    public void cancelNotification() {
        if (notificationId == -1)
            return;
        // For a persistent notification, every notification posted through this manager is
        // removed, not only this id.
        if (persistent)
            this.manager.cancelAll();
        else this.manager.cancel(notificationId);

    }

    public void setContentActivity(Context context,
                                   Class<? extends Activity> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // The request code is fixed at 1 for any activity, and FLAG_ONE_SHOT lets the intent be
        // sent only once.
        PendingIntent activity = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_ONE_SHOT
                        | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(activity);
    }

    public void setAutoCancel(boolean b) {
        builder.setAutoCancel(b);
    }

}
