/*
 * Shows one of four signal-level icons (levels 0 to 3) that reflect either satellite fix quality
 * or, when network positioning is in use, cell and Wi-Fi strength. The view registers with a
 * GpsManager through setStatusSource and then receives LocationCallback events. Satellite counts
 * are graded by updateSignalLevel. Network-provider events and status changes call refreshSignal,
 * which checks a stored setting, network availability and the network provider, then subscribes
 * signalListener for cell strength and grades the Wi-Fi RSSI. After construction, every icon
 * change goes through setSignalStrength, and detaching unregisters both listeners and resets the
 * icon to level 0.
 */
package cn.dradavo.mapzone.gpsstatus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.gps.GpsManager;

import cn.dradavo.mapzone.R;

import com.velreria.NetworkUtils;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.location.Marker;
import com.calvira.dradavo.util.MapSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

@SuppressLint("AppCompatCustomView")
public class GpsStatusImageView extends ImageView implements LocationCallback {
    /**
     * Icons for levels 0 to 3, taken from the drawable0 to drawable3 attributes, or from the
     * bundled ic_gnss drawables when an attribute is absent.
     */
    private Drawable level0Drawable;
    private Drawable level1Drawable;
    private Drawable level2Drawable;
    private Drawable level3Drawable;

    /**
     * Satellite-count bounds for updateSignalLevel: up to threshold1To2 gives level 1, up to
     * threshold2To3 gives level 2, and more gives level 3. The thr_1_2 and thr_2_3 attributes can
     * override both.
     */
    private int threshold1To2 = 4;
    private int threshold2To3 = 7;
    /**
     * Fetched once in initAttributes; refreshSignal does nothing while it is null, and
     * onDetachedFromWindow uses it to stop signalListener.
     */
    private TelephonyManager telephonyManager;
    /**
     * Set by setStatusSource and kept so that onDetachedFromWindow can remove this view as a
     * listener.
     */
    private GpsManager statusSource;
    private Context context;

    /**
     * All three constructors go through initAttributes, so drawables, thresholds and the telephony
     * service are ready before any callback arrives.
     */
    public GpsStatusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Asks LocationManager for the best enabled provider that meets low-power, altitude,
     * coarse-bearing and fine-accuracy criteria. The result can be null when no enabled provider
     * matches, and onSatelliteUpdate treats an empty result like the network provider.
     */
    private String getBestProvider() {
        Criteria criteria = new Criteria();
        //低功耗
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        //是否要求海拔
        criteria.setAltitudeRequired(true);
        //对地平线的角度
        criteria.setBearingAccuracy(Criteria.ACCURACY_COARSE);
        //设置精度
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = mgr.getBestProvider(criteria, true);
        return provider;
    }


    /**
     * Stops GpsManager and phone-state callbacks into a view that is no longer shown, then drops
     * the icon to level 0.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.statusSource != null) {
            this.statusSource.removeListener(this);
        }
        if (telephonyManager != null) {
            // LISTEN_NONE unsubscribes signalListener, which refreshSignal may have registered
            // with LISTEN_SIGNAL_STRENGTHS.
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        }
        setSignalStrength(0);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Losing GPS clears the icon only when network positioning cannot take over: either the
        // startlocationbynetwork setting is off or no network is available. Otherwise the last
        // level stays.
        if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {

            //如果关闭gps,判断是否启用基站定位
            boolean loc_network = MapSettings.getInstanceNoContext().getBooleanSetting("startlocationbynetwork");
            // 网络信号是否存在
            boolean networkLoc = NetworkUtils.isNetworkAvailable(context);
            if (!loc_network || !networkLoc) {
                //进行清零操作
                setSignalStrength(0);
            }
        } else {
            //判断网络状态和gps是否可以用
            boolean networkLoc = NetworkUtils.isNetworkAvailable(context);
            // For the network provider, the icon is cleared only when there is no network and GPS
            // is still enabled; any other provider name is ignored.
            if (!networkLoc && provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                if (isGpsEnabled(context)){
                    setSignalStrength(0);
                }
            }

        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Only the network provider triggers a refresh; a re-enabled GPS provider is left to
        // onSatelliteUpdate.
        if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
            refreshSignal();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // A status change from any provider re-runs refreshSignal, which itself decides whether
        // network signal applies.
        refreshSignal();

    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {

    }

    /**
     * Maps levels 0 to 3 to their drawables; any other value, such as 5, leaves the current image
     * unchanged.
     */
    public void setSignalStrength(int level) {

        switch (level) {
            case 0:
                setImageDrawable(level0Drawable);
                break;
            case 1:
                setImageDrawable(level1Drawable);
                break;
            case 2:
                setImageDrawable(level2Drawable);
                break;
            case 3:
                setImageDrawable(level3Drawable);
                break;

            default:
                break;
        }

    }

