/*
 * Turns a JSON list of tile services into TileSource objects. parseLayersFromStream reads the
 * whole stream as UTF-8 and accepts either a bare array or an object holding a services array. It
 * hands that array to parseServiceLayers, which builds one TileMatrix and one TileSource for each
 * item and uses defaults for any missing grid field. Read and JSON errors come back as an
 * OperationResult with code -1 and an empty list instead of as exceptions.
 */
package app.map.layerconfig;

import com.calvira.dradavo.common.OperationResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.geo.projection.SpatialReference;
import app.map.tile.TileMatrix;
import app.map.tile.TileSource;

/**
 * 读取瓦片图层列表（app_tilelist.schema 或服务返回的 services 数组，JSON）
 * 每项：name、label、url、srid、originX、originY、minZoom、maxZoom、resolution、tileSize、inverted、path，
 * 点查服务：tableName、metadataUrl、queryUrl、authService、layerId
 */
public class LayerConfigParser {

    /**
     * 解析整个图层列表文件：{"services":[...]} 或直接为数组
     */
    public static OperationResult<List<TileSource>> parseLayersFromStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The loop ends on a read of 0 or -1; the caller keeps ownership of the stream, which
            // this method does not close.
            while ((n = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            String text = out.toString("UTF-8").trim();
            // The text is already trimmed, so input starting with [ is parsed as the array itself.
            // Any other input must be an object with a services key, or a JSONException is thrown
            // and reported as a failure.
            JSONArray services = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).getJSONArray("services");
            return new OperationResult<>(0, "", parseServiceLayers(services, false));
        } catch (IOException | JSONException e) {
            return new OperationResult<List<TileSource>>(-1, "瓦片图层列表解析失败：" + e.getMessage(), new ArrayList<TileSource>());
        }
    }

    /**
     * @param selected 图层是否默认选中
     */
    public static List<TileSource> parseServiceLayers(JSONArray services, boolean selected) throws JSONException {
        List<TileSource> list = new ArrayList<>();
        for (int i = 0; i < services.length(); i++) {
            JSONObject item = services.getJSONObject(i);
            // Missing fields fall back to the defaults below: srid 3857, levels 0 to 18 and
            // 256-pixel tiles. The grid extent always comes from the spatial reference, never from
            // the item.
            SpatialReference sr = SpatialReference.fromCode(item.optInt("srid", 3857));
            int tileSize = item.optInt("tileSize", 256);
            TileMatrix grid = new TileMatrix(sr, item.optDouble("originX", -20037508.342789),
                    item.optDouble("originY", 20037508.342789), item.optInt("minZoom", 0), item.optInt("maxZoom", 18),
                    item.optDouble("resolution", 156543.03392804097), sr.getMinX(), sr.getMinY(), sr.getMaxX(), sr.getMaxY(),
                    item.optBoolean("inverted", false), tileSize);
            // name is required and getString throws when it is absent, which aborts the whole
            // list. label defaults to name, and minZoom is passed again to the source.
            TileSource source = new TileSource(item.getString("name"), item.optString("url", ""), grid,
                    item.optString("label", item.getString("name")), item.optInt("minZoom", 0));
            if (item.has("path")) {
                source.setPath(item.getString("path"));
            }
            // A per-item selected flag overrides the default that the caller passes in.
            source.setSelected(item.optBoolean("selected", selected));
            // Query-service fields default to empty strings and false, so every source gets a
            // query-service call even when it has no such service.
            source.setQueryService(item.optString("tableName", ""), item.optString("metadataUrl", ""),
                    item.optString("queryUrl", ""), item.optBoolean("authService", false), item.optString("layerId", ""));
            list.add(source);
        }
        return list;
    }
}
