/*
 * Network helpers built on OkHttp and Android's connectivity service. getClient lazily builds one
 * client shared by all callers, writeResponseToFile streams a response body to disk while
 * reporting progress, and isNetworkAvailable checks the active network.
 */
package com.calvira.dradavo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import callback.progress.ProgressCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

public class HttpUtil {

    private static OkHttpClient client = null;

    /**
     * Synchronized so that concurrent first calls still build only one client; later calls return
     * that client, with its 90-second connect, read and write timeouts.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(90, TimeUnit.SECONDS)
                    .readTimeout(90, TimeUnit.SECONDS)
                    .writeTimeout(90, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return client;
    }

    static void writeResponseToFile(ResponseBody body, String savePath,
            final ProgressCallback<String> progressWatcher) {
        // contentLength() is -1 when the body's length is unknown, and that -1 then shows as the
        // total in each progress string.
        long total = body.contentLength();
        long current = 0;

        InputStream is = body.byteStream();
        FileOutputStream os = null;

        File file = new File(savePath);
        File pf = file.getParentFile();
        // Missing parent folders are created first so the FileOutputStream can open the file.
        if (!pf.exists()) {
            pf.mkdirs();
        }

        // IO failures are only logged. A partially written file is deleted from savePath, and
        // the caller gets no error.
        try {
            os = new FileOutputStream(file);

            byte[] buffer = new byte[16 * 1024]; //16k

            int progress = 0;
            // Each chunk of up to 16 KB is written and then reported as "bytes so far/total", on
            // the calling thread. For a 40000-byte body read as 16384, 16384 and 7232 bytes, the
            // callback gets "16384/40000", "32768/40000" and "40000/40000".
            while ((progress = is.read(
                    buffer)) != -1) {//读到末尾时返回-1
                os.write(buffer, 0, progress);
                current += progress;
                String percent = current + "/" + total;
                progressWatcher.onProgress(percent);
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            file.delete();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        } finally {
            // Both streams are closed in finally, whether the copy succeeded or not.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static boolean isNetworkAvailable(Context mContext) {
        // 得到连接管理器对象
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the method returns false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isAvailable());
    }
}
