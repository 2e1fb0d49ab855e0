/*
 * Fetches administrative-division data over HTTP from a configured data service, and caches the
 * logged-in user's division and the list of downloadable levels. Division requests go through
 * requestText, which returns the body text or an empty string and records failures in an error
 * list supplied by the caller, so callers test for empty text. loadShape and loadChildren wrap the
 * blocking fetches in an OperationTask and report through callbacks. refreshLevels runs the
 * user-division and level fetches in an AsyncTask whenever either cache is empty.
 * isLevelDownloadable answers false until the level list has loaded.
 */
package cn.dradavo.mapzone.district;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionNode;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.draderio.screen.view.tree.TreeNode;
import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MzLog;

import app.upload.RegionTreeCallback;

import app.dataset.geometry.SpatialGeometry;
import app.geo.projection.SpatialReference;
import app.map.geometry.GeometryUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictService {
    private OkHttpClient client;

    /**
     * Created when the class loads; this single instance holds the shared HTTP client, the cached
     * user division and the levels.
     */
    private static DistrictService INSTANCE = new DistrictService();

    /**
     * After the base URL, each path is formatted with the service name first and a division code
     * second. For example, service svc and code A1 give base/zq/queryChild/svc/A1/0. LEVEL_PATH
     * and USER_PATH hold the same text.
     */
    public static String CHILD_PATH = "/zq/queryChild/%s/%s/0";
    public static String SHAPE_PATH = "/zq/queryByCode/%s/%s/2";
    public static String LEVEL_PATH = "/zq/queryByCode/%s/%s/0";
    public static String USER_PATH = "/zq/queryByCode/%s/%s/0";
    public static int sequenceNumber = 0;
    public static int retryCount = 0;

    /**
     * Downloadable level codes. Null until fetchDownloadLevels succeeds, and replaced on each
     * later success.
     */
    private int[] levels;
    /**
     * Cached division of the logged-in user, built in loadCurrentDistrict. Its name is compared
     * with the login's zqcode to decide whether it is still current.
     */
    private TreeNode currentDistrict;

    private static String getServiceBaseUrl() {
        if (TextUtils.isEmpty(AppConfig.getInstance().getServiceName())) {
            new NullPointerException("项目中使用了数据服务2.0，请在项目中配置 serviceId");
        }

        String restPath = AppConfig.getInstance().getRestPath();
        restPath = restPath == null ? "" : restPath;

        return "http://" + ServiceConfig.getServiceIp() + restPath;
    }

    public static DistrictService getInstance() {
        return INSTANCE;
    }

    /**
     * When login info exists and the cached name differs from its zqcode, ignoring case, the
     * cached division is dropped. It then refreshes without a callback; that refresh only fetches
     * when the division or level cache is empty.
     */
    public void refreshUserDistrict() {
        if (currentDistrict != null) {
            LoginInfo info = LoginSet.userLogin.getLoginInfo();
            if (info != null) {
                if (!currentDistrict.getName().equalsIgnoreCase(info.getZqcode())) {
                    currentDistrict = null;
                }
            }
        }
        refreshLevels((LoadCallback) null);
    }

    /**
     * Returns a WGS84 geometry parsed from the shape field. It returns null and adds a message to
     * errors when the request yields no text, the field is missing or reads null, the WKT
     * conversion fails, or the JSON is malformed.
     */
    private SpatialGeometry fetchShape(String districtCode, String districtName,
                                 List<String> errors) {
        String url = String.format(getServiceBaseUrl() + SHAPE_PATH, AppConfig
                .getInstance().getServiceName(), districtCode);
        MzLog.logInfo("获取政区图形：url = " + url);
        String content = requestText(url, errors);
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        try {
            JSONObject jobj = new JSONObject(content);
            String shapeNode = jobj.getString("shape");
            if (shapeNode == null || shapeNode.trim().equalsIgnoreCase("null")) {
                MzLog.logInfo("获取政区图形：图形解析失败：shape 节点为空 " + shapeNode);
                errors.add(districtName + "(" + districtCode + ")获取图形失败 : WKT 内容为空");
                return null;
            }
            // 统一括号之间的逗号写法
            shapeNode = shapeNode.replaceAll("\\)\\s*,\\s*\\(", "),(");

            // 去掉坐标中多余的 0
            shapeNode = shapeNode.replaceAll("\\s+0,", ",").replaceAll("\\s+0\\)", ")");
            com.lorvetec.api.geometry.mzGeometry mygeo = com.lorvetec.api.geometry.mzConverter
                    .fromWkt(shapeNode);

            if (mygeo == null) {
                errors.add(districtName + "(" + districtCode + ")获取图形失败 : WKT 转 geometry 失败");
                return null;
            }

            // The WGS84 code is set on the raw geometry and the spatial reference on the wrapper,
            // so both carry it.
            SpatialReference sr = SpatialReference.wgs84();
            mygeo.setSrid(sr.getCode());
            SpatialGeometry geo = GeometryUtils
                    .wrap(mygeo);

            geo.setSpatialReference(sr);
            return geo;
        } catch (JSONException e) {
            e.printStackTrace();
            errors.add(districtName + "(" + districtCode
                    + ")获取图形失败: 服务器返回的数据存在错误 ：" + e.toString());
        }

        return null;
    }

    /**
     * Creates one client on first use and returns the same one afterward; requestText and
     * fetchDownloadLevels both use it.
     */
    public OkHttpClient getHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * Runs fetchShape through an OperationTask with a progress message. The errors list is created
     * in doingOperate and read in resultOperate. resultOperate passes a SpatialGeometry to
     * onSuccess, or calls onFailure with status -1 and the first error, if any. A null callback
     * skips reporting.
     */
    public void loadShape(Context context, String districtCode,
                          String districtName, GeometryCallback callback) {
        OperationTask operationTask = new OperationTask(context,
                "获取政区图形中……", new OperationCallback() {
            private List<String> errors;

            @Override
            public Object doingOperate() {
                errors = new ArrayList<String>();
                return fetchShape(districtCode, districtName, errors);
            }

            @Override
            public void resultCancel(Context context) {
            }

            @Override
            public boolean resultOperate(Context context, Object arg1) {
                if (callback != null) {
                    if (arg1 != null && arg1 instanceof SpatialGeometry) {
                        callback.onSuccess((SpatialGeometry) arg1);
                    } else {
                        String str = errors.size() > 0 ? errors.get(0) : "";
                        callback.onFailure(-1, "政区(" + districtCode
                                + ")获取图形失败:" + str);
                    }
                }
                return false;
            }
        });

        operationTask.execute();
    }

    /**
     * Always returns a node with ids of -1 and the given code and name. The level is the service's
     * level field, or 0 when the request yields no text or the JSON lacks an integer level; in the
     * JSON case a message is also added to errors.
     */
    public DivisionNode fetchDistrictInfo(String districtCode, String districtName,
                                           List<String> errors) {
        DivisionNode level = new DivisionNode(-1, -1,
                districtCode, districtName, 0);
        String url = String.format(getServiceBaseUrl() + LEVEL_PATH,
                AppConfig.getInstance().getServiceName(), districtCode);
        String content = requestText(url, errors);
        if (TextUtils.isEmpty(content)) {
            return level;
        }

        try {
            int levelCode = new JSONObject(content).getInt("level");
            level = new DivisionNode(-1, -1, districtCode,
                    districtName, levelCode);
        } catch (JSONException e) {
            e.printStackTrace();
            errors.add(districtName + "(" + districtCode
                    + ")获取图形失败: 服务器返回的数据存在错误 ：" + e.toString());
        }

        return level;
    }

    /**
     * Follows the same task pattern as loadShape. A null result reports the first error through
     * onFailure, while any list, even an empty one, goes to onChildrenLoaded.
     */
    public void loadChildren(Context context, String districtCode,
                             String districtName, RegionTreeCallback callback) {
        OperationTask operationTask = new OperationTask(context,
                "获取子级列表中……", new OperationCallback() {
            private List<String> errors;

            @Override
            public Object doingOperate() {
                errors = new ArrayList<String>();
                return requestChildren(districtCode, errors);
            }

            @Override
            public boolean resultOperate(Context context, Object result) {
                if (callback != null) {
                    if (result == null) {
                        String str = errors.size() > 0 ? errors.get(0) : "";
                        callback.onFailure(districtName + "(" + districtCode
                                + ")获取子级列表失败:" + str);
                    } else {
                        callback.onChildrenLoaded((List) result);
                    }
                }
                return false;
            }

            @Override
            public void resultCancel(Context context) {
            }
        });

        operationTask.execute();
    }

    /**
     * Returns null when the request yields no text or any child fails to parse, and an empty list
     * when the reply has no child array. Each child needs a code; name defaults to empty, and
     * level, id and pid default to 0.
     */
    private List<TreeNode> requestChildren(String districtCode,
                                                List<String> errors) {

        String url = String.format(getServiceBaseUrl() + CHILD_PATH,
                AppConfig.getInstance().getServiceName(), districtCode);
        String content = requestText(url, errors);
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        List<TreeNode> result = null;
        try {
            result = new ArrayList<TreeNode>();
            JSONObject jobj = new JSONObject(content);
            if (jobj.has("child")) {
                JSONArray childrenString = jobj.getJSONArray("child");
                int childCount = childrenString.length();
                for (int i = 0; i < childCount; i++) {
                    JSONObject child = childrenString.getJSONObject(i);
                    String name;
                    if (child.has("name")) {
                        name = child.getString("name");
                    } else {
                        name = "";
                    }
                    String code = child.getString("code");
                    int level = optInt(child, "level");
                    long id = optLong(child, "id");
                    long pid = optLong(child, "pid");
                    TreeNode district = new TreeNode(id,
                            pid, code, name, level);
                    result.add(district);
                }

            }
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
            errors.add("json 解析出错：" + Log.getStackTraceString(e));
        }

        return result;
    }

    /**
     * Sends a GET with a browser User-Agent and, for status 200, returns the whole body decoded as
     * UTF-8. Any other status, or an IOException, leaves the result empty and adds a message to
     * errors. Any response obtained is closed in finally.
     */
    private String requestText(String url, List<String> errors) {
        String result = "";
        OkHttpClient client = DistrictService.getInstance().getHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.70 Safari/537.36")
                .build();
        Call call = client.newCall(request);
        Response response = null;
        try {
            response = call.execute();
            if (response.code() == 200) {
                InputStream stream = response.body().byteStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[10240];
                int count;
                while (-1 != (count = stream.read(buffer))) {
                    os.write(buffer, 0, count);
                    os.flush();
                }
                result = os.toString("utf-8");
                MzLog.logInfo("获取政区图形： 网络请求成功：" + result);
            } else {
                String message = response.message();
                // An empty status message becomes a lone full stop; otherwise it is prefixed with
                // a comma, so the error reads code=404,Not Found.
                message = TextUtils.isEmpty(message) ? "。" : "," + message;
                MzLog.logInfo("获取政区图形： 网络请求失败：url=" + url + "; code=" + response.code()
                        + "; message =" + message);
                errors.add("连接服务器失败：code=" + response.code() + message);
            }
        } catch (IOException e) {
            e.printStackTrace();
            MzLog.logInfo("获取政区图形： 网络请求异常："+Log.getStackTraceString(e));
            errors.add("发送网络请求失败：" + e.toString());
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return result;
    }

    /**
     * Reads the field as text and parses it, so both 5 and "5" give 5. A missing field or empty
     * text gives 0, and a JSONException is logged and gives 0. Text that is not a number throws
     * NumberFormatException to the caller, and both callers catch Exception.
     */
    private int optInt(JSONObject object, String name) {
        int result = 0;
        try {
            if (object.has(name)) {
                String level = object.getString(name);
                if (!TextUtils.isEmpty(level)) {
                    result = Integer.parseInt(level);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Follows the same rules as optInt, but parses a long.
     */
    private long optLong(JSONObject object, String name) {
        long result = 0;
        try {
            if (object.has(name)) {
                String level = object.getString(name);
                if (!TextUtils.isEmpty(level)) {
                    result = Long.parseLong(level);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * False until the level list has loaded, or when the list is empty. With levels {1, 3}, level
     * 3 is downloadable and level 2 is not.
     */
    public boolean isLevelDownloadable(int level) {
        if (levels == null || levels.length == 0) {
            return false;
        }

        for (int i : levels) {
            if (i == level) {
                return true;
            }
        }
        return false;
    }

    public TreeNode getCurrentDistrict() {
        return currentDistrict;
    }

    /**
     * 加载当前用户的地域信息
     * <p>
     * 地域编码 ： code
     * 地域名称 ： name
     * 地域等级 ： level
     */
    @SuppressLint("StaticFieldLeak")
    private void loadCurrentDistrict(List<String> errors) {
        // Needs a logged-in user; otherwise it only adds an error. When the cached name matches
        // the login zqcode, ignoring case, no request is made. Otherwise the cache is cleared
        // first, so a failed fetch leaves currentDistrict null. The reply must hold a code; name
        // defaults to empty, and level, id and pid default to 0.
        if (!LoginSet.userLogin.isLogin()) {
            errors.add("请登录后在进行当前操作。");
            return;
        }
        // 当前登录用户地域
        String districtCode = LoginSet.userLogin.getLoginInfo().getZqcode();
        if (currentDistrict != null) {
            if (districtCode.equalsIgnoreCase(currentDistrict.getName())) {
                return;
            } else {
                currentDistrict = null;
            }
        }

        try {
            String url = String.format(getServiceBaseUrl()
                            + USER_PATH, AppConfig.getInstance().getServiceName(),
                    districtCode);
            String result = requestText(url, errors);
            if (TextUtils.isEmpty(result)) {
                errors.add("获取用户政区信息失败：服务器返回为空。");
                return;
            }
            JSONObject obj = new JSONObject(result);
            String name;
            if (obj.has("name")) {
                name = obj.getString("name");
            } else {
                name = "";
            }
            String code = obj.getString("code");
            int level = optInt(obj, "level");
            long id = optLong(obj, "id");
            long pid = optLong(obj, "pid");
            currentDistrict = new TreeNode(id, pid, code, name,
                    level);
        } catch (Exception e) {
            e.printStackTrace();
            errors.add("获取用户政区信息失败：" + e.toString());
        }
    }

    /**
     * When either cache is empty, both fetches run in doInBackground into one error list, and
     * onPostExecute hands that list to the callback. When both caches are filled, the callback is
     * called at once on the calling thread with an empty list.
     */
    public void refreshLevels(LoadCallback loadCallback) {
        if (currentDistrict == null || levels == null) {
            // 获取用户地域信息和可下载级别
            new AsyncTask<Object, Object, String>() {

                private List<String> errors;

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (loadCallback != null) {
                        loadCallback.onLoaded(errors);
                    }
                }

                @Override
                protected String doInBackground(Object... params) {
                    errors = new ArrayList<String>();
                    loadCurrentDistrict(errors);
                    fetchDownloadLevels(errors);
                    return "";
                }
            }.execute();
        } else {
            if (loadCallback != null) {
                loadCallback.onLoaded(new ArrayList<String>());
            }
        }
    }

    /**
     * POSTs an empty form to the download-level endpoint of the configured data project. A retCode
     * of 100 means success, and downloadLevelDatas holds a JSON array as text, so that string is
     * parsed a second time; the text ["1","3"] gives levels {1, 3}. Another retCode, a non-200
     * status or an IOException adds a message and leaves levels unchanged.
     */
    private void fetchDownloadLevels(List<String> errors) {
        OkHttpClient client = DistrictService.getInstance().getHttpClient();
        FormBody body = new FormBody.Builder().build();
        Request request = new Request.Builder()
                .url("http://" + ServiceConfig.getServiceIp()
                        + "/dataSyncService/projectdata/getDownloadLevelDatas/"
                        + ServiceConfig.getDataProject()).post(body).build();
        Call call = client.newCall(request);
        Response response = null;
        try {
            response = call.execute();
            if (response.code() == 200) {
                InputStream stream = response.body().byteStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[10240];
                int count;
                while (-1 != (count = stream.read(buffer))) {
                    os.write(buffer, 0, count);
                    os.flush();
                }
                String result = os.toString("utf-8");
                JSONObject jobj = new JSONObject(result);
                if (jobj.getInt("retCode") == 100) {
                    String levelString = jobj.getString("downloadLevelDatas");
                    JSONArray levelCodes = new JSONArray(levelString);
                    levels = new int[levelCodes.length()];
                    for (int i = 0; i < levelCodes.length(); i++) {
                        levels[i] = Integer.parseInt(levelCodes.getString(i));
                    }
                } else {
                    errors.add("获取可下载级别失败：" + jobj.getString("message"));
                }
            } else {
                errors.add("获取可下载级别失败：code=" + response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
            errors.add("获取可下载级别失败：" + e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            errors.add("获取可下载级别失败：" + e.toString());
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Receives the errors gathered by refreshLevels; an empty list means no step recorded an
     * error.
     */
    public interface LoadCallback {
        void onLoaded(List<String> errors);
    }

    /**
     * loadShape calls onFailure with status -1 and a message naming the division code.
     */
    public interface GeometryCallback {
        void onSuccess(SpatialGeometry shape);

        void onFailure(int status, String message);
    }
}
