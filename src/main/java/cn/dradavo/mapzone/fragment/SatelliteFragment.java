/*
 * Displays live GNSS data: position, altitude, accuracy, fix time, satellite counts and a sky
 * view. It receives data as a LocationCallback registered with the host activity's bound service.
 * registerGps adds the listener and sets listening. Pause and resume then remove and re-add it
 * only while listening is true, and resetSatelliteView removes it and clears the display.
 * Satellite updates are cached and shown with the next location fix. NMEA GSA sentences set the
 * fix-state text.
 */
package cn.dradavo.mapzone.fragment;

import android.location.GpsSatellite;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.GpsControlActivity;
import cn.dradavo.mapzone.wiget.SatellitesView;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.TimeUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SatelliteFragment extends BaseFragment implements LocationCallback {

    /**
     * getInstance creates this lazily, and createView overwrites it with the fragment actually
     * shown.
     */
    private static SatelliteFragment instance;

    // 用于显示定位相关的View
    // 卫星视图
    private SatellitesView satellitesView;
    private TextView longitudeView;
    private TextView latitudeView;
    private TextView altitudeView;
    private TextView accuracyView;
    private TextView satelliteCountView;
    private TextView dateView;
    private TextView timeView;
    private TextView stateView;

    private View rootView;
    private GpsControlActivity gpsActivity;

    /**
     * Both are written only by onSatelliteUpdate and read only by onLocationUpdate, so counts and
     * the sky view refresh on the next location fix.
     */
    private int fixedSatelliteCount;
    private List<GpsSatellite> satellites;
    /**
     * The pattern has exactly one space, so splitting its output on a space yields the date at
     * index 0 and the time at index 1.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private long lastFixTime = 0L;
    /**
     * Set by registerGps, it makes pause and resume add and remove the listener. resetSatelliteView
     * sets it back to false.
     */
    private boolean listening = false;
    /**
     * Set true by registerGps and cleared by the first non-null location. While it is true,
     * satellite updates show the searching text.
     */
    private boolean waitingFirstFix = true;

    /**
     * Clears every field to zeros or empty text. createView calls it for the first display, and
     * resetSatelliteView calls it on stop.
     */
    private void resetDisplay() {
        stateView.setText("无位置信息");
        accuracyView.setText("0");
        longitudeView.setText("0");
        latitudeView.setText("0");
        altitudeView.setText("0");
        timeView.setText("00:00:00");
        satelliteCountView.setText("0");
        dateView.setText("");
    }

    /**
     * Fills the fields with zero placeholders in the same shape as live values. It is used when a
     * GSA sentence reports no 2D or 3D fix.
     */
    private void showSearching() {
        stateView.setText("定位中...");
        accuracyView.setText("00.0");
        longitudeView.setText("000.0000000");
        latitudeView.setText("00.0000000");
        altitudeView.setText("00.000");
        timeView.setText("00:00:00");
        satelliteCountView.setText("0");
        dateView.setText("0");
    }

    public static SatelliteFragment getInstance() {
        if (instance == null) {
            instance = new SatelliteFragment();
        }
        return instance;
    }

    private void bindViews() {
        satelliteCountView = rootView.findViewById(R.id.satellite_size_text);
        stateView = rootView.findViewById(R.id.tv_gps_state);
        longitudeView = rootView.findViewById(R.id.lon_text);
        latitudeView = rootView.findViewById(R.id.lat_text);
        timeView = rootView.findViewById(R.id.gps_time_text);
        altitudeView = rootView.findViewById(R.id.altitude_text);
        accuracyView = rootView.findViewById(R.id.acc_text);
        satellitesView = rootView.findViewById(R.id.satellites_view);
        dateView = rootView.findViewById(R.id.satellite_date);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        rootView = inflater.inflate(R.layout.satellite_view_layout, container, false);
        // The host must be a GpsControlActivity, otherwise the cast throws ClassCastException.
        gpsActivity = (GpsControlActivity) getActivity();
        bindViews();

        resetDisplay();

        setActionInfo2("GNSS位置信息初始化");
        MzLog.logDebug("SatelliteFragment，GNSS位置信息");
        return rootView;
    }

    @Override
    public void onDestroyTry() throws Exception {
        // The sky view is released before the listener is removed and the fields are reset.
        satellitesView.release();
        resetSatelliteView();
        super.onDestroyTry();
    }

    @Override
    public void onPauseTry() throws Exception {
        super.onPauseTry();
        satellitesView.pause();
        // The listener is removed only if registerGps was called, matching the re-add in
        // onResumeTry.
        if (listening) {
            gpsActivity.getBoundService().removeLocationListener(this);
        }
    }

    @Override
    public void onResumeTry() throws Exception {
        super.onResumeTry();
        if (listening) {
            gpsActivity.getBoundService().addLocationListener(this);
            satellitesView.resume();
        }
    }

    /**
     * Sets listening to false, so later pause and resume calls leave the listener off until
     * registerGps runs again.
     */
    public void resetSatelliteView() {
        if (listening) {
            gpsActivity.getBoundService().removeLocationListener(this);
            listening = false;
        }
        satellitesView.stop();
        resetDisplay();
    }

    /**
     * Uses gpsActivity and satellitesView, so it must run after createView.
     */
    public void registerGps() {
        gpsActivity.getBoundService().addLocationListener(this);
        waitingFirstFix = true;
        listening = true;
        satellitesView.resume();
    }

    @Override
    public void onLocationUpdate(Location location) {
        if (location == null) {
            return;
        }

        if (waitingFirstFix) {
            stateView.setText("已定位");
            waitingFirstFix = false;
        }

        // The fix time passes through alignToToday, is formatted with the pattern and is then
        // split into date and time.
        lastFixTime = TimeUtils.alignToToday(location.getTime());
        String[] datetime = timeFormat.format(new Date(lastFixTime)).split(" ");
        String date = datetime[0];
        String time = datetime[1];
        timeView.setText(time);
        dateView.setText(date);

        // "#.000" always prints three decimals, and "#.0000000" prints seven. For example,
        // longitude 116.3974 shows as 116.3974000, and accuracy 0.5 shows as .500.
        DecimalFormat df2 = new DecimalFormat("#.000");
        DecimalFormat df4 = new DecimalFormat("#.0000000");
        longitudeView.setText("" + df4.format(location.getLongitude()));
        latitudeView.setText("" + df4.format(location.getLatitude()));
        altitudeView.setText("" + df2.format(location.getAltitude()));
        accuracyView.setText("" + df2.format(location.getAccuracy()));

        if (satellites != null) {
            // Shows the total satellite count with the fixed count in brackets, for example "12 (
            // 8 )".
            satelliteCountView.setText(satellites.size() + " ( " + fixedSatelliteCount + " )");
        }

        if (satellites != null) {
            satellitesView.updateSatellites(satellites);
        }
    }

    @Override
    public void onSatelliteUpdate(int svCount, int fixedSvCount) {
        // Copies the service's satellites into a new list, so the list that is kept does not
        // depend on the service's Iterable later.
        Iterable<GpsSatellite> gpsSatellites = gpsActivity.getBoundService().getStatus().getSatellites();
        ArrayList<GpsSatellite> list = new ArrayList<>();

        for (GpsSatellite sv : gpsSatellites) {
            list.add(sv);
        }
        this.fixedSatelliteCount = fixedSvCount;
        this.satellites = list;

        if (waitingFirstFix) {
            stateView.setText("定位中...");
        }
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        // Only GSA sentences starting with "$GPGSA" are read, and their third comma-separated
        // field is the fix mode. For example, "$GPGSA,A,3,..." gives "3" and shows 3D.
        if (nmea.startsWith("$GPGSA")) {
            String[] gsaParts = nmea.split(",");
            String mode = gsaParts[2] == null ? "1" : gsaParts[2];
            if (mode.equals("3")) {
                stateView.setText("3D");
            } else if (mode.equals("2")) {
                stateView.setText("2D");
            } else {
                // Any other mode, including "1", shows the searching text and resets the fields
                // through showSearching.
                stateView.setText("定位中...");
                showSearching();
            }
        }
    }

    /**
     * Provider and status callbacks are accepted but change nothing on screen.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
