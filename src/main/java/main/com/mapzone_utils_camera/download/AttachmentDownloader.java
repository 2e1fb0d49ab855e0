/*
 * Downloads attachments from a server to local files for three kinds of records: attachment file
 * info, map adjunct records and camera media records. Each public entry point records a start
 * time, checks the network and, for the map and camera paths, that adjunct options are configured
 * and enabled. On mobile data it first asks the user once; after one confirmation every later
 * download skips the prompt. The transfer then runs in an OperationTask, or on the AsyncTask
 * thread pool for the progress variant, streaming the body through the shared OkHttp client.
 * Results reach the caller through callbacks or a single shared error dialog, and the failure text
 * travels from worker to result handler through the static errorMessage.
 */
package main.com.mapzone_utils_camera.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.HttpUtil;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctOption;
import main.java.com.mz_map_adjunct.AdjunctRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * des：附件下载
 */

public class AttachmentDownloader {

    /**
     * Set by each entry point and read when the result handlers log elapsed time; a later call
     * overwrites it, so the logged time counts from the most recent request.
     */
    private static long startTime;

    /**
     * Last failure text, shared by every download. The download helpers reset it to empty and fill
     * it on failure; result handlers append it to what the user sees.
     */
    private static String errorMessage;

    /**
     * Set true by any of the three confirm dialogs and never reset in this class, so after one
     * confirmation mobile downloads proceed without asking for the rest of the process.
     */
    private static boolean mobileDownloadAllowed = false;

    /**
     * True while the attachment confirm dialog is open; further attachment requests are queued
     * rather than opening a second dialog.
     */
    private static boolean confirmShowing = false;

    /**
     * Attachment requests that arrived while the confirm dialog was open. They run and are cleared
     * only when the user confirms; after a decline they stay queued and run with the next
     * confirmed request.
     */
    private static List<PendingDownload> pendingRequests = new ArrayList<>();

    /**
     * The error dialog on screen, or null; while it is showing, showErrorDialog ignores new
     * messages, so only the first of several failures is displayed.
     */
    private static AlertDialog errorDialog = null;

    /**
     * 判断是否存在配置附件服务器地址和路径
     */
    private static boolean isAdjunctConfigured() {
        AdjunctOption adjunctOption = AdjunctManager.getInstance().getOptions();
        // Missing options and disabled options both count as not configured; the map adjunct and
        // camera entry points then show an error instead of downloading.
        if (adjunctOption == null) {
            return false;
        } else if (!adjunctOption.isEnabled()) {
            return false;
        }
        return true;
    }


    /**
     * 下载附件
     *
     * @param fileInfo 附件信息
     * @param callback 下载成功回调
     */
    public static void downloadAttachment(Context context,
                                          AdjunctFileInfo fileInfo, AttachmentCallback callback) {
        // Offline failures are reported synchronously through onError with code -1, not through a
        // dialog. This path does not check adjunct options, because the remote address comes from
        // the file info itself.
        startTime = System.currentTimeMillis();
        if (!isNetworkAvailable(context)) {
            callback.onError(
                    -1,
                    "该附件需要从服务器下载，请连接网络后再重试。",
                    fileInfo);
            return;
        }
        int networks = getNetworkType(context);
        // getNetworkType returns the ConnectivityManager type constant, so only mobile data
        // prompts; Wi-Fi or any other available type downloads directly.
        if (networks == ConnectivityManager.TYPE_MOBILE
                && !mobileDownloadAllowed) {
            confirmMobileDownload(context, fileInfo, callback);
            return;
        }
        downloadAttachmentAsync(context, fileInfo, callback);
    }

    /**
     * Failures here are shown in the shared error dialog; the callback has only onSuccess, so the
     * caller is told nothing when the download fails.
     */
    public static void downloadMapAdjunct(Context context,
                                          final AdjunctRecord adjunct, final MapAdjunctCallback callback) {
        startTime = System.currentTimeMillis();
        if (!isAdjunctConfigured()) {
            showErrorDialog(
                    context, "附件文件不存在。");
            return;
        }
        if (!isNetworkAvailable(context)) {
            showErrorDialog(context, "该附件需要从服务器下载，请连接网络后再重试。");

            return;
        }
        int networks = getNetworkType(context);
        if (networks == ConnectivityManager.TYPE_MOBILE
                && !mobileDownloadAllowed) {
            confirmMobileMapAdjunctDownload(context, adjunct, callback);
            return;
        }
        downloadMapAdjunctAsync(context, adjunct, callback);
    }

