/*
 * Builds the key/value record used for watermark text from a location, an optional RecordStore and
 * a JSON string of camera angles. Coordinates, capture date and time, and pitch, roll and yaw
 * values go in under fixed uppercase keys. Every field of the store is then copied in with its key
 * uppercased. The capture time comes from the location's fix when its extras show the fix was
 * received within the last 30 seconds, and from the current clock otherwise.
 */
package main.com.mapzone_utils_camera.core.watermark;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;

import app.camera.config.CameraConfig;

import com.calvira.dradavo.base.store.MapRecordStore;
import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.common.SafeJsonObject;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.util.NumberParser;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;

import main.com.mapzone_utils_camera.model.Storable;

import org.json.JSONException;
import org.json.JSONObject;

public class WatermarkBuilder {

    public static MapRecordStore buildWatermark(Location location, RecordStore store, String data) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        HashMap<String, String> props = new HashMap<>();
        // Without a location, LON and LAT are the literal "0"; otherwise NumberParser formats
        // them, with CameraConfig.maxRetries as its second argument.
        props.put("LON", location != null ? NumberParser.formatDouble(
                location.getLongitude(), CameraConfig.maxRetries) : "0");
        props.put("LAT", location != null ? NumberParser.formatDouble(
                location.getLatitude(), CameraConfig.maxRetries) : "0");
        Long value = getCaptureTime(location);
        // SimpleDateFormat.format accepts the boxed Long as a millisecond timestamp and renders it
        // in the default time zone.
        String date = dateFormat.format(value);
        props.put("DATE", date);
        String time = timeFormat.format(value);
        props.put("TIME", time);
        props.put("DATE_TIME", date + " " + time);
        SafeJsonObject safeJson = new SafeJsonObject(data);
        String propName = "PitchDegree";
        String magneticName = "\u4fef\u4ef0\u89d2";
        // Each angle is read from its English key when that key is present, and from an alternate
        // key otherwise.
        String pitchDegree = !safeJson.has(propName) ? magneticName : "PitchDegree";
        props.put("PITCHDEGREE", safeJson.optString(pitchDegree));
        String degree = "\u6a2a\u6eda\u89d2";
        String rollDegree = !safeJson.has("RollDegree") ? degree : "RollDegree";
        props.put("ROLLDEGREE", safeJson.optString(rollDegree));
        String magneticAngle = "\u65b9\u4f4d\u89d2";
        String yawDegree = !safeJson.has("YawDegree") ? magneticAngle : "YawDegree";
        props.put("YAWDEGREE", safeJson.optString(yawDegree));
        MapRecordStore record = new MapRecordStore(props);
        record.setLocation(location);
        // Store fields are copied after the built-in values, under uppercased keys. A field whose
        // value getString rejects is logged and skipped, and the remaining fields are still
        // copied.
        if (store != null) {
            JSONObject storeJson = store.toJson();
            if (storeJson != null) {
                Iterator<String> it = storeJson.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    try {
                        record.setValue(key.toUpperCase(), storeJson.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return record;
    }

    private static long getCaptureTime(Location location) {
        long startTime = System.currentTimeMillis();
        if (location != null) {
            Bundle bundle = location.getExtras();
            if (bundle != null) {
                String key = "LOCAL_TIME";
                long localTime = bundle.getLong(key, 0L);
                // A missing LOCAL_TIME reads as 0, so the difference is huge and the current time
                // is used. A LOCAL_TIME 10 seconds old passes the check, and the fix time is used.
                if (System.currentTimeMillis() - localTime < 30000) {
                    return location.getTime();
                }
            }
        }
        return startTime;
    }

    public static void applyWatermark(Storable storable, Bitmap bitmap, Location location, final ResultCallback<String> callback) {
    }
}
