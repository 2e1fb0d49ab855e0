/*
 * Parses each non-blank line that does not start with # into a Region keyed by its code. A later
 * line with the same code replaces the earlier region but keeps its first position in the map.
 * Lookups, child lists and the sorted level list all read that map. Shapes and JSON are built from
 * the extent alone.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the administrative-division data behind the region services: a small tree read from a
 * tab-separated file (code, name, level, parent code, extent xmin ymin xmax ymax), by default the class-path
 * resource standin/server/regions.tsv. Shapes are the extent rectangles, as WKT or GeoJSON.
 */
public class RegionData {

    public static class Region {
        public String code;
        public String name;
        public int level;
        public String parent;
        public double xmin, ymin, xmax, ymax;
    }

    private final Map<String, Region> regions = new LinkedHashMap<>();

    public RegionData(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            Region r = new Region();
            r.code = f[0];
            r.name = f[1];
            r.level = Integer.parseInt(f[2]);
            r.parent = f[3];
            r.xmin = Double.parseDouble(f[4]);
            r.ymin = Double.parseDouble(f[5]);
            r.xmax = Double.parseDouble(f[6]);
            r.ymax = Double.parseDouble(f[7]);
            regions.put(r.code, r);
        }
        reader.close();
    }

    public static RegionData load() throws IOException {
        InputStream in = RegionData.class.getClassLoader().getResourceAsStream("standin/server/regions.tsv");
        if (in == null) {
            throw new IOException("standin/server/regions.tsv is not on the class path");
        }
        return new RegionData(in);
    }

    public Region get(String code) {
        return regions.get(code);
    }

    public Iterable<Region> all() {
        return regions.values();
    }

    public List<Region> children(String code) {
        List<Region> result = new ArrayList<>();
        for (Region r : regions.values()) {
            if (r.parent.equals(code)) {
                result.add(r);
            }
        }
        return result;
    }

    /** The levels that occur in the data, lowest first. */
    public List<Integer> levels() {
        List<Integer> result = new ArrayList<>();
        for (Region r : regions.values()) {
            if (!result.contains(r.level)) {
                result.add(r.level);
            }
        }
        java.util.Collections.sort(result);
        return result;
    }

    public static String wkt(Region r) {
        return "POLYGON((" + r.xmin + " " + r.ymin + "," + r.xmax + " " + r.ymin + "," + r.xmax + " " + r.ymax + ","
                + r.xmin + " " + r.ymax + "," + r.xmin + " " + r.ymin + "))";
    }

    public static String geoJson(Region r) throws JSONException {
        JSONArray ring = new JSONArray();
        double[][] corners = {{r.xmin, r.ymin}, {r.xmax, r.ymin}, {r.xmax, r.ymax}, {r.xmin, r.ymax}, {r.xmin, r.ymin}};
        for (double[] c : corners) {
            ring.put(new JSONArray().put(c[0]).put(c[1]));
        }
        return new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(ring)).toString();
    }

    /** code, name, level, id, pid, extent "[xmin,ymin,xmax,ymax]" and center "[x,y]"; shape as given (may be null). */
    public static JSONObject toJson(Region r, String shape) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", Long.parseLong(r.code));
        o.put("pid", Long.parseLong(r.parent));
        o.put("code", r.code);
        o.put("name", r.name);
        o.put("level", r.level);
        o.put("extent", "[" + r.xmin + "," + r.ymin + "," + r.xmax + "," + r.ymax + "]");
        o.put("center", "[" + (r.xmin + r.xmax) / 2 + "," + (r.ymin + r.ymax) / 2 + "]");
        if (shape != null) {
            o.put("shape", shape);
        }
        return o;
    }
}