    private static void confirmMobileDownload(final Context context,
                                              final AdjunctFileInfo fileInfo, final AttachmentCallback callback) {
        // A prompt is already open: keep this request so the same answer can start it.
        if (confirmShowing) {
            pendingRequests
                    .add(new PendingDownload(context, fileInfo, callback));
            return;
        }
        confirmShowing = true;
        DialogUtils.ClickHandler handler = new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                // Both buttons dismiss the dialog, but only the confirm button enables mobile
                // downloads and starts anything.
                if (v.getId() == R.id.dialog_sure) {
                    mobileDownloadAllowed = true;
                    // The request that opened the dialog starts first, then each queued one in
                    // order, each as its own OperationTask.
                    downloadAttachmentAsync(context, fileInfo, callback);
                    for (PendingDownload pending : pendingRequests) {
                        downloadAttachmentAsync(pending.context, pending.fileInfo,
                                pending.callback);
                    }
                    pendingRequests.clear();
                }
                dialog.dismiss();
                // Cleared after either answer so the next request can open a new prompt.
                confirmShowing = false;
            }
        };
        // The message names the attachment type through the file info's type label.
        DialogUtils.showMessageDialogOptional(context, MapSettings
                        .getInstanceNoContext().getUserId(),
                "当前正在使用移动网络下载" + fileInfo.getType().getLabel() + "，确定继续下载吗？",
                false, handler);

    }


    /**
     * 下载相机附件
     */
    public static void downloadCameraAttachment(Context context, MediaRecord cameraRecord, CameraAttachmentCallback callback) {
        // Same gate as downloadMapAdjunct: configuration first, then connectivity, then the
        // mobile-data prompt.
        startTime = System.currentTimeMillis();
        if (!isAdjunctConfigured()) {
            showErrorDialog(
                    context, "附件文件不存在。");
            return;
        }
        if (!isNetworkAvailable(context)) {
            showErrorDialog(context, "该附件需要从服务器下载，请连接网络后再重试。");

            return;
        }
        int networks = getNetworkType(context);
        if (networks == ConnectivityManager.TYPE_MOBILE
                && !mobileDownloadAllowed) {
            confirmMobileCameraDownload(context, cameraRecord, callback);
            return;
        }
        downloadCameraAttachmentAsync(context, cameraRecord, callback);
    }

    private static void showErrorDialog(Context context, String message) {
        // Only one error dialog at a time; a message raised while one is open is dropped.
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }
        DialogUtils.ClickHandler handler = new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                dialog.dismiss();
                errorDialog = null;
            }
        };
        // Keeping the returned dialog lets the check above see whether it is still open; the
        // handler resets it to null on dismiss.
        errorDialog = DialogUtils.showMessageDialogOptional(context, MapSettings.getInstanceNoContext().getUserId(), message, true, handler);
    }

    /**
     * Unlike the attachment prompt, nothing is queued here; each call opens its own dialog.
     */
    private static void confirmMobileCameraDownload(final Context context, final MediaRecord cameraRecord, final CameraAttachmentCallback callback) {
        DialogUtils.ClickHandler handler = new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                if (v.getId() == R.id.dialog_sure) {
                    mobileDownloadAllowed = true;
                    downloadCameraAttachmentAsync(context, cameraRecord, callback);
                }
                dialog.dismiss();
                confirmShowing = false;
            }
        };
        DialogUtils.showMessageDialogOptional(context,
                MapSettings.getInstanceNoContext().getUserId(),
                "当前正在使用移动网络下载附件，确定继续下载吗？",
                false, handler);
    }


    /**
     * Public and without network or configuration checks, so callers reaching it directly skip the
     * mobile-data prompt.
     */
    public static void downloadMapAdjunctAsync(final Context context,
                                               final AdjunctRecord adjunct, final MapAdjunctCallback callback) {
        // 下载
        OperationCallback operationCallback = new OperationCallback() {
            @Override
            public Object doingOperate() {
                AdjunctOption adjunctOption = AdjunctManager.getInstance().getOptions();
                String url = buildMapAdjunctUrl(adjunctOption, adjunct);
                // 本地存储路径
                String photoDir = MapSettings.getInstanceNoContext().getPhotoDir(adjunct.getBodyGuid(), adjunct.getTableId());
                String localPath = photoDir + adjunct.getName();
                // Rejects names that resolve outside the photo directory, such as "../x.jpg",
                // before any request is made.
                if (!isWithinDir(photoDir, localPath)) {
                    errorMessage = "附件名称无效：" + adjunct.getName();
                    return false;
                }
                return downloadFile(url, localPath);
            }

            @Override
            public boolean resultOperate(Context context, Object result) {
                // The cast holds because doingOperate returns a Boolean on every path.
                if ((Boolean) result) {
                    if (callback != null) {
                        callback.onSuccess(adjunct);
                    }
                } else {
                    showErrorDialog(context, "附件下载失败。" + errorMessage);
                }
                Log.i("TAG", "下载附件耗时：" + (System.currentTimeMillis() - startTime));
                return false;
            }

            @Override
            public void resultCancel(Context context) {

            }
        };
        new OperationTask(context, "下载附件中……", operationCallback).execute();
    }

    /**
     * Runs on the shared AsyncTask thread pool with no progress dialog, so onSuccess and the
     * listener are called on that worker thread. The caller chooses the target path, and the
     * listener must be non-null because both progress and errors go to it.
     */
    public static void downloadMapAdjunctToFile(final Context context,
                                                final AdjunctRecord adjunct,
                                                final String localPath,
                                                final MapAdjunctCallback callback,
                                                final ProgressListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AdjunctOption adjunctOption = AdjunctManager.getInstance().getOptions();
                String url = buildMapAdjunctUrl(adjunctOption, adjunct);

                // 下载
                long time = System.currentTimeMillis();
                Log.i("TAG", "下载附件开始：" + time);
                boolean b = downloadFileWithProgress(url, localPath, listener);
                Log.i("TAG", "下载附件结束：" + System.currentTimeMillis());
                if (b) {
                    Log.i("TAG", "下载附件结束通知外界：" + System.currentTimeMillis());
                    if (callback != null) {
                        callback.onSuccess(adjunct);
                    }
                } else {
                    // Receives the message set by downloadFileWithProgress, read from the shared
                    // errorMessage.
                    listener.onError(errorMessage);
                }
                Log.i("TAG", "下载附件耗时：" + (System.currentTimeMillis() - time));
            }
        });
    }

    public interface MapAdjunctCallback {
        void onSuccess(AdjunctRecord adjunct);
    }

    /**
     * 0=移动网络。 1=wifi网络 -1=未连接
     */
    private static int getNetworkType(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = conManager.getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
            return mNetworkInfo.getType();
        }
        return -1;
    }

    /**
     * Each call opens its own prompt; nothing is queued for this path.
     */
    private static void confirmMobileMapAdjunctDownload(final Context context,
                                                        final AdjunctRecord adjunct, final MapAdjunctCallback callback) {
        DialogUtils.ClickHandler handler = new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                if (v.getId() == R.id.dialog_sure) {
                    mobileDownloadAllowed = true;
                    downloadMapAdjunctAsync(context, adjunct, callback);
                }
                dialog.dismiss();
            }
        };
        DialogUtils.showMessageDialogOptional(context, MapSettings
                        .getInstanceNoContext().getUserId(),
                "当前正在使用移动网络下载附件，确定继续下载吗？",
                false, handler);
    }


    private static void downloadCameraAttachmentAsync(final Context context, final MediaRecord cameraRecord, final CameraAttachmentCallback callback) {
        OperationCallback operationCallback = new OperationCallback() {
            @Override
            public Object doingOperate() {
                AdjunctOption adjunctOption = AdjunctManager.getInstance().getOptions();
                String url = buildCameraUrl(adjunctOption, cameraRecord);
                // 本地存储路径
                String localPath = cameraRecord.getTitle();
                return downloadFile(url, localPath);
            }

            @Override
            public boolean resultOperate(Context context, Object result) {
                if ((Boolean) result) {
                    if (callback != null) {
                        callback.onSuccess(cameraRecord);
                    }
                } else {
                    showErrorDialog(context, "附件下载失败。" + errorMessage);
                }
                Log.i("TAG", "下载附件耗时：" + (System.currentTimeMillis() - startTime));
                return false;
            }

            @Override
            public void resultCancel(Context context) {

            }
        };
        new OperationTask(context, "下载附件中……", operationCallback).execute();
    }


    /**
     * doingOperate returns null for failures found before any download (empty address, or a status
     * check other than 200), and a Boolean for the outcome of the download itself.
     */
    private static void downloadAttachmentAsync(final Context context,
                                                final AdjunctFileInfo fileInfo, final AttachmentCallback callback) {
        // 下载
        OperationCallback operationCallback = new OperationCallback() {
            @Override
            public Object doingOperate() throws IOException {
                // Reset here because checkUrlStatus only writes the message on failure.
                errorMessage = "";

                // 远程地址
                String remotePath = fileInfo.getThumbnailPath();
                String localPath = fileInfo.getPath();// 本地存储路径
                //判断远程路径是否存在，
                MzLog.logInfo("下载附件：" + remotePath);
                // An empty address ends the task with the explanatory message and no request.
                if (TextUtils.isEmpty(remotePath)) {
                    errorMessage = "下载附件失败，未获取到下载附件路径"
                            + "\nurl=" + remotePath;
                    return null;
                }
                // A HEAD request decides whether to download; -1 means it threw and checkUrlStatus
                // already wrote the message.
                int code = checkUrlStatus(remotePath);
                if (code == -1) {
                    return null;
                } else if (code == 200) {
                    return downloadFile(remotePath, localPath);
                } else if (code == 400) {
                    errorMessage = "下载附件失败，请求错误"
                            + "\n服务器返回code=" + code
                            + "\nurl=" + remotePath;
                    return null;
                } else if (code == 403) {
                    errorMessage = "下载附件失败，服务器拒绝请求"
                            + "\n服务器返回code=" + code
                            + "\nurl=" + remotePath;
                    return null;
                } else if (code == 404) {
                    errorMessage = "下载附件失败，服务器请求的地址不存在"
                            + "\n服务器返回code=" + code
                            + "\nurl=" + remotePath;
                    return null;
                } else if (code == 500) {
                    errorMessage = "下载附件失败，服务器遇到错误，无法完成请求"
                            + "\n服务器返回code=" + code
                            + "\nurl=" + remotePath;
                    return null;
                } else if (code == 502) {
                    errorMessage = "下载附件失败，网关无响应"
                            + "\n服务器返回code=" + code
                            + "\nurl=" + remotePath;
                    return null;
                } else if (code == 408) {
                    errorMessage = "下载附件失败，请求超时"
                            + "\n服务器返回code=" + code
                            + "\nurl=" + remotePath;
                    return null;
                } else {
                    errorMessage = "下载附件失败"
                            + "\n服务器返回code=" + code
                            + "\nurl=" + remotePath;
                    return null;
                }
            }

            @Override
            public boolean resultOperate(Context context, Object result) {
                // Null marks a pre-download failure; it returns before the elapsed-time log, so
                // only attempted downloads are timed.
                if (result == null) {
                    if (callback != null) {
                        callback.onError(-1, errorMessage, fileInfo);
                    }
                    return false;
                }
                if ((Boolean) result) {
                    if (callback != null) {
                        // The file info is passed to PhotoUtil.fillPictureAttachment just before
                        // onSuccess receives it.
                        PhotoUtil.fillPictureAttachment(fileInfo);
                        callback.onSuccess(fileInfo);
                    }
                } else {
                    callback.onError(-1, errorMessage, fileInfo);

                }
                MzLog.logInfo("下载附件耗时："
                        + (System.currentTimeMillis() - startTime));
                return false;
            }

            @Override
            public void resultCancel(Context context) {

            }
        };
        new OperationTask(context, "下载" + fileInfo.getType().getLabel() + "中……",
                operationCallback).execute();
    }

    /**
     * Every onError call in this class passes -1 as the error code.
     */
    public interface AttachmentCallback {
        void onSuccess(AdjunctFileInfo fileInfo);

        void onError(int error, String message, AdjunctFileInfo fileInfo);
    }

    public interface CameraAttachmentCallback {
        void onSuccess(MediaRecord record);
    }

    private static String buildCameraUrl(AdjunctOption option, MediaRecord cameraRecord) {
        // 生成远程地址
        String url = "http://" + option.getText();
        if (!url.endsWith("/") && !url.endsWith("\\")) {
            url += File.separator;
        }
        String value = option.getValue().trim();
        if (!value.isEmpty()) {
            while (value.startsWith("/") || value.startsWith("\\")) {
                value = value.substring(1);
            }
            if (!(value.endsWith("/") || value.endsWith("\\"))) {
                value += File.separator;
            }
            url += value;
        }
        url += cameraRecord.getPath();
        if (!(url.endsWith("/") || url.endsWith("\\"))) {
            url += File.separator;
        }
        url += cameraRecord.getName();
        return url;
    }

    /**
     * Same assembly as buildCameraUrl, using the adjunct record's path and name.
     */
    private static String buildMapAdjunctUrl(AdjunctOption option, AdjunctRecord adjunct) {
        String url = "http://" + option.getText();
        if (!url.endsWith("/") && !url.endsWith("\\")) {
            url += File.separator;
        }
        String value = option.getValue().trim();
        if (!value.isEmpty()) {
            while (value.startsWith("/") || value.startsWith("\\")) {
                value = value.substring(1);
            }
            if (!(value.endsWith("/") || value.endsWith("\\"))) {
                value = value + File.separator;
            }
            url += value;
        }

        url += adjunct.getPath();
        if (!(url.endsWith("/") || url.endsWith("\\"))) {
            url += File.separator;
        }
        url += adjunct.getName();
        return url;
    }

    /**
     * Like downloadFile, but reports progress per chunk and catches every exception into
     * errorMessage; unlike downloadFile, it leaves whatever was written on failure.
     */
    private static boolean downloadFileWithProgress(String url, String filename, ProgressListener listener) {
        errorMessage = "";
        boolean result = false;
        try {
            File file = new File(filename);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            Request request = new Request.Builder().url(url).build();
            // The target file is opened and truncated before the request is sent, and both the
            // stream and the response are closed on every exit.
            try (OutputStream out = new FileOutputStream(file, false);
                 Response response = HttpUtil.getClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                // The server may not state a length; the value is passed to the listener
                // unchanged.
                long total = response.body().contentLength();
                InputStream io = response.body().byteStream();
                // 100 KiB buffer, 102400 bytes per read at most.
                int length = 1024 * 100;
                byte[] bytes = new byte[length];
                int len;
                int totalRead = 0;
                while ((len = io.read(bytes)) != -1) {
                    totalRead += len;
                    // The listener is called before each chunk is written, with the running byte
                    // count; e.g. 250000 bytes arrive as reads of up to 102400 each.
                    listener.onProgress(total, totalRead);
                    out.write(bytes, 0, len);
                }

                out.flush();
                result = true;
            } else {
                errorMessage = ("下载附件失败："
                        + "（" + response.code() + "） : " + response.message()
                        + "\nurl=" + url);
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = ("下载附件失败："
                    + e.getMessage()
                    + "\nurl=" + url);
        }
        if (result) {
            MzLog.logInfo("下载附件成功：" + "url " + url);
        } else {
            MzLog.logInfo("下载附件失败：" + "url " + url
                    + "\n  错误信息："
                    + errorMessage);
        }
        return result;
    }


    /**
     * Holds a queued attachment request's arguments until the user answers the mobile-data prompt.
     */
    private static class PendingDownload {
        public final Context context;
        public final AdjunctFileInfo fileInfo;
        public final AttachmentCallback callback;

        public PendingDownload(Context context, AdjunctFileInfo fileInfo,
                               AttachmentCallback callback) {
            this.context = context;
            this.fileInfo = fileInfo;
            this.callback = callback;
        }
    }

    /**
     * Fetches the URL through the shared OkHttp client and streams the body into the file. It
     * returns true only for a successful response fully copied, and false with errorMessage set
     * otherwise.
     */
    private static boolean downloadFile(String url, String filename) {
        errorMessage = "";
        File file = new File(filename);
        boolean result = false;
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            Request request = new Request.Builder().url(url).build();
            try (OutputStream out = new FileOutputStream(file, false);
                 Response response = HttpUtil.getClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                response.body().contentLength();
                InputStream io = response.body().byteStream();
                int length = 1024 * 100;
                byte[] bytes = new byte[length];
                int len;
                while ((len = io.read(bytes)) != -1) {
                    out.write(bytes, 0, len);
                }

                out.flush();
                result = true;
            } else {
                errorMessage = ("下载附件失败"
                        + "\nurl=" + url
                        + "\n服务器返回code=" + response.code()
                        + "\n错误信息: " + response.message());
            }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errorMessage = ("下载附件失败"
                    + "\nurl=" + url
                    + "\n错误信息："
                    + e.toString());
        } catch (IOException e) {
            // Timeouts and refused connections get their own user hints; any other I/O error gets
            // the generic text.
            if (e instanceof SocketTimeoutException) {
                errorMessage = ("下载附件失败："
                        + "连接超时,请重新下载"
                        + "\nurl=" + url
                        + "\n错误信息："
                        + e.toString());
            } else if (e instanceof ConnectException) {
                errorMessage = ("下载附件失败："
                        + "网络连接断开，请检查网络设置"
                        + "\nurl=" + url
                        + "\n错误信息："
                        + e.toString());
            } else {
                errorMessage = ("下载附件失败"
                        + "\nurl=" + url
                        + "\n错误信息："
                        + e.toString());
            }
            MzLog.logException(e);
        }
        if (result) {
            MzLog.logInfo("下载附件成功：" + "url " + url
                    + "\n 保存路径：" + file.getPath());
        } else {
            // Removes the empty or partial file on failure, so nothing at the path looks like a
            // completed download.
            file.delete();
            MzLog.logInfo("下载附件失败：" + "url " + url
                    + "\n 保存路径：" + file.getPath()
                    + "\n  错误信息："
                    + errorMessage);
        }
        return result;
    }

    private static boolean isWithinDir(String dir, String path) {
        try {
            // Appending "_" makes a child of the directory, so the canonical parent is the
            // directory itself whether or not dir ends in a separator. For example, "/a/photos/"
            // becomes "/a/photos/_" with parent "/a/photos".
            File base = new File(dir + "_").getCanonicalFile().getParentFile();
            if (base == null) {
                return false;
            }
            String basePath = base.getPath();
            // The trailing separator keeps "/a/photos2/x" from matching base "/a/photos", while
            // "/a/photos/../x" resolves to "/a/x" and fails.
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * 判断附件在服务器是否存在
     */
    public static int checkUrlStatus(String imgUrl) {
        int code = -1;
        try {
            URL url = new URL(imgUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("HEAD");
            code = con.getResponseCode();
        } catch (Exception e) {
            if (e instanceof UnknownHostException) {
                errorMessage = "请配置下载附件服务地址,"
                        + "错误信息："
                        + e.toString();
            } else {
                errorMessage = "判断附件在服务器是否存在，"
                        + "错误信息："
                        + e.toString();
                MzLog.logInfo("判断图片在服务器是否存在" + "url=" + imgUrl);
            }
            MzLog.logException(e);
        }
        return code;
    }

    /**
     * total is the content length from the response, which may be -1 when the server gives none;
     * progress is the cumulative count of bytes read.
     */
    public interface ProgressListener {
        void onProgress(float total, float progress);

        void onError(String errorMsg);
    }
}
