/*
 * Tracks progress of one tile download task and mirrors it in system notifications and an optional
 * DownloadCallback. The constructor reads the starting count and total from the task. It then
 * shows a start notification and an ongoing progress notification under the task's tile code, so
 * later notifications with that id replace them. onProgress adds up tile counts and refreshes the
 * notification and callback at a throttled rate. onAllFinished picks the final notification by
 * task state and reports the task back to OfflineDownloadManager. cancelNotification sets stopped,
 * after which queued progress and finish work returns early.
 */
package cn.dradavo.mapzone.offline.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;

import cn.dradavo.mapzone.download.OfflineDownloadManager;
import cn.dradavo.mapzone.download.task.DownloadNotification;
import cn.dradavo.mapzone.download.task.DownloadTask;
import cn.dradavo.mapzone.offline.download.TileDownloadTask.TileDownloadListener;
import cn.dradavo.mapzone.wiget.offline.ui.OfflineMapActivity;

import com.calvira.dradavo.error.ImmediateTask;

/**
 * 任务跟踪  监控
 */
public class OfflineDownloadTracker implements TileDownloadListener {
	private final DownloadTask task;

	private Context context;
	private boolean stopped;
	private DownloadCallback listener;

	/**
	 * Count already downloaded when tracking began; subtracting it gives the tiles fetched in this
	 * session, which feeds the average speed.
	 */
	private final long initialTiles;
	/**
	 * Taken from task.getProgress() and used as the maximum of the progress bar.
	 */
	private final long totalTiles;
	private final DownloadNotification notifier;
	/**
	 * The default is replaced in the constructor by the task's tile code.
	 */
	private int notificationId = 100023;
	private long downloadedTiles;
	/**
	 * Tiles counted since the last refresh; reset to 0 after each refresh.
	 */
	private int pendingTiles;
	private int notifyStep;
	/**
	 * Starts at 0, so the first refresh is never held back by the 50 ms gap.
	 */
	private long lastNotifyTime = 0;
	
	/**
     * 锁标志位
     */
	private boolean busy = false;

	public OfflineDownloadTracker(Context context, final DownloadTask task) {
		super();
		this.context = context;
		this.stopped = false;

		this.task = task;
		this.downloadedTiles = task.getProgressCounter().get();
		this.initialTiles = this.downloadedTiles;
		this.totalTiles = task.getProgress();
		this.pendingTiles = 0;

		// The step is total/10000 rounded to nearest, capping refreshes at roughly ten thousand.
		// For 250000 tiles: 25.0 + 0.5 gives 25. For 12000: 1.2 + 0.5 = 1.7 gives 1. For 4000: 0.4
		// + 0.5 = 0.9 gives 0, raised to 1 below.
		this.notifyStep = (int) ((double) this.totalTiles / 10000 + 0.5);// 将值转换为整型
		if (this.notifyStep < 1) {
			this.notifyStep = 1;
		}

		// Must be set before showStartNotification so every notification shares the task's id.
		this.notificationId = task.getTileCode();
		this.showStartNotification();
		this.notifier = this.createProgressNotification(context);
		this.notifier.updateProgress(this.totalTiles, this.downloadedTiles);
	}
	
	@Override
	public void onTaskRetry(DownloadTask task) {
		synchronized (this) {
			// The task argument is not used; the manager is given only the tracker's context.
			OfflineDownloadManager.getInstance().stopTask(this.context);
		}
	}

	public void showStartNotification() {
		DownloadNotification n = new DownloadNotification(this.context,
				"离线影像开始下载", "影像下载", "离线影像正在后台下载中", null);
		n.show(this.notificationId);
	}

	public void clearListener() {
		this.listener = null;
	}

