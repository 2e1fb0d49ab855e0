/*
 * Runs offline-imagery downloads as a started service. An intent carries a task id and an action
 * code: code 2 counts tiles first, code 0 starts the download, and code 1 stops it. For a new
 * task, startTileCounting hands the task to TileDownloader, and its progress callback stores the
 * total tile count, saves the task and calls startDownload. startDownload builds a tracker, a task
 * database and a tile queue, then runs a reset job, a dispatch worker and one download worker on a
 * two-thread pool. currentTask, the pool, the wake lock and the HTTP client are shared service
 * state, and stopDownload clears them apart from the client.
 */
package cn.dradavo.mapzone.offline.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.download.OfflineDownloadManager;
import cn.dradavo.mapzone.download.db.ProgressCallback;
import cn.dradavo.mapzone.download.task.DownloadTask;
import cn.dradavo.mapzone.download.task.TileQueue;
import cn.dradavo.mapzone.wiget.offline.ui.OfflineMapActivity;

import com.calvira.dradavo.error.ImmediateTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

public class DownloadService extends Service {
    /**
     * The factory is static, so the thread numbers keep counting across every pool this class
     * creates.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable runnable) {
            return new Thread(runnable, "离线影像 #"
                    + threadCounter.getAndIncrement());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started through intents, never bound.
        return null;
    }

    private PowerManager.WakeLock wakeLock = null;

    /**
     * 申请设备电源锁
     */
    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        // A lock is created only when none is held, so repeated calls do not stack acquisitions;
        // releaseWakeLock nulls the field so the next call creates a fresh one.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The partial lock keeps the CPU running while the screen is off, so downloads go on.
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PostLocationService");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * The same id is used to create the channel and to build the Oreo notifications, so both refer
     * to one channel.
     */
    private String channelId = "10000";
    /**
     * Set by handleIntent from the stored task, read when the tile count arrives, and cleared by
     * stopDownload.
     */
    private DownloadTask currentTask;

    private void startTileCounting(){
        Log.i("TAG", "开始计算瓦片");
        final long startTime = System.currentTimeMillis();
        DownloadCallback tracker = OfflineDownloadManager.getInstance().getListener();
        if (tracker != null) {
            // Listeners hear of the start before counting, which can take a while, begins.
            tracker.onTaskStarted(currentTask);
        }
        TileDownloader.start(getBaseContext(),currentTask ,new ProgressCallback() {
            @Override
            public void onProgress(long tileCount) {
                long endTime = System.currentTimeMillis();
                long time = (endTime - startTime) / 1000;
                Log.i("TAG", "下载瓦片数据库创建完成，瓦片总量："+tileCount+"    耗时："+time+"秒");

                // currentTask is read again when the count arrives, so a stop issued during
                // counting leaves it null and the download is not started.
                final DownloadTask task = currentTask;
                if (task == null) {
                    return;
                }
                // The total tile count is stored as the task's progress value, which startDownload
                // later compares with the counter of finished tiles.
                task.setProgress(tileCount);
                task.setStatus(0);
                OfflineTaskStore.getInstance().saveTask(task);
                DownloadCallback tracker = OfflineDownloadManager.getInstance().getListener();
                if (tracker != null) {
                    tracker.onTaskResumed(task);
                }
                task.setStatus(1);
                startDownload(getBaseContext(),task);
            }
        });

    }

