/*
 * Shows live position readings in a panel and hands the latest reading back through
 * GpsStatisticListener. setContentView builds the views, picks the GPS provider or else the
 * network provider, and registers locationListener for updates and gpsStatusListener for satellite
 * status. Each accepted location passes through updateLocation, which writes the formatted fields
 * and refills recordPoint, while each status event recounts satellites through countSatellites.
 * The sure button reports recordPoint to the listener, and both buttons then go through
 * addContainer, which unregisters both listeners before closing so the text views stop being
 * written.
 */
package com.draderio.strings;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.popup.PopupConfig;
import com.draderio.popup.ResourceUtils;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.TimeUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GpsStatisticPanel extends BasePanelFragment implements PanelMarker {

    private Context context;

    private LocationManager locationManager;


    private String title;


    /**
     * Set in setContentView to the GPS or network provider name; it stays null when neither is
     * enabled, and then no location updates are requested.
     */
    private String provider;
    private TextView longitudeText;
    private TextView latitudeText;
    private TextView gpsTimeText;


    private TextView altitudeText;
    private TextView accuracyText;
    private TextView satelliteCountText;
    /**
     * The three avg fields receive the same current-location values as the plain fields, formatted
     * with decimalFormat; nothing in this class averages several readings.
     */
    private TextView avgLonText;
    private TextView avgLatText;
    private TextView avgAltText;


    private View rootView;

    public abstract static class GpsStatisticListener {
        public abstract void onResult(GpsStatisticPanel sender, boolean confirmed, PopupConfig recordPoint);

        public abstract void onClosed(GpsStatisticPanel sender);

    }


    private GpsStatisticListener listener;

    /**
     * Null until the first location reaches updateLocation, so pressing sure before then passes
     * null to onResult.
     */
    private PopupConfig recordPoint = null;

    /**
     * Reused on every status event: countSatellites clears it and refills it, so it holds only the
     * latest status snapshot.
     */
    private List<GpsSatellite> satellites = new ArrayList<GpsSatellite>();//卫星信号;

    public GpsStatisticPanel(Context context, String title, TextView dataSet) {
        super(context);
        this.context = context;
        this.title = title;

    }

    /**
     * Must run after rootView is assigned, since every lookup goes through rootView; ids are
     * resolved by name through ResourceUtils.
     */
    private void bindViews() {
        longitudeText = rootView.findViewById(ResourceUtils.getViewId(context, "long_curr"));
        latitudeText = rootView.findViewById(ResourceUtils.getViewId(context, "lati_curr"));
        gpsTimeText = rootView.findViewById(ResourceUtils.getViewId(context, "gps_get_time"));
        altitudeText = rootView.findViewById(ResourceUtils.getViewId(context, "alti_curr"));
        accuracyText = rootView.findViewById(ResourceUtils.getViewId(context, "gps_accuracy"));
        satelliteCountText = rootView.findViewById(ResourceUtils.getViewId(context, "satellite_count"));
        avgLonText = rootView.findViewById(ResourceUtils.getViewId(context, "avg_lon_txt"));
        avgLatText = rootView.findViewById(ResourceUtils.getViewId(context, "avg_lat_txt"));
        avgAltText = rootView.findViewById(ResourceUtils.getViewId(context, "avg_alt_txt"));
    }

    private GpsStatisticListener showFragment() {
        return listener;
    }

    @Override
    public void onResumeTry() throws Exception {
        // Each time onResumeTry runs, the listener's onClosed is called with this panel; with no
        // listener set, nothing is reported.
        super.onResumeTry();
        if (listener != null) {
            listener.onClosed(this);
        }

    }

    /**
     * Stops location updates before closing so no callback writes to views after the panel is
     * gone. The GPS status listener is removed here as well.
     */
    public void addContainer() {

        // Null only if setContentView has not run; otherwise both removals happen even when no
        // provider was found and nothing was registered.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
        close();
    }


    public void removeExistingContainer() {
        // 显示数据
        showPanel();


    }


    public ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();


            // Sure reports the current recordPoint before addContainer closes the panel; the other
            // button only closes, so onResult is never raised from it.
            if (id == R.id.btn_common_sure) {
                showFragment().onResult(GpsStatisticPanel.this, true, recordPoint);
                addContainer();

            } else if (id == R.id.btn_common_clear) {
                addContainer();
            }
        }


    };


    /**
     * Longitude and latitude use seven fixed decimals with no forced integer digit, so 116.39741
     * shows as 116.3974100 and 0.5 as .5000000; altitude and the avg fields use decimalFormat, so
     * 43.12345 shows as 43.123. recordPoint stores longitude as X offset, latitude as Y offset,
     * accuracy as factor and altitude as scale.
     */
    private void updateLocation(Location location) {
        if (location == null) {
            return;
        }
        recordPoint = PopupConfig.getInstance();
        DecimalFormat df = new DecimalFormat("#.0000000");
        String longitude = df.format(location.getLongitude());
        String latitude = df.format(location.getLatitude());
        longitudeText.setText(longitude);
        latitudeText.setText(latitude);
        altitudeText.setText(decimalFormat.format(location.getAltitude()));
        accuracyText.setText(location.getAccuracy() + "");
        recordPoint.setXOffset(location.getLongitude());
        recordPoint.setYOffset(location.getLatitude());
        recordPoint.setFactor(location.getAccuracy());
        recordPoint.setScale(location.getAltitude());
        // Only the date part of the adjusted location time is shown, and that same yyyy-MM-dd text
        // becomes the record's name.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(TimeUtils.alignToToday(location.getTime()));
        String formatDate = format.format(date);
        gpsTimeText.setText(formatDate + "");
        recordPoint.setName(formatDate);
        avgLonText.setText(decimalFormat.format(location.getLongitude()));
        avgLatText.setText(decimalFormat.format(location.getLatitude()));
        avgAltText.setText(decimalFormat.format(location.getAltitude()));
    }

    /**
     * Reads a fresh GpsStatus from the location service on each event. A count of 0 puts the
     * placeholder text into the position, altitude, time and satellite fields, replacing the 0
     * just written, while accuracy and the avg fields keep their last values. Exceptions are
     * printed and swallowed so the callback does not throw.
     */
    private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            try {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                GpsStatus gpsStatus = manager.getGpsStatus(null);
                String currentCount = countSatellites(event, gpsStatus);
                if ("".equals(currentCount)) {
                    currentCount = "0";
                }
                satelliteCountText.setText(currentCount);
                if (currentCount.equals("0")) {
                    longitudeText.setText("获取中…");
                    latitudeText.setText("获取中…");
                    altitudeText.setText("获取中…");
                    satelliteCountText.setText("获取中…");
                    gpsTimeText.setText("获取中…");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Registered in setContentView and removed in addContainer; both calls must use this same
     * instance for the removal to take effect.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            try {
                // Any exception, including one raised while updating the views, is printed and
                // dropped.
                LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Fixes are applied only while the chosen provider is enabled.
                if (mLocationManager.isProviderEnabled(provider)) {
                    updateLocation(location);
                    Log.i("123", "进入了");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };
    /**
     * Field initializers run in declaration order before the constructor body, and this one is
     * only read from callbacks registered later in setContentView, so it is ready when
     * updateLocation runs.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.###");


    /**
     * Stores the frame as rootView, inflates the statistics layout unattached and then adds it to
     * the common content area, hides the title row, and gives the sure and clear buttons their
     * icons and clickListener.
     */
    @Override
    protected void setContentView(View frameContent) {

        if (frameContent == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        rootView = frameContent;


        View entertyLayout = LayoutInflater.from(context).inflate(R.layout.uni_gps_statistic_panel, (ViewGroup) frameContent, false);

        LinearLayout Layout = frameContent.findViewById(R.id.uni_panel_common_content);

        LinearLayout titleLayout = frameContent.findViewById(R.id.ll_uni_panel_common_title);
        titleLayout.setVisibility(View.GONE);

        ((ImageView) frameContent.findViewById(R.id.btn_common_sure)).setImageResource(R.drawable.panelsure);
        frameContent.findViewById(R.id.btn_common_sure).setOnClickListener(clickListener);
        ((ImageView) frameContent.findViewById(R.id.btn_common_clear)).setImageResource(R.drawable.panelcancel);
        frameContent.findViewById(R.id.btn_common_clear).setOnClickListener(clickListener);

        TextView titleText = frameContent.findViewById(R.id.uni_common_title_tv);
        titleText.setText(title);

        Layout.addView(entertyLayout);


        bindViews();


        // 获取位置管理器
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 选择定位方式
        List<String> list = locationManager.getProviders(true);
        // Only enabled providers are considered, and GPS wins over network; with neither, the
        // method returns before registering any listener and the fields stay as inflated.
        if (list.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (list.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            return;
        }
        locationManager.requestLocationUpdates(provider, 2000, 0, locationListener);
        // 设置监听器，自动更新的最小时间间隔为2秒，最小位移为0米
        locationManager.addGpsStatusListener(gpsStatusListener);
        // 用于获取状态信息


    }


    /**
     * Copies satellites while the iterator has more and count is at most maxSatellites; with a
     * maximum of 2 and five satellites reported, three are copied and "3" is returned.
     */
    public String countSatellites(int event, GpsStatus gpsStatus) {
        // 获取最大的卫星数
        int maxSatellites = gpsStatus.getMaxSatellites();
        // 创建一个迭代器保存所有卫星
        Iterator<GpsSatellite> iters = gpsStatus.getSatellites()
                .iterator();

        satellites.clear();
        int count = 0;
        while (iters.hasNext() && count <= maxSatellites) {
            GpsSatellite next = iters.next();
            satellites.add(next);
            count++;
        }
        return satellites.size() + "";
    }

    /**
     * Must be set before the sure button is pressed, since that branch calls onResult on the
     * stored listener.
     */
    public void setListener(GpsStatisticListener onStateChanged) {
        listener = onStateChanged;
    }
}
