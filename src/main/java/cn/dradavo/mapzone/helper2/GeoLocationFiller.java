/*
 * Looks up an administrative-area address from the map service for one coordinate and stores the
 * reply text in MapSettings under AUTO_FILL_ZQ_VALUE_BY_GEOLOCATION. The coordinate comes either
 * from the first point of the current sketch or from the first vertex of a feature's geometry. The
 * request goes out only when a service address is configured and the layer's table definition has
 * an auto-fill binding that supplies a service id. The HTTP call is synchronous, so the public
 * methods block their thread until a reply arrives or a timeout expires.
 */
package cn.dradavo.mapzone.helper2;

import android.text.TextUtils;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.container.MainPageStateBiz;

import com.lorvetec.api.geometry.mzPoint;
import com.draderio.rules.model.GeoLocationSource;
import com.draderio.rules.model.ValueBinding;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.MultiPointGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.sketch.edit.SketchTool;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GeoLocationFiller {
    public GeoLocationFiller(MapControl mapControl) {

    }

    /**
     * 根据绘制的第一个点查询行政区地址
     */
    public void fillFromSelection(SketchTool sketchTool) {
        // Only the first sketched point is used; an empty sketch returns before any layer lookup
        // or network work.
        List<PointGeometry> pointGeometryList = sketchTool.getPoints();
        if (pointGeometryList.size() == 0) {
            return;
        } else {
            PointGeometry tempPoint = pointGeometryList.get(0);
            double x = tempPoint.getX();
            double y = tempPoint.getY();
            String layerName = MainPageStateBiz.getInstance().getLayerName();

            // Turns the current layer label from MainPageStateBiz into its dataset name, which
            // then serves as the layer name for the table-definition lookup.
            requestZqAddress(MapzoneApplication.getInstance().getMapControl().getGeoMap().findDataLayerByLabel(layerName).getDataset().getName(), x, y);
        }
    }

    /**
     * 获取到点，多边形的第一个点，线的第一个点
     */
    public void fillFromFeature(DataRow row) {
        // Picks the first polygon's first exterior-ring vertex, the first path's first vertex, or
        // the first point; any other geometry type sends no request.
        SpatialGeometry geocontent = (SpatialGeometry) row.getValueObject();
        // 面要素
        if (geocontent instanceof MultiPolygonGeometry || geocontent instanceof PolygonGeometry) {
            // 取多边形第一个点
            mzPoint firstPoint = null;
            if (geocontent instanceof MultiPolygonGeometry) {
                firstPoint = ((MultiPolygonGeometry) geocontent).getPolygon(0).getExteriorRing().getPoint(0);
            } else if (geocontent instanceof PolygonGeometry) {
                firstPoint = ((PolygonGeometry) geocontent).getExteriorRing().getPoint(0);
            }

            requestZqAddress(row.getTableName(), firstPoint.getX(), firstPoint.getY());
        }
        // 线要素取首个点
        else if (geocontent instanceof PathGeometry || geocontent instanceof MultiLinePathGeometry) {
            PointGeometry firstPoint = null;
            if (geocontent instanceof MultiLinePathGeometry) {
                firstPoint = ((MultiLinePathGeometry) geocontent).getPath(0).getPoint(0);
            } else if (geocontent instanceof PathGeometry) {
                firstPoint = ((PathGeometry) geocontent).getPoint(0);
            }
            requestZqAddress(row.getTableName(), firstPoint.getX(), firstPoint.getY());
        }
        // 点要素
        else if (geocontent instanceof PointGeometry || geocontent instanceof MultiPointGeometry) {
            PointGeometry firstPoint = null;
            if (geocontent instanceof MultiPointGeometry) {
                firstPoint = ((MultiPointGeometry) geocontent).getPoint(0);
            } else if (geocontent instanceof PointGeometry) {
                firstPoint = (PointGeometry) geocontent;
            }
            requestZqAddress(row.getTableName(), firstPoint.getX(), firstPoint.getY());
        }
    }


    /**
     * 行政区域请求接口
     */
    private void requestZqAddress(String layerName, double x, double y) {
        if (TextUtils.isEmpty(ServiceConfig.getServiceIp())) {
            return;
        }
        if (TextUtils.isEmpty(layerName)) {
            return;
        }
        String zqKey = getZqAttributeValue(layerName);
        if (TextUtils.isEmpty(zqKey)) {
            return;
        }
        // Connect and read timeouts are 30 seconds each, so a call can block for up to a minute in
        // total.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        try {
            String http = "http";
            // The coordinates are appended as Java double strings, so a service id K with x 120.5
            // and y 30.25 gives a path ending in /queryAddressAll/K/120.5/30.25.
            String buildURL = http + "://" + ServiceConfig.getServiceIp() + "/"
                    + ServiceConfig.defaultServiceName
                    + "/geoLocation/rest/zq/queryAddressAll/" + zqKey + "/" + x + "/" + y;
            Request request = new Request.Builder()
                    .url(buildURL)
                    .get()
                    .build();
            Call call = okHttpClient.newCall(request);
            // execute() is synchronous and runs on the calling thread.
            Response response = call.execute();
            // A non-200 reply returns without writing, so whatever value was stored earlier under
            // the auto-fill key stays in place.
            if (response.code() != 200) {
                return;
            }
            String zqAddress = response.body().string();
            MzLog.logDebug("ZQValueByGeolocation: " + zqAddress);
            // The raw response body is stored unparsed as the auto-fill value.
            MapSettings.getInstanceNoContext().saveString("AUTO_FILL_ZQ_VALUE_BY_GEOLOCATION", zqAddress);

        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure clears the stored value to an empty string.
            MapSettings.getInstanceNoContext().saveString("AUTO_FILL_ZQ_VALUE_BY_GEOLOCATION", "");
        }

    }

    /**
     * 获取字段配置
     */
    private String getZqAttributeValue(String layerName) {
        // An empty return means no service id was found, which makes requestZqAddress stop before
        // any HTTP work.
        TableDefinition td = DataManager.getInstance().findLayerByTitle(layerName);
        if (td == null) {
            return "";
        }
        List<ValueBinding> valueBindingList = td.getTableInfo().getAutoFillFields();
        if (valueBindingList != null && valueBindingList.size() > 0) {
            for (ValueBinding vb : valueBindingList) {
                String alias = vb.getName();
                int Type = vb.getType();
                // Only bindings with a non-empty name and a type code equal to 5 are examined; the
                // first of these whose source has a non-empty service id wins.
                if (Type != 5 || TextUtils.isEmpty(alias)) {
                    continue;
                } else {
                    // Assumes every type-5 binding carries a GeoLocationSource; a binding with any
                    // other source type would throw ClassCastException here.
                    String zqKey = ((GeoLocationSource) vb.getSource()).getServiceId();

                    if (!TextUtils.isEmpty(zqKey)) {
                        return zqKey;
                    }
                }
            }
        } else {
            // 未配置属性自动填写
            MzLog.logDebug("未配置属性自动填写");
            return "";
        }
        return "";
    }
}
