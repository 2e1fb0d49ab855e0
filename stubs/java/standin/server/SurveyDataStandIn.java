package standin.server;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvetec.api.NativeLibraries;
import com.lorvetec.api.geometry.mzConverter;
import com.lorvetec.api.spatialdatabase.mzDataSource;
import com.lorvetec.api.spatialdatabase.mzDatasetVector;
import com.lorvetec.api.spatialdatabase.mzFeature;
import com.lorvetec.api.spatialdatabase.mzFieldInfo;
import com.lorvetec.api.spatialdatabase.mzFieldInfos;
import com.lorvetec.api.spatialdatabase.mzProviderManager;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the data service's survey data (part of {@link DataServiceStandIn}): the sub-compartments (layer XB
 * 小班: XBH, MC, DL, polygon in CGCS2000) that projects are made from. At first they are the lowest regions of
 * {@link RegionData}, each its extent rectangle; increments that clients upload change them.
 * <ul>
 * <li>.../createProject.do: a project package (zip of NAME.zdb, NAME.mzmap and project.config) holding the
 * sub-compartments inside a region: form field code (a region), mission_id (SCHEME-REGION, see the missions of
 * DataServiceStandIn) or schemeId with scopeJson (a plan's scope).</li>
 * <li>.../v1/scope.do: the sub-scopes (child regions) of a plan's scope; .../v1/getMissionIdBySchemeAndScopes.do:
 * the plan's mission for a scope.</li>
 * <li>.../uploadIncrement.do: a multipart increment package (field file: a zip holding a .zdb with T_A, T_U and T_D
 * tables); its added, updated and deleted rows of XB are applied by MZGUID.</li>
 * <li>.../uploadAdjunct.do: an attachment (field file), kept in memory under its file name; without a file part the
 * answer is code 104.</li>
 * </ul>
 */
public class SurveyDataStandIn {
    /** MZGUID -> XBH, MC, DL, geometry (OGC WKB) */
    private final Map<String, Object[]> features = new LinkedHashMap<>();
    private final List<String[]> schemes;
    private final RegionData regions;
    /** file name -> bytes of the uploaded attachments */
    private final Map<String, byte[]> attachments = new LinkedHashMap<>();
    private final File workDir;

    SurveyDataStandIn(RegionData regions, List<String[]> schemes) throws IOException {
        this.regions = regions;
        this.schemes = schemes;
        workDir = Files.createTempDirectory("survey-data").toFile();
        for (RegionData.Region r : regions.all()) {
            if (regions.children(r.code).isEmpty()) {
                features.put("zq-" + r.code, new Object[]{r.code, r.name, "乔木林地", rectangle(r)});
            }
        }
    }

    boolean handles(String path) {
        return path.endsWith("/createProject.do") || path.endsWith("/uploadIncrement.do") || path.endsWith("/uploadAdjunct.do")
                || path.endsWith("/v1/scope.do") || path.endsWith("/v1/getMissionIdBySchemeAndScopes.do");
    }

    void handle(HttpExchange exchange, String path) throws IOException, JSONException {
        byte[] body = LoopbackServer.readBody(exchange);
        if (path.endsWith("/v1/scope.do")) {
            // the sub-scopes of a scope: its child regions, each downloadable
            String scope = new String(LoopbackServer.parseMultipart(exchange, body).get("scope"), StandardCharsets.UTF_8);
            org.json.JSONArray sub = new org.json.JSONArray();
            for (RegionData.Region r : regions.children(new JSONObject(scope).getString("scopeCode"))) {
                sub.put(new JSONObject().put("scopeCode", r.code).put("scopeID", r.code).put("scopeName", r.name).put("download", true));
            }
            LoopbackServer.sendJson(exchange, new JSONObject().put("code", "100")
                    .put("data", new JSONObject().put("subScopes", sub)).toString());
        } else if (path.endsWith("/v1/getMissionIdBySchemeAndScopes.do")) {
            // a plan's mission per scope is SCHEME-REGION (see the missions of DataServiceStandIn)
            Map<String, byte[]> parts = LoopbackServer.parseMultipart(exchange, body);
            String code = scopeCode(new String(parts.get("scopes"), StandardCharsets.UTF_8));
            LoopbackServer.sendJson(exchange, new JSONObject().put("code", "100").put("data", new JSONObject()
                    .put("missionID", new String(parts.get("scheme_id"), StandardCharsets.UTF_8) + "-" + code)).toString());
        } else if (path.endsWith("/createProject.do")) {
            createProject(exchange, LoopbackServer.parseForm(new String(body, StandardCharsets.UTF_8)));
        } else if (path.endsWith("/uploadIncrement.do")) {
            byte[] zip = LoopbackServer.parseMultipart(exchange, body).get("file");
            int applied = zip == null ? -1 : applyIncrement(zip);
            LoopbackServer.sendJson(exchange, new JSONObject().put("code", applied < 0 ? "104" : "100").put("count", applied).toString());
        } else {
            byte[] file = LoopbackServer.parseMultipart(exchange, body).get("file");
            if (file != null) {
                synchronized (attachments) {
                    attachments.put(fileName(body), file);
                }
            }
            LoopbackServer.sendJson(exchange, new JSONObject().put("code", file == null ? "104" : "100").toString());
        }
    }

    /** the bytes of the attachment uploaded under the file name, or null */
    public byte[] attachment(String name) {
        synchronized (attachments) {
            return attachments.get(name);
        }
    }

    /** the filename of the multipart body's part "file" (UTF-8, as OkHttp writes it); "" if it has none */
    private static String fileName(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String marker = "name=\"file\"; filename=\"";
        int at = text.indexOf(marker);
        if (at < 0) {
            return "";
        }
        at += marker.length();
        String name = text.substring(at, text.indexOf('"', at));
        return new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    public synchronized int count() {
        return features.size();
    }

    /** the MC of every sub-compartment, in order */
    public synchronized List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object[] f : features.values()) {
            names.add((String) f[1]);
        }
        return names;
    }

    private static byte[] rectangle(RegionData.Region r) {
        double[][] ring = {{r.xmin, r.ymin}, {r.xmin, r.ymax}, {r.xmax, r.ymax}, {r.xmax, r.ymin}, {r.xmin, r.ymin}};
        ByteBuffer b = ByteBuffer.allocate(13 + ring.length * 16).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).putInt(3).putInt(1).putInt(ring.length);
        for (double[] p : ring) {
            b.putDouble(p[0]).putDouble(p[1]);
        }
        return b.array();
    }

    /** xmin, ymin, xmax, ymax of the points of a WKB polygon or multipolygon (little or big endian) */
    private static double[] bounds(byte[] wkb) {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        ByteBuffer buf = ByteBuffer.wrap(wkb);
        readGeometry(buf, b);
        return b;
    }

    private static void readGeometry(ByteBuffer buf, double[] b) {
        buf.order(buf.get() == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        int type = buf.getInt() % 1000;
        if (type == 1) {
            point(buf, b);
        } else if (type == 2) {
            for (int n = buf.getInt(); n > 0; n--) {
                point(buf, b);
            }
        } else if (type == 3) {
            for (int rings = buf.getInt(); rings > 0; rings--) {
                for (int n = buf.getInt(); n > 0; n--) {
                    point(buf, b);
                }
            }
        } else {
            for (int parts = buf.getInt(); parts > 0; parts--) {
                readGeometry(buf, b);
            }
        }
    }

    private static void point(ByteBuffer buf, double[] b) {
        double x = buf.getDouble(), y = buf.getDouble();
        b[0] = Math.min(b[0], x);
        b[1] = Math.min(b[1], y);
        b[2] = Math.max(b[2], x);
        b[3] = Math.max(b[3], y);
    }

    /** the region code of a scope list: [{"scopeCode": ..., "parentScope": {...}}] */
    private static String scopeCode(String scopeJson) throws JSONException {
        return new org.json.JSONArray(scopeJson).getJSONObject(0).getString("scopeCode");
    }

    private void createProject(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        String mission = form.get("mission_id");
        String code = form.get("code");
        if (form.get("scopeJson") != null && form.get("schemeId") != null) {
            // a plan's scope: the project of the plan's mission for that scope
            code = scopeCode(form.get("scopeJson"));
            mission = form.get("schemeId") + "-" + code;
        }
        String[] scheme = null;
        if (mission != null && mission.indexOf('-') > 0) {
            for (String[] s : schemes) {
                if (s[0].equals(mission.substring(0, mission.indexOf('-')))) {
                    scheme = s;
                }
            }
            code = mission.substring(mission.indexOf('-') + 1);
        }
        RegionData.Region region = code == null ? null : regions.get(code);
        if (region == null) {
            LoopbackServer.sendText(exchange, 404, "无此范围：" + code);
            return;
        }
        // project names read "plan-scope": the client takes the scope from after the "-"
        String name = (scheme == null ? "政区" : scheme[1]) + "-" + region.name;
        JSONObject config = new JSONObject().put("project_id", mission == null ? code : mission)
                .put("scope_message", form.containsKey("scope") ? form.get("scope") : code).put("projcet_name", name)
                .put("is_upload", 1).put("is_download", 1).put("create_user", "admin");
        if (scheme != null) {
            // how the client will ask for this project again on 数据同步
            config.put("下载模式", form.containsKey("scopeJson") ? "选择方案下载" : "选择任务下载").put("mission_id", mission)
                    .put("mission_name", name).put("scheme_id", scheme[0]).put("scheme_name", scheme[1])
                    .put("create_time", scheme[3]).put("scope_json", form.containsKey("scopeJson") ? form.get("scopeJson")
                            : new org.json.JSONArray().put(new JSONObject().put("scopeCode", code)).toString());
        } else {
            config.put("下载模式", "政区下载");
        }
        byte[] zip;
        synchronized (this) {
            zip = packProject(name, region, config.toString());
        }
        LoopbackServer.send(exchange, 200, "application/zip", zip);
    }

    /** NAME.zdb made with the spatial database, NAME.mzmap and project.config, zipped */
    private byte[] packProject(String name, RegionData.Region region, String config) throws IOException {
        NativeLibraries.loadLibraries();
        File zdb = new File(workDir, name + ".zdb");
        zdb.delete();
        mzDataSource source = mzProviderManager.createSqliteDataSource(12, zdb.getPath());
        source.create();
        mzFieldInfos fields = new mzFieldInfos();
        for (String[] f : new String[][]{{"XBH", "小班号"}, {"MC", "名称"}, {"DL", "地类"}}) {
            mzFieldInfo info = new mzFieldInfo();
            info.setFieldName(f[0]);
            info.setFieldAliasName(f[1]);
            info.setFieldType(10);
            info.setFieldSize(50);
            fields.addFieldInfo(info);
        }
        mzDatasetVector layer = source.createDatasetVector(fields, "XB", "小班", 7, 4490, 0, 1);
        for (Map.Entry<String, Object[]> e : features.entrySet()) {
            double[] b = bounds((byte[]) e.getValue()[3]);
            if (b[2] < region.xmin || b[0] > region.xmax || b[3] < region.ymin || b[1] > region.ymax) {
                continue;
            }
            mzFeature feature = new mzFeature();
            feature.setGeometry(mzConverter.fromBlob((byte[]) e.getValue()[3]));
            feature.setValueString("MZGUID", e.getKey());
            feature.setValueString("XBH", (String) e.getValue()[0]);
            feature.setValueString("MC", (String) e.getValue()[1]);
            feature.setValueString("DL", (String) e.getValue()[2]);
            layer.addFeature(feature);
        }
        layer.reCalcBounds();
        source.close();
        // what the server hands out is the base of the client's next changes
        SQLiteDatabase db = SQLiteDatabase.openDatabase(zdb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM XB_M");
        db.execSQL("CREATE TABLE IF NOT EXISTS FS_SYN_COPYBACKTABLES(C_TABLENAME TEXT)");
        db.close();
        String mzmap = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Map name=\"" + name + "\" srid=\"4490\" version=\"1.0\">\n"
                + "    <Layer name=\"小班\" srid=\"4490\" visible=\"true\" selectable=\"true\" editable=\"true\" alpha=\"255\">\n"
                + "        <DataSource>\n            <Parameter name=\"file\">" + name + ".zdb</Parameter>\n"
                + "            <Parameter name=\"type\">zdb</Parameter>\n            <Parameter name=\"table\">XB</Parameter>\n"
                + "        </DataSource>\n    </Layer>\n</Map>\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name + ".zdb"));
            out.write(Files.readAllBytes(zdb.toPath()));
            out.putNextEntry(new ZipEntry(name + ".mzmap"));
            out.write(mzmap.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("project.config"));
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** the XB rows of the increment's database applied to the survey data; -1 if it holds no database */
    private synchronized int applyIncrement(byte[] zip) throws IOException {
        File db = null;
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().endsWith(".zdb")) {
                    db = new File(workDir, "increment.zdb");
                    try (FileOutputStream out = new FileOutputStream(db)) {
                        in.transferTo(out);
                    }
                }
            }
        }
        if (db == null) {
            return -1;
        }
        SQLiteDatabase increment = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        int count = 0;
        try {
            for (String table : new String[]{"XB_A", "XB_U"}) {
                if (!exists(increment, table)) {
                    continue;
                }
                try (Cursor c = increment.rawQuery("SELECT * FROM " + table, null)) {
                    while (c.moveToNext()) {
                        features.put(c.getString(c.getColumnIndex("MZGUID")), new Object[]{value(c, "XBH"), value(c, "MC"),
                                value(c, "DL"), c.getBlob(c.getColumnIndex("GEOMETRY"))});
                        count++;
                    }
                }
            }
            if (exists(increment, "XB_D")) {
                try (Cursor c = increment.rawQuery("SELECT MZGUID FROM XB_D", null)) {
                    while (c.moveToNext()) {
                        count += features.remove(c.getString(0)) == null ? 0 : 1;
                    }
                }
            }
        } finally {
            increment.close();
        }
        return count;
    }

    private static String value(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? "" : c.getString(i);
    }

    private static boolean exists(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
            return c.moveToFirst();
        }
    }
}
