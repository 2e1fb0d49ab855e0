package cn.dradavo.mzldtmodule.view;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvira.dradavo.location.LocationCallback;

import java.text.DecimalFormat;

import app.gps.GpsManager;
import app.map.geo.render.GeoMapView;

/**
 * 主界面位置栏：显示GPS定位的经纬度和地图中心坐标
 */
public class LocationView extends LinearLayout implements LocationCallback {

    private TextView gpsView;
    private TextView centerView;
    private Context context;
    private DecimalFormat format = new DecimalFormat("0.000000");

    public LocationView(Context context) {
        this(context, null);
    }

    public LocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        gpsView = new TextView(context);
        gpsView.setText("GPS: 未定位");
        centerView = new TextView(context);
        // 位置栏为半透明黑底（布局中），文字用白色
        gpsView.setTextColor(Color.WHITE);
        centerView.setTextColor(Color.WHITE);
        addView(gpsView);
        addView(centerView);
    }

    /**
     * 开始接收定位
     */
    public void start(Context context) {
        this.context = context;
        GpsManager gpsManager = GpsManager.getInstance(context);
        gpsManager.addListener(this);
        gpsManager.start();
        Location last = gpsManager.getLastLocation();
        if (last != null) {
            onLocationUpdate(last);
        }
    }

    public void pause() {
        if (context != null) {
            GpsManager.getInstance(context).removeListener(this);
        }
    }

    public void resume(GeoMapView geoMap) {
        if (context != null) {
            GpsManager.getInstance(context).addListener(this);
        }
        showCenter(geoMap);
    }

    /**
     * 显示地图中心坐标
     */
    public void showCenter(GeoMapView geoMap) {
        if (geoMap == null) {
            return;
        }
        centerView.setText("中心: " + format.format(geoMap.getCenterX()) + ", " + format.format(geoMap.getCenterY()));
    }

    @Override
    public void onLocationUpdate(Location location) {
        gpsView.setText("GPS: " + format.format(location.getLongitude()) + ", " + format.format(location.getLatitude()));
    }

    @Override
    public void onSatelliteUpdate(int visible, int inUse) {
    }

    @Override
    public void onNmeaReceived(long event, String message) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        gpsView.setText("GPS: 未开启");
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int state, Bundle extras) {
    }
}
