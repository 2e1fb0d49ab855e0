/*
 * Fetches administrative zone records from an HTTP service and turns their JSON into Zone objects
 * wrapped in an OperationResult. queryZone asks for one zone by code and level, and
 * queryChildZones asks for the zones listed under "child". Both build the URL from the
 * ServiceConfig address, a path prefix and the version segment, run a blocking OkHttp call, and
 * pass the body to parseZone or parseZones, which both rely on toZone. Failures become result
 * codes: -1 for an empty body or no zone, -2 for a non-200 status, and -3 for I/O or JSON errors.
 * Callers share the single instance returned by getInstance.
 */
package cn.dradavo.mzldtmodule.boundary;

import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mzldtmodule.zone.Zone;

import com.calvira.dradavo.common.OperationResult;
import com.calvira.dradavo.util.HttpUtil;
import com.calvira.dradavo.util.MzLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行政边界节点客户端
 * 地址有： http://{基地址:端口}/geoLocation/rest/zq/queryByCode/{version}/{code}/{level}
 */
public class ZoneClient {
    /**
     * Created on first use by getInstance and then shared by every caller.
     */
    private static ZoneClient instance;
    private String queryByCodePath = "/geoLocation/rest/zq/queryByCode/";
    private String queryChildPath = "/geoLocation/rest/zq/queryChild/";

    /**
     * Segment placed between the path prefix and the code, e.g.
     * .../queryByCode/2019/{code}/{level}.
     */
    private String version = "2019";

    private ZoneClient() {
    }

