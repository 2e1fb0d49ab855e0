/*
 * Shows a live GPS fix in a dialog and hands the chosen point back to a GpsPanelListener.
 * requestGps registers the panel with a FormHandler as its ResultCallback. Each onResult call
 * stores the GpsData and rewrites every text view, showing placeholders until a raw point arrives.
 * Confirming reads the stored saved point and elevation, reports them to the listener and
 * dismisses the panel. GpsData is a mutable holder, and the panel keeps a reference to the last
 * one it received.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetec.common.R;
import com.lorvetec.common.biz.UiTheme;
import com.lorvetec.common.form.Coordinate;
import com.lorvetec.common.form.FormHandler;
import com.lorvetec.common.form.ResultCallback;
import com.lorvetec.common.form2.AssetReader;
import com.calvira.dradavo.util.NumberParser;

import java.util.List;

/**
 * 自动获取gps坐标的控件。
 */
public class AutoGpsPanel extends BasePanel implements ResultCallback {
    private TextView satelliteCountView;
    private TextView precisionView;
    private TextView elevationView;
    private TextView timeView;
    private TextView locationView;
    private TextView saveLocationView;
    private TextView saveSridView;
    private GpsPanelListener listener;

    /**
     * Digit counts for the saved and raw coordinate text; a negative value shows the full double
     * instead of a fixed count. The constructor sets the defaults and the setters can replace
     * them.
     */
    private int savePrecision;
    private int locationPrecision;
    private FormHandler gpsManager;
    /**
     * Last reading passed to onResult; it stays null until the first result, and until then
     * onConfirm refuses.
     */
    private GpsData gpsData;

    public AutoGpsPanel(Context context, String title, FormHandler gpsManager) {
        super(context);
        this.gpsManager = gpsManager;
        setTitleText(title);

        setContentView(R.layout.panel_auto_get_gps_panel_layout);
        initGpsViews();

        savePrecision = UiTheme.marginSmall;
        locationPrecision = UiTheme.paddingSmall;
    }

    private void initGpsViews() {
        satelliteCountView = findViewById(R.id.tv_satellite_size_gps_panel);
        precisionView = findViewById(R.id.tv_satellite_precision_gps_panel);
        elevationView = findViewById(R.id.tv_elevation_gps_panel);
        timeView = findViewById(R.id.tv_time_gps_panel);
        locationView = findViewById(R.id.tv_gps_location_gps_panel);
        saveLocationView = findViewById(R.id.tv_save_location_gps_panel);
        saveSridView = findViewById(R.id.tv_save_location_srid_gps_panel);
    }

    public void setListener(GpsPanelListener listener) {
        this.listener = listener;
    }

    public void setLocationPrecision(int precision) {
        this.locationPrecision = precision;
    }

    @Override
    public boolean onConfirm() {
        // Two rejections share one message: no result has been received yet, or the result has no
        // saved point (for example after GpsData.clear). Returning false keeps the panel open.
        if (gpsData == null) {
            Toast.makeText(getContext(), "未获取到gps信号。", Toast.LENGTH_SHORT).show();
            return false;
        }
        Coordinate sample = gpsData.getSavedPoint();
        if (sample == null) {
            Toast.makeText(getContext(), "未获取到gps信号。", Toast.LENGTH_SHORT).show();
            return false;
        }
        // getSavedPoint hands out the instance that updateSavedPoint moves in place, so the values
        // are read from a clone instead of that shared object.
        sample = sample.clone();

        if (listener != null) {
            // The listener's boolean answer is not consulted; the panel closes after reporting.
            listener.onCoordinatesConfirmed(sample.getX(), sample.getY(), gpsData.elevation);
        }
        dismiss();
        return true;
    }

