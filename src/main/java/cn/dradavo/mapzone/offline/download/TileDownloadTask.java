/*
 * Downloads tiles taken from the shared queue, one worker per instance. Each tile is fetched over
 * HTTP, decoded, and re-encoded as WEBP at quality 78 to a path from TileSource; tiles already on
 * disk count as done. Results collect in saved and failed lists, which flushBatches writes as
 * states 1 and 3 after each batch and at exit. A static counter tracks live workers, and the last
 * one to finish reports the finished count through the listener.
 */
package cn.dradavo.mapzone.offline.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.util.Log;

import app.map.tile.HttpDownloader;

import cn.dradavo.mapzone.download.OfflineDownloadManager;
import cn.dradavo.mapzone.download.task.DownloadTask;
import cn.dradavo.mapzone.download.task.TileQueue;
import cn.dradavo.mapzone.download.task.TileRange;

import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MzLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载瓦片任务
 */
public class TileDownloadTask extends SafeTask {

   /**
    * Both lists are cleared after each flush, so they hold only results not yet written to the
    * table.
    */
   private List<TileRange> savedTasks, failedTasks;
   private Bitmap.CompressFormat compressFormat;
   private DownloadTask task;
   private int quality;
   // 进度回调间隔, 每成功下载多少个瓦片通知一次进度
   private int batchSize;
   private final TaskDatabase taskDb;
   private final TileSource pathBuilder;
   private TileDownloadListener listener;
   private final TileQueue taskSource;
   private final OkHttpClient httpClient;
   // 计数工作线程数量
   public static AtomicInteger runningCount;


   /**
    * batchCapacity only sizes the two result lists; the database reference taken here is released
    * in finish.
    */
   public TileDownloadTask(TileQueue taskSource,  OkHttpClient httpClient, DownloadTask task, TaskDatabase db, int batchCapacity) {
      super(null);
      this.taskSource = taskSource;
      this.httpClient = httpClient;
      this.taskDb = db;
      this.taskDb.acquire();
      this.task = task;
      compressFormat = Bitmap.CompressFormat.WEBP;
      quality = 78;
      pathBuilder = new TileSource(task.getLabel(), task.getDataUrl(), task.getDescription() + File.separator);
      savedTasks = new ArrayList<>(batchCapacity);
      failedTasks = new ArrayList<>(batchCapacity);
      // Progress divided by 50,000 and rounded, e.g. 120,000 gives 2.4 + 0.5, which truncates to
      // 2; below 25,000 it is 0, so every saved tile triggers onProgress.
      batchSize = (int) (task.getProgress() * 1.0 / 50_000 + 0.5);
      if (batchSize < 0)
         batchSize = 1;
   }

   /**
    * 任务结束
    */
   private void finish() {
      // Flushes first so this worker's results are in the table before the last worker counts
      // finished rows; only the worker that brings runningCount to zero calls onAllFinished.
      flushBatches();
      int running = runningCount.decrementAndGet();
      if (running == 0) {
         long finishedCount = taskDb.countFinished();
         listener.onAllFinished(task, finishedCount);
      }
      taskDb.release();
      taskDb.closeIfUnused();
   }

   /**
    * 刷新数据库的更新
    */
   private void flushBatches() {
      // Saved tiles get state 1 and failed tiles get state 3, replacing the state 2 that takeTasks
      // set.
      if (!savedTasks.isEmpty()) {
         taskDb.updateStates(savedTasks, 1);
         savedTasks.clear();
      }
      if (!failedTasks.isEmpty()) {
         taskDb.updateStates(failedTasks, 3);
         failedTasks.clear();
      }
   }

   public void setListener(TileDownloadListener listener) {
      this.listener = listener;
   }

   @Override
   public void performTask(Context context) throws Exception {
      // Balanced by the decrement in finish, which runs even when an exception escapes the
      // loop.
      runningCount.getAndIncrement();
      try {
      // count holds saved tiles since the last onProgress; retry holds failures of the tile being
      // tried.
      int count = 0, retry = 0;
      while (task.isRunning()) {
         // A null batch ends the loop.
         List<TileRange> tiles = taskSource.take();
         if (tiles == null) {
            break;
         }

         int size = tiles.size();
         // The label lets the failure branch leave the whole batch; the batch is still flushed,
         // and the next one is taken while the task runs.
         i_if:
         for (int i = 0; i < size; i++) {
            TileRange tile = tiles.get(i);
            if (!task.isRunning()) {
               break;
            }
            // 下载失败, 尝试重试
            if (downloadTile(tile) != 0) {
               retry++;
               // 自动重连
               if (OfflineDownloadManager.getInstance().getNetworkStatus() != 0) {
                  listener.onTaskRetry(task);
                  continue;
               }
               Log.e("TAG", "下载失败第" + retry + "次");
               // 重试未超过指定数量, 重试
               if (retry < 6) {
                  i--;
                  continue;
               } else {
                  failedTasks.add(tile);
                  // 失败数量过于多(成功率 < 0.2), 结束任务
                  if (failedTasks.size() > size * 0.8) {
                     listener.onTaskFinished(task);
                     // 退出循环而不是continue
                     break i_if;
                  }
               }
            } else {
               savedTasks.add(tile);
               count++;
               // With batchSize 2, onProgress(2) fires after every second saved tile; the argument
               // is the count since the last call, not a total.
               if (count >= batchSize) {
                  if (listener != null) {
                     listener.onProgress(count);
                  }
                  count = 0;
               }
            }
            // Reached after a tile is saved or marked failed; the retry path continues above, so
            // it keeps its count.
            retry = 0;
         }
         flushBatches();
      }
      } finally {
         finish();
      }
   }

