/*
 * Wraps a Notification.Builder to post and refresh one download notification with a percentage
 * bar. The constructor fills the builder, creating a channel first on Android O and later. show
 * builds and posts the notification under an id it then stores. updateProgress, silence and
 * setAutoCancel change the builder, and only updateProgress reposts it, under the id stored by the
 * last show, so show must run before updates reach the intended notification.
 */
package cn.dradavo.mapzone.download.task;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.dradavo.mapzone.R;

import java.text.DecimalFormat;

public class DownloadNotification {
    private NotificationManager manager;
    private Notification.Builder builder = null;
    private NotificationChannel channel;
    /**
     * Stays -1 until show is first called, and updateProgress posts under whatever id is stored
     * here.
     */
    private int notifyId = -1;
    private final DecimalFormat percentFormat = new DecimalFormat("#0.00");
    /**
     * When true, show adds the no-clear and ongoing flags to every notification it builds.
     */
    private boolean ongoing = false;


    public DownloadNotification(Context context, String ticker, String title, String text,
            PendingIntent pendingIntent) {

        manager = (NotificationManager) context.getSystemService(
                context.NOTIFICATION_SERVICE);

        // Build notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs after manager is assigned, because createChannel registers the channel through
            // it, and before the builder that names the channel.
            createChannel();
            builder = new Notification.Builder(context,"notify1");
        }else {
            builder = new Notification.Builder(context);
        }

        if (!TextUtils.isEmpty(ticker)) {
            builder.setTicker(ticker);
        }

        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }

        if (!TextUtils.isEmpty(text)) {
            builder.setContentText(text);
        }

        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_VIBRATE);

        builder.setSmallIcon(R.drawable.ic_launcher);

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

    }

    /**
     * Registers channel notify1 at default importance with no sound, vibration off and lights on.
     * On Android O and later, these channel settings rather than the builder's vibrate default
     * decide what the user gets.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(){
        channel = new NotificationChannel("notify1","Channel1",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null,null);//设置声音文件
        channel.enableLights(true);//闪光
        channel.enableVibration(false);//震动
        manager.createNotificationChannel(channel);//创建渠道
    }

    /**
     * Uses build() on Jelly Bean and later and getNotification() before it, then posts and records
     * notifyId. Returns this for chaining.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public DownloadNotification show(int notifyId) {
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        if (ongoing) {
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        }

        manager.notify(notifyId, notification);
        this.notifyId = notifyId;

        return this;
    }

    public DownloadNotification setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
        return this;
    }

    public void updateProgress(long totalSize, long progress) {
        // A totalSize of -1 marks an unknown total, so only the raw count is shown and no bar is
        // set.
        if (totalSize == -1) {
            builder.setContentText("下载进度：" + progress + "/计算中……");
            show(notifyId);
            return;
        }
        // Keeps the percent in hundredths through long division, which already truncates. Progress
        // 1234 of 5000 gives 12340000 / 5000 = 2468, a bar at 2468 of 10000 and the text 24.68%. A
        // totalSize of 0 throws ArithmeticException.
        double percent = Math.round(progress * 10000 / totalSize);

        this.builder.setProgress(10000, (int) percent, false);

        double result = percent / 100;
        builder.setContentText("下载进度：" + this.percentFormat.format(result) + "%");
        show(this.notifyId);
    }

    public void silence() {
        // Clears the vibrate default, taking effect at the next show or updateProgress.
        builder.setDefaults(0);
    }

    public void setAutoCancel(boolean cancel) {
        builder.setAutoCancel(cancel);
    }

}
