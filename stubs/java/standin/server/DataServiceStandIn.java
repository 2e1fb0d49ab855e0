package standin.server;

import com.sun.net.httpserver.HttpExchange;

import cn.dradavo.mapzoneloginmodule.DESedeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the data service (protocol://GET_SERVICE_IP/AppService/..., /dataservice/...) and the region
 * services it carries, on loopback. The app is pointed at it by its own settings: app_settings.conf
 * user_service_ip = getAddress() (APPSettingsReflection stores it with ServiceConfig.setServiceIp and as
 * AppConfig's token) and user_service_transport_protocol = "http"; the region paths follow the zq config
 * (service_id, service_path).
 * <ul>
 * <li>.../zq/queryChild/{version}/{code}/{n} and .../zq/queryByCode/{version}/{code}/{n}: the region tree
 * ({@link RegionData}); shapes as WKT.</li>
 * <li>{service_path}/{code}/0 (children) and {service_path}/{code}/1 (shape as GeoJSON under "item"): the offline
 * divisions.</li>
 * <li>.../queryZqChildren.do: the children of actionParam.zqCode, in the "1001{...}" envelope.</li>
 * <li>/dataSyncService/projectdata/getDownloadLevelDatas/{project}: the levels in the region data.</li>
 * <li>.../v1/schemes.do, scheme_info.do, missions.do, mission_info.do: the work plans of standin/server/schemes.tsv;
 * a plan's scopes are the children of its top region and it has one mission per scope. mission_info.do answers 106
 * (expired) for a token that the sign-in service, when set, doesn't know.</li>
 * <li>.../map/getOnlineLayers.do, the platform's online layers (the app's platform address, ServiceConfig.baseUrl, is
 * pointed here): for a user whose token the sign-in service knows ({@link #setSignIn}), the imagery of the tile server
 * ({@link #setTiles}) and the region layer, whose table structure and point query are this service's.</li>
 * </ul>
 */
public class DataServiceStandIn extends LoopbackServer {
    private final RegionData regions;
    private final List<String[]> schemes = new ArrayList<>();
    private SurveyDataStandIn surveyData;

    /** the port of the platform server that the app names (data-service.example, mapped to loopback by stubs/hosts) */
    public static final int PLATFORM_PORT = 80;

    public DataServiceStandIn() throws IOException {
        this(0);
    }

    /** on the given port of 127.0.0.1 (0: a free one) */
    public DataServiceStandIn(int port) throws IOException {
        super(port);
        regions = RegionData.load();
        server.createContext("/", this::handle);
        InputStream in = getClass().getClassLoader().getResourceAsStream("standin/server/schemes.tsv");
        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    schemes.add(line.split("\t"));
                }
            }
            reader.close();
        }
        surveyData = new SurveyDataStandIn(regions, schemes);
    }

    /** the survey data that projects are made from and increments change */
    public SurveyDataStandIn getSurveyData() {
        return surveyData;
    }

    private String signIn;
    private String tiles;

    /** the sign-in service (its service URL, .../AppService/) that knows the users' tokens */
    public void setSignIn(String serviceUrl) {
        signIn = serviceUrl;
    }

    /** the tile server (its URL) whose imagery the online layers show */
    public void setTiles(String tileServerUrl) {
        tiles = tileServerUrl;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.contains("/zq/queryChild/") || path.contains("/zq/queryByCode/")) {
                answerRegion(exchange, path);
            } else if (path.endsWith("/queryZqChildren.do")) {
                answerZqChildren(exchange);
            } else if (path.startsWith("/dataSyncService/projectdata/getDownloadLevelDatas/")) {
                JSONArray levels = new JSONArray();
                for (int level : regions.levels()) {
                    levels.put(String.valueOf(level));
                }
                sendJson(exchange, new JSONObject().put("retCode", 100).put("downloadLevelDatas", levels.toString()).toString());
            } else if (path.endsWith("/v1/schemes.do")) {
                answerSchemes(exchange);
            } else if (path.endsWith("/v1/scheme_info.do")) {
                answerSchemeInfo(exchange, query(exchange).get("scheme_id"));
            } else if (path.endsWith("/v1/missions.do")) {
                answerMissions(exchange, parseForm(new String(readBody(exchange), StandardCharsets.UTF_8)).get("scheme_id"));
            } else if (path.endsWith("/v1/mission_info.do")) {
                answerMissionInfo(exchange, parseForm(new String(readBody(exchange), StandardCharsets.UTF_8)));
            } else if (path.endsWith("/map/getOnlineLayers.do")) {
                answerOnlineLayers(exchange);
            } else if (path.endsWith("/geodata/queryPropertiesAndAttachmentsByPoint.do")) {
                answerPointQuery(exchange);
            } else if (path.endsWith("/data/get_data_details.do")) {
                answerRegionFields(exchange);
            } else if (surveyData != null && surveyData.handles(path)) {
                surveyData.handle(exchange, path);
            } else if (path.matches(".*/\\d+/[01]")) {
                answerDivision(exchange, path);
            } else {
                sendText(exchange, 404, "Can not find " + path);
            }
        } catch (JSONException e) {
            sendText(exchange, 500, e.toString());
        }
    }

    private String[] scheme(String id) {
        for (String[] s : schemes) {
            if (s[0].equals(id)) {
                return s;
            }
        }
        return null;
    }

    private void answerRegion(HttpExchange exchange, String path) throws IOException, JSONException {
        String[] segments = path.split("/");
        String code = segments[segments.length - 2];
        if (path.contains("/zq/queryChild/")) {
            JSONArray child = new JSONArray();
            for (RegionData.Region r : regions.children(code)) {
                child.put(RegionData.toJson(r, null));
            }
            sendJson(exchange, new JSONObject().put("child", child).toString());
            return;
        }
        RegionData.Region r = regions.get(code);
        if (r == null) {
            sendJson(exchange, "");
            return;
        }
        sendJson(exchange, RegionData.toJson(r, RegionData.wkt(r)).toString());
    }

    private void answerDivision(HttpExchange exchange, String path) throws IOException, JSONException {
        String[] segments = path.split("/");
        String code = segments[segments.length - 2];
        if ("1".equals(segments[segments.length - 1])) {
            RegionData.Region r = regions.get(code);
            JSONObject answer = new JSONObject();
            if (r != null) {
                answer.put("item", RegionData.toJson(r, RegionData.geoJson(r)));
            }
            sendJson(exchange, answer.toString());
        } else {
            JSONArray child = new JSONArray();
            for (RegionData.Region r : regions.children(code)) {
                child.put(RegionData.toJson(r, null));
            }
            sendJson(exchange, new JSONObject().put("child", child).toString());
        }
    }

    private void answerZqChildren(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = parseForm(new String(readBody(exchange), StandardCharsets.UTF_8));
        JSONObject param = new JSONObject(form.get("param"));
        String zqCode = param.getJSONObject("actionParam").getString("zqCode");
        JSONArray children = new JSONArray();
        for (RegionData.Region r : regions.children(zqCode)) {
            children.put(new JSONObject().put("code", r.code).put("name", r.name));
        }
        JSONObject answer = new JSONObject().put("action", "queryZqChildren").put("status", "1")
                .put("actionData", new JSONObject().put("children", children));
        send(exchange, 200, "text/plain; charset=utf-8", (form.get("version") + answer).getBytes(StandardCharsets.UTF_8));
    }

    private void answerSchemes(HttpExchange exchange) throws IOException, JSONException {
        JSONArray data = new JSONArray();
        for (String[] s : schemes) {
            data.put(new JSONObject().put("schemeID", s[0]).put("schemeName", s[1]).put("createTime", s[3]).put("enable", 1));
        }
        sendJson(exchange, new JSONObject().put("code", "100").put("data", data).toString());
    }

    private void answerSchemeInfo(HttpExchange exchange, String schemeId) throws IOException, JSONException {
        String[] s = scheme(schemeId);
        if (s == null) {
            sendJson(exchange, new JSONObject().put("code", "104").put("message", "方案不存在：" + schemeId).toString());
            return;
        }
        RegionData.Region top = regions.get(s[2]);
        JSONArray subScopes = new JSONArray();
        for (RegionData.Region r : regions.children(s[2])) {
            subScopes.put(new JSONObject().put("scopeCode", r.code).put("scopeID", r.code).put("scopeName", r.name)
                    .put("download", true));
        }
        JSONArray topScopeCodes = new JSONArray().put(new JSONObject().put("lableName", top.name).put("subScopes", subScopes));
        JSONObject data = new JSONObject().put("schemeID", s[0]).put("schemeName", s[1]).put("topScopeCodes", topScopeCodes);
        sendJson(exchange, new JSONObject().put("code", "100").put("data", data).toString());
    }

    private void answerMissions(HttpExchange exchange, String schemeId) throws IOException, JSONException {
        String[] s = scheme(schemeId);
        JSONArray data = new JSONArray();
        if (s != null) {
            for (RegionData.Region r : regions.children(s[2])) {
                data.put(mission(s, r));
            }
        }
        sendJson(exchange, new JSONObject().put("code", "100").put("data", data).toString());
    }

    /** A mission's details; with a sign-in service ({@link #setSignIn}), a token that it doesn't know has expired (106). */
    private void answerMissionInfo(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        if (signIn != null && signedInUser(form.get("token")) == null) {
            sendJson(exchange, new JSONObject().put("code", "106").put("message", "token失效").toString());
            return;
        }
        String missionId = form.get("mission_id");
        int dash = missionId == null ? -1 : missionId.indexOf('-');
        String[] s = dash < 0 ? null : scheme(missionId.substring(0, dash));
        RegionData.Region r = dash < 0 ? null : regions.get(missionId.substring(dash + 1));
        if (s == null || r == null) {
            sendJson(exchange, new JSONObject().put("code", "104").put("message", "任务不存在：" + missionId).toString());
            return;
        }
        sendJson(exchange, new JSONObject().put("code", "100").put("data", mission(s, r)).toString());
    }

    private static JSONObject mission(String[] scheme, RegionData.Region r) throws JSONException {
        return new JSONObject().put("missionID", scheme[0] + "-" + r.code).put("missionName", scheme[1] + "（" + r.name + "）")
                .put("schemeID", scheme[0]).put("createTime", scheme[3]).put("createUserID", "admin")
                .put("enableDownload", 1).put("enableUpload", 1).put("downloadCount", 0);
    }

    /** the region layer (tableName, layerId) that the point query and the field list serve */
    public static final String REGION_TABLE = "ZQ", REGION_LAYER = "ZQ";

    /**
     * The fields of the layer asked for (3DES tableName and layerId, as the app sends them), in both forms the app reads
     * (the form fields and the field list): for the region layer, the region data's code, name and level; another
     * layer is refused.
     */
    private void answerRegionFields(HttpExchange exchange) throws IOException, JSONException {
        JSONObject param = new JSONObject(new String(readBody(exchange), StandardCharsets.UTF_8));
        String table = DESedeUtil.getDe3DesString(param.optString("tableName"));
        String layer = DESedeUtil.getDe3DesString(param.optString("layerId"));
        if (!REGION_TABLE.equals(table) || !REGION_LAYER.equals(layer)) {
            sendJson(exchange, new JSONObject().put("code", "1004").put("success", false)
                    .put("msg", "无此图层：" + table + "/" + layer).toString());
            return;
        }
        String[][] fields = {{"CODE", "代码"}, {"NAME", "名称"}, {"LEVEL", "级别"}};
        JSONArray data = new JSONArray();
        for (int i = 0; i < fields.length; i++) {
            data.put(new JSONObject().put("S_FIELDNAME", fields[i][0]).put("S_FIELDALIASNAME", fields[i][1])
                    .put("S_CANSHOW", "是").put("I_FIELDID", i + 1).put("S_DATATYPE", "TEXT")
                    .put("fieldName", fields[i][0]).put("displayName", fields[i][1]).put("sortOrder", i + 1));
        }
        sendJson(exchange, new JSONObject().put("code", "1000").put("success", true)
                .put("datas", new JSONObject().put("data", data)).toString());
    }

    /** The smallest region whose shape holds the queried point, with its attributes and its outline. */
    private void answerPointQuery(HttpExchange exchange) throws IOException, JSONException {
        JSONObject param = new JSONObject(new String(readBody(exchange), StandardCharsets.UTF_8));
        String[] xy = DESedeUtil.getDe3DesString(param.getString("xy")).split(",");
        double x = Double.parseDouble(xy[0].trim());
        double y = Double.parseDouble(xy[1].trim());
        RegionData.Region found = null;
        for (RegionData.Region r : regions.all()) {
            if (x >= r.xmin && x <= r.xmax && y >= r.ymin && y <= r.ymax && (found == null || r.level > found.level)) {
                found = r;
            }
        }
        JSONArray datas = new JSONArray();
        if (found != null) {
            String ring = "[" + found.xmin + "," + found.ymin + "],[" + found.xmax + "," + found.ymin + "],[" + found.xmax + ","
                    + found.ymax + "],[" + found.xmin + "," + found.ymax + "],[" + found.xmin + "," + found.ymin + "]";
            JSONObject attributes = new JSONObject().put("MZGUID", found.code).put("CODE", found.code).put("NAME", found.name)
                    .put("LEVEL", String.valueOf(found.level)).put("SHAPE", "{\"type\":\"MultiPolygon\",\"coordinates\":[[[" + ring + "]]]}");
            datas.put(new JSONObject(attributes.toString()).put("attributes", new JSONArray().put(attributes)).put("files", new JSONObject()));
        }
        sendJson(exchange, new JSONObject().put("code", "1000").put("success", true).put("datas", datas).toString());
    }

    /** The online layers for the signed-in user of the request's token (Authorization); a refusal without one. */
    private void answerOnlineLayers(HttpExchange exchange) throws IOException, JSONException {
        readBody(exchange);
        if (signedInUser(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
            sendJson(exchange, new JSONObject().put("success", false).put("code", "401").put("msg", "用户未登录").toString());
            return;
        }
        String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
        JSONArray services = new JSONArray();
        if (tiles != null) {
            // in CGCS2000 longitude and latitude, as the region data and its point query
            String grid = "{\"srid\":4490,\"originX\":-180,\"originY\":90,\"resolution\":1.40625,\"maxZoom\":18}";
            services.put(new JSONObject(grid).put("name", "在线影像").put("label", "在线影像")
                    .put("url", tiles + "/tiles/img/{z}/{x}/{y}.png"));
            services.put(new JSONObject(grid).put("name", "行政区划").put("label", "行政区划")
                    .put("url", tiles + "/tiles/zq/{z}/{x}/{y}.png").put("tableName", REGION_TABLE).put("layerId", REGION_LAYER)
                    .put("metadataUrl", self + "/AppService/data/get_data_details.do")
                    .put("queryUrl", self + "/AppService/geodata/queryPropertiesAndAttachmentsByPoint.do").put("authService", true));
        }
        sendJson(exchange, new JSONObject().put("success", true).put("code", "1000")
                .put("datas", new JSONObject().put("services", services)).toString());
    }

    /** The user id of a token, as the sign-in service answers getUserInfo.do for it; null for an unknown token. */
    private String signedInUser(String token) throws IOException, JSONException {
        if (signIn == null || token == null || token.isEmpty()) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(signIn + "getUserInfo.do").openConnection();
        connection.setDoOutput(true);
        String param = new JSONObject().put("actionParam", new JSONObject().put("token", token)).toString();
        connection.getOutputStream().write(("version=1001&param=" + URLEncoder.encode(param, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject data = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("actionData");
        return "1".equals(data.optString("status")) ? data.optString("userId") : null;
    }
}
