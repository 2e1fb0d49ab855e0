/*
 * Converts GeoJSON text to geometry objects. It handles Polygon and MultiPolygon, directly or
 * inside a Feature's "geometry". For other types, or when the JSON is malformed or incomplete, it
 * returns null.
 */
package cn.dradavo.mapzone.wiget.offline.repository;

import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把 GeoJSON 的面（Polygon、MultiPolygon，也可以是包着它们的 Feature）转为几何对象；
 * 其他类型或格式错误时返回 null。
 */
public class GeoJsonParser {

    public static mzGeometry parse(String geoJson) {
        try {
            JSONObject object = new JSONObject(geoJson);
            // A Feature is unwrapped to its geometry. A bare geometry object is used as it is.
            if (object.has("geometry")) {
                object = object.getJSONObject("geometry");
            }
            // optString returns an empty string when "type" is missing, which matches neither
            // branch and leads to null.
            String type = object.optString("type");
            // getJSONArray throws when "coordinates" is missing or not an array. The catch below
            // then returns null.
            JSONArray coordinates = object.getJSONArray("coordinates");
            // Type names are compared without regard to case.
            if ("Polygon".equalsIgnoreCase(type)) {
                return toPolygon(coordinates);
            } else if ("MultiPolygon".equalsIgnoreCase(type)) {
                mzMultiPolygon multiPolygon = new mzMultiPolygon();
                // A MultiPolygon's coordinates hold one ring array per polygon, each converted by
                // toPolygon.
                for (int i = 0; i < coordinates.length(); i++) {
                    multiPolygon.addPolygon(toPolygon(coordinates.getJSONArray(i)));
                }
                return multiPolygon;
            }
        } catch (JSONException e) {
            // Any JSON error, including deep in a ring, drops the whole result.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 第一个环为外边界，其余为岛洞
     */
    private static mzPolygon toPolygon(JSONArray rings) throws JSONException {
        mzPolygon polygon = new mzPolygon();
        for (int i = 0; i < rings.length(); i++) {
            // Rings are added in file order, so the first stays the outer boundary.
            JSONArray points = rings.getJSONArray(i);
            mzRing ring = new mzRing();
            for (int j = 0; j < points.length(); j++) {
                JSONArray point = points.getJSONArray(j);
                // Only the first two numbers of each position are read, so a third value such as
                // altitude is ignored. Points keep file order, including any repeated closing
                // point.
                ring.addPoint(point.getDouble(0), point.getDouble(1));
            }
            polygon.addRing(ring);
        }
        return polygon;
    }
}
