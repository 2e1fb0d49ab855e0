/*
 * A dialog panel that listens to GPS fixes and satellite status. It shows the latest longitude,
 * latitude and altitude with their projected coordinates, accuracy and time, and optionally a
 * running average over all fixes since averaging was switched on. populate inflates the layout,
 * registers for updates and binds the views. Each onLocationChanged stores the fix in
 * lastLocation, redraws the current block, appends a sample, redraws the average block and fills a
 * pending projection label. Saving reads the displayed projected text back, either writes it into
 * the DataRow's configured coordinate fields or reports it through notifyChange, then unregisters
 * the listeners and dismisses. The averaging switch lives in the shared GpsSettings so it carries
 * over to the next panel.
 */
package com.draderio.panel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.draderio.R;
import com.draderio.rules.model.FilterItem;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.draderio.map.additional.AdditionalManager;
import com.draderio.map.additional.AdditionalRecord;
import com.calvira.dradavo.listener.CheckedChangeListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.TimeUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GpsPanel extends BasePanelFragment implements LocationListener, GpsStatus.Listener {
    // 坐标字符串中经纬度之间的分隔符
    public static String NO_VALUE = "-";
    /**
     * Container for the average block; it is hidden whenever averaging is off.
     */
    private LinearLayout avgSelectLayout;
    private CheckBox choiceModeBox;

    // 当前坐标布局相关控件
    private TextView longCurrView, latiCurrView, projXCurrView,
            projYCurrView, altiCurrView, projectionCurrView;
    // 均值布局相关控件
    private TextView longAvgView, latiAvgView, projXAvgView, projYAvgView, altiAvgView, countAvgView, projectionAvgView;
    // 定位点信息布局相关控件
    private TextView satelliteCountView, gpsAccuracyView, gpsTimeView;

    // 记录定位次数
    private int sampleCount = 0;
    // 用来存定位点的数据，具体使用与是否使用均值功能
    private List<Double> longSamples = new ArrayList<>();
    private List<Double> latiSamples = new ArrayList<>();
    private List<Double> altiSamples = new ArrayList<>();

    /**
     * Latest fix, null until the first onLocationChanged. refreshDisplay and saveAndDismiss check
     * it before any view is filled or saved.
     */
    private Location lastLocation;
    //回调接口，获取最新经纬度数字变为投影坐标
    private Callback2 callback;
    private Context context;
    private LocationManager locationManager;

    /**
     * Set only by the two-argument create. When it is null, saving reports a plain string through
     * notifyChange instead of writing a record.
     */
    private DataRow dictionary;

    /**
     * Shared teardown used by resetPanel and onDestroyTry: drops the samples and unregisters both
     * listeners.
     */
    private void resetState(){
        clearSamples();
        stopLocationUpdates();
    }

    /**
     * Joins the non-empty values of the callback's coordinate-system fields with "_", falling back
     * to the MZGUID column when there is no callback or no systems. A value skipped at index 0
     * still leaves the "_" on the next one: for systems A and B, with A empty and B "x", the key
     * is "_x".
     */
    private String buildKey(){

        if(callback == null){
            return dictionary.getString("MZGUID");
        }else{
            String[] coordinateSystems = callback.getCoordinateSystems();
            if (coordinateSystems == null || coordinateSystems.length == 0) {
                return dictionary.getString("MZGUID");
            }

            String key = "";

            for (int i = 0; i < coordinateSystems.length; i++) {
                String value = dictionary.getString(coordinateSystems[i]);
                if (TextUtils.isEmpty(value)) {
                    continue;
                } else {
                    if (i == 0) {
                        key = key + value;
                    } else {
                        key = key + "_" + value;
                    }
                }
            }
            return key;
        }
    }

    /**
     * setChecked fires the listener only when the state changes, so the explicit setAverageVisible
     * also covers a box that already matched the stored setting.
     */
    private void refreshChoiceMode(){
        boolean enabled = GpsSettings.getInstance().isEnabled();
        choiceModeBox.setChecked(enabled);
        setAverageVisible(enabled);
    }

    private void refreshPanel(){
        refreshChoiceMode();
        // Sets the projection label before any fix; fillPendingProjection retries with the real
        // longitude while the label still shows the placeholder.
        showConvertedLongitude(0);
    }
    /**
     * If neither location permission is granted, this returns without registering, so no fix
     * arrives and saving later reports failure. A minimum time of 0 and a distance of 0 ask for
     * every fix the GPS provider produces.
     */
    private void startLocationUpdates() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, this);
        //回调
        locationManager.addGpsStatusListener(this);
    }

    private void initChoiceMode() {
        View  saveButton  = rootView.findViewById(R.id.btn_save_base_panel_fragment);
        saveButton.setVisibility(View.VISIBLE);
        choiceModeBox = rootView.findViewById(R.id.cb_choice_model);
        choiceModeBox.setVisibility(View.VISIBLE);
        choiceModeBox.setText("使用均值");

        // The choice is stored in GpsSettings as well as applied, so the next panel opens in the
        // same mode.
        choiceModeBox.setOnCheckedChangeListener(new CheckedChangeListener() {
            @Override
            public void onCheckedChangedTry(CompoundButton buttonView, boolean isChecked) {
                setAverageVisible(isChecked);

                GpsSettings.getInstance().setEnabled(isChecked);
            }
        });
    }

    private void bindViews() {
        longCurrView = rootView.findViewById(R.id.long_curr);
        latiCurrView = rootView.findViewById(R.id.lati_curr);
        projXCurrView = rootView.findViewById(R.id.projX_curr);
        projYCurrView = rootView.findViewById(R.id.projY_curr);
        altiCurrView = rootView.findViewById(R.id.alti_curr);
        projectionCurrView = rootView.findViewById(R.id.projection_coordinate_system_curr);

        avgSelectLayout = rootView.findViewById(R.id.avg_select_ll);
        longAvgView = rootView.findViewById(R.id.long_avg_coordinate);
        latiAvgView = rootView.findViewById(R.id.lati_avg_coordinate);
        projXAvgView = rootView.findViewById(R.id.projX_curr_avg);
        projYAvgView = rootView.findViewById(R.id.projY_curr_avg);
        altiAvgView = rootView.findViewById(R.id.haiba_avg);
        projectionAvgView = rootView.findViewById(R.id.projection_coordinate_system_avg_tv);
        countAvgView = rootView.findViewById(R.id.count_avg);

        satelliteCountView = rootView.findViewById(R.id.satellite_count);
        gpsAccuracyView = rootView.findViewById(R.id.gps_accuracy);
        gpsTimeView = rootView.findViewById(R.id.gps_get_time);
    }

    /**
     * A sample is added on each fix only while the box is checked, so the average covers every fix
     * since averaging was turned on. For example, longitudes 10.0 and 10.2 show 10.1 with count 2.
     */
    private void updateAverage() {
        if (!choiceModeBox.isChecked()) {
            return;
        }

        addSample();
        double lngAvg = average(longSamples);
        double latAvg = average(latiSamples);

        longAvgView.setText(preciseFormat.format(lngAvg));
        latiAvgView.setText(preciseFormat.format(latAvg));
        altiAvgView.setText(shortFormat.format(average(altiSamples)));
        countAvgView.setText(sampleCount + "");

        showProjected(lngAvg, latAvg, projXAvgView, projYAvgView);
    }

    /**
     * Redraws the current block from lastLocation; accuracy is shown as the raw float string.
     */
    private void updateCurrent() {
        longCurrView.setText(preciseFormat.format(lastLocation.getLongitude()));
        latiCurrView.setText(preciseFormat.format(lastLocation.getLatitude()));
        altiCurrView.setText(shortFormat.format(lastLocation.getAltitude()));
        showProjected(
                lastLocation.getLongitude(), lastLocation.getLatitude(),
                projXCurrView, projYCurrView
        );

        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                new Date(TimeUtils.alignToToday(lastLocation.getTime()))
        );
        gpsTimeView.setText(time);
        gpsAccuracyView.setText(lastLocation.getAccuracy() + "");
    }

    /**
     * Retries the projection label only while it still reads the "getting" placeholder, so a label
     * that is already set is not recomputed on each fix.
     */
    private void fillPendingProjection() {
        String currentText = projectionCurrView.getText().toString();
        String waitingText = getResources().getString(R.string.txt_is_getting);
        if (currentText.equals(waitingText)) {
            showConvertedLongitude(lastLocation.getLongitude());
        }
    }

    /**
     * updateCurrent runs before updateAverage, and both need lastLocation, hence the null check
     * with a toast instead.
     */
    private void refreshDisplay() {
        if (lastLocation == null) {
            Toast.makeText(context, "未获取到GNSS信号！", Toast.LENGTH_SHORT).show();
            return;
        }

        updateCurrent();
        updateAverage();
        fillPendingProjection();
    }

    private void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
        }
    }

    public static GpsPanel create(Context context) {
        GpsPanel fragment = new GpsPanel();
        fragment.setContext(context);
        return fragment;
    }
    private void setContext(Context c){
        this.context = c;
    }

    //更新样本
    private void addSample() {
        sampleCount++;
        longSamples.add(lastLocation.getLongitude());
        latiSamples.add(lastLocation.getLatitude());
        altiSamples.add(lastLocation.getAltitude());
    }
    //样本清空
    private void clearSamples() {
        sampleCount = 0;
        if(longSamples != null) longSamples.clear();
        if(latiSamples != null) latiSamples.clear();
        if(altiSamples != null) altiSamples.clear();
    }
    //面板退出
    @Override
    public boolean close(){
        resetPanel();
        return true;
    }

    public double parseDoubleOrZero(String value){
        if(TextUtils.isEmpty(value)){
            return 0;
        }else{
            return Double.parseDouble(value);
        }
    }

    public int parseIntOrZero(String value){
        if(TextUtils.isEmpty(value)){
            return 0;
        }else{
            return Integer.parseInt(value);
        }
    }

    //卫星颗数监听
    @Override
    public void onGpsStatusChanged(int event) {
        // Counts the reported satellites one by one, capped at getMaxSatellites(): 14 entries with
        // a maximum of 12 show 12. A null status shows 0.
        if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS){
            int maxSatellites = 0;
            GpsStatus gpsStatus = getGpsStatus();
            if (gpsStatus != null) {
                Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                while (iters.hasNext()) {
                    iters.next();
                    //卫星颗数不超过默认最大值
                    maxSatellites = Math.min(gpsStatus.getMaxSatellites(), ++maxSatellites);
                }
            }
            //卫星状态改变
            satelliteCountView.setText(maxSatellites + "");
        }
    }
    //GPS位置改变监听
    @Override
    public void onLocationChanged(Location location) {
        // Logs the wall-clock time of receipt, not the fix time, which updateCurrent formats
        // separately.
        lastLocation = location;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        MzLog.logDebug("时间:" + simpleDateFormat.format(Long.valueOf(System.currentTimeMillis())) + " gps面板经纬度:"
                + location.getLongitude() + "," + location.getLatitude());

        refreshDisplay();
    }
    //GPS状态改变回调接口
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    //GPS可用回调接口
    @Override
    public void onProviderEnabled(String provider) {
    }
    //GPS不可用回调接口
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void saveAndDismiss() {
        // Without any fix, nothing is saved and the panel still closes.
        if (lastLocation == null) {
            Toast.makeText(getContext(), "未定位成功，无法获取当前坐标", Toast.LENGTH_SHORT).show();
            resetPanel();
            return;
        }

        String lng, lat, alti;

        // Chooses the averaged or the current projected text by the stored setting, not by the
        // checkbox view.
        boolean enabled = GpsSettings.getInstance().isEnabled();
        if (enabled) {
            lng = projXAvgView.getText().toString();
            lat = projYAvgView.getText().toString();
            alti = altiAvgView.getText().toString();
            String text_is_getting = getResources().getString(R.string.txt_is_getting);
            // The placeholder text means that value was never filled, so the save is abandoned and
            // the panel closes.
            if (lng.equals(text_is_getting) || lng.equals(text_is_getting)
                    || alti.equals(text_is_getting)) {
                Toast.makeText(getContext(), "均值未定位成功，无法获取当前坐标"
                        , Toast.LENGTH_SHORT).show();
                resetPanel();
                return;
            }
            // An empty view becomes "0", so later Double.parseDouble calls get a number string.
            if(TextUtils.isEmpty(lng)){
                lng = "0";
            }
            if(TextUtils.isEmpty(lat)){
                lat = "0";
            }
            if(TextUtils.isEmpty(alti)){
                alti = "0";
            }
        }else{
            lng = projXCurrView.getText().toString();
            lat = projYCurrView.getText().toString();
            alti = altiCurrView.getText().toString();
            String text_is_getting = getResources().getString(R.string.txt_is_getting);
            if (lng.equals(text_is_getting)
                    || lat.equals(text_is_getting)
                    || alti.equals(text_is_getting)) {
                Toast.makeText(getContext(), "未定位成功，无法获取当前坐标", Toast.LENGTH_SHORT).show();
                resetPanel();
                return;
            }
            if(TextUtils.isEmpty(lng)){
                lng = "0";
            }
            if(TextUtils.isEmpty(lat)){
                lat = "0";
            }
            if(TextUtils.isEmpty(alti)){
                alti = "0";
            }
        }

        if (dictionary == null) {
            // Without a DataRow the three texts are joined with "-" and the same string is passed
            // twice to notifyChange.
            String attribute = lng + "-" + lat + "-" + alti;
            notifyChange(attribute, attribute);
        } else {
            saveRecord(dictionary, lng, lat, alti);
        }

        resetPanel();
    }

    /**
     * Every exit from saving ends here: listeners off, samples cleared, dialog dismissed.
     */
    public void resetPanel() {
        resetState();
        this.dismiss();
    }

    /**
     * Returns null when the platform refuses with SecurityException; onGpsStatusChanged then shows
     * 0 satellites.
     */
    public GpsStatus getGpsStatus() {
        GpsStatus gnssStatus = null;
        try {
            gnssStatus = locationManager.getGpsStatus(null);
        } catch (SecurityException e) {
        }
        return gnssStatus;
    }

    // 计算均值
    private double average(List<Double> list) {
        // An empty list gives 0 instead of dividing.
        if (list.size() == 0) {
            return 0;
        }

        double sum = 0;
        for (Double num : list) {
            sum += num;
        }
        return divideByCount(sum, sampleCount);
    }


    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    /**
     * Supplies projection support: formatCoordinate for the label, convertCoordinate for the
     * lng-lat to x-y conversion, getCoordinateSystems for the record key, getCoordinateName for
     * the stored coordinate name, and onRecordSaved after a save.
     */
    public interface Callback2 {
        String formatCoordinate(double coordinate, String layerName);

        String convertCoordinate(String sourceLayerName, String coordinate);

        String[] getCoordinateSystems();
        //获取填图模式下当前图层要填的几坐标系
        String getCoordinateName(double longitude, String layerName);

        boolean onRecordSaved(DataRow dataRow, boolean share);

    }

    /**
     * Use this variant when the result should be written into a DataRow; the other create leaves
     * dictionary null.
     */
    public static GpsPanel create(Context context, DataRow dictionary) {
        GpsPanel fragment = new GpsPanel();
        fragment.setContext(context);
        fragment.dictionary = dictionary;
        return fragment;
    }
    @Override
    public void onDestroyTry() {
        // Listeners are removed here too, so destroying the panel without saving or closing still
        // stops updates.
        super.onDestroyTry();
        resetState();
        PanelManager.resetDialog();
    }

    @Override
    void populate(ViewGroup root) {
        // initChoiceMode and bindViews must run before refreshPanel, because refreshChoiceMode
        // uses choiceModeBox and setAverageVisible writes the average views.
        inflateLayout(R.layout.layout_gps_panel_base);
        startLocationUpdates();
        initChoiceMode();
        bindViews();
        refreshPanel();
    }

    /**
     * With a callback but no DataRow this returns without touching the labels. An empty result
     * from formatCoordinate shows the placeholder in both labels, which keeps
     * fillPendingProjection retrying.
     */
    private void showConvertedLongitude(double longtude){

        if (callback != null) {
            if (dictionary == null) return;
            String coordinate = callback.formatCoordinate(longtude, dictionary.getTableName());
            if (TextUtils.isEmpty(coordinate)) {
                projectionCurrView.setText(getResources().getString(R.string.txt_is_getting));
                projectionAvgView.setText(getResources().getString(R.string.txt_is_getting));
            } else {
                projectionCurrView.setText(coordinate);
                projectionAvgView.setText(coordinate);
            }

        } else {
            projectionCurrView.setText("WGS84坐标系 经纬度");
            projectionAvgView.setText("WGS84坐标系 经纬度");
        }
    }

    /**
     * 显示或隐藏均值布局，隐藏时清空样本
     *
     * @param show 是否使用均值功能
     */
    private void setAverageVisible(boolean show) {
        if (show) {
            avgSelectLayout.setVisibility(View.VISIBLE);
        } else {
            clearSamples();
            avgSelectLayout.setVisibility(View.GONE);

            longAvgView.setText(getResources().getString(R.string.txt_is_getting));
            latiAvgView.setText(getResources().getString(R.string.txt_is_getting));
            projXAvgView.setText(getResources().getString(R.string.txt_is_getting));
            projYAvgView.setText(getResources().getString(R.string.txt_is_getting));
            altiAvgView.setText(getResources().getString(R.string.txt_is_getting));
            countAvgView.setText(getResources().getString(R.string.txt_is_getting));
        }
    }


    private double divideByCount(double sum, int number) {
        // A zero sum also returns 0, the same as a zero count.
        if (sum == 0 || number == 0) {
            return 0;
        }
        return sum / (double) number;
    }

    //当前投影坐标和均值投影坐标设置值
    public void showProjected(double lng, double lat, TextView projX, TextView projY) {
        // Both the callback and a DataRow are needed to convert; otherwise the raw degrees are
        // shown with up to seven decimals. An empty conversion result leaves the views unchanged.
        if (callback != null && dictionary != null) {
            // Builds "lng-lat". A negative longitude or latitude adds extra dashes to this string.
            String ProjectedCoordinate = lng + NO_VALUE + lat;
            String tableName = dictionary.getTableName();

            String coordinate = callback.convertCoordinate(tableName, ProjectedCoordinate);
            if(TextUtils.isEmpty(coordinate)){
                return;
            }
            // Splits only at a dash that follows a digit, so a minus sign stays with its number:
            // "12.5--30.1" gives "12.5" and "-30.1". Fewer than two parts leave the views as they
            // were.
            String[] split = coordinate.split("(?<=\\d)" + NO_VALUE);
            if(split.length >= 2){
                projX.setText(split[0]);
                projY.setText(split[1]);
            }
        } else {
            projX.setText(preciseFormat.format(lng));
            projY.setText(preciseFormat.format(lat));
        }
    }

    /**
     * Writes the coordinates into the fields named by the table's coordinate config: key is the X
     * field, label the Y field and expression the altitude field. A field is written only when its
     * name is set and the table defines it. Without a coordinate config, nothing is saved and the
     * callback is not notified.
     */
    private void saveRecord(DataRow dataRow, String longitude, String latitude, String altitude) {

        String tableName = dataRow.getTableName();
        TableDefinition tableInfo = DataManager.getInstance().getLayerByName(tableName);
        FilterItem filterItem = tableInfo.getTableInfo().getCoordinateConfig();

        if(filterItem == null){
            return;
        }

        String filterItemKey = filterItem.getKey();
        String filterItemLabel = filterItem.getLabel();
        String filterItemExpression = filterItem.getExpression();

        int filterItemRank = filterItem.getRank();
        int filterItemScale = filterItem.getScale();
        int fliterItemValueType = filterItem.getValueType();

        // rank sets the X decimals, scale the Y decimals and valueType the altitude decimals; -1
        // means the field's own decimalDigits.
        filterItemRank = resolveFieldValue(filterItemRank, filterItemKey, dataRow.getTableName());
        filterItemScale = resolveFieldValue(filterItemScale, filterItemLabel, dataRow.getTableName());
        fliterItemValueType = resolveFieldValue(fliterItemValueType, filterItemExpression, dataRow.getTableName());

        boolean enableFilterItemExpression = true;  //大地高
        if(TextUtils.isEmpty(filterItemExpression) || tableInfo.findField(filterItemExpression) == null){
            enableFilterItemExpression = false;
        }
        boolean enableFilterItemKey = true;  //X坐标
        if(TextUtils.isEmpty(filterItemKey) || tableInfo.findField(filterItemKey) == null){
            enableFilterItemKey = false;
        }
        boolean enableFilterItemLabel = true; //Y坐标
        if(TextUtils.isEmpty(filterItemLabel) || tableInfo.findField(filterItemLabel) == null){
            enableFilterItemLabel = false;
        }

        //保存大地高
        if(enableFilterItemExpression) {
            dataRow.setValue(filterItemExpression, formatNumber(Double.parseDouble(altitude), fliterItemValueType, false));
        }
        //保存X
        if (enableFilterItemKey) {
            longitude = formatNumber(Double.parseDouble(longitude), filterItemRank, false);
            dataRow.setValue(filterItemKey, longitude);
        }
        //保存Y
        if (enableFilterItemLabel) {
            latitude = formatNumber(Double.parseDouble(latitude), filterItemScale, false);
            dataRow.setValue(filterItemLabel, latitude);
        }

        // This result is reported to the callback unless both X and Y were written, in which case
        // the AdditionalRecord save result replaces it.
        boolean share = dataRow.save();

        if (enableFilterItemKey && enableFilterItemLabel) {

            String cooordinateName = "";
            if(callback != null){
                // The name comes from the callback, falling back to the config's sourceField. It
                // is "" when there is no callback, which parseIntOrZero turns into 0.
                cooordinateName = callback.getCoordinateName(lastLocation.getLongitude(), tableName);
                if(TextUtils.isEmpty(cooordinateName)){
                    cooordinateName = filterItem.getSourceField();
                }
            }
            AdditionalManager additionalManager = AdditionalManager.getInstance();
            String key =  buildKey();
            AdditionalRecord additionalRecord = new AdditionalRecord(tableName, key,
                    lastLocation.getLongitude(), lastLocation.getLatitude(), parseIntOrZero(cooordinateName) , "", parseDoubleOrZero(longitude), parseDoubleOrZero(latitude));

            share = additionalManager.saveRecord(additionalRecord);
        }

        if(callback != null){
            callback.onRecordSaved(dataRow, share);
        }
    }

    /**
     * An empty field name gives 0 whatever the value. A value of -1 means the field's
     * decimalDigits in the table, or 0 if the field is absent. Any other value is used as is.
     */
    private int resolveFieldValue(int value, String field, String tableName){

        int result = 0;
        if(TextUtils.isEmpty(field)){
            result = 0;
        }else{
            if(value == -1){
                TableDefinition layerTableDefinition = DataManager.getInstance().getLayerByName(tableName);
                result = layerTableDefinition.findField(field) != null
                        ? layerTableDefinition.findField(field).decimalDigits : 0;
            }else{
                result = value;
            }
        }
        return result;
    }

    /**
     * Uses US symbols so the decimal separator is always a dot, and strips any commas left by
     * grouping. For example, 123.4567 with 3 places gives "123.457", and with 0 places gives
     * "123".
     */
    public String formatNumber(double number, int decimalPlace, boolean ung) {
        DecimalFormat df = new DecimalFormat();
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
        df.setMaximumFractionDigits(decimalPlace);//设置最大小数位数
        df.setGroupingUsed(ung);
        String format = df.format(number);
        format = format.replaceAll(",", "");
        return format;
    }

    /**
     * Fixed pattern formats for display: up to seven fraction digits for coordinates and two for
     * altitude, so 116.39745678 shows as "116.3974568".
     */
    DecimalFormat preciseFormat = new DecimalFormat("##.#######");
    DecimalFormat shortFormat = new DecimalFormat("##.##");
}