   /**
    * 下载单个瓦片
    */
   private int downloadTile(final TileRange tile) {
      // Returns 0 when the file exists, the tile was saved, or the body contains "Can not find";
      // -1 for other unusable bodies and most I/O errors; -2 for a non-successful status. The
      // caller treats any non-zero value as a failure.
      FileOutputStream outputStream = null;
      // 连接或套接字异常时保持 -3
      int ret = -3;
      Bitmap bitmap = null;
      String urlString = pathBuilder.buildTileUrl(tile);
      String filePathString = pathBuilder.getTileFilePath(tile);
      File tileFile = new File(filePathString);
      // An existing file counts as downloaded without a request, so tiles saved on an earlier run
      // are recorded as saved again.
      if (tileFile.exists()) {
         return 0;
      }
      if (!tileFile.getParentFile().exists()) {
         tileFile.getParentFile().mkdirs();
      }
      Request request = new Request.Builder()
            .url(urlString)
            .addHeader("User-Agent", HttpDownloader.userAgent)
            .addHeader("Referer", HttpDownloader.referer)
            .build();
      Call call = httpClient.newCall(request);
      ResponseBody body;
      Response response = null;
      String errorBody;
      try {
         // Tags this thread's socket traffic for TrafficStats accounting.
         TrafficStats.setThreadStatsTag(0x35ff);
         response = call.execute();
         if (response.isSuccessful()) {
            if (isImageResponse(response)) {
               body = response.body();
               // Decoding and re-compressing stores each saved tile in compressFormat at quality;
               // a body that does not decode falls to the text check below.
               bitmap = BitmapFactory.decodeStream(body.byteStream(), null, null);
               if (bitmap != null) {
                  outputStream = new FileOutputStream(tileFile, false);
                  bitmap.compress(compressFormat, quality, outputStream);
                  ret = 0;
               } else {
                  errorBody = body.string();
                  ret = 0;
                  // A body containing "Can not find" yields 0, so a tile the server lacks is
                  // recorded as saved and not retried.
                  if (!errorBody.contains("Can not find"))
                     ret = -1;
                  MzLog.logDebug("获取瓦片失败:\n 返回信息" + errorBody + "\n http 地址：" + urlString);
               }
            } else {
               errorBody = response.body().string();
               ret = 0;
               if (!errorBody.contains("Can not find"))
                  ret = -1;
               MzLog.logDebug("获取瓦片失败:\n 返回信息" + errorBody + "\n http 地址：" + urlString);
            }
         } else {
            ret = -2;
            MzLog.logDebug("网络请求失败:\n http 返回码" + response.code() + "\n http 地址：" + urlString);
         }
      } catch (FileNotFoundException e) {
         ret = -1;
         e.printStackTrace();
         MzLog.logDebug("下载瓦片失败:\n 错误信息：" + Log.getStackTraceString(e) + "\n http 地址：" + urlString);
      } catch (InterruptedIOException e) {
         ret = -1;
         e.printStackTrace();
         MzLog.logDebug("下载瓦片失败:\n 错误信息：" + Log.getStackTraceString(e) + "\n http 地址：" + urlString);
      } catch (ConnectException e) {
         e.printStackTrace();
         MzLog.logDebug("下载瓦片失败:\n 错误信息：" + Log.getStackTraceString(e)
               + "\n http 地址：" + urlString);
      } catch (SocketException e) {
         e.printStackTrace();
         MzLog.logDebug("下载瓦片失败:\n 错误信息：" + Log.getStackTraceString(e)
               + "\n http 地址：" + urlString);
      } catch (IOException e) {
         ret = -1;
         e.printStackTrace();
         MzLog.logDebug("下载瓦片失败:\n 错误信息：" + Log.getStackTraceString(e)
               + "\n http 地址：" + urlString);
      } finally {
         // Runs on every path; recycle frees the decoded pixels after compress has written them,
         // and closing the response releases the connection.
         if (bitmap != null)
            bitmap.recycle();
         if (response != null)
            response.close();
         if (outputStream != null) {
            try {
               outputStream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      return ret;
   }

   /**
    * A missing Content-Type counts as an image and leaves the decision to the decoder; otherwise
    * the first value must contain "image/" ignoring case, e.g. "image/png". Any exception gives
    * false.
    */
   private boolean isImageResponse(Response response) {
      try {
         List<String> headers = response.headers("Content-Type");
         if (ListUtils.isEmpty(headers)) {
            return true;
         }
         String contentType = headers.get(0);
         return contentType.toLowerCase().contains("image/");
      } catch (Exception e) {
         e.printStackTrace();
      }
      return false;
   }

   /**
    * Workers call these directly on their own threads.
    */
   public interface TileDownloadListener {
      // 当任务进度发送改变
      void onProgress(long finishedCount);

      // 当当前任务完成, 但其他地方还在下载
      void onTaskFinished(DownloadTask task);

      // 当所有下载全部完成, 会传递最新到数据,
      void onAllFinished(DownloadTask task, long finishedCount);

      // 当触发重新连接到操作
      void onTaskRetry(DownloadTask task);
   }
}