	private void showCompleteNotification(DownloadTask task) {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(this.context, OfflineMapActivity.class);
		PendingIntent clickIntent = PendingIntent.getActivity(this.context, 0, intent, 0);// 点击后打开离线地图下载
		// task.getSequence() is treated as the start time in milliseconds.
		long elapsedSeconds = (System.currentTimeMillis() - task
				.getSequence()) / 1000;
		// Multiplying by 10, dividing as integers, then dividing by 10.0 keeps one truncated
		// decimal. Example: 1234 tiles in 100 s gives 12340/100 = 123, so 12.3. A zero elapsed
		// time yields 0 instead of dividing by zero.
		float speed = elapsedSeconds > 0 ? (this.downloadedTiles - this.initialTiles) * 10 / elapsedSeconds
				/ 10.0F : 0;// 保留一位小数
		String text = "本次下载耗时" + this.formatDuration(elapsedSeconds)
				+ ";  平均每秒下载" + speed + "张瓦片;";
		DownloadNotification n = new DownloadNotification(this.context,
				"离线影像下载完成", "下载完成", text, clickIntent);
		n.show(this.notificationId);
		this.vibrate(this.context);
	}

	private void vibrate(Context context) {
		// Vibration only happens on API 26 and above; older versions do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(400);// 震动
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private DownloadNotification createProgressNotification(Context context) {
		Intent intent = new Intent(context, OfflineMapActivity.class);
		PendingIntent clickIntent = PendingIntent.getActivity(context, 0, intent, 0);
		DownloadNotification n = new DownloadNotification(context, null,
				"下载离线影像", "下载准备中……", clickIntent);
		// An ongoing, non-auto-cancel notification cannot be swiped away or dismissed by tapping
		// it.
		n.setOngoing(true);
		n.setAutoCancel(false);
		n.silence();
		n.show(this.notificationId);
		return n;
	}

	/**
	 * Zero hours and minutes are left out but seconds always appear. Example: 3725 s gives 62 min
	 * 5 s, then 1 h 2 min, so "1小时2分钟5秒". 0 gives "0秒".
	 */
	private String formatDuration(long seconds) {
		int minutes = 0;
		int hours = 0;
		if (seconds >= 60) {
			minutes = (int) (seconds / 60);
			seconds = (int) (seconds % 60);
		} else {
			seconds = (int) seconds;
		}
		if (minutes >= 60) {
			hours = minutes / 60;
			minutes = minutes % 60;
		}
		String result = "";
		if (hours > 0) {
			result += hours + "小时";
		}
		if (minutes > 0) {
			result += minutes + "分钟";
		}
		return result + seconds + "秒";
	}

	@Override
	public void onProgress(long increment) {
		synchronized (this) {
			new ImmediateTask(context) {
				@Override
				public void performTask(Context context) throws Exception {
					// The flags are read when the task runs, not when it is queued; the lock only
					// covers building the task.
					if (OfflineDownloadTracker.this.stopped || busy) {
						return;
					}
					OfflineDownloadTracker.this.downloadedTiles += increment;
					OfflineDownloadTracker.this.pendingTiles += increment;
					// 累计数达到通知步长且距上次更新不少于 50ms 时才刷新通知
					if (OfflineDownloadTracker.this.pendingTiles < OfflineDownloadTracker.this.notifyStep
							|| System.currentTimeMillis() - OfflineDownloadTracker.this.lastNotifyTime < 50) {
						return;
					}
					OfflineDownloadTracker.this.notifier.updateProgress(OfflineDownloadTracker.this.totalTiles,
							OfflineDownloadTracker.this.downloadedTiles);
					DownloadCallback listener = OfflineDownloadTracker.this.listener;
					if (listener != null) {
						listener.onTileCountUpdated(OfflineDownloadTracker.this.task,
								OfflineDownloadTracker.this.downloadedTiles);
					}
					// The reset happens only after a refresh, so increments skipped by the step or
					// time checks keep adding up.
					OfflineDownloadTracker.this.pendingTiles = 0;
					OfflineDownloadTracker.this.lastNotifyTime = System.currentTimeMillis();
				}
			};
		}
	}

	@Override
	public void onAllFinished(final DownloadTask task, final long finishedTiles) {
		synchronized (this) {
			new ImmediateTask(context) {
				@Override
				public void performTask(Context context) throws Exception {
					this.setActionInfo("");
					if (OfflineDownloadTracker.this.stopped) {
						return;
					}
					// From here on, queued onProgress work returns at once and cannot overwrite
					// the final notification.
					OfflineDownloadTracker.this.busy = true;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The counter is stored as an int, so finishedTiles is narrowed.
					task.getProgressCounter().set((int) finishedTiles);

					Intent intent = new Intent(context, OfflineMapActivity.class);// 点击后跳转到离线影像界面
					PendingIntent clickIntent = PendingIntent.getActivity(context, 0, intent, 0);
					// The branches are tested in order: waiting, then cancelled, then done, then
					// everything else. Each branch calls a different manager method and listener
					// method and reuses the notification id to replace the progress bar.
					if (task.isWaiting()) {
						OfflineDownloadManager.getInstance().onTaskSelected(context, task);
						long elapsedSeconds = (System.currentTimeMillis() - task.getSequence()) / 1000;
						float speed = elapsedSeconds > 0
								? (finishedTiles - OfflineDownloadTracker.this.initialTiles) * 10 / elapsedSeconds
								/ 10.0F : 0;// 保留一位小数
						String text = "本次下载耗时" + OfflineDownloadTracker.this.formatDuration(elapsedSeconds)
								+ ";  平均每秒下载" + speed + "张瓦片;";
						DownloadNotification n = new DownloadNotification(context, "离线影像下载暂停",
								"下载暂停", text, clickIntent);
						n.show(OfflineDownloadTracker.this.notificationId);
						OfflineDownloadTracker.this.vibrate(context);
						if (OfflineDownloadTracker.this.listener != null) {
							OfflineDownloadTracker.this.listener.onTaskFailed(task);
						}
					} else if (task.isCancelled()) {
						OfflineDownloadManager.getInstance().onTaskRemoved(task);
						// 判断网络
						boolean bIsOnline = OfflineDownloadManager.getInstance().isNetworkAvailable(context);
						// The message depends on connectivity. Online means settings forbid the
						// download; offline asks the user to check the network.
						String sNetworkInfo = bIsOnline ? "当前网络不允许下载，请检查设置项：我的->设置->离线影像下载" : "离线影像下载已暂停:  请检查网络环境！"; 
						DownloadNotification n = new DownloadNotification(context, "离线影像下载暂停",
								"下载暂停", sNetworkInfo, clickIntent);
						n.show(OfflineDownloadTracker.this.notificationId);
						OfflineDownloadTracker.this.vibrate(context);
						if (OfflineDownloadTracker.this.listener != null) {
							OfflineDownloadTracker.this.listener.onTaskCompleted(task);
						}
					} else if (task.isDone()) {
						OfflineDownloadManager.getInstance().onTaskChanged(task);
						DownloadNotification n = new DownloadNotification(context, "离线影像下载暂停",
								"下载出错", "大量瓦片下载出错，请检查影像服务是否正常！", clickIntent);
						n.show(OfflineDownloadTracker.this.notificationId);
						OfflineDownloadTracker.this.vibrate(context);
						if (OfflineDownloadTracker.this.listener != null) {
							OfflineDownloadTracker.this.listener.onTaskAdded(task);
						}
					} else {
						// The last branch shows the completion notification with elapsed time and
						// average speed.
						OfflineDownloadManager.getInstance().onTaskCancelled(task);
						OfflineDownloadTracker.this.showCompleteNotification(task);
						if (OfflineDownloadTracker.this.listener != null) {
							OfflineDownloadTracker.this.listener.onTaskPaused(task);
						}
					}
				}
			};
		}
	}

	public void notifyTaskUpdate() {
		// Sends the task to the callback's onTaskCancelled; does nothing when no callback is set.
		if (this.listener != null) {
			this.listener.onTaskCancelled(this.task);
		}
	}

	@Override
	public void onTaskFinished(DownloadTask task) {
		synchronized (this) {
			// The task argument is not used; the manager deletes its current task.
			OfflineDownloadManager.getInstance().deleteCurrentTask();
		}
	}
	
	public void setCallback(DownloadCallback callback) {
		this.listener = callback;
	}
	
	/**
	 * 取消进度提示
	 */
	public void cancelNotification() {
    	synchronized (this) {
    		this.stopped = true;
    	}
    	this.clearListener();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(this.notificationId);
        // cancelAll also removes every other notification the app has shown, not only this task's.
        notificationManager.cancelAll();
    }
}
