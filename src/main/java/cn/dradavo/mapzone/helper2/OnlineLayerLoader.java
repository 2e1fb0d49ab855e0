/*
 * Loads the list of online tile sources from the server and installs it in the map's tile layer
 * manager, through a single lazily created instance. requestRefresh starts fetchOnlineLayers on a
 * new thread. A request made while a fetch is running only sets pendingRefresh, and
 * onRefreshResult then runs another fetch on the same thread instead of reporting, so only the
 * last fetch's outcome reaches MainActivity. Each fetch records the export directory and user it
 * started with, and it drops a successful response if either has changed by the time the response
 * arrives.
 */
package cn.dradavo.mapzone.helper2;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import app.map.layerconfig.LayerConfigParser;
import app.map.tile.TileSource;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineLayerLoader {

    private static OnlineLayerLoader instance;

    private OkHttpClient httpClient;
    /**
     * True from the moment requestRefresh starts a worker until onRefreshResult reports with
     * nothing pending.
     */
    private boolean refreshing = false;

    /**
     * Set by requestRefresh and consumed by onRefreshResult, which then runs one more fetch in
     * place of reporting.
     */
    private boolean pendingRefresh = false;

    /**
     * The export directory and user captured at the start of each logged-in fetch, compared
     * afterwards by isLoginUnchanged.
     */
    private String projectPath = "";
    private String lastUser = "";

    private OnlineLayerLoader() {
        // With 5-second timeouts, a stalled server ends in an IOException, which is reported as a
        // failed refresh.
        httpClient = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS).build();
    }

    public static OnlineLayerLoader getInstance() {
        if (instance == null) {
            synchronized (OnlineLayerLoader.class) {
                if (instance == null) {
                    instance = new OnlineLayerLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Blocks on the network through execute(), so it must run off the UI thread. Each handled
     * outcome ends either in onRefreshResult or in a further fetch.
     */
    private void fetchOnlineLayers() {
        if (!LoginSet.userLogin.isLogin()) {
            // 未登录时清空在线影像列表
            List<TileSource> list = new ArrayList<TileSource>();
            MapzoneApplication.getInstance().getMapControl().getTileLayerManager().updateSources(list);
            onRefreshResult(false, "用户未登录");
            return;
        }
        String schemeId = "";
        projectPath = MapSettings.getInstanceNoContext().getExportDir();
        lastUser = LoginSet.userLogin.getLoginInfo().getUser();
        // With no export directory, schemeId is sent as an empty string.
        if (!TextUtils.isEmpty(projectPath)) {
            schemeId = readSchemeId(projectPath);
        }

        String url = DeviceInfo.getServerUrl() + "/map/getOnlineLayers.do";

        JSONObject jsonObject2 = new JSONObject();
        try {
            jsonObject2.put("appId", MapzoneApplication.getInstance().getResources().getString(R.string.secondary_mapzone_id));
            jsonObject2.put("schemeId", schemeId);

        } catch (JSONException e) {
            e.printStackTrace();
            onRefreshResult(false, "生成请求参数失败:" + e.toString());
            return;
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject2.toString());
        MzLog.logDebug("开始获取在线影像列表：地址：" + url + "  appId：" + MapzoneApplication
                .getInstance().getResources().getString(R.string.secondary_mapzone_id) + "   schemeId：" + schemeId);
        // The login token is sent as the Authorization header.
        Request request = new Request.Builder().url(url)
                .post(requestBody).addHeader("Authorization", LoginSet.userLogin.getLoginInfo().getToken())
                .build();
        String strRet = "";
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            int code = response.code();
            // Any status other than 200 skips body parsing and is reported with the status code.
            if (response != null && code == 200) {
                strRet = response.body().string();
                JSONObject responseJson = new JSONObject(strRet);
                // A missing success, code or datas key throws JSONException, which the catch below
                // reports together with the raw body.
                boolean isSuccess = responseJson.getBoolean("success");
                if (isSuccess) {
                    // 登录状态或工程已变化，该请求刷新出来的影像列表直接抛弃
                    if (!isLoginUnchanged()) {
                        onRefreshResult(false, "刷新影像列表失败");
                        return;
                    }

                    String dataJsonStr = responseJson.getString("datas");
                    // An empty datas value or the literal string "null" installs an empty list,
                    // clearing any sources shown before.
                    if (!TextUtils.isEmpty(dataJsonStr) && !"null".equals(dataJsonStr)) {
                        List<TileSource> services = LayerConfigParser.parseServiceLayers(
                                responseJson.getJSONObject("datas").getJSONArray("services"), true);
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().updateSources(services);
                    } else {
                        ArrayList<TileSource> services = new ArrayList<TileSource>();
                        MapzoneApplication.getInstance().getMapControl().getTileLayerManager().updateSources(services);
                    }

                    onRefreshResult(true, "");
                } else {
                    String resultCode = responseJson.getString("code");
                    if ("1055".equals(resultCode)) {
                        // 令牌过期，需要重新登录
                        LoginInfo info = LoginSet.userLogin.getLoginInfo();
                        // When the re-login call returns true, a fresh fetch runs on this thread
                        // and re-reads the login info for its token. loginListener ignores its
                        // callback, so only this boolean decides.
                        boolean isLogining = LoginSet.userLogin
                                .getPublicKeyNotOpenThread(info.getUser(), info.getPwd(), loginListener);
                        if (isLogining) {
                            fetchOnlineLayers();
                        } else {
                            onRefreshResult(false, "令牌过期，请重新登录");
                        }
                    } else {
                        onRefreshResult(false, "获取影像列表失败 服务返回code：" + resultCode);
                    }
                }
            } else {
                onRefreshResult(false, "获取在线影像列表失败: code:" + code);
                MzLog.logDebug("获取在线影像列表失败：code：" + response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
            MzLog.logDebug("获取在线影像列表失败：" + e.toString());
            onRefreshResult(false, "获取在线影像列表失败：" + e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            MzLog.logDebug("获取在线影像列表失败：" + e.toString() + " json=" + strRet);
            onRefreshResult(false, "获取在线影像列表失败：" + e.toString() + " json=" + strRet);
        }
    }

    /**
     * True only while the same user is still logged in and the export directory matches the one
     * recorded at fetch start. Two empty paths count as equal: with projectPath "" and newPath "",
     * the user alone decides, while "" against a non-empty path fails.
     */
    private boolean isLoginUnchanged() {
        if(!LoginSet.userLogin.isLogin()) {
            return false;
        }
        String newPath = MapSettings.getInstanceNoContext().getExportDir();
        String newUser = LoginSet.userLogin.getLoginInfo().getUser();
        Log.i("OnlineLayerLoader", newPath + "   " + newUser + "   " + lastUser + "   " + projectPath);

        if (TextUtils.isEmpty(newPath) && TextUtils.isEmpty(projectPath)) {
            if (newUser.equals(lastUser)) {
                return true;
            }
        } else if (newUser.equals(lastUser) && newPath.equals(projectPath)) {
            return true;
        }
        return false;
    }

    private LoginResultListener loginListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int stateCode, String message) {

        }
    };

    /**
     * Does nothing unless the configuration enables fetching the tile list from the service.
     * Example: a first call sets refreshing and starts a thread. A second call during that fetch
     * only sets pendingRefresh, so one extra fetch runs after the first completes.
     */
    public void requestRefresh() {
        if(!APPConfiguration.MainPager.isGetTileListToService) {
            return;
        }
        pendingRefresh = true;
        if (!refreshing) {
            refreshing = true;
            pendingRefresh = false;
            new Thread() {
                @Override
                public void run() {
                    fetchOnlineLayers();
                }
            }.start();
        }
    }

    /**
     * With a request pending, the flag is cleared and fetching repeats on the current thread,
     * leaving refreshing true. Otherwise refreshing is released and the result is logged, and it
     * is shown only if the current activity is a MainActivity.
     */
    private void onRefreshResult(boolean success, String err) {
        if (pendingRefresh) {
            pendingRefresh = false;
            fetchOnlineLayers();
        } else {
            refreshing = false;
            MzLog.logDebug("影像刷新结果：" + success + "  " + err);
            Activity currentActivity = MapzoneApplication.getInstance().getCurrentActivity();
            if (currentActivity instanceof MainActivity) {
                ((MainActivity) currentActivity).showRefreshResult(success, err);
            }
        }
    }

    /**
     * Looks for a file named exactly project.config in the parent directory of the export path and
     * returns its scheme_id. A missing file, unparsable JSON or an absent key all give an empty
     * string.
     */
    private String readSchemeId(String currentProjectPath) {
        File exportFile = new File(currentProjectPath);
        File projectFile = exportFile.getParentFile();
        File[] files = projectFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                if ("project.config".equals(s)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if ((files != null) && (files.length > 0)) {
            String projectJsonStr = FileUtils.readFileToString(files[0]);
            try {
                JSONObject projectJson = new JSONObject(projectJsonStr);
                return projectJson.getString("scheme_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

}
