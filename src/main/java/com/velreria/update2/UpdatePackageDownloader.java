/*
 * Downloads one update package by id over HTTP, saves it as "<id>.zip" in the update folder under
 * baseDir, unpacks it there through UpdatePackageHelper, and removes the zip afterwards. start
 * runs download on a new background thread only when a network is available, while download itself
 * blocks and can be called directly from this package.
 */
package com.velreria.update2;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.util.HttpUtil;
import com.calvira.dradavo.util.MzLog;
import com.dradavo.update.grauscaleupdate.UpdateConstants;
import com.velreria.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 数据配置更新包的下载：从更新服务器下载编号为 id 的最新更新包，拆包到基础目录下的“数据更新”目录，
 * 打开工程时由 UpdateManager.updateFromFolder 应用
 */
public class UpdatePackageDownloader {
    private final String id;
    private final String baseDir;
    private final MapzoneApplication application;

    public UpdatePackageDownloader(String id, String baseDir, MapzoneApplication application) {
        this.id = id;
        this.baseDir = baseDir;
        this.application = application;
    }

    /**
     * 有网络时在后台线程下载并拆包
     */
    public void start() {
        if (!NetworkUtils.isNetworkAvailable(application)) {
            // With no network nothing is scheduled and no result is reported.
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    /**
     * @return UpdatePackageHelper.unpackUpdate 的返回值，0 为成功；下载失败时为 -1
     */
    int download() {
        String updateFolder = baseDir + "/数据更新";
        File packageFile = new File(updateFolder, id + ".zip");
        String url = UpdateConstants.BASE_URL + "/app/datapackage/v1/" + id;
        try {
            Request request = new Request.Builder().url(url).build();
            try (Response response = HttpUtil.getClient().newCall(request).execute()) {
                // Any status outside 200 to 299, or a missing body, gives -1 before any file is
                // written.
                if (!response.isSuccessful() || response.body() == null) {
                    MzLog.logDebug("没有可下载的数据更新包:" + url + " " + response.code());
                    return -1;
                }
                // The folder is created only on this path, so a rejected request creates no
                // folder.
                packageFile.getParentFile().mkdirs();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(packageFile)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
            // Unpacking starts after the response has been closed by its try block.
            int retCode = UpdatePackageHelper.unpackUpdate(updateFolder, packageFile.getAbsolutePath(), true);
            MzLog.logDebug("数据更新包拆包结果:" + retCode);
            return retCode;
        } catch (Exception e) {
            MzLog.logException(e);
            return -1;
        } finally {
            // Runs on every path, so the zip is removed after unpacking, after a rejected request
            // and after an exception; delete just returns false when no file was written.
            packageFile.delete();
        }
    }
}
