/*
 * Contract for photo storage keyed by strings: it checks for an existing photo, starts a capture
 * from an Activity with a Location, and saves the photo bytes.
 */
package main.com.mapzone_utils_camera.storage;

import android.app.Activity;
import android.location.Location;

public interface PhotoSaver {
    boolean hasPhoto(String data, String folder, Activity activity);
    
    boolean capturePhoto(String data, String folder, String key, Activity activity, Location location);
    
    void savePhoto(String data, String folder, String key, Location location, byte[] array);
}
