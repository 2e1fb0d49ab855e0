/*
 * Sends point-identification queries to a remote service for a cached tile layer and reports each
 * outcome through the SafeCallback<String[]> given to the constructor. checkPoint picks the first
 * tile layer that has a table name. It resolves that layer's metadata and query URLs, falling back
 * to Constants defaults, and converts the tapped screen point to map coordinates. If the table is
 * already in the static checkedTables list it queries at once; otherwise it fetches table metadata
 * first and starts the query from that callback. isAuthService chooses between two request styles:
 * a JSON body whose values go through DESedeUtil.get3DesString, with token and district headers,
 * or a form field "param" holding JSON with a Base64 table name. All HTTP calls are enqueued on
 * OkHttp, so every result arrives on OkHttp's background threads.
 */
package app.map.measure;

import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.listener.SafeCallback;
import cn.dradavo.mapzoneloginmodule.DESedeUtil;
import com.calvira.dradavo.util.Constants;
import com.calvira.dradavo.util.HttpUtil;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import app.dataset.geometry.PointGeometry;
import app.layer.render.Selectable;
import app.map.tile.CachedTileLayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PointCheckClient {
    /**
     * Receives every point-query result. On success it gets four elements: a kind flag ("1" plain,
     * "2" authorised), the table name, the raw response JSON, and the metadata JSON from a first
     * query (null when metadata was skipped). On failure it gets one message string.
     */
    private SafeCallback<String[]> callback;
    /**
     * Built with 10-second connect, read and write timeouts; used for both metadata requests and
     * the authorised query, but not the plain query.
     */
    private OkHttpClient httpClient;
    /**
     * Set by checkPoint before any early return, so it always reflects the latest call; requests
     * use the layer model's own id instead.
     */
    private String layerId;

    /**
     * Static and public, so the list is shared by every instance. A table listed here skips the
     * metadata step in checkPoint, and both metadata methods return early for it without calling
     * back.
     */
    public static List<String> checkedTables = new ArrayList<>();

    public PointCheckClient(SafeCallback<String[]> callback) {
        this.callback = callback;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .build();
    }



    /**
     * Reads the district code from the user login when the tile login is flagged invalid,
     * otherwise from the tile login; buildCheckBody turns it into a filter. The authorised
     * requests read the user login's code directly instead.
     */
    public String getDistrictCode() {
        if (LoginSet.isTileLoginInvalid) {
            return LoginSet.userLogin.getLoginInfo().getZqcode();
        }
        return LoginSet.tileLogin.getLoginInfo().getZqcode();
    }

    private boolean isChecked(String tableName) {
        return checkedTables.contains(tableName);
    }

    /**
     * point is in screen pixels. With no network or no layer that has a table name, the method
     * returns without calling the callback, so the caller gets no result at all.
     */
    public void checkPoint(MapControl mapControl, PointF point, String layerId) {
        this.layerId = layerId;
        if (!HttpUtil.isNetworkAvailable(mapControl.getContext())) {
            return;
        }

        CachedTileLayer checkLayer = findCheckLayer(mapControl);
        if (checkLayer == null) return;

        // Kept final because the anonymous metadata callback below captures these values and runs
        // later on an OkHttp thread.
        final String layerName = checkLayer.getLabel();
        final String tableName = checkLayer.getModel().getTableName();

        // 表结构接口与点查接口地址，为空时使用默认地址
        final String secondaryUrl = checkLayer.getModel().getMetadataUrl();
        final String primaryUrl = checkLayer.getModel().getQueryUrl();
        // An empty or null URL from the model falls back to the default, so the guards for an
        // empty urlPath in the fetch methods only trigger if a Constants value itself is empty.
        final String targetSecondaryUrl = !TextUtils.isEmpty(secondaryUrl) ? secondaryUrl : Constants.QueryInterface.secondary;
        final String targetPrimaryUrl = !TextUtils.isEmpty(primaryUrl) ? primaryUrl : Constants.QueryInterface.primary;

        // Converted once, before either branch, so a delayed metadata response still queries the
        // point that was tapped.
        final PointGeometry geoPoint = mapControl.screenToGeo(point);

        if (isChecked(tableName)) {
            // 已经获取过表结构，直接发送点查
            if (checkLayer.getModel().isAuthService()) {
                // Null here becomes the fourth element of the success array, since no metadata was
                // fetched on this path.
                sendFilteredCheck(geoPoint, tableName, checkLayer.getModel().getLayerId(), targetPrimaryUrl, null);
            } else {
                sendCheck(geoPoint, tableName, targetPrimaryUrl, null);
            }
        } else {
            // 首次点查，先获取表结构
            SafeCallback<String> tableMetadataCallback = new SafeCallback<String>() {
                @Override
                protected void handle(boolean success, String metadataJson) throws Exception {
                    if (success) {
                        if (checkLayer.getModel().isAuthService()) {
                            // The metadata JSON is passed in the displayName slot and comes back
                            // to the caller as the fourth result element.
                            PointCheckClient.this.sendFilteredCheck(geoPoint, tableName, checkLayer.getModel().getLayerId(), targetPrimaryUrl, metadataJson);
                        } else {
                            PointCheckClient.this.sendCheck(geoPoint, tableName, targetPrimaryUrl, metadataJson);
                        }
                    } else {
                        // 获取表结构失败
                        MzLog.logDebug("返回信息：\n" + metadataJson);
                        // On failure metadataJson carries the error text built by the fetch
                        // method, wrapped as the single element of the failure array.
                        PointCheckClient.this.callback.dispatch(false, new String[]{metadataJson});
                    }
                }
            };

            // Both fetch methods may return silently (empty table or URL, table already checked,
            // or, for the authorised one, no user login); the query is then never sent and no
            // callback fires.
            if (checkLayer.getModel().isAuthService()) {
                fetchTableStructure(tableName, targetSecondaryUrl, layerName, checkLayer.getModel().getLayerId(), tableMetadataCallback);
            } else {
                fetchMetadata(tableName, targetSecondaryUrl, layerName, tableMetadataCallback);
            }
        }
    }

    /**
     * This is the authorised variant: a JSON body with each value passed through
     * DESedeUtil.get3DesString, and a token in Authorization. It returns silently when the user is not
     * logged in.
     */
    public void fetchTableStructure(String tableName, String urlPath, String displayName, String layerId, SafeCallback<String> callback) {
        if (!LoginSet.userLogin.isLogin()) {
            return;
        }
        if (TextUtils.isEmpty(tableName)) {
            return;
        }

        if (checkedTables.contains(tableName)) {
            return;
        }

        if (TextUtils.isEmpty(urlPath)) {
            return;
        }
        // Relative paths get the stored protocol and host; see buildUrl.
        String url = PointCheckClient.buildUrl(urlPath);

        JSONObject header = new JSONObject();
        JSONObject param = new JSONObject();
        // A JSONException is only printed; the request still goes out with whatever keys were
        // added before it.
        try {
            header.put("districtCodes", DESedeUtil.get3DesString(LoginSet.userLogin.getLoginInfo().getZqcode()));
            param.put("tableName", DESedeUtil.get3DesString(tableName));
            param.put("layerId", DESedeUtil.get3DesString(layerId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 发起HTTP请求（POST）获取图层表结构
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toString());
        // The token travels in Authorization and the encrypted district code as a JSON string in
        // Application-Parameter, not in the body.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", LoginSet.userLogin.getLoginInfo().getToken())
                .addHeader("Application-Parameter", header.toString())
                .post(requestBody)
                .build();

        MzLog.logInfo("获取点查小班表结构：url = " + url);
        MzLog.logInfo("param = " + requestBody);

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    // Error text names the layer by its label and falls back to the table name
                    // when the label is empty.
                    String name = TextUtils.isEmpty(displayName) ? tableName : displayName;
                    MzLog.logInfo(tableName + "获取数据结构 失败 ：" + Log.getStackTraceString(e));
                    callback.dispatch(false, name + "获取元数据失败：" + e.toString());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // reports a failure with that code.
                if (response.code() == 200) {

                    // The body can be read only once, so it is kept in resp for the JSON-error
                    // message below.
                    String resp = response.body().string();
                    try {
                        JSONObject message = new JSONObject(resp);

                        // Expects an envelope with a boolean "success" and a "datas" object. Only
                        // "datas" is passed on, re-serialised as a string. A missing key throws
                        // JSONException and lands in the catch below, which reports the raw body.
                        if (message.getBoolean("success")) {
                            MzLog.logInfo("获取点查小班表结构： 成功");
                            if (callback != null) {
                                JSONObject data = message.getJSONObject("datas");
                                callback.dispatch(true, data.toString());
                            }
                        } else {
                            // getString throws if either "msg" or "errorMsg" is missing, which
                            // also sends control to the catch with the raw body.
                            String msg = message.getString("msg");
                            String errorMsg = message.getString("errorMsg");
                            callback.dispatch(false, "获取图层【" + tableName + "】表结构失败：" + url + "  msg：" + msg + "   errorMsg:" + errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.dispatch(false, "获取图层表结构失败：" + url + " json:" + resp);
                    }

                } else {
                    if (callback != null) {
                        String layerName = TextUtils.isEmpty(displayName) ? tableName : displayName;
                        MzLog.logInfo(tableName + "获取数据结构 失败 ： code = " + response.code());

                        callback.dispatch(false, layerName + "获取元数据失败 code=" + response.code());
                    }
                }
            }
        });
    }

    /**
     * Plain metadata request: a form POST whose single field "param" holds {"tableName": Base64
     * name}, with no headers or login check.
     */
    public void fetchMetadata(final String tableName, String urlPath, final String displayName, final SafeCallback<String> callback) {
        if (TextUtils.isEmpty(tableName)) {
            return;
        }

        if (checkedTables.contains(tableName)) {
            return;
        }

        if (TextUtils.isEmpty(urlPath)) {
            return;
        }
        // NO_WRAP keeps the encoding on one line; for example a table name "abc" becomes "YWJj".
        String name = Base64.encodeToString(tableName.getBytes(), Base64.NO_WRAP);

        String url = PointCheckClient.buildUrl(urlPath);
        JSONObject param = new JSONObject();
        try {
            param.put("tableName", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String paramStr = param.toString();

        RequestBody body = new FormBody.Builder()
                .add("param", paramStr)
                .build();

        Request request = new Request.Builder().url(url).post(body).build();

        MzLog.logInfo("获取点查小班表结构：url = " + url);
        MzLog.logInfo("param = " + paramStr);

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    String layerName = TextUtils.isEmpty(displayName) ? tableName : displayName;
                    MzLog.logInfo(tableName + "获取数据结构 失败 ：" + Log.getStackTraceString(e));

                    callback.dispatch(false, layerName + "获取元数据失败：" + e.toString());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Unlike the authorised variant, the whole body is passed on without checking any
                // success flag, so a 200 with an error payload still counts as success.
                if (response.code() == 200) {
                    String json = response.body().string();

                    if (callback != null) {
                        callback.dispatch(true, json);
                    }
                } else {
                    if (callback != null) {
                        String layerName = TextUtils.isEmpty(displayName) ? tableName : displayName;
                        MzLog.logInfo(tableName + "获取数据结构 失败 ： code = " + response.code());

                        callback.dispatch(false, layerName + "获取元数据失败 code=" + response.code());
                    }

                }
            }
        });
    }


    /**
     * displayName receives the metadata JSON or null from checkPoint and is only echoed back as
     * the fourth result element.
     */
    private void sendCheck(final PointGeometry geoPoint, final String tableName, String serviceName, final String displayName) {
        try {
            String name = Base64.encodeToString(tableName.getBytes(), Base64.NO_WRAP);

            String url = PointCheckClient.buildUrl(serviceName);

            // This local shadows the field, so plain queries use HttpUtil's client rather than
            // this instance's 10-second one.
            OkHttpClient httpClient = HttpUtil.getClient();

            // The body carries the Base64 table name, the coordinates and an optional district
            // filter; see buildCheckBody.
            String param = this.buildCheckBody(geoPoint, name);
            RequestBody body = new FormBody.Builder()
                    .add("param", param)
                    .build();

            Request request = new Request.Builder().url(url).post(body).build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.dispatch(false, new String[]{"点查失败：" + e.toString()});
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.code() == 200) {
                            String json = response.body().string();
                            MzLog.logDebug( tableName + "点查请求的数据：" + json);
                            // "1" marks a plain query, so the caller can tell it apart from the
                            // "2" the authorised query sends.
                            callback.dispatch(true, new String[]{"1", tableName, json, displayName});

                        } else {
                            callback.dispatch(false, new String[]{"点查失败：code=" + response.code()});
                            // The error body is read after dispatch and only logged; the caller
                            // sees just the status code.
                            MzLog.logDebug("返回信息：\n" + response.body().string());
                        }
                    } catch (Exception e) {
                        callback.dispatch(false, new String[]{"点查失败：" + e.toString()});
                        MzLog.logDebug("点查失败：" + e.getMessage());
                    }

                }
            });
        } catch (Exception e) {
            callback.dispatch(false, new String[]{"点查失败：" + e.toString()});
        }
    }

    /**
     * Returns silently, without calling back, when the table name or service URL is empty.
     */
    private void sendFilteredCheck(final PointGeometry geoPoint, final String tableName, String layerId, String serviceName, final String displayName) {
    try {
        if (TextUtils.isEmpty(tableName)) {
            return;
        }

        if (TextUtils.isEmpty(serviceName)) {
            return;
        }

        String url = PointCheckClient.buildUrl(serviceName);

        JSONObject header = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            header.put("districtCodes", DESedeUtil.get3DesString(LoginSet.userLogin.getLoginInfo().getZqcode()));
            param.put("tableName", DESedeUtil.get3DesString(tableName));
            param.put("layerId", DESedeUtil.get3DesString(layerId));
            // Same fields as the plain body, but each value goes through get3DesString and no
            // district filter is added; the district goes in the header instead.
            param.put("type", DESedeUtil.get3DesString("1"));
            param.put("xy", DESedeUtil.get3DesString(geoPoint.getX() + "," + geoPoint.getY()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 发起HTTP请求（POST）进行点查
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toString());
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", LoginSet.userLogin.getLoginInfo().getToken())
                .addHeader("Application-Parameter", header.toString())
                .post(requestBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.dispatch(false, new String[]{"点查失败：" + e.toString()});
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.code() == 200) {
                        String json = response.body().string();
                        MzLog.logDebug(tableName + "点查请求的数据：" + json);
                        // "2" marks an authorised query in the result array.
                        callback.dispatch(true, new String[]{"2", tableName, json, displayName});
                    } else {
                        MzLog.logDebug("点查失败：code=" + response.code());
                        callback.dispatch(false, new String[]{"点查失败：code=" + response.code()});
                    }
                } catch (Exception e) {
                    MzLog.logDebug("点查失败：" + e.getMessage());
                    callback.dispatch(false, new String[]{"点查失败：" + e.toString()});
                }
            }
        });

    } catch (Exception e) {
        MzLog.logDebug("点查失败：" + e.getMessage());
        callback.dispatch(false, new String[]{"点查失败：" + e.toString()});
    }

}

    /**
     * Builds the plain query's JSON, e.g. {"type":"1","xy":"120.5,30.25","tableName":"YWJj"}, plus
     * an optional "filter". name must already be Base64, as sendCheck passes it.
     */
    private String buildCheckBody(PointGeometry geoPoint, String name) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", "1");
            jsonObject.put("xy", geoPoint.getX() + "," + geoPoint.getY());
            jsonObject.put("tableName", name);

            String districtCode = getDistrictCode();
            String filter = "";

            // 按行政区划代码生成过滤条件
            if (!TextUtils.isEmpty(districtCode) && !districtCode.equals("200000")) {
                if (districtCode.equals("200001")) {
                    filter = "SHENG in ('31','32','33','34','35','36','37','41')";
                } else if (districtCode.equals("200002")) {
                    filter = "SHENG in ('42','43','45','46','52','54','44')";
                } else if (districtCode.equals("200003")) {
                    filter = "SHENG in ('14','50','61','62','63','64','65','95')";
                } else if (districtCode.equals("200004")) {
                    filter = "SHENG in ('11','12','13','15','21','23','91','92','93','94','22')";
                } else if (districtCode.equals("200005")) {
                    filter = "SHENG in ('53','51')";
                } else if (districtCode.length() == 2) {
                    filter = "SHENG = '" + districtCode + "'";
                } else if (districtCode.length() == 6) {
                    filter = "XIAN = '" + districtCode + "'";
                } else if (districtCode.length() == 9) {
                    filter = "XIANG = '" + districtCode + "'";
                } else if (districtCode.length() == 12) {
                    filter = "CUN = '" + districtCode + "'";
                }
            }

            if (!TextUtils.isEmpty(filter)) {
                // The filter text is Base64-encoded like the table name, and the key is left out
                // entirely when no rule matched.
                jsonObject.put("filter", Base64.encodeToString(filter.getBytes(), Base64.NO_WRAP));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Scans layers in the manager's order and returns the first CachedTileLayer whose model has a
     * non-empty table name. Other layer types are skipped, and null comes back when none match.
     */
    public CachedTileLayer findCheckLayer(MapControl mapControl) {
        for (Selectable item : mapControl.getTileLayerManager().getAllLayers()) {
            if (item instanceof CachedTileLayer) {
                CachedTileLayer checkLayer = (CachedTileLayer) item;

                if (!TextUtils.isEmpty(checkLayer.getModel().getTableName())) {
                    return checkLayer;
                }
            }
        }
        return null;
    }

    // 相对路径时拼接配置的协议与服务地址
    private static String buildUrl(String urlPath) {
        if (!urlPath.contains("http://") && !urlPath.contains("https://")) {
            String protocol = MapSettings.getInstanceNoContext().getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL");
            String ip = MapSettings.getInstanceNoContext().getStoredString("GET_SERVICE_IP");
            return protocol + "://" + ip + urlPath;
        } else {
            return urlPath;
        }
    }
    /**
     * Null until checkPoint has been called once.
     */
    public String getLayerId() {
        return layerId;
    }
}