    /**
     * Reads the service address from ServiceConfig on every call, so a changed IP is used by the
     * next request without rebuilding the client.
     */
    private String baseUrl() {
        return "http://" + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static ZoneClient getInstance() {
        if (instance == null) {
            synchronized (ZoneClient.class) {
                if (instance == null) {
                    instance = new ZoneClient();
                }
            }
        }
        return instance;
    }

    /**
     * Ends with a slash, so callers only append code, "/" and level.
     */
    private String buildQueryByCodeUrl() {
        return baseUrl() + queryByCodePath + version + "/";
    }

    private String buildQueryChildUrl() {
        return baseUrl() + queryChildPath + version + "/";
    }

    /**
     * name, code, id, level, extent and center are required: a missing key throws JSONException,
     * which the query methods report as -3. pid stays 0 unless its value is a JSON integer, so a
     * null or string pid yields 0.
     */
    private Zone toZone(JSONObject jo) throws JSONException {
        String name = jo.getString("name");
        String code = jo.getString("code");
        int id = jo.getInt("id");
        int level = jo.getInt("level");
        int pId = 0;
        if (jo.get("pid") instanceof Integer) {
            pId = jo.getInt("pid");
        }
        String extent = jo.getString("extent");
        String center = jo.getString("center");
        // Child listings may omit the shape, leaving an empty string that Zone later parses
        // lazily.
        String shape = "";
        if (jo.has("shape")) {
            shape = jo.getString("shape");
        }
        Zone zone = new Zone(name, code, id, level, pId, extent, center, shape);
        return zone;
    }

    public OperationResult<Zone> queryZone(String code, int level) {
        OperationResult<Zone> result = new OperationResult<Zone>();

        String url = buildQueryByCodeUrl() + code + "/" + level;
        MzLog.logInfo("getShape： url = " + url);
        Request request = new Request.Builder().url(url).get().build();
        try {
            Response response = HttpUtil.getClient().newCall(request).execute();
            int statusCode = response.code();
            if (statusCode == 200) {
                // 成功
                String ret = response.body().string();
                MzLog.logInfo(url + " 返回结果：\n" + ret);
                // An empty body with status 200 counts as "not found" (-1), not as a format error.
                if (TextUtils.isEmpty(ret)) {
                    result.setCodeAndMessage(-1, "未查询到政区（" + code + "）的图形");
                    return result;
                }
                Zone zone = parseZone(ret);
                if (null == zone) {
                    result.setCodeAndMessage(-1, "未查询到政区（" + code + "）的图形");
                    return result;
                }
                result.setData(zone);
            } else {
                // 失败
                String errMsg = "获取政区（" + code + "）图形失败: url=" + url + "; code=" + code + " " + "错误信息：\n" + response.message();
                MzLog.logInfo(errMsg);
                result.setCodeAndMessage(-2, errMsg);
            }
        } catch (IOException e) {
            String errMsg = "获取政区（" + code + "）图形出现异常: " + "url=" + url + "； " + "错误信息：\n" + e.getMessage();
            MzLog.logInfo(errMsg);
            MzLog.logInfo(Log.getStackTraceString(e));
            result.setCodeAndMessage(-3, errMsg);
        } catch (JSONException e) {
            String errMsg = "获取政区（" + code + "）图形,返回内容格式错：" + "url=" + url + "； " + "错误信息：\n" + e.getMessage();
            MzLog.logInfo(errMsg);
            MzLog.logInfo(Log.getStackTraceString(e));
            result.setCodeAndMessage(-3, errMsg);
        }
        return result;
    }

    /**
     * Same flow as queryZone, against the queryChild path. A reply object without a "child" array
     * succeeds with an empty list rather than -1.
     */
    public OperationResult<List<Zone>> queryChildZones(String code, int level) {
        OperationResult<List<Zone>> result = new OperationResult<List<Zone>>();

        String url = buildQueryChildUrl() + code + "/" + level;
        MzLog.logInfo("getShape： url = " + url);
        Request request = new Request.Builder().url(url).get().build();
        try {
            Response response = HttpUtil.getClient().newCall(request).execute();
            int statusCode = response.code();
            if (statusCode == 200) {
                // 成功
                String ret = response.body().string();
                MzLog.logInfo(url + " 返回结果：\n" + ret);
                if (TextUtils.isEmpty(ret)) {
                    result.setCodeAndMessage(-1, "未查询到政区（" + code + "）的父级图形");
                    return result;
                }
                List<Zone> zones = parseZones(ret);
                result.setData(zones);
            } else {
                // 失败
                String errMsg = "获取工作边界（" + code + "）图形失败: url=" + url + "; code=" + code + " " + "错误信息：\n" + response.message();
                MzLog.logInfo(errMsg);
                result.setCodeAndMessage(-2, errMsg);
            }
        } catch (IOException e) {
            String errMsg = "获取工作边界（" + code + "）图形出现异常: " + "url=" + url + "； " + "错误信息：\n" + e.getMessage();
            MzLog.logInfo(errMsg);
            MzLog.logInfo(Log.getStackTraceString(e));
            result.setCodeAndMessage(-3, errMsg);
        } catch (JSONException e) {
            String errMsg = "获取工作边界（" + code + "）图形,返回内容格式错：" + "url=" + url + "； " + "错误信息：\n" + e.getMessage();
            MzLog.logInfo(errMsg);
            MzLog.logInfo(Log.getStackTraceString(e));
            result.setCodeAndMessage(-3, errMsg);
        }
        return result;
    }

    /**
     * The whole body must be a single JSON object; null comes back only for empty text.
     */
    private Zone parseZone(String zoneJson) throws JSONException {
        if (TextUtils.isEmpty(zoneJson)) {
            return null;
        }

        JSONObject jo = new JSONObject(zoneJson);
        Zone zone = toZone(jo);
        return zone;
    }

    /**
     * Children keep the server's order. One malformed child makes the whole call throw, so no
     * partial list is returned.
     */
    private List<Zone> parseZones(String ret) throws JSONException {
        List<Zone> zones = new ArrayList<>();
        JSONObject jo = new JSONObject(ret);
        if (!jo.has("child")) {
            return zones;
        }
        JSONArray childArray = jo.getJSONArray("child");
        for (int i = 0; i < childArray.length(); i++) {
            JSONObject item = childArray.getJSONObject(i);
            Zone zone = toZone(item);
            zones.add(zone);
        }
        return zones;
    }

}
