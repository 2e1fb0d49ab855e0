/*
 * Wraps the system LocationManager in a static singleton that forwards GPS and network fixes,
 * satellite counts and NMEA sentences to registered LocationCallback objects. start chooses the
 * providers from the API level and the fine-location permission, then registers one listener per
 * source; stopUpdates removes those registrations. Each incoming fix is compared with bestLocation
 * by isBetterLocation, and listeners are always sent the current best fix rather than the raw one.
 * Callers join with addListener. The static instance keeps its listener list until clearListeners
 * and its registrations until stopUpdates.
 */
package com.dradavo.update.grauscaleupdate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.calvira.dradavo.location.LocationCallback;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.Iterator;

public class GpsLocationProvider {
    /**
     * Created by the first getInstance call with that call's context; later calls return it
     * whatever context they pass.
     */
    private static GpsLocationProvider instance;

    /**
     * A zero interval and zero distance ask LocationManager for updates as often as the provider
     * produces them.
     */
    private long minTime = 0;
    private float minDistance = 0;

    private boolean started;

    /**
     * Kept free of duplicates by addListener and walked by each system callback to fan events out.
     */
    private final ArrayList<LocationCallback> listeners = new ArrayList<>();

    /**
     * Best fix seen so far across both providers. stopUpdates does not reset it, so it carries
     * over to the next start.
     */
    private Location bestLocation;
    private boolean waitingFirstFix = false;

    private final Context context;
    private final LocationManager locationManager;

    //   1、 使用 GPS 和网络定位
    //   2、 只使用 GPS
    private int providerMode = 1;

    /**
     * 构造函数
     *
     * @param context 上下文对象
     */
    public GpsLocationProvider(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A null LocationManager is only logged, and later start or stop calls then throw
        // NullPointerException.
        if (null == locationManager) {
            Log.e("GpsLocationProvider", "mLocationManager:  null");
        }
        loadGpsOffsets();
    }

    /**
     * Reads the longitude and latitude offset settings, defaulting to "0", and parses them. A
     * stored value that is not a number makes valueOf throw NumberFormatException out of the
     * constructor.
     */
    private void loadGpsOffsets() {
        String strLng = MapSettings.getInstanceNoContext().getStringOrDefault("GPSOFFSET_LNG", "0");
        String strLat = MapSettings.getInstanceNoContext().getStringOrDefault("GPSOFFSET_LAT", "0");

        float f1 = Float.valueOf(strLng).floatValue();
        double d1 = Double.valueOf(strLat).doubleValue();
    }

