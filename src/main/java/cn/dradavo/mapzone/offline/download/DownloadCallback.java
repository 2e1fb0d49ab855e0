package cn.dradavo.mapzone.offline.download;

import cn.dradavo.mapzone.download.task.DownloadTask;

/**
 * 下载状态回调接口类
 *
 */
public interface DownloadCallback {

	/**
	 * 创建新任务时，回调方法
	 * 
	 * @param task
	 *            新任务
	 */
	void onTaskAdded(DownloadTask task);

	/**
	 * 下载结束时，回调方法
	 * 
	 * @param task
	 *            当前任务
	 * @param count
	 *            已下载的瓦片数量
	 */
	void onTileCountUpdated(DownloadTask task, long count);

	/**
	 * 开始下载时，回调方法
	 * 
	 * @param task
	 *            当前任务
	 */
	void onTaskStarted(DownloadTask task);

	/**
	 * 暂停下载时，回调方法
	 * 
	 * @param task
	 *            当前任务
	 */
	void onTaskPaused(DownloadTask task);

	/**
	 * 恢复下载时，回调方法
	 * 
	 * @param task
	 *            当前任务
	 */
	void onTaskResumed(DownloadTask task);

	/**
	 * 下载完成时，回调方法
	 * 
	 * @param task
	 *            当前任务
	 */
	void onTaskCompleted(DownloadTask task);

	/**
	 * 瓦片拉取失败时，回调方法
	 * 
	 * @param task
	 *            当前任务
	 */
	void onTaskFailed(DownloadTask task);

	/**
	 * 任务取消时，回调方法
	 * 
	 * @param task
	 *            当前任务
	 */
	void onTaskCancelled(DownloadTask task);

}
