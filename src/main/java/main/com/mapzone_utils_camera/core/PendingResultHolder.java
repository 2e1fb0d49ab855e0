/*
 * Singleton slot for one pending Storable result; takePending hands the entry over and clears the
 * slot, so an immediate second call returns null.
 */
package main.com.mapzone_utils_camera.core;

import java.util.HashMap;

import main.com.mapzone_utils_camera.model.Storable;

public class PendingResultHolder {
    private static PendingResultHolder instance = new PendingResultHolder();

    private Storable pending;

    private PendingResultHolder() {
        HashMap<String, String> hashMap = new HashMap<>();
    }

    public static PendingResultHolder getInstance() {
        return instance;
    }

    public void setPath(String path) {

    }

    public Storable takePending() {
        Storable entry = pending;
        pending = null;
        return entry;
    }
}
