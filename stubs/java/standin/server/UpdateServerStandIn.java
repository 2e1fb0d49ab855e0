package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the update server (http://update.example:81/mobile-app, named in UpdateHelper, AppVersionInfo and
 * UpdateConstants), on 127.0.0.1:81; the JVM maps update.example to loopback through -Djdk.net.hosts.file=stubs/hosts.
 * It keeps the releases published to it by app code (auth code) and deputy id, and serves what the clients ask for:
 * <ul>
 * <li>GET app/appinfo/v1/{auth}/{deputy}: the latest release (UpdateHelper.fetchLatestVersion);</li>
 * <li>GET app/updatelogs/v1/{auth}/{deputy}: the notes of every release (UpdateHelper.fetchUpdateLogs);</li>
 * <li>GET app/apk/v1/{auth}/{deputy}: the latest APK (AppVersionInfo.getDownloadUrl, GrayscaleUpdater.downloadSoftware);</li>
 * <li>POST app/update/v1/verifyAppUpdate and uploadAppInfo (GrayscaleUpdater): whether the reported app_version is
 * older than the latest release, and the device reports, which it records.</li>
 * </ul>
 */
public class UpdateServerStandIn {
    public static final int PORT = 81;
    private static final String BASE = "/mobile-app/app/";

    private final HttpServer server;
    private final Map<String, List<JSONObject>> releases = new LinkedHashMap<>();
    private final Map<String, File> apks = new LinkedHashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();

    public UpdateServerStandIn() throws IOException, InterruptedException {
        server = HttpServer.create();
        bind(server, PORT);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Binds the server to 127.0.0.1:port, waiting up to a minute while another run of the tests holds the port. */
    static void bind(HttpServer server, int port) throws IOException, InterruptedException {
        for (int tries = 0; ; tries++) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", port), 0);
                return;
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Publishes a release of the app (auth code, deputy id); versions are like "2.1.0". */
    public synchronized void publish(String authCode, String deputyId, String appName, String version,
                                     String forceVersion, String notes, File apk) throws JSONException {
        JSONObject release = new JSONObject().put("app_name", appName).put("latest_version", version)
                .put("latest_force_version", forceVersion).put("authcode", authCode).put("deputy_id", deputyId)
                .put("app_package", "cn.dradavo.mapzone").put("download_url", apkUrl(authCode, deputyId))
                .put("version", version).put("version_code", version.replace(".", "")).put("content", notes)
                .put("update_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        String key = authCode + "/" + deputyId;
        if (!releases.containsKey(key)) {
            releases.put(key, new ArrayList<JSONObject>());
        }
        releases.get(key).add(release);
        apks.put(key, apk);
    }

    /** The device reports received through uploadAppInfo. */
    public synchronized List<JSONObject> getReports() {
        return new ArrayList<>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private static String apkUrl(String authCode, String deputyId) {
        return "http://update.example:" + PORT + BASE + "apk/v1/" + authCode + "/" + deputyId;
    }

    private synchronized JSONObject latest(String key) {
        List<JSONObject> list = releases.get(key);
        return list == null ? null : list.get(list.size() - 1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (!path.startsWith(BASE)) {
                LoopbackServer.sendText(exchange, 404, "not found");
                return;
            }
            String[] parts = path.substring(BASE.length()).split("/");
            String key = parts.length >= 4 ? parts[2] + "/" + parts[3] : "";
            if (path.contains("/appinfo/v1/")) {
                JSONObject release = latest(key);
                LoopbackServer.sendJson(exchange, release == null
                        ? new JSONObject().put("success", false).put("msg", "指定目录不存在").toString()
                        : new JSONObject().put("success", true).put("datas", release).toString());
            } else if (path.contains("/updatelogs/v1/")) {
                JSONArray logs = new JSONArray();
                synchronized (this) {
                    if (releases.containsKey(key)) {
                        for (JSONObject release : releases.get(key)) {
                            logs.put(release);
                        }
                    }
                }
                LoopbackServer.sendJson(exchange, new JSONObject().put("success", logs.length() > 0)
                        .put("msg", logs.length() > 0 ? "" : "指定目录不存在").put("datas", logs).toString());
            } else if (path.contains("/apk/v1/")) {
                File apk;
                synchronized (this) {
                    apk = apks.get(key);
                }
                if (apk == null) {
                    LoopbackServer.sendText(exchange, 404, "指定目录不存在");
                } else {
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + apk.getName() + "\"");
                    LoopbackServer.send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                }
            } else if (path.endsWith("/update/v1/verifyAppUpdate")) {
                JSONObject request = new JSONObject(new String(LoopbackServer.readBody(exchange), StandardCharsets.UTF_8));
                JSONObject release = latest(request.optString("auth_code") + "/" + request.optString("app_id"));
                long current = Long.parseLong(request.optString("app_version", "0"));
                if (release == null) {
                    LoopbackServer.sendJson(exchange, "{\"code\":\"1020\",\"success\":false,\"msg\":\"没有符合更新的版本\"}");
                } else if (current >= Long.parseLong(release.getString("version_code"))) {
                    LoopbackServer.sendJson(exchange, "{\"code\":\"1010\",\"success\":true,\"msg\":\"当前已经是最新版本\"}");
                } else {
                    long force = Long.parseLong("0" + release.getString("latest_force_version").replace(".", ""));
                    JSONObject datas = new JSONObject().put("need_update", true)
                            .put("download_address", release.getString("download_url"))
                            .put("version", release.getString("latest_version")).put("update_info", release.getString("content"))
                            .put("force_update", current < force);
                    LoopbackServer.sendJson(exchange, new JSONObject().put("code", "1000").put("success", true)
                            .put("msg", "").put("datas", datas).toString());
                }
            } else if (path.endsWith("/update/v1/uploadAppInfo")) {
                JSONObject report = new JSONObject(new String(LoopbackServer.readBody(exchange), StandardCharsets.UTF_8));
                synchronized (this) {
                    reports.add(report);
                }
                LoopbackServer.sendJson(exchange, "{\"code\":\"1000\",\"success\":true,\"msg\":\"\"}");
            } else {
                LoopbackServer.sendText(exchange, 404, "not found");
            }
        } catch (JSONException | NumberFormatException e) {
            LoopbackServer.sendText(exchange, 400, String.valueOf(e));
        }
    }
}
