/*
 * Runs the per-task tile-counting job, a TileWriter writing into the task's database, on a static
 * pool sized to the CPU count. The result comes back through the ProgressCallback passed to start.
 * The pool is kept between calls and rebuilt only once it has been shut down.
 */
package cn.dradavo.mapzone.offline.download;

import android.content.Context;

import app.offline.tiles.pool.NamedThreadFactory;
import cn.dradavo.mapzone.download.db.ProgressCallback;
import cn.dradavo.mapzone.download.db.TaskDbHelper;
import cn.dradavo.mapzone.download.db.TileWriter;
import cn.dradavo.mapzone.download.task.DownloadTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 瓦片计算启动类。<br>
 * 该类将负责：创建任务数据库的计算线程池。
 *
 */
public class TileDownloader {

	/**
	 * Static, so every task counted in the process shares this pool.
	 */
	private static ThreadPoolExecutor executor;
	private static AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * 开启瓦片计算任务
	 */
	public static void start(Context mContext,DownloadTask task ,ProgressCallback callback) {
		TileDownloader.submitCounting(mContext,task,callback);
	}

	/**
	 * 创建下载数据库，任务
	 */
	private static void submitCounting(Context mContext,DownloadTask task,ProgressCallback callback) {
		// A pool sized to the CPU count is created on first use and reused by later calls.
		if (TileDownloader.executor == null || TileDownloader.executor.isShutdown()) {
			TileDownloader.executor = TileDownloader.createPool(TileDownloader.getCpuCount());
		}
		// The helper opens the task database in the task's cache directory under the task's file
		// name.
		TaskDbHelper taskDbHelper = new TaskDbHelper(mContext,task.getCacheDir(),task.getCacheFileName());
		// TileWriter runs on a pool thread, so the callback is called from that thread and not
		// from the caller's.
		TileDownloader.executor.execute(new TileWriter(task,
				taskDbHelper,callback));
	}

	/**
	 * 创建计算线程池
	 *
	 * @param numOfTaskType 线程数量
	 * @return 线程池
	 */
	static ThreadPoolExecutor createPool(int numOfTaskType) {
		// Executors.newFixedThreadPool returns a ThreadPoolExecutor, which is what makes the cast
		// hold.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(numOfTaskType);
		// Pool threads are created lazily, so threads started after this call get the named
		// factory and maximum priority.
		pool.setThreadFactory(new NamedThreadFactory("创建任务数据库", Thread.MAX_PRIORITY));
		return pool;
	}

	/**
	 * 获取CPU核数
	 *
	 * @return CPU核数
	 */
	private static int getCpuCount() {
		return Runtime.getRuntime().availableProcessors();
	}
}