    @Override
    public void onNext() {
        // Order: onBeforeConfirm first, then the confirm attempt, and onCancel only when confirm
        // succeeded and dismissed the panel; a rejected confirm produces no onCancel.
        if (listener != null) {
            listener.onBeforeConfirm();
        }
        if (onConfirm()) {
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Releases this panel as callback on the handler when leaving the window.
        if (gpsManager != null) {
            gpsManager.setCallback(null);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Replaces the handler kept for detach cleanup and submits this panel as the result callback;
     * returns false without a handler, otherwise whatever submit reports.
     */
    public boolean requestGps(String title, String units, FormHandler gpsManager, List<String> columns) {
        this.gpsManager = gpsManager;
        if (this.gpsManager != null) {
            return gpsManager.submit(title, units, this, columns);
        }
        return false;
    }

    public void setSavePrecision(int precision) {
        this.savePrecision = precision;
    }

    @Override
    public void onResult(GpsData data) {
        // data must be non-null because every formatter below dereferences it. The reference is
        // kept, so later in-place changes to the same GpsData are what onConfirm reads.
        this.gpsData = data;
        satelliteCountView.setText("卫星个数：" + formatSatelliteCount(data));
        precisionView.setText("卫星精度：" + formatPrecision(data));
        elevationView.setText("海拔：" + formatElevation(data));
        timeView.setText(formatTime(data));
        locationView.setText(formatCoordinate(data.rawPoint, locationPrecision));
        saveLocationView.setText(formatCoordinate(data.savedPoint, savePrecision));
        saveSridView.setText(data.getSrid());
    }

    private String formatSatelliteCount(GpsData data) {
        // Satellite count, precision and elevation all base their placeholder on rawPoint, so once
        // a raw point exists a count of 0 shows as the number 0.
        return data.rawPoint == null ? "获取中……" : String.valueOf(data.satelliteCount);
    }

    private String formatPrecision(GpsData data) {
        return data.rawPoint == null ? "获取中……" : (AssetReader.formatDecimal(data.precision, 1) + " 米");
    }

    private String formatElevation(GpsData data) {
        return data.rawPoint == null ? "获取中……" : (AssetReader.formatDecimal(data.elevation, 1) + " 米");
    }

    private String formatTime(GpsData data) {
        return TextUtils.isEmpty(data.time) ? "获取中……" : data.time;
    }

    /**
     * A non-negative precision goes to NumberParser.formatDouble as the digit count for both axes;
     * a negative one uses NumberParser.doubleToString. The result has the form "x , y".
     */
    private String formatCoordinate(Coordinate point, int precision) {
        if (point == null) {
            return "获取中……";
        }
        String x, y;
        if (precision >= 0) {
            x = NumberParser.formatDouble(point.getX(), precision);
            y = NumberParser.formatDouble(point.getY(), precision);
        } else {
            x = NumberParser.doubleToString(point.getX());
            y = NumberParser.doubleToString(point.getY());
        }
        return x + " , " + y;
    }

    /**
     * Holder for one GPS reading passed to onResult. The two update methods create their
     * Coordinate on first use and afterwards move the same instance, so a reference obtained
     * earlier follows later fixes.
     */
    public static class GpsData {
        private Coordinate rawPoint;
        private Coordinate savedPoint;
        private int satelliteCount;
        private double precision;
        private double elevation;
        private String time;
        private String srid;

        public void setSatelliteCount(int satelliteCount) {
            this.satelliteCount = satelliteCount;
        }

        public void setPrecision(double precision) {
            this.precision = precision;
        }

        public Coordinate getSavedPoint() {
            return savedPoint;
        }

        public void setElevation(double elevation) {
            this.elevation = elevation;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void updateRawPoint(double x, double y) {
            if (rawPoint == null) {
                rawPoint = new Coordinate(x, y);
            } else {
                rawPoint.setLocation(x, y);
            }
        }

        public void setSrid(String srid) {
            this.srid = srid;
        }

        public String getSrid() {
            return srid;
        }

        public void updateSavedPoint(double x, double y) {
            if (this.savedPoint == null) {
                savedPoint = new Coordinate(x, y);
            } else {
                savedPoint.setLocation(x, y);
            }
        }

        /**
         * Resets the reading to the waiting state, in which the panel shows placeholders and
         * onConfirm rejects. srid is not reset and keeps its last value.
         */
        public void clear() {
            this.satelliteCount = 0;
            this.precision = 0;
            this.elevation = 0;
            this.time = "";
            this.rawPoint = null;
            this.savedPoint = null;
        }
    }

}