    private OkHttpClient httpClient;
    private OkHttpClient getHttpClient() {
        // 首次使用时创建HTTP客户端
        if(null == httpClient){
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            httpClient = builder.connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS).pingInterval(20, TimeUnit.SECONDS) // 定时发送ping帧
                    .followRedirects(true)
                    .build();
        }
        return httpClient;
    }

    private ExecutorService executor;
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
    public void startForegroundNotification() {
        String mAppName = getString(R.string.app_name)+"离线影像下载";
        // NotificationChannel exists only from API 26 on, which is why onCreate calls this only on
        // Oreo and later.
        NotificationChannel channel = new NotificationChannel(channelId, mAppName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("离线影像下载");
        //设置通知显示
        channel.setSound(null, null);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(channel);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this,channelId);
        notification.setSmallIcon(R.drawable.ic_launcher);
        notification.setContentTitle("离线影像下载");
        notification.setContentText("离线影像下载");
        notification.setAutoCancel(false);
        notification.setOngoing(true);//设置为一个正在进行的通知
        //开启前台服务
        startForeground(21000,notification.build());
    }


    @Override
    public void onCreate() {
        super.onCreate();
        new ImmediateTask(this) {
            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("下载服务界面初始化");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundNotification();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // The one-element array lets the anonymous task hand handleIntent's result back out; it
        // stays 0 if nothing was stored.
        final int[] result = {0};
        new ImmediateTask(this) {

            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("");
                result[0] = handleIntent(intent, flags, startId);
            }
        };

        return result[0];
    }

    private void showDownloadNotification(Context context,int tileCode) {
        Intent intent = new Intent(context, OfflineMapActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, 0);

        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is ignored below API 26, where only this variant is used.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"");
        builder.setContentTitle("影像下载");
        builder.setTicker("下载准备中……");
        builder.setContentText("下载准备中：正在计算所有需要下载的瓦片。");
        builder.setAutoCancel(false);
        builder.setContentIntent(contentIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.mipmap.ic_launcher_round);
        Notification notification = builder.build();

        // The task's tile code serves as the notification id, so each task has its own
        // notification and reposting for the same task replaces it.
        notificationManager.notify(tileCode, notification);
    }

    private  int handleIntent(Intent intent, int flags, int startId) {

        // The superclass supplies the start mode that is returned on every path.
        int result = super.onStartCommand(intent, flags, startId);
        if (intent == null) {
            return result;
        }

        // An intent without "actionType" falls back to 1 and so stops the download. An intent
        // without "taskId" leaves currentTask as it was.
        int action = intent.getIntExtra("actionType", 1);
        long taskId = intent.getLongExtra("taskId", -1);

        if (taskId > 0) {
            currentTask = OfflineTaskStore.getInstance().findTask(taskId);
            if (currentTask == null) {
                return result;
            }
        }

        // 2：新建下载；1：停止下载；0：开始下载
        switch (action) {

            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    showDownloadNotificationOreo(getBaseContext(),currentTask.getTileCode());
                } else {
                    showDownloadNotification(getBaseContext(),currentTask.getTileCode());
                }
                startTileCounting();
                break;
            case 1:
                stopDownload();
                break;
            case 0:
                // Code 0 skips counting and uses the tile total already stored in the task.
                startDownload(getBaseContext(), currentTask);
                break;
            default:
                break;
        }
        return result;
    }

    private void showDownloadNotificationOreo(Context context,int tileCode) {
        vibrate(context);
        Intent intent = new Intent(context, OfflineMapActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, 0);

        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId);
        builder.setContentTitle("影像下载");
        builder.setTicker("下载准备中……");
        builder.setContentText("下载准备中：正在计算所有需要下载的瓦片。");
        builder.setAutoCancel(false);
        builder.setContentIntent(contentIntent);
        builder.setPriority(3);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_notification);
        Notification notification = builder.build();

        notificationManager.notify(tileCode, notification);
    }
    private void vibrate(Context context) {
        try {
            // 获得系统震动服务
            Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(400);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private int startDownload(Context context, DownloadTask task) {
        if (task == null) {
            // The return codes are -10 for no task, -1 for a nonzero network status and 0
            // otherwise.
            return -10;
        }

        OfflineDownloadTracker tracker = new OfflineDownloadTracker(context, task);
        OfflineDownloadManager.getInstance().setCallback(tracker);

        int netType = OfflineDownloadManager.getInstance().getNetworkStatus();
        if (netType != 0) {
            // A nonzero network status marks the task with state 8 and reports it finished with
            // the tiles counted so far.
            OfflineDownloadManager.getInstance().updateTaskState(task ,8);
            tracker.onAllFinished(task, task.getProgressCounter().get());
            return -1;
        }

        task.setSequence(System.currentTimeMillis());

        // Example: with 1000 total tiles and a counter at 1000, the task is reported finished
        // without any threads being started.
        if (task.getProgressCounter().get() == task.getProgress()) {
            tracker.onAllFinished(task, task.getProgress());
            return 0;
        }

        acquireWakeLock();
        tracker.notifyTaskUpdate();

        // The reset job, the dispatch worker and the download worker all share one task database
        // and one queue.
        TaskDatabase resetDb = new TaskDatabase(task.getCacheDir() + task.getCacheFileName());
        TileQueue queue = new TileQueue(4);

        //创建需要的线程池
        if (executor != null) {
            executor.shutdown();
        }
        // The fixed pool has two threads, so the reset job, the dispatch worker and the download
        // worker compete for them.
        executor = Executors.newFixedThreadPool(2, threadFactory);

        //还原未完成的瓦片
        executor.execute(new Runnable() {
            @Override
            public void run() {
                resetDb.resetUnfinished();
            }
        });

        int threads = computeThreadCount(task, 2);
        //创建影像访问任务
        TaskDispatchWorker taskDispatchWorker = new TaskDispatchWorker(queue, resetDb, task, threads);
        executor.execute(taskDispatchWorker);

        OkHttpClient httpClient = getHttpClient();

        // The static counter is reset before any worker of the new run is created.
        TileDownloadTask.runningCount = new AtomicInteger(0);
        // The loop runs once, so one download worker is submitted.
        for (int i = 0; i < 1; i++) {
            TileDownloadTask worker = new TileDownloadTask(queue, httpClient,
                    task, resetDb, threads);

            // The tracker receives the worker's progress once the worker runs in the pool.
            worker.setListener(tracker);

            executor.execute(worker);

        }

        return 0;
    }

    // 根据任务数量，计算需要的线程数
    private int computeThreadCount(DownloadTask task, int factor) {
        // Example: 50 tiles with factor 2 give 25, and 500 tiles give 250, which is capped at 100.
        // Totals of 0 or 1 give 0.
        int threadCount = (int) (task.getProgress() / factor) ;
        if (threadCount > 100) {
            threadCount = 100;
        }
        if (threadCount < 0) {
            threadCount = 1;
        }

        return threadCount;
    }

    public void stopDownload() {
        if (currentTask != null) {
            currentTask = null;
            if (executor != null) {
                // shutdown does not interrupt running workers; it only stops new jobs from being
                // queued.
                executor.shutdown();
            }
            releaseWakeLock();
        }
    }
}
