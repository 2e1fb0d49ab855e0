/*
 * Fetches administrative division data for the tree from one of three places: a fixed list,
 * DistrictService, or an HTTP region server that answers in JSON. loadRoot builds the root once on
 * an OperationTask and caches it until clearCache. loadChildren and fetchShape fill URL templates,
 * fetch the body with requestText, and hand it to parseChildren or parseShape. Results travel in
 * OperationResult: requestText starts at code -1 and sets 0 only after a full 200 response, and
 * the parsers report errors in the message. One lazily created instance also keeps the list scroll
 * position, level list and maximum level between screens.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import cn.dradavo.mapzone.district.DistrictService;
import com.lorvetec.api.geometry.mzConverter;
import com.lorvetec.api.geometry.mzGeometry;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.util.MzLog;
import app.dataset.geometry.SpatialGeometry;
import app.geo.projection.SpatialReference;
import app.map.geometry.GeometryUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DivisionService {

    /**
     * CHILD_URL and CODE_URL are built from this value once, when the class initializes; assigning
     * a new HOST later does not change them.
     */
    public static String HOST = "region-server.example";

    /**
     * queryChildren replaces the placeholders literally; for example, id 110000 with mode 1 and
     * type 0 gives .../queryChild/110000/1/0.
     */
    public static String CHILD_URL = "http://" + HOST + "/web-ws/ws/rest/zq/queryChild/{id}/{mode}/{type}";
    public static String CODE_URL = "http://" + HOST + "/web-ws/ws/rest/zq/queryByCode/{code}/{type}";

    /**
     * Values put into the URLs: queryMode and childType fill the child query, and codeType fills
     * the shape query.
     */
    private String queryMode = "1";
    private String childType = "0";
    private String codeType = "2";

    private DivisionNode root;
    /**
     * Root handed out by loadRoot; while it is set, loadRoot answers at once without starting a
     * task.
     */
    private DivisionNode cachedRoot;
    private ArrayList<DivisionTreeNode> levels = new ArrayList<>();
    private int maxLevel = 0;
    // 政区列表上次显示的第一行，再次打开时恢复
    private int savedPosition = 0;

    private DivisionService() {

    }

    /**
     * Mode 1 yields a fixed root with five level-2 regions. Other modes build the root from the
     * logged-in user's division code and info, and return null when there is no login info.
     */
    private DivisionNode loadRootDivision() {

        DivisionNode cRoot = root;

        if (null == cRoot) {
            // Mode 1 uses the fixed national monitoring regions
            if (AppConfig.getInstance().getMaxRetries() == 1) {
                cRoot = new DivisionNode(200000L, 1L, "200000", "全国", 1);
                ArrayList<DivisionTreeNode> regions = new ArrayList<>();
                regions.add(createNode(200001L, 200000L, "200001", "华东监测区", 2));
                regions.add(createNode(200002L, 200000L, "200002", "中南监测区", 2));
                regions.add(createNode(200003L, 200000L, "200003", "西北监测区", 2));
                regions.add(createNode(200004L, 200000L, "200004", "东北监测区", 2));
                regions.add(createNode(200005L, 200000L, "200005", "西南监测区", 2));
                cRoot.setChildren(regions);
                cRoot.setExpanded(true);
            } else {
                LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                if (loginInfo != null) {
                    String zqcode = loginInfo.getZqcode();
                    String zqInfo = loginInfo.getZqInfo();
                    cRoot = DistrictService.getInstance().fetchDistrictInfo(zqcode, zqInfo, new ArrayList<String>());
                }
            }
        }

        return cRoot;
    }

    private DivisionNode createNode(long id, long pid, String code, String name, int level) {
        DivisionNode node = new DivisionNode(id, pid, code, name, level);
        // Each fixed region is flagged with setForceChildren(true), which parseDivision does not
        // do for server nodes.
        node.setForceChildren(true);
        return node;
    }

    private static DivisionService instance;

    /**
     * Created lazily on first use; the second null check inside the lock stops two racing threads
     * from each building an instance.
     */
    public static DivisionService getInstance() {
        if (instance == null) {
            synchronized (DivisionService.class) {
                if (instance == null) {
                    instance = new DivisionService();
                }
            }
        }
        return instance;
    }

    public interface DivisionCallback {
        void onLoaded(DivisionNode result);
    }

    public ArrayList<DivisionTreeNode> getLevels() {
        return levels;
    }

    public void loadRoot(Context context, DivisionCallback callback) {
        // A cache hit calls back synchronously on the caller's thread; a miss calls back later
        // from resultOperate.
        final DivisionNode node = cachedRoot;

        if (null == node) {
            OperationTask task = new OperationTask(context, "获取数据中……", new OperationCallback() {

                @Override
                public Object doingOperate() throws Exception {
                    return loadRootDivision();
                }

                @Override
                public boolean resultOperate(Context context, Object result) throws Exception {

                    // Only a DivisionNode is cached. A null result, such as when there is no login
                    // info, reaches the callback as null and leaves the cache empty, so the next
                    // call tries again.
                    if (result != null && result instanceof DivisionNode) {
                        DivisionNode r = (DivisionNode) result;
                        cachedRoot = r;
                        callback.onLoaded(r);
                    } else {
                        callback.onLoaded(null);
                    }

                    return false;
                }

                @Override
                public void resultCancel(Context context) throws Exception {
                }
            });
            task.execute();
        } else {
            callback.onLoaded(node);
        }
    }

    public OperationResult<ArrayList<DivisionNode>> loadChildren(DivisionNode parent) {

        // Mode "0" queries by the numeric node id; otherwise the child query is keyed by
        // getCode() parsed as a long, so a non-numeric value there throws NumberFormatException
        // on the calling thread.
        long id = queryMode == "0" ? parent.getId() : Long.valueOf(parent.getCode()).longValue();
        OperationResult<ArrayList<DivisionNode>> result = queryChildren(id, queryMode, childType);

        // On failure a non-empty server message gets the parent's full name on a line above it; an
        // empty message is left as it is.
        if (result.getCode() == -1) {
            String message = result.getMessage();

            if (!TextUtils.isEmpty(message)) {
                result.setMessage(parent.getFullName() + "\n" + message);
            }
        }

        return result;
    }

    public OperationResult<ArrayList<DivisionNode>> queryChildren(long id, String mode, String type) {

        String url = CHILD_URL.replace("{id}", Long.toString(id))
                .replace("{mode}", mode)
                .replace("{type}", type);

        // A failed request yields a fresh result carrying only the message; on success the result
        // is whatever parseChildren returns.
        OperationResult<String> stringOperationResult = requestText(url);

        OperationResult<ArrayList<DivisionNode>> result = new OperationResult<>();

        if (stringOperationResult.getCode() == -1) {
            result.setMessage(stringOperationResult.getMessage());
        } else {
            result = parseChildren(stringOperationResult.getData());
        }
        return result;
    }

    public void loadShape(Context context, DivisionNode divisionNode, final DistrictService.GeometryCallback callback) {
        // Delegates to DistrictService by code and name; fetchShape is the direct HTTP route
        // through CODE_URL.
        DistrictService.getInstance().loadShape(context, divisionNode.getCode(), divisionNode.getName(), callback);
    }

    public OperationResult<SpatialGeometry> fetchShape(DivisionNode division) {

        String url = CODE_URL.replace("{code}", division.getCode())
                .replace("{type}", codeType);

        OperationResult<String> stringOperationResult = requestText(url);

        OperationResult<SpatialGeometry> result;
        if (stringOperationResult.getCode() == -1) {
            result = new OperationResult<>();
            result.setMessage(stringOperationResult.getMessage());
        } else {
            result = parseShape(division, stringOperationResult.getData());
        }

        return result;
    }

    private OperationResult<String> requestText(String url) {

        OkHttpClient httpClient = DistrictService.getInstance().getHttpClient();

        String result = "";
        // Starts as failure with empty data, and only the 200 branch sets code 0. Non-200 statuses
        // and IO errors therefore both return -1 with a message and data "".
        OperationResult<String> operationResult = new OperationResult<>(-1);

        Request.Builder builder = new Request.Builder().url(url);
        builder.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537." +
                "36 (KHTML, like Gecko) Chrome/78.0.3904.70 Safari/537.36");
        Request build = builder.build();
        MzLog.logInfo("获取政区图形： url = " + url);
        Call call = httpClient.newCall(build);
        Response response = null;
        try {
            // The call is synchronous and blocks the calling thread until the response arrives.
            response = call.execute();
            if (response.code() == 200) {
                InputStream is = response.body().byteStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                int len;
                // The body is copied in 10 KB chunks and decoded as UTF-8 only after the whole
                // stream is read.
                byte[] buffer = new byte[10 * 1024];

                while (-1 != (len = is.read(buffer))) {
                    os.write(buffer, 0, len);
                    os.flush();
                }
                result = os.toString("utf-8");
                MzLog.logInfo("获取政区图形： 网络请求成功： result" + result);
                operationResult.setCode(0);
            } else {
                MzLog.logInfo("获取政区图形： 网络请求失败： url = " + url + "; code = " + response.code() + "; message = " + response.message());
                operationResult.setMessage("连接服务器失败：code = " + response.code() + " , message = " + response.message());
            }
        } catch (IOException e) {
            e.printStackTrace();
            MzLog.logInfo("获取政区图形： 网络请求异常：\n" + Log.getStackTraceString(e));
            operationResult.setMessage("流解析失败：" + e.toString());
        } finally {
            // Runs whether reading succeeded or threw, so the response is always released.
            if (response != null) {
                response.close();
            }
        }
        operationResult.setData(result);
        return operationResult;
    }

    private OperationResult<ArrayList<DivisionNode>> parseChildren(String json) {

        OperationResult<ArrayList<DivisionNode>> result = new OperationResult<>();
        ArrayList<DivisionNode> children = new ArrayList<>();

        try {
            // Expects an object with a child array whose items each carry name, code, level, id,
            // pid and center. One missing or mistyped key in any item fails the whole list,
            // leaving a message and no data rather than a partial list.
            JSONObject root = new JSONObject(json);
            JSONArray jsonArray = root.getJSONArray("child");
            final int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject json_child = jsonArray.getJSONObject(i);
                DivisionNode node = parseDivision(json_child);
                if (node != null) {
                    children.add(node);
                }
            }
            result.setData(children);
        } catch (JSONException e) {
            e.printStackTrace();
            result.setMessage("服务器返回的数据存在错误 ："+e.toString());
        }
        return result;
    }

	private OperationResult<SpatialGeometry> parseShape(DivisionNode node, String json) {

        OperationResult<SpatialGeometry> result = new OperationResult<>();
        try {
            JSONObject root = new JSONObject(json);
            // org.json's getString returns the text "null" for a JSON null, hence the comparison;
            // a missing shape key throws and ends in the catch below.
            String wktshape = root.getString("shape");
			if (wktshape == null || wktshape.trim().equalsIgnoreCase("null")) {
				MzLog.logInfo("获取政区图形： 解析图形失败：shape 内容为空" + wktshape);
				result.setMessage(node.getFullName() + " : WKT 内容为空");
				return result;
			}

            // Joins ring separators into "),(" and drops a zero third coordinate: "POLYGON((1 2 0,
            // 3 4 0.0))" becomes "POLYGON((1 2, 3 4))" through the second and third replacements.
            wktshape = wktshape.replaceAll("\\)\\s*,\\s*\\(", "),(").replaceAll("\\s+0(\\.0+)?,", ",").replaceAll("\\s+0(\\.0+)?\\)", ")");
            mzGeometry geometry = mzConverter.fromWkt(wktshape);

            if (geometry == null) {
			MzLog.logInfo("获取政区图形： 解析图形失败：mzConverter.WKT2mzGeom(wktshape) 返回为空 " + "\n" + wktshape);
                result.setMessage(node.getFullName() + " : WKT 转 geometry 失败");
                return result;
            }

            // The WGS84 reference is set twice, as the raw geometry's SRID and as the wrapper's
            // spatial reference.
            SpatialReference spatialReference = SpatialReference.wgs84();
            geometry.setSrid(spatialReference.getCode());
            SpatialGeometry wrap = GeometryUtils.wrap(geometry);
            wrap.setSpatialReference(spatialReference);
            result.setData(wrap);
        } catch (JSONException e) {
            e.printStackTrace();
            MzLog.logInfo("获取政区图形： 解析图形异常：\n" + Log.getStackTraceString(e));
            result.setMessage(node.getFullName() + "\n服务器返回的数据存在错误 ：" + e.toString());
        }

        return result;
    }

    private DivisionNode parseDivision(JSONObject json) throws JSONException {

        String name = json.getString("name");
        String code = json.getString("code");
        int level = json.getInt("level");
        long id = json.getLong("id");
        long pid = json.getLong("pid");
        String center = json.getString("center");

        DivisionNode node = new DivisionNode(id, pid, code, name, level);
        // The center string is kept as the node's summary.
        node.setSummary(center);
		return node;
	}

	public int getSavedPosition() {
		return savedPosition;
	}

	public void savePosition(int position) {
		this.savedPosition = position;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}

    public void setLevels(ArrayList<DivisionTreeNode> levels) {
        // Stores the given list itself, so a later clearCache empties that same object.
        this.levels = levels;
    }

    /**
     * Empties the level list and drops the cached root so that the next loadRoot fetches again;
     * savedPosition and maxLevel are kept.
     */
    public void clearCache() {
        levels.clear();
        cachedRoot = null;
    }
}