    /**
     * Grades only by satellites used in the fix. With the default bounds 4 and 7, counts 1 to 4
     * give level 1, 5 to 7 give level 2, and 8 or more give level 3.
     */
    private void updateSignalLevel(final int satellitesUsedInFix, final int satellitesAvailable) {
        if (satellitesUsedInFix == 0) {
            // No satellites means no fix, no signal.
            setSignalStrength(0);

        } else if (satellitesUsedInFix <= threshold1To2) {
            // At most threshold1To2: poor signal.
            setSignalStrength(1);

        } else if (satellitesUsedInFix <= threshold2To3) {
            // Between (threshold1To2, threshold2To3]: medium signal.
            setSignalStrength(2);

        } else {
            // > threshold2To3: good signal.
            setSignalStrength(3);

        }
    }

    /**
     * Reads the styled attributes, falling back to field defaults for the thresholds and to
     * bundled drawables for missing icons, then caches the telephony service and starts at level
     * 0.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        this.context = context;

        setScaleType(ScaleType.CENTER);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.GpsStatusImageView, 0, 0);
        level0Drawable = a.getDrawable(R.styleable.GpsStatusImageView_drawable0);
        level1Drawable = a.getDrawable(R.styleable.GpsStatusImageView_drawable1);
        level2Drawable = a.getDrawable(R.styleable.GpsStatusImageView_drawable2);
        level3Drawable = a.getDrawable(R.styleable.GpsStatusImageView_drawable3);
        threshold1To2 = a.getInt(R.styleable.GpsStatusImageView_thr_1_2, threshold1To2);
        threshold2To3 = a.getInt(R.styleable.GpsStatusImageView_thr_2_3, threshold2To3);
        // The TypedArray must not be read after recycling, so every attribute value is taken
        // before this call.
        a.recycle();

        if (level0Drawable == null) {
            level0Drawable = this.getResources().getDrawable(R.drawable.ic_gnss0);
        }
        if (level1Drawable == null) {

            level1Drawable = this.getResources().getDrawable(R.drawable.ic_gnss1);
        }
        if (level2Drawable == null) {

            level2Drawable = this.getResources().getDrawable(R.drawable.ic_gnss2);
        }
        if (level3Drawable == null) {

            level3Drawable = this.getResources().getDrawable(R.drawable.ic_gnss3);
        }
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        setImageDrawable(level0Drawable);
    }

    public GpsStatusImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * The four-argument ImageView constructor exists only from API 21, so this overload is limited
     * to that level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GpsStatusImageView(Context context, AttributeSet attrs, int defStyle, int styleRes) {
        super(context, attrs, defStyle, styleRes);
        initAttributes(context, attrs);
    }

    /**
     * The Marker is cast to GpsManager, so any other Marker type throws ClassCastException; null
     * skips registration.
     */
    public void setStatusSource(Marker list) {
        this.statusSource = (GpsManager) list;
        if (this.statusSource != null) {
            this.statusSource.addListener(this);
        }
    }

    /**
     * 定位信息回调监听
     *
     * @param location Location类
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onLocationUpdate(Location location) {
        // Only network-provider fixes refresh the icon; GPS quality comes through
        // onSatelliteUpdate instead.
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            refreshSignal();
        }

    }

    /**
     * @param satellites         接收到的卫星数
     * @param satellitesLimitUsed 定位使用卫星数
     */

