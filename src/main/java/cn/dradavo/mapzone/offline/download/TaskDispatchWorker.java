/*
 * Moves tile tasks from the database into the in-memory tile queue. While the download task runs,
 * it takes batches of up to batchLimit rows and offers each batch to the queue until the queue
 * accepts it. When the table yields no rows or the task stops, it closes the queue unless the task
 * is waiting, then drops its database reference.
 */
package cn.dradavo.mapzone.offline.download;

import android.content.Context;

import cn.dradavo.mapzone.download.task.DownloadTask;
import cn.dradavo.mapzone.download.task.TileQueue;
import cn.dradavo.mapzone.download.task.TileRange;

import com.calvira.dradavo.error.SafeTask;

import java.util.List;

/**
 * 从数据库取任务, 然后将任务下发到瓦片下载队列
 */
public class TaskDispatchWorker extends SafeTask {
    // 读取条数限制
    private final int batchLimit;
    private DownloadTask task;
    private TileQueue taskSource;
    private TaskDatabase taskDb;


    public TaskDispatchWorker(TileQueue taskSource, TaskDatabase db, DownloadTask task, int batchLimit) {
        super(null);
        this.taskSource = taskSource;
        this.batchLimit = batchLimit;
        this.taskDb = db;
        this.taskDb.acquire();
        this.task = task;
    }

    private void finish() {
        this.taskDb.release();
        this.taskDb.closeIfUnused();
    }

    @Override
    public void performTask(Context context) throws Exception {
        while (task.isRunning()) {
            List<TileRange> titles = this.taskDb.takeTasks(batchLimit);
            if (titles.isEmpty())
                break;
            // Retries offer in a tight loop while the queue refuses, giving up if the task stops;
            // a batch that is not queued stays in state 2.
            while (!taskSource.offer(titles)) {
                if (!task.isRunning()) {
                    break;
                }
            }
        }
        // When the task is waiting, the queue is left open.
        if (!task.isWaiting()) {
            taskSource.close();
        }
        finish();
    }
}