    @SuppressLint("MissingPermission")
    public boolean startAllProviders() {
        providerMode = 1;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsLocationListener);
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, networkLocationListener);

        }
        locationManager.addGpsStatusListener(gpsStatusListener);
        locationManager.addNmeaListener(nmeaListener);
        started = true;
        return started;

    }

    /**
     * Passes each raw NMEA sentence with its timestamp to every registered listener.
     */
    private GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            for (LocationCallback listener : listeners) {
                listener.onNmeaReceived(timestamp, nmea);
            }
        }
    };


    /**
     * Both modes remove the same four registrations, so the network listener is removed even after
     * a GPS-only start. The callback list is kept; clearListeners empties it.
     */
    public void stopUpdates() {
        if (providerMode == 1) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
            locationManager.removeNmeaListener(nmeaListener);
            locationManager.removeUpdates(networkLocationListener);
            locationManager.removeUpdates(gpsLocationListener);
        } else {
            locationManager.removeGpsStatusListener(gpsStatusListener);
            locationManager.removeNmeaListener(nmeaListener);
            locationManager.removeUpdates(networkLocationListener);
            locationManager.removeUpdates(gpsLocationListener);
        }
        started = false;
    }

    public synchronized void clearListeners() {
        this.listeners.clear();
    }

    public void start() {
        // From Android 11 (API R) on, the network provider is used only when fine location is
        // granted, otherwise GPS alone. Older releases always try both.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.e("init", "android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R");
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                Log.e("init", "android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R");
                startAllProviders();
            } else {
                startGpsOnly();
            }
        } else {
            startAllProviders();
        }
    }

    @SuppressLint("MissingPermission")
    public boolean startGpsOnly() {
        providerMode = 2;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsLocationListener);
        }

        locationManager.addGpsStatusListener(gpsStatusListener);
        locationManager.addNmeaListener(nmeaListener);
        started = true;
        return started;
    }

    /**
     * Null and already-present listeners are ignored, so a callback added twice receives each
     * event once.
     */
    public synchronized void addListener(LocationCallback listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @SuppressLint("MissingPermission")
    public GpsStatus getGpsStatus() {
        if (null == this.gpsStatus) {
            this.gpsStatus = locationManager.getGpsStatus(this.gpsStatus);
        } else {
            this.locationManager.getGpsStatus(this.gpsStatus);
        }
        return this.gpsStatus;
    }


    private GpsStatus gpsStatus;
    private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    try {
                        // Counts the reported satellites and those used in the fix, stopping once
                        // the count passes getMaxSatellites. For example, 12 visible satellites
                        // with 7 used sends (12, 7) to each listener.
                        int maxSatellites = 0;
                        GpsStatus gpsStatus = getGpsStatus();
                        maxSatellites = gpsStatus.getMaxSatellites();
                        Iterator<GpsSatellite> svit = gpsStatus.getSatellites().iterator();
                        int fixCount = 0;
                        int allCount = 0;
                        while (svit.hasNext() && allCount <= maxSatellites) {
                            allCount++;
                            GpsSatellite gpssl = svit.next();
                            if (gpssl.usedInFix()) {
                                fixCount++;
                            }
                        }
                        for (LocationCallback listener : listeners) {
                            listener.onSatelliteUpdate(allCount, fixCount);
                        }
                    } catch (Exception es) {
                        // A failure while reading the status is only logged, and listeners get no
                        // satellite update for that event.
                        MzLog.logDebug(es.toString());
                    }
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    break;
            }
        }
    };

    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // 如果没有任何本地定位，任何位置都好定位
            return true;
        }

        // 检查本地定位是否是最新的
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 2 * 60 * 1000; // 本地定位比当前时间晚两分钟
        boolean isSignificantlyOlder = timeDelta < -2 * 60 * 1000; // 本地定位比当前时间早两分钟
        boolean isNewer = timeDelta > 0;

        // 如果定位时间比当前时间晚两分钟，它更可能是移动的更好定位
        if (isSignificantlyNewer) {
            return true;
            // 如果定位时间比当前时间早两分钟，它更可能是不好错误定位
        } else if (isSignificantlyOlder) {
            return false;
        }

        // 检查本地定位的准确性
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // 检查定位是否从相同的来源
        boolean isSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // 确定定位质量是否足够确定
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else return isNewer && !isSignificantlyLessAccurate && isSameProvider;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; a null against a non-null does not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


    LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            try {
                // Listeners receive bestLocation, not the incoming fix, so a rejected fix sends
                // the previous best again.
                if (isBetterLocation(location, bestLocation)) {
                    bestLocation = location;
                }
                if (waitingFirstFix) {
                    waitingFirstFix = false;
                }
                for (LocationCallback listener : listeners) {
                    listener.onLocationUpdate(bestLocation);
                }
            } catch (Exception es) {
                MzLog.logDebug(es.toString());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            try {
                for (LocationCallback listener : listeners) {
                    listener.onProviderDisabled(provider);
                }
            } catch (Exception es) {
                MzLog.logDebug(es.toString());
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            try {
                for (LocationCallback listener : listeners) {
                    listener.onProviderEnabled(provider);
                }
            } catch (Exception es) {
                MzLog.logDebug(es.toString());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            try {
                for (LocationCallback listener : listeners) {
                    listener.onStatusChanged(provider, status, extras);
                }
            } catch (Exception es) {
                MzLog.logDebug(es.toString());
            }
        }
    };

    /**
     * Handles fixes like gpsLocationListener and feeds the same bestLocation, so a network fix
     * replaces a GPS fix whenever isBetterLocation prefers it.
     */
    LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            try {
                if (isBetterLocation(location, bestLocation)) {
                    bestLocation = location;
                }
                if (waitingFirstFix) {
                    waitingFirstFix = false;
                }
                for (LocationCallback listener : listeners) {
                    listener.onLocationUpdate(bestLocation);
                }
            } catch (Exception es) {
                MzLog.logDebug(es.toString());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            try {
                for (LocationCallback listener : listeners) {
                    listener.onProviderDisabled(provider);
                }
            } catch (Exception es) {
                MzLog.logDebug(es.toString());
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            try {
                for (LocationCallback listener : listeners) {
                    listener.onProviderEnabled(provider);
                }
            } catch (Exception es) {
                MzLog.logDebug(es.toString());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            try {
                for (LocationCallback listener : listeners) {
                    listener.onStatusChanged(provider, status, extras);
                }
            } catch (Exception es) {
                MzLog.logDebug(es.toString());
            }
        }
    };


    // 获取唯一实例的方法
    public static GpsLocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new GpsLocationProvider(context);
        }
        return instance;
    }

}
