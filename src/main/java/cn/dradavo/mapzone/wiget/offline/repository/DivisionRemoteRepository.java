/*
 * Fetches administrative division lists and division outlines over HTTP and reports them to an
 * AdministrativeDivisionView. URLs, the default area code, the retry limit and the start level all
 * come from the UrlProvider taken at construction. List requests pass flag "0" to buildUrl, and
 * shape requests pass "1". Each load calls showProgress on the calling thread, runs the blocking
 * OkHttp call on AsyncTask.THREAD_POOL_EXECUTOR, then posts a task that hides progress and shows
 * either the result or a message. An empty message string is the success signal, so each failure
 * path sets a non-empty one.
 */
package cn.dradavo.mapzone.wiget.offline.repository;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.application.AppCallback;
import cn.dradavo.mapzone.fragment.update.ToolManager;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionNode;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionTreeNode;
import cn.dradavo.mapzone.wiget.offline.view.AdministrativeDivisionView;

import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPolygon;
import com.calvira.dradavo.common.OperationResult;
import com.calvira.dradavo.common.SafeJsonObject;
import com.calvira.dradavo.util.HttpUtil;
import com.calvira.dradavo.util.MzLog;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;


import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DivisionRemoteRepository implements DivisionRepository {
    /**
     * Set only in the constructor; every URL and tuning value passes through it.
     */
    private DivisionRemoteRepository.UrlProvider urlProvider;

    /**
     * The provider is read once here, so a later change to ToolManager's offline callback does not
     * reach this instance.
     */
    public DivisionRemoteRepository() {
        this.urlProvider = ToolManager.getInstance().getOfflineCallback();
    }

    /**
     * Maps each object in the "child" array to a DivisionNode built from its id, pid, code, name
     * and level, keeping the array order. Absent fields take whatever defaults the opt getters
     * give.
     */
    private static List<DivisionTreeNode> parseDivisions(SafeJsonObject jsonObjectResult) {
        List<DivisionTreeNode> items = new ArrayList<>();
        final List<SafeJsonObject> childList = jsonObjectResult.optList("child");
        for (final SafeJsonObject item : childList) {
            String name = item.optString("name");
            String code = item.optString("code");
            long id = item.optLong("id");
            long pid = item.optLong("pid");
            int level = item.optInt("level");
            items.add(new DivisionNode(id, pid, code, name, level));
        }
        return items;
    }

    @Override
    public int getRetryLimit() {
        return this.urlProvider.getRetryLimit();
    }

    /**
     * Reads item.shape as a GeoJSON string and wraps the parsed geometry in WGS84; only polygons
     * and multipolygons are accepted. Returns null when item or shape is missing, when parsing
     * yields null or when the type is unsupported, and logs which case occurred. Exceptions are
     * logged and not rethrown.
     */
    private static SpatialGeometry parseShape(SafeJsonObject jsonObjectResult) {
        SpatialGeometry result = null;
        try {
            SafeJsonObject jsonObject = jsonObjectResult.optObject("item");
            if (jsonObject != null) {
                String shape = jsonObject.optString("shape");
                if (!TextUtils.isEmpty(shape)) {
                    mzGeometry g = GeoJsonParser.parse(shape);
                    if (g != null) {
                        if ((g instanceof mzMultiPolygon)) {
                            result = new MultiPolygonGeometry(SpatialReference.wgs84(), (mzMultiPolygon) g);
                        } else {
                            if ((g instanceof mzPolygon)) {
                                result = new PolygonGeometry(SpatialReference.wgs84(), (mzPolygon) g);
                            } else {
                                MzLog.logInfo(
                                        "获取政区图形：解析图形失败 mzGeometry 类型不支持：" + g.getClass().getName());
                                return null;
                            }
                        }
                        // The reprojection from WGS84 to the reference with code 4490 has no used
                        // return value, so the same result object is returned after the call.
                        SpatialReference.getTransform(SpatialReference.wgs84(),
                                SpatialReference.fromCode(4490)).reproject(result);
                    } else {
                        MzLog.logInfo(
                                "获取政区图形：解析图形失败 GeoJSON.geoJson2Geometry(shape) 返回空\n shape = " + shape);
                    }
                } else {
                    MzLog.logInfo("获取政区图形：解析图形失败 shape节点为空。");
                }
            } else {
                MzLog.logInfo("获取政区图形：解析图形失败 不包含 item节点");
            }
        } catch (Exception e) {
            e.printStackTrace();
            MzLog.logInfo("获取政区图形：出现异常：\n" + Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Returns at once. view.getContext() is read on the worker thread, and the view's result
     * methods are reached only through view.postTask.
     */
    @Override
    public void loadDivisions(AdministrativeDivisionView view, String zqCode) {
        view.showProgress();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String message = "";
                List<DivisionTreeNode> divisions = new ArrayList<>();
                // With no network, no request is made and only the offline message is reported.
                boolean isNetworkAvailable = HttpUtil.isNetworkAvailable(view.getContext());
                if (isNetworkAvailable) {
                    try {
                        OkHttpClient httpClient = HttpUtil.getClient();
                        // The parent area code and flag "0" go to the provider, which returns the
                        // full URL used unchanged for the GET.
                        String url = DivisionRemoteRepository.this.urlProvider.buildUrl(zqCode, "0");
                        MzLog.logInfo("获取政区列表 url = " + url);
                        Request request = new Request.Builder().url(url).get().build();
                        Response response = httpClient.newCall(request).execute();
                        if (response.isSuccessful()) {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                String responseText = responseBody.string();
                                MzLog.logInfo("获取政区列表 返回内容： " + responseText);
                                SafeJsonObject jsonObjectResult = new SafeJsonObject(responseText);
                                // Any non-empty JSON object counts as success, even one with no
                                // child entries, which then shows an empty list.
                                if (!jsonObjectResult.isEmpty()) {
                                    divisions
                                            .addAll(DivisionRemoteRepository.parseDivisions(jsonObjectResult));
                                } else {
                                    // Only an empty reply with HTTP 204 is requested once more
                                    // with the same URL. The second reply is final, and an empty
                                    // second reply is reported with its raw text.
                                    if (response.code() == 204) {
                                        MzLog.logInfo("获取政区列表 code = 204  重新发起请求");
                                        request = new Request.Builder().url(url).get().build();
                                        response = httpClient.newCall(request).execute();
                                        if (response.isSuccessful()) {
                                            responseBody = response.body();
                                            if (responseBody != null) {
                                                responseText = responseBody.string();
                                                MzLog.logInfo("获取政区列表 返回内容： " + responseText);
                                                jsonObjectResult = new SafeJsonObject(responseText);
                                                if (!jsonObjectResult.isEmpty()) {
                                                    divisions.addAll(
                                                            DivisionRemoteRepository.parseDivisions(jsonObjectResult));
                                                } else {
                                                    message = "返回的数据结构不正确：" + responseText;
                                                }
                                            } else {
                                                message = "网络请求异常： body=null; " + url;
                                            }
                                        } else {
                                            message = "网络请求失败：" + url + "; code=" + response.code() + "; message="
                                                    + response.message();
                                        }
                                    } else {
                                        message = "返回的数据结构不正确：" + responseText;
                                    }
                                }
                            } else {
                                message = "网络请求异常： body=null; " + url;
                            }
                        } else {
                            // Non-2xx replies carry the URL, status code and status message in the
                            // text shown to the user.
                            message = "网络请求失败：" + url + "; code=" + response.code() + "; message=" + response.message();
                        }
                        response.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An IOException from execute() or from reading the body becomes the shown
                        // message.
                        message = "网络请求异常：" + e.getMessage();
                    }
                } else {
                    message = "当前网络不可用，请连接网络后再重试。";
                }
                MzLog.logInfo("获取政区列表 message = " + message);
                // Copied into a final local so the posted Runnable can capture it; divisions is
                // already effectively final.
                final String errorMessage = message;
                view.postTask(new Runnable() {
                    @Override
                    public void run() {
                        view.hideProgress();
                        // Success is decided by the message alone, so an empty divisions list is
                        // still passed to showDivisions.
                        if (TextUtils.isEmpty(errorMessage)) {
                            view.showDivisions(divisions);
                        } else {
                            view.showMessage(errorMessage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the children of the provider's area code. The registered AppCallback, when present,
     * receives that code through translate before the request starts; without one, the load
     * proceeds anyway.
     */
    @Override
    public void loadDefaultDivisions(final AdministrativeDivisionView view) {
        AppCallback appCallback = FragmentRouter.getInstance().getAppCallback();
        String zqcode = this.urlProvider.getAreaCode();
        if (appCallback != null) {
            appCallback.translate(zqcode);
        }
        loadDivisions(view, zqcode);
    }

    /**
     * Asks for the outline of one node by its code and shows it with showDivisionDetail, or shows
     * a message on failure. Failures from fetchShape come back as its result message, not as
     * exceptions.
     */
    @Override
    public void loadShape(final AdministrativeDivisionView view, final DivisionNode node) {
        view.showProgress();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                SpatialGeometry geometry = null;
                String message = "";
                boolean isNetworkAvailable = HttpUtil.isNetworkAvailable(view.getContext());
                if (isNetworkAvailable) {
                    // Shapes are requested by the node's getCode() value, which fetchShape treats
                    // as the area code.
                    OperationResult shapeGeometry = DivisionRemoteRepository.this.fetchShape(node.getCode());
                    // fetchShape catches its own exceptions, so the worker only reads the result's
                    // success flag, data and message.
                    if (shapeGeometry.isSuccess()) {
                        geometry = (SpatialGeometry) shapeGeometry.getData();
                    } else {
                        message = shapeGeometry.getMessage();
                    }
                } else {
                    message = "当前网络不可用";
                }
                final SpatialGeometry finalGeometry = geometry;
                final String errorMessage = message;
                view.postTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            view.hideProgress();
                            if (TextUtils.isEmpty(errorMessage)) {
                                view.showDivisionDetail(finalGeometry);
                            } else {
                                view.showMessage(errorMessage);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    @Override
    public int getStartLevel() {
        return this.urlProvider.getStartLevel();
    }

    /**
     * Performs the blocking shape request on the caller's thread and packs the outcome into an
     * OperationResult: the geometry as data on success, or code -1 with a message on failure.
     */
    private OperationResult<SpatialGeometry> fetchShape(String zqcode) {
        OperationResult<SpatialGeometry> result = new OperationResult();
        String zqCode = zqcode != null ? zqcode : "";
        // Null becomes empty, then codes of length 4 or less and the fixed code "200000" are
        // refused without a request: "1100" is refused, while "110100" is requested.
        boolean canParse = (zqCode.length() > 4) && (!zqCode.equals("200000"));
        if (canParse) {
            OkHttpClient httpClient = HttpUtil.getClient();
            // version holds the shape URL, built with flag "1" from the original argument, which
            // is non-null once canParse is true.
            String version = this.urlProvider.buildUrl(zqcode, "1");
            MzLog.logInfo("获取政区图形：url = " + version);
            Request request = new Request.Builder().url(version).get().build();
            try {
                Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String responseText = responseBody.string();
                        MzLog.logInfo("获取政区图形：返回结果: \n" + responseText);
                        // An empty body text and a body that parses to an empty JSON object are
                        // reported with different messages; both use code -1.
                        if (TextUtils.isEmpty(responseText)) {
                            result.setCodeAndMessage(-1, "获取图形返回结果为空," + version);
                        } else {
                            SafeJsonObject jsonObjectResult = new SafeJsonObject(responseText);
                            if (!jsonObjectResult.isEmpty()) {
                                // parseShape returns null for every structural or parse problem,
                                // so a null here is the single shape-failure branch.
                                SpatialGeometry geometry = DivisionRemoteRepository.parseShape(jsonObjectResult);
                                if (geometry != null) {
                                    result.setData(geometry);
                                } else {
                                    MzLog.logInfo("获取政区图形：图形解析失败：" + version + "\n" + responseText);
                                    result.setCodeAndMessage(-1, "图形解析失败" + version);
                                }
                            } else {
                                MzLog.logInfo("获取政区图形：返回的数据结构不正确：" + version + "\n" + responseText);
                                result.setCodeAndMessage(-1, "返回的数据结构不正确：" + version + "\n" + responseText);
                            }
                        }
                    }
                } else {
                    MzLog.logInfo("获取政区图形：网络请求失败：" + version + "\ncode=" + response.code() + "\nmessage:"
                            + response.message());
                    result.setCodeAndMessage(-1, "网络请求异常：" + version);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.setException(e);
                MzLog.logInfo("获取政区图形：网络请求异常：\n" + Log.getStackTraceString(e));
                result.setCodeAndMessage(-1, e.getMessage());
            }
        } else {
            result.setCodeAndMessage(-1, "图形(" + zqCode + ")解析失败：图形内容太大无法解析。");
        }
        return result;
    }

    /**
     * Supplies endpoint and tuning values. buildUrl must return a complete URL, since it is passed
     * unchanged to Request.Builder.url, and getAreaCode supplies the code used by
     * loadDefaultDivisions.
     */
    public interface UrlProvider {
        String getAreaCode();

        String buildUrl(String code, String flag);

        int getRetryLimit();

        int getStartLevel();
    }
}
