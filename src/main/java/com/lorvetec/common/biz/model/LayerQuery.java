/*
 * Describes one layer query target (server, table and layer ids, plus either a bounding extent or
 * a single point) and turns it into the query-parameter string. The geometry type chooses the
 * form. Polygon, which is also the default when the type is empty, uses the first two
 * polygonCoords, and any other type uses the four extent values. isIncomplete and toString both go
 * through getQueryParams, so they also fill in the default type.
 */
package com.lorvetec.common.biz.model;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerQuery {

    private String serverUrl;
    private String tableId;
    private String layerId;
    private String layerName;
    /**
     * Held by reference: scaleExtent rewrites this same list, so the caller's list changes too.
     */
    private List<Double> extent;//Min X，Min Y，Max X，Max Y

    private String geometryType;

    private List<Double> polygonCoords;//单个坐标（x,y）

    private int status;

    public LayerQuery() {

    }

    public void setPolygonCoords(List<Double> polygonCoords) {
        this.polygonCoords = polygonCoords;
    }

    public String getLayerId() {
        return layerId;
    }

    public String getLayerName() {
        return layerName;
    }

    public String getQueryParams() {

        // For Polygon the extent is ignored: coordinates [120.5, 30.2] give "120.5,30.2", and
        // fewer than two coordinates fall through to the empty string.
        if (getGeometryType().equalsIgnoreCase("Polygon")) {
            if (polygonCoords != null && polygonCoords.size() >= 2) {
                StringBuilder params = new StringBuilder();
                params.append(String.valueOf(polygonCoords.get(0)));
                params.append(",");
                params.append(String.valueOf(polygonCoords.get(1)));
                return params.toString();
            }
        } else if (extent != null && extent.size() >= 4) {
            //Box（minx,miny,maxx,maxy）
            StringBuilder params = new StringBuilder();
            // Extent [1.0, 2.0, 3.0, 4.0] yields "1.0,2.0,3.0,4.0"; a type other than Polygon with
            // fewer than four values returns the empty string.
            params.append(String.valueOf(extent.get(0)));
            params.append(",");
            params.append(String.valueOf(extent.get(1)));
            params.append(",");
            params.append(String.valueOf(extent.get(2)));
            params.append(",");
            params.append(String.valueOf(extent.get(3)));
            return params.toString();
        }

        return "";
    }

    public String getServerUrl() {
        // Appends a slash once and stores it back, so later calls see the changed field; serverUrl
        // must be non-null here.
        if (!serverUrl.endsWith("/") && !serverUrl.endsWith("\\")) {
            serverUrl += "/";
        }
        return serverUrl;
    }

    public String getTableId() {
        return tableId;
    }

    public int getStatus() {
        return status;
    }

    // 是否不完整的数据
    public boolean isIncomplete() {

        // Reads the serverUrl field directly, so a null URL counts as incomplete instead of
        // failing as getServerUrl would.
        return android.text.TextUtils.isEmpty(serverUrl) ||
                android.text.TextUtils.isEmpty(tableId) ||
                android.text.TextUtils.isEmpty(layerId) ||
                android.text.TextUtils.isEmpty(getQueryParams());
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serverUrl", serverUrl);
            jsonObject.put("tableId", tableId);
            jsonObject.put("layerId", layerId);
            jsonObject.put("layerName", layerName);
            jsonObject.put("geometryType", geometryType);
            jsonObject.put("queryParams", getQueryParams());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public LayerQuery(String serverUrl, String tableId, String layerId, String layerName,
                      String geometryType, List<Double> extent) {
        this.serverUrl = serverUrl;
        this.tableId = tableId;
        this.layerId = layerId;
        this.layerName = layerName;
        this.geometryType = geometryType;
        this.extent = extent;
    }

    public String getGeometryType() {

        if (TextUtils.isEmpty(geometryType)) {
            // The default is written back into the field, so toString afterwards reports Polygon.
            geometryType = "Polygon";
        }
        return geometryType;
    }

    public void scaleExtent(double scale) {

        // Only enlargement is done: a scale of 1 or less, or an extent with fewer than four
        // values, leaves the extent untouched.
        if (scale <= 1 || extent == null || extent.size() < 4) {
            return;
        }

        Double minX = extent.get(0);
        Double minY = extent.get(1);
        Double maxX = extent.get(2);
        Double maxY = extent.get(3);

        // 计算 Extent 的中心点坐标
        double centerX = (minX + maxX) / 2;
        double centerY = (minY + maxY) / 2;

        // 计算原始 Extent 的长度和宽度
        double width = maxX - minX;
        double height = maxY - minY;

        // 计算缩放后的长度和宽度
        width = width * scale;
        height = height * scale;

        // 重新计算缩放后的 Extent 的大小
        double newMinX = centerX - (width / 2);
        double newMinY = centerY - (height / 2);
        double newMaxX = centerX + (width / 2);
        double newMaxY = centerY + (height / 2);

        // Example: [0, 0, 10, 20] with scale 2 has centre (5, 10) and size 20 by 40, giving [-5,
        // -10, 15, 30].
        extent.set(0, newMinX);
        extent.set(1, newMinY);
        extent.set(2, newMaxX);
        extent.set(3, newMaxY);
    }
}
