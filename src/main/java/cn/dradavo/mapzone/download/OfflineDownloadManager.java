/*
 * Coordinates offline map downloads through one shared instance. It checks the network against the
 * Wi-Fi-only setting, keeps a single current task reference, saves each state change through
 * OfflineTaskStore, and drives DownloadService with intents whose actionType is 0 to start, 1 to
 * cancel and 2 to resume. Task events and network callbacks feed into startNextTask, which takes
 * the next task from the store until none remain, then stops the service and unregisters the
 * network monitor. A Context must first come through startTaskWithCheck or resumeAllTasks, because
 * several methods use the stored one. After destroy sets the pause flag, only resumeAllTasks
 * clears it.
 */
package cn.dradavo.mapzone.download;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.dradavo.mapzone.download.task.DownloadTask;
import cn.dradavo.mapzone.offline.download.DownloadCallback;
import cn.dradavo.mapzone.offline.download.DownloadService;
import cn.dradavo.mapzone.offline.download.NetworkChangeMonitor;
import cn.dradavo.mapzone.offline.download.OfflineDownloadTracker;
import cn.dradavo.mapzone.offline.download.OfflineTaskStore;

import com.calvira.dradavo.util.MapSettings;

import java.util.ArrayList;

public class OfflineDownloadManager {

    /**
     * Created eagerly when the class loads, and getInstance returns this same object, so all state
     * below is shared by every caller in the process.
     */
    private static OfflineDownloadManager INSTANCE = new OfflineDownloadManager();
    /**
     * Saved by startTaskWithCheck and resumeAllTasks and reused by methods that take no Context,
     * such as startNextTask, getNetworkStatus, deleteCurrentTask and onTaskRemoved; it is null
     * until one of those two has run.
     */
    private Context context;
    private NetworkChangeMonitor notifier;
    /**
     * Non-null once a task has been handed to DownloadService; isTaskRunning reads it, and
     * cancelDownload and onTaskCancelled clear it.
     */
    private DownloadTask currentTask;
    private DownloadCallback listener;
    /**
     * 是否暂停
     */
    private boolean paused;
    /**
     * Tracker that receives the listener; setListener and setCallback each forward the listener to
     * it, so they can be called in either order.
     */
    private OfflineDownloadTracker callback;

    private OfflineDownloadManager() {
        getThreadCount();
        this.paused = false;
    }

    /**
     * Half the cores plus one, using integer division: 8 cores give 5, and 1 core gives 1.
     */
    private static int getThreadCount() {
        int cores = Runtime.getRuntime().availableProcessors();
        return (cores / 2) + 1;
    }

    public static OfflineDownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the task state 1 and saves it, makes sure the network monitor is registered, then asks
     * DownloadService to start the task with actionType 0. On Android 8.0 and later the service
     * has to be started as a foreground service. Always returns 0.
     */
    private int startTask(DownloadTask task) {
        updateTaskState(task, 1);
        getNotifier(context);
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("actionType", 0);
        intent.putExtra("taskId", task.getTaskId());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return 0;
    }

    /**
     * Creates and registers the monitor only on first use; releaseNotifier unregisters it and sets
     * the field back to null, so the next start registers a fresh one.
     */
    private NetworkChangeMonitor getNotifier(Context ctx) {
        if (notifier == null) {
            notifier = new NetworkChangeMonitor(ctx);
            notifier.register(ctx);
        }
        return notifier;
    }

    /**
     * Does nothing when no task is current, so repeated calls send no further cancels; the field
     * is cleared before the actionType 1 intent, which carries no taskId.
     */
    private void cancelDownload(Context ctx) {
        if (currentTask != null) {
            currentTask = null;
            Intent intent = new Intent(ctx, DownloadService.class);
            intent.putExtra("actionType", 1);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        }
    }

    /**
     * 设置状态变化监听（传null取消）
     */
    public void setListener(DownloadCallback listener) {
        this.listener = listener;
        if (callback != null) {
            callback.setCallback(listener);
        }
    }

    /**
     * 启动任务
     *
     * @param task
     * @return
     */
    public int startTaskWithCheck(Context context, DownloadTask task) {
        // Stored before the null check, so even a rejected call replaces the context that
        // startNextTask later uses.
        this.context = context;
        if (task == null) {
            return (-1); // 下载任务空
        }
        // The checks run in a fixed order and the first failure wins: -1 for no task, then -13 or
        // -14 from the network, then -21 if another task is current, then -12 if this task is
        // paused.
        int netStatus = checkNetworkStatus(context);
        if (netStatus != 0) {
            return netStatus;
        }
        if (isTaskRunning()) {
            return (-21);
        }
        if (task.isPaused()) {
            return (-12);
        }
        // Set before the service is contacted, so isTaskRunning already reports true; pending
        // tasks are resumed, and all others are started fresh.
        this.currentTask = task;
        // 执行下载
        if (task.isPending()) {
            return resumeTask(context, task);
        }
        return startTask(task);
    }

