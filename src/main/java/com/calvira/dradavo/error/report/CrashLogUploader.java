/*
 * Uploads a crash report through ObsUploader. upload() checks connectivity, writes the crash text
 * to a fresh local file under MapSettings' base directory, then puts that file and an optional
 * attachment into a remote folder keyed by user, day and second. getLoginInfo() supplies the user
 * segment from stored login fields, and isNetworkAvailable() gates the whole run. Every failure
 * ends as false rather than propagating: no network, a null putFile result or any exception.
 */
package com.calvira.dradavo.error.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.calvira.R;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.upload.ObsUploader;
import cn.dradavo.mapzoneloginmodule.DESedeUtil;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogUploader {
    public boolean upload(boolean flag, String crashContent, String attachmentPath, Context context) throws Exception {
        try {
            context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
            if (!isNetworkAvailable(context)) {
                return false;
            }
            // The day folder uses yyyy-MM-dd and the leaf folder uses yyyyMMddHHmmss, so uploads
            // made in the same second share one remote folder.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            ObsUploader obsUploader;
            // API 20 and above use the https endpoint; older releases also use https on the same
            // host.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                obsUploader = new ObsUploader("YOUR_OBS_ACCESS_KEY", "YOUR_OBS_SECRET_KEY", "https://obs.cn-north-4.myhuaweicloud.com", "mapzonelog");
            } else {
                MzLog.logInfo("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
                obsUploader = new ObsUploader("YOUR_OBS_ACCESS_KEY", "YOUR_OBS_SECRET_KEY", "https://obs.cn-north-4.myhuaweicloud.com", "mapzonelog");
            }
            String secondaryId = context.getString(R.string.secondary_mapzone_id);
            if (TextUtils.isEmpty(secondaryId)) {
                secondaryId = "mapzone";
            }
            String loginInfo = getLoginInfo();
            // The layout is <mapzone_id>/<secondaryId>/bengkuilog/<who>/<day>/<timestamp>/, where
            // <who> is getLoginInfo(), or mapzone when that is empty. For example, user u with no
            // other fields gives who = u--.
            String remoteDir = !TextUtils.isEmpty(loginInfo) ? context.getString(R.string.mapzone_id) + "/" + secondaryId + "/bengkuilog/" + loginInfo + "/" + dateStr + "/" + timeStamp + "/" : context.getString(R.string.mapzone_id) + "/" + secondaryId + "/bengkuilog/mapzone/" + dateStr + "/" + timeStamp + "/";
            String crashFilePath = MapSettings.getInstanceNoContext().getBaseDir() + "/崩溃内容.txt";
            File file = new File(crashFilePath);
            // Deleting first lets createNewFile succeed, so each run uploads only the current
            // crash text and not an old report.
            if (file.exists()) {
                file.delete();
            }
            if (!TextUtils.isEmpty(crashFilePath)) {
                File crashFile = new File(crashFilePath);
                if (crashFile.createNewFile()) {
                    FileOutputStream fileOutputStream = new FileOutputStream(crashFile);
                    byte[] bytes = crashContent.getBytes();
                    fileOutputStream.write(bytes, 0, bytes.length);
                    fileOutputStream.close();
                }
                // A null putFile result counts as failure and returns before the attachment is
                // tried.
                if (obsUploader.putFile("mapzonelog", remoteDir + crashFile.getName(), crashFile) == null) {
                    return false;
                }
            }
            if (!TextUtils.isEmpty(attachmentPath)) {
                file = new File(attachmentPath);
                // A missing attachment file is skipped and the upload still counts as successful.
                if (file.exists() && obsUploader.putFile("mapzonelog", remoteDir + file.getName(), file) == null) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isNetworkAvailable(Context context) {
        // A one-element array lets the anonymous task store a result that this method reads back.
        // It starts false.
        final boolean[] result = new boolean[1];
        new ImmediateTask(context) {
            @Override
            public void performTask(Context ctx) throws Exception {
                if (ctx != null) {
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) ctx.getSystemService("connectivity")).getActiveNetworkInfo();
                    if (activeNetworkInfo != null) {
                        result[0] = activeNetworkInfo.isAvailable();
                    }
                }
            }
        };
        // The array is read right after the task is created, so true comes back only if
        // performTask has already run and found an available active network. A null context or no
        // active network leaves it false.
        return result[0];
    }

    public String getLoginInfo() {
        String user = "";
        String storedString = MapSettings.getInstanceNoContext().getStoredString("LOGININFO_ENCRYPT_JSON");
        if (!TextUtils.isEmpty(storedString)) {
            String userTel = "";
            String zqInfo = "";
            try {
                JSONObject json = new JSONObject(storedString);
                // user is required. If the key is absent, getString throws, the catch logs it,
                // user stays empty, and zqInfo and userTel are never read.
                user = DESedeUtil.getDe3DesString(json.getString("user"));
                zqInfo = json.has("zqInfo") ? DESedeUtil.getDe3DesString(json.getString("zqInfo")) : "";
                if (json.has("userTel")) {
                    userTel = DESedeUtil.getDe3DesString(json.getString("userTel"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Fields are joined with dashes and empty slots are kept. For example, user a with no
            // zqInfo and userTel b gives a--b, and unparseable JSON gives --.
            return user + "-" + zqInfo + "-" + userTel;
        }
        return "";
    }
}
