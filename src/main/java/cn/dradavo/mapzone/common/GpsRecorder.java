/*
 * Turns location callbacks into one reusable GpsData point and pushes it to the listener after
 * each location or satellite update. The point holds the raw longitude/latitude, altitude,
 * accuracy, formatted fix time and a projection name. When a token code is known, the saved
 * coordinates are transformed from WGS84 into that projection. resolveCode fills an empty token
 * from the layer and caches it, first with longitude 0, then again from a fix's longitude while
 * the projection name is still empty.
 */
package cn.dradavo.mapzone.common;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import app.geo.projection.SpatialReference;

import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.MapToolHelper;

import com.lorvetec.common.dialog.AutoGpsPanel;
import com.lorvetec.common.form.GpsResultListener;
import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 定位结果记录器
 */
public class GpsRecorder implements LocationCallback {

    // 定位数据
    private AutoGpsPanel.GpsData point;
    private String token;
    private String layerName;
    private String zoneCode;

    private GpsResultListener listener;
    private SimpleDateFormat timeFormat;

    public GpsRecorder(String _token, String _layerName, GpsResultListener _listener) {
        this.token = _token;
        this.layerName = _layerName;

        this.listener = _listener;

        point = new AutoGpsPanel.GpsData();

        timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // No fix exists yet, so longitude 0 is used. An empty result is retried in
        // onLocationUpdate.
        zoneCode = resolveCode(0, _layerName);
        point.setSrid(zoneCode);
    }


    private void dispatch() {
        if (null != listener) {
            listener.onResult(point);
        }
    }

    /**
     * 重置，当前无操作
     */
    public void reset() {
    }

    // ============================================== LocationCallback接口实现 ==============================================

    @Override
    public void onLocationUpdate(Location data) {
        // The same point object is overwritten on each fix, so the listener always receives that
        // one shared instance.
        point.updateRawPoint(data.getLongitude(), data.getLatitude());
        point.setElevation(data.getAltitude());
        point.setPrecision(data.getAccuracy());
        String time = timeFormat.format(new Date(TimeUtils.alignToToday(data.getTime())));
        point.setTime(time);

        if (TextUtils.isEmpty(zoneCode)) {
            zoneCode = resolveCode(data.getLongitude(), layerName);
            point.setSrid(zoneCode);
        }
        // Without a token the saved point is longitude first, the same order convertLonLat returns.
        double[] ptGeo = new double[]{data.getLongitude(), data.getLatitude()};
        if (!TextUtils.isEmpty(token)) {
            // 转换投影坐标
            ptGeo = convertLonLat(data.getLongitude(), data.getLatitude()
                    , FileUtils.parseIntSafe(token));
        }
        // convertLonLat returns null when the transform fails; the saved point is then left as is.
        if (ptGeo != null) {
            point.updateSavedPoint(ptGeo[0], ptGeo[1]);
        }

        dispatch();
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extra) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
        // The last fix is dropped without notifying the listener.
        point.clear();
    }
    /**
     * Transforms a fresh two-element array from WGS84 into the system with code outCode. It
     * returns that array, or null when transformCoordinates reports failure.
     */
    public static double[] convertLonLat(double inLon, double inLat, int outCode) {
        double[] ptGeo = new double[]{inLon, inLat};
        if (SpatialReference.getTransform(SpatialReference.wgs84(), SpatialReference.fromCode(outCode))
                .transformCoordinates(ptGeo)) {
            return ptGeo;
        } else {
            return null;
        }
    }

    /**
     * 生成投影编码
     *
     * @param equator
     * @param layerName
     */
    public String resolveCode(double equator, String layerName) {

        // A cached token wins over the layer lookup, so once a code is stored, equator and
        // layerName are ignored.
        String code = token;
        if (TextUtils.isEmpty(code)) {
            // 按图层计算投影编码
            code = MapToolHelper.formatCoordinateByLayer(equator, layerName);
        }

        // 缓存投影编码
        if (!TextUtils.isEmpty(code)) {
            token = code;
        } else {
            return "";
        }
        // The returned value is the projection name for the numeric code, while token keeps the
        // code itself. An empty code returns "" and leaves token unchanged.
        return MapToolHelper.getProjectionName(FileUtils.parseIntSafe(token));
    }

    @Override
    public void onSatelliteUpdate(int visible, int used) {
        // Only the visible count is stored. The used count is ignored.
        point.setSatelliteCount(visible);
        dispatch();
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
    }
}