    @Override
    public void onSatelliteUpdate(final int satellites, final int satellitesLimitUsed) {
        // The provider choice is re-checked on every satellite update: an empty or network best
        // provider switches to refreshSignal, and any other provider grades the satellite counts.
        new ImmediateTask(this.context) {
            @Override
            public void performTask(Context context) throws Exception {

                setActionInfo("\u83b7\u53d6\u536b\u661f\u6570\u91cf");
                //判断是使用网络定位还是gps定位,使用设置标识判断

                String bestProvider = getBestProvider();
                //检查系统为啥子进行网络定位
                if (TextUtils.isEmpty(bestProvider) || bestProvider.equals(LocationManager.NETWORK_PROVIDER)){
                    refreshSignal();
                } else {
                    boolean loc_network = MapSettings.getInstanceNoContext().getBooleanSetting("startlocationbynetwork");
                    // 网络信号是否存在
                    boolean networkLoc = NetworkUtils.isNetworkAvailable(context);
                    // When network positioning is both enabled and available, a zero
                    // used-satellite count is ignored, so the network-based icon is not
                    // overwritten with level 0. Without network positioning, zero drops the icon
                    // to level 0.
                    if (loc_network && networkLoc) {
                        if (satellitesLimitUsed > 0) {
                            updateSignalLevel(satellitesLimitUsed, satellites);
                        }

                    } else {
                        updateSignalLevel(satellitesLimitUsed, satellites);
                    }
                }

            }
        };
    }

    /**
     * Acts only when the network provider is enabled, a network is available,
     * startlocationbynetwork is on, and the phone reports LTE or an unknown network type;
     * otherwise it changes nothing.
     */
    public void refreshSignal() {
        if (telephonyManager != null) {
            //判断是否启动基站定位
            boolean loc_network = MapSettings.getInstanceNoContext().getBooleanSetting("startlocationbynetwork");
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            //判断网络是否开启
            boolean isNetWorkProviderEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // 网络信号是否存在
            boolean networkLoc = NetworkUtils.isNetworkAvailable(context);

            if (isNetWorkProviderEnabled && networkLoc && loc_network && (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE
                    || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN)) {
                // From here on, cell-strength changes reach signalListener until
                // onDetachedFromWindow unsubscribes it.
                telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wm.getConnectionInfo();
                // A null or empty BSSID counts as no Wi-Fi connection, so the Wi-Fi grading is
                // skipped and the icon is left to the cell listener.
                String ssid = wifiInfo.getBSSID();
                if (ssid != null && !TextUtils.isEmpty(ssid)) {
                    int wifi_signal = wifiInfo.getRssi();
                    // RSSI above -50 gives level 3, above -70 up to -50 gives level 2, and -70 or
                    // lower gives level 0. For example, -60 gives 2 and -70 gives 0; level 1 is
                    // not produced here.
                    if (wifi_signal > -50) {
                        setSignalStrength(3);

                    } else if (wifi_signal > -70 && wifi_signal <= -50) {
                        setSignalStrength(2);

                    } else {
                        //进行网络状态判断,设置断网
                        setSignalStrength(0);

                    }

                }
            }
        }
    }

    /**
     * Acts only on LTE with a network available. If NetworkUtils reports type 0 the icon drops to
     * level 0, and type 1 leaves it unchanged. Any other type shows level 3 for readings above -94
     * dBm and leaves weaker readings unchanged.
     */
    private PhoneStateListener signalListener = new PhoneStateListener() {

        @Override
        public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            new ImmediateTask(context) {

                @Override
                public void performTask(Context context) throws Exception {
                    setActionInfo("");
                    if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                        if (NetworkUtils.isNetworkAvailable(context)) {
                            try {

                                // getDbm is found and invoked by reflection, and its string form
                                // must pass isValidDbm before the boxed result is cast to int.
                                Method method = signalStrength.getClass().getMethod("getDbm");
                                if (isValidDbm(method.invoke(signalStrength).toString())) {
                                    int dbm = (int) method.invoke(signalStrength);
                                    int intType = NetworkUtils.getNetworkType(context);
                                    if (intType == 0 || intType == 1) {
                                        if (intType == 0){
                                            setSignalStrength(0);
                                        }
                                    }else{
                                        if (dbm>-94) {
                                            setSignalStrength(3);

                                        }

                                    }
                                }

                            } catch (NoSuchMethodException e) {
                                // Reflection failures are only printed, and the icon keeps its
                                // previous level.
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }
            };
        }


    };

    /**
     * Accepts only a minus sign followed by digits with no leading zero, at most 4 characters in
     * all. For example, "-94" and "-113" pass, while "-0", "94", "-1130" and the empty string
     * fail.
     */
    private boolean isValidDbm(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        if (str.length() > 4) {
            return false;
        }
        Pattern pattern = Pattern.compile("^[-][1-9][0-9]*$");
        if (pattern.matcher(str).find()) return true;
        return false;
    }
    /**
     * True only when a LocationManager exists and reports the GPS provider as enabled.
     */
    public boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
