/*
 * Provides static helpers for the update flow: two OkHttp requests to the update server and three
 * dialogs that offer the new APK. Both fetch methods report through ResultCallback.dispatch: 0
 * means success; -1 means missing codes, -2 no network, -3 a transport error, -4 an HTTP failure
 * and -5 a server-reported failure. The checks before a request dispatch on the caller's thread;
 * later results arrive on OkHttp's callback thread. Each dialog's upgrade action resolves a local
 * path with getDownloadPath and hands the server address to AppInstaller.downloadAndInstall.
 */
package com.dradavo.update.bean;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dradavo.update.R;
import com.calvira.dradavo.common.SafeJsonObject;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.util.AppInstaller;
import com.calvira.dradavo.util.HttpUtil;
import com.calvira.dradavo.util.MapSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateHelper {

    static {
        new UpdateHelper();
    }


    // --------------------------------------------------
    // 私有构造。
    // --------------------------------------------------

    private UpdateHelper() {

    }

    // --------------------------------------------------
    // 公共方法。
    // --------------------------------------------------

    /***************************************************************
     *  显示升级对话框。
     ***************************************************************/

    public static void showUpgradeDialog(final Activity context, final AppVersionInfo info) {

        // Posted to the UI thread so the method can be called from a network callback thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("升级提示");
                builder.setIcon(R.drawable.ic_launcher);
                builder.setMessage("发现有新版本(" + info.getVersion() + ")，是否现在进行升级？");
                // This button has no listener, so tapping it only dismisses the dialog;
                // showUpdateAlert is the same dialog without this button.
                builder.setNegativeButton("忽略", null);
                builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 下载并安装。
                        String installUrl = info.getDownloadUrl();
                        String installPath = getDownloadPath(info.getApkFileName());
                        AppInstaller.downloadAndInstall(context, installUrl, installPath);
                    }
                });

                AlertDialog dialog = builder.create();
                // The dialog ignores the back key and outside touches, so only its buttons close
                // it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    public static void fetchLatestVersion(Context context, String appCode, String authCode, final ResultCallback<AppVersionInfo> callback) {

        // 代码必须存在。
        if(TextUtils.isEmpty(appCode) || TextUtils.isEmpty(authCode)) {
            callback.dispatch(-1, "授权编码（产品ID）和应用编码 不能为空。", null);
            return;
        }

        // 网络不可用。
        if(!HttpUtil.isNetworkAvailable(context)) {
            callback.dispatch(-2, "当前网络环境不可用。", null);
            return;
        }

        // 构建请求环境。
        OkHttpClient client = HttpUtil.getClient();
        String baseUrl = "http://update.example:81/mobile-app/app/appinfo/v1/";
        // For example, appCode "A1" and authCode "K9" request the appinfo/v1/A1/K9 path.
        String url = baseUrl + appCode + "/" + authCode;
        Request request = new Request.Builder().url(url).build();

        // 请求远程访问。
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // The callback's onFailure receives the exception before the -3 dispatch, so a
                // callback may observe both.
                callback.onFailure(e);
                callback.dispatch(-3, "网络错误：" + e.getMessage(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 访问失败。
                if(!response.isSuccessful()) {
                    callback.dispatch(-4, "网络错误：" + response.message(), null);
                    return;
                }

                // 解析响应文本。
                String text = response.body().string();
                SafeJsonObject json = new SafeJsonObject(text);
                // A 2xx response is still reported as -5 unless the body's success flag is true;
                // the server's msg text is passed on.
                if(!json.optBoolean("success")) {
                    callback.dispatch(-5, "服务器返回：" + json.optString("msg"), null);
                    return;
                }

                // 解析相关信息。
                SafeJsonObject datas = json.optObject("datas");
                String version = datas.optString("latest_version");
                String forceVersion = datas.optString("latest_force_version");
                String url = datas.optString("download_url");
                String appPackage = datas.optString("app_package");
                // authCode and url here come from the response and shadow the method parameter and
                // the request URL; the response's authcode and deputy_id later form the APK
                // address.
                String authCode = datas.optString("authcode");
                String deputyId = datas.optString("deputy_id");
                String appName = datas.optString("app_name");

                // 构造版本信息。
                AppVersionInfo info = new AppVersionInfo(appName, version, forceVersion, appPackage, authCode, deputyId, url);
                callback.dispatch(0, "", info);
            }
        });
    }

    /**
     * Places fileName under the MapSettings download directory and creates missing parent folders;
     * for example, folder D and "Map_v1.2.apk" give the absolute path of D/Map_v1.2.apk. It uses
     * the no-context MapSettings accessor, which UpdateApplication.onCreate calls only after
     * getInstance(this).
     */
    private static String getDownloadPath(String fileName) {

        // 获取下载目录。
        MapSettings configs = MapSettings.getInstanceNoContext();
        String folder = configs.getDownloadDir();

        // 定位到当前应用目录。
        File file = new File(folder, fileName);
        if(!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // 应用安装路径。
        return file.getAbsolutePath();
    }

    /**
     * Follows the same request pattern and error codes as fetchLatestVersion, against the
     * updatelogs path built from authCode and then deputyId. On success it delivers a list that
     * may be empty.
     */
    public static void fetchUpdateLogs(Context context, String authCode, String deputyId, final ResultCallback<List<UpdateLog>> callback) {

        // 代码必须存在。
        if(TextUtils.isEmpty(authCode) || TextUtils.isEmpty(deputyId)) {
            callback.dispatch(-1, "授权编码（产品ID）和应用编码 不能为空。", null);
            return;
        }

        // 网络不可用。
        if(!HttpUtil.isNetworkAvailable(context)) {
            callback.dispatch(-2, "当前网络环境不可用。", null);
            return;
        }

        // 构建请求环境。
        OkHttpClient client = HttpUtil.getClient();
        String baseUrl = "http://update.example:81/mobile-app/app/updatelogs/v1/";
        String url = baseUrl + authCode + "/" + deputyId;
        Request request = new Request.Builder().url(url).build();

        // 请求远程访问。
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
                callback.dispatch(-3, "网络错误：" + e.getMessage(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Created before the try so the final dispatch can deliver whatever was parsed,
                // even after a JSONException.
                List<UpdateLog> list = new ArrayList<>();
                try {
                    if (!response.isSuccessful()) {
                        callback.dispatch(-4, "网络错误：" + response.message(), null);
                        // A return inside the try skips the final success dispatch, so each
                        // failure path produces a single dispatch.
                        return;
                    }

                    // 解析响应文本。
                    String text = response.body().string();
                    SafeJsonObject json = new SafeJsonObject(text);
                    if (!json.optBoolean("success")) {
                        callback.dispatch(-5, "服务器返回：" + json.optString("msg"), null);
                        return;
                    }

                    // 提取datas数据。
                    JSONArray datas = json.optJSONArray("datas");
                    // getJSONObject throws JSONException for an element that is not an object,
                    // which stops parsing and keeps the entries already added.
                    for (int i = 0; i < datas.length(); i++) {
                        list.add(new UpdateLog(new SafeJsonObject(datas.getJSONObject(i))));
                    }

                    // 版本降序排列。
                    Collections.sort(list, new Comparator<UpdateLog>() {
                        @Override
                        public int compare(UpdateLog o1, UpdateLog o2) {
                            //版本从大到小
                            return o2.getVersionCode().compareTo(o1.getVersionCode());
                        }
                    });

                } catch (JSONException e) {
                    // After logging, execution falls through to the code-0 dispatch with the
                    // partial list.
                    e.printStackTrace();
                }

                // 有数据。
                callback.dispatch(0, "", list);
            }
        });
    }


    /**
     * 显示版本更新提示消息。
     */
    public static void showUpdateAlert(final Activity context, final AppVersionInfo info) {

        // Posted to the UI thread like showUpgradeDialog; with no negative button and no
        // cancelling, upgrading is the only way to close this dialog.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("升级提示");
                builder.setIcon(R.drawable.ic_launcher);
                builder.setMessage("发现有新版本(" + info.getVersion() + ")，是否现在进行升级？");
                builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 下载并安装。
                        String installUrl = info.getDownloadUrl();
                        String installPath = getDownloadPath(info.getApkFileName());
                        AppInstaller.downloadAndInstall(context, installUrl, installPath);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * 显示版本更新提示消息。
     */
    public static void showUpdatePrompt(final Activity activity, final AppVersionInfo info, boolean mustUpdate) {

        // 获取对话框布局
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Unlike the other two dialogs, this one is built on the calling thread, so it has to be
        // called on the UI thread, as UpdateResultTask does.
        View showView = inflater.inflate(R.layout.dialog_show_upprompt, null);

        // 初始化控件
        final TextView contentView = showView.findViewById(R.id.dialog_update_content);
        final TextView appNameView = showView.findViewById(R.id.dialog_app_name);
        final TextView appVersionView = showView.findViewById(R.id.dialog_app_version);
        final Button cancelButton = showView.findViewById(R.id.dialog_cancel);
        final Button sureButton = showView.findViewById(R.id.dialog_sure);

        // 设置对话框控件上的文本内容
        appNameView.setText("应用    " + info.getAppName());// 应用名称
        appVersionView.setText("版本    v" + info.getVersion());// 版本号
        // When mustUpdate is set, the cancel button is hidden here and the back key is blocked
        // below, which leaves the upgrade button as the only exit.
        cancelButton.setVisibility(mustUpdate? View.GONE : View.VISIBLE);// 忽略按钮显示

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(showView);

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(!mustUpdate);
        dialog.setCanceledOnTouchOutside(false);

        // The button listeners are attached after show() and capture the final dialog, so either
        // button can dismiss it.
        dialog.show();

        // 设置取消按钮
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 设置确定按钮
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the download starts; a mandatory prompt appears again only when
                // a later successful check calls showUpdatePrompt.
                dialog.dismiss();

                // 下载并安装。
                String installUrl = info.getDownloadUrl();
                String installPath = getDownloadPath(info.getApkFileName());
                AppInstaller.downloadAndInstall(activity, installUrl, installPath);
            }
        });

        /**
         * 竖屏时，设置对话框透明并显示在底部
         */
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            // A null window returns early, which also skips the update-log request below and
            // leaves the layout's default content text.
            return;
        }
        // 设置圆角背景。
        dialogWindow.setBackgroundDrawableResource(R.drawable.shape_solid_white_corners_15dp);

        int ori = activity.getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_PORTRAIT) {// 竖屏时……
            // 设置透明背景。
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            //内容展示在底部
            dialogWindow.setGravity(Gravity.BOTTOM);
            // 设置宽度为屏幕宽度。
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            // The width becomes the full display width in pixels, while the height keeps its
            // existing attribute value.
            attributes.width = activity.getResources().getDisplayMetrics().widthPixels; //设置宽度
            dialog.getWindow().setAttributes(attributes);
        }

        // 获取版本更新日志（取最新版本更新日志）
        UpdateManager.getInstance().fetchUpdateLogs(activity, new ResultCallback<List<UpdateLog>>() {
            @Override
            protected void onResult(int state, String message, final List<UpdateLog> data) throws Exception {
                // The log callback may run on OkHttp's thread, so the text update is posted back
                // to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 更新日志
                        if (data != null && data.size() != 0) {
                            UpdateLog updateLog = data.get(0);
                            // Renders the markup of the first log, which is the highest version
                            // string after fetchUpdateLogs sorts the list.
                            contentView.setText(Html.fromHtml(updateLog.getContent()));
                        }

                    }
                });
            }
        });
    }

}