    public DownloadCallback getListener() {
        return listener;
    }

    public boolean isTaskRunning() {
        return currentTask != null;
    }

    public void clearListener() {
        this.listener = null;
        if (callback != null) {
            callback.clearListener();
        }
    }

    /**
     * 网络可用处理
     *
     * @param context
     */
    public void onNetworkAvailable(Context context) {
        // Only starts work when the network passes the Wi-Fi-only check and nothing is running;
        // startNextTask itself also does nothing while paused.
        if (checkNetworkStatus(context) == 0) {
            if (isTaskRunning()) return; // 正在下载
            startNextTask();
        }
    }

    private int resumeTask(Context context, DownloadTask task) {
        // currentTask is the same object as task here, since startTaskWithCheck assigns it just
        // before the call; the task gets state 5 before the actionType 2 intent is sent.
        updateTaskState(currentTask, 5);
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("actionType", 2);
        intent.putExtra("taskId", task.getTaskId());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return 0;
    }

    /**
     * 判断当前网络是否可用。
     */
    public boolean isNetworkAvailable(Context context) {
        // 校验网络是否有效
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Unlike checkNetworkStatus, this ignores the Wi-Fi-only setting and only asks whether an
        // active network is available.
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isAvailable();
        }
        return false;
    }

    /**
     * 网络状态变化
     */
    public void onNetworkChanged(Context context) {
        // On a usable network, an idle manager starts the next task from the store. When the
        // network is lost, or is not Wi-Fi in Wi-Fi-only mode, a running task is saved and
        // cancelled. This path does not consult the paused flag.
        if (checkNetworkStatus(context) == 0) {
            if (!isTaskRunning()) {
                DownloadTask task = findNextTask();
                if (task != null) {
                    startTaskWithCheck(context, task);
                }
            }
        } else {
            if (isTaskRunning()) {
                removeCurrentTask(context);
            }
        }
    }

    /**
     * 移除正在下载的任务
     */
    public void removeCurrentTask(Context context) {
        // refreshStatus runs before the save, so the stored record includes whatever it updates;
        // the cancel then clears currentTask.
        if (this.currentTask != null) {
            this.currentTask.refreshStatus();
            OfflineTaskStore.getInstance().saveTask(this.currentTask);
            cancelDownload(context);
        }
    }

    /**
     * Needs the stored context. It returns at once while paused. With no candidate task it stops
     * the service and unregisters the monitor. If the candidate is rejected with any non-zero
     * code, it stops the service but leaves the monitor registered.
     */
    private void startNextTask() {
        if (paused) {
            return;
        }
        DownloadTask next = findNextTask();
        if (next == null) {
            releaseNotifier(context);
        } else {
            int result = startTaskWithCheck(context, next);
            if (result != 0) {
                stopService(context);
            }
        }
    }

    public int getNetworkStatus() {
        return checkNetworkStatus(context);
    }

    public void stopTask(Context context) {
        if (this.currentTask != null) {
            // State 8 is saved before the cancel intent clears currentTask.
            updateTaskState(this.currentTask, 8);
            cancelDownload(context);
        }
    }

    /**
     * @param context
     * @return -13:网络不可用; -14: 只允许WiFi下载; 0:正常
     */
    public int checkNetworkStatus(Context context) {
        // A missing offlineDownloadType setting defaults to 1, which means Wi-Fi only; any other
        // value allows any available network. For example, with the default setting and the phone
        // on mobile data, the result is -14.
        MapSettings config = MapSettings.getInstanceNoContext();
        int type = config.getIntSetting("offlineDownloadType", 1);
        boolean isWifiOnly = type == 1;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return -13;
        } else {
            NetworkInfo active = cm.getActiveNetworkInfo();
            if (active == null || !active.isAvailable()) {
                return -13;
            } else {
                if (isWifiOnly) {
                    if (active.getType() != ConnectivityManager.TYPE_WIFI) {
                        return -14;
                    }
                }
            }
        }
        return 0;
    }

    public void deleteCurrentTask() {
        if (this.currentTask != null) {
            // State 9 is saved before cancelling; this uses the stored context, so it needs an
            // earlier startTaskWithCheck or resumeAllTasks.
            updateTaskState(this.currentTask, 9);
            cancelDownload(context);
        }
    }

    /**
     * 任务状态变化处理
     *
     * @param task
     */
    public void onTaskChanged(DownloadTask task) {
        // The changed task is not inspected; any change just tries to start the next task.
        startNextTask();
    }

    /**
     * Takes, in store order, the first task whose isCancelled is true; failing that, the first
     * task that is neither done nor waiting; otherwise null. For example, [A waiting, B other]
     * gives B, and [A other, B cancelled] also gives B, because the cancelled pass runs first.
     */
    public DownloadTask findNextTask() {
        ArrayList<DownloadTask> tasks = OfflineTaskStore.getInstance().getUnfinishedTasks();
        if (tasks == null || tasks.isEmpty()) {
            return null;
        }
        DownloadTask next = null;
        for (DownloadTask t : tasks) {
            if (t.isCancelled()) {
                next = t;
                break;
            }
        }
        if (next == null) {
            for (DownloadTask t : tasks) {
                if (t.isDone() || t.isWaiting()) {
                    continue;
                }
                return t;
            }
        }
        return next;
    }

    /**
     * Each state change is written to the store at once, so the saved record matches the state set
     * here.
     */
    public void updateTaskState(DownloadTask task, int newState) {
        task.setStatus(newState);
        OfflineTaskStore.getInstance().saveTask(task);
    }

    /**
     * Clears the pause left by destroy and re-queues every unfinished task: pending ones get state
     * 6, the rest state 0, and then the next task is started. An empty or null list returns before
     * startNextTask, so the service and monitor are left as they are.
     */
    public void resumeAllTasks(Context context) {
        this.context = context;
        this.paused = false;
        ArrayList<DownloadTask> tasks = OfflineTaskStore.getInstance().getUnfinishedTasks();
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        for (DownloadTask task : tasks) {
            if (task.isPending()) {
                updateTaskState(task, 6);
            } else {
                updateTaskState(task, 0);
            }
        }
        startNextTask();
    }

    public void setCallback(OfflineDownloadTracker callback) {
        this.callback = callback;
        if (listener != null) {
            this.callback.setCallback(listener);
        }

    }

    /**
     * Stops the service before unregistering the monitor; a second call only stops the service
     * again, since the monitor is already null.
     */
    private void releaseNotifier(Context ctx) {
        stopService(ctx);
        if (notifier != null) {
            notifier.unregister(ctx);
            notifier = null;
        }
    }

    /**
     * 任务选择
     *
     * @param task
     */
    public void onTaskSelected(Context context, DownloadTask task) {
        startNextTask();
        findNextTask();
    }

    /**
     * Setting paused keeps later task events from starting another download through startNextTask
     * until resumeAllTasks runs; then the tracker's notification is cancelled and the current task
     * is saved and cancelled.
     */
    public void destroy(Context context) {
        this.paused = true;
        if (callback != null) {
            callback.cancelNotification();
        }
        removeCurrentTask(context);
    }

    /**
     * 任务移除
     *
     * @param task
     */
    public void onTaskRemoved(DownloadTask task) {
        // Uses the stored context and only stops the service; currentTask is left unchanged.
        stopService(context);
    }

    /**
     * 任务取消
     *
     * @param task
     */
    public void onTaskCancelled(DownloadTask task) {
        // Both references are cleared before the state 3 save, so startNextTask sees no running
        // task; setCallback has to be called again before listener changes reach a tracker.
        this.currentTask = null;
        this.callback = null;
        updateTaskState(task, 3);
        startNextTask();
    }

    private void stopService(Context context) {
        context.stopService(new Intent(context, DownloadService.class));
    }

    /**
     * Maps result codes to user messages; codes without a case, including 0, give an empty string.
     */
    public String getErrorMessage(int errorCode) {
        String info = "";
        switch (errorCode) {
            case -21:
                info = "已有任务正在下载，请先停止下载中的任务，再做尝试。";
                break;
            case -22:
                info = "当前下载队列中没有下载任务。";
                break;
            case -1:
                info = "下载任务瓦片数据库不存在，无法新建下载任务。";
                break;
            case -12:
                info = "当前下载的任务已经下载完成，无需再次下载。";
                break;
            case -13:
                info = "当前网络环境不可用。";
                break;
            case -14:
                info = "离线影像下载设置为仅WIFI下载，当前网络不允许下载。";
                break;
            case -23:
                info = "下载任务的数据丢失，无法进行下载。";
                break;
            case -11:
                info = "当前下载的任务不存。";
                break;
        }
        return info;
    }

}
