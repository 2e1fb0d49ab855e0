/*
 * Singleton that sends camera events to a list of EventListener objects and holds a photo filter,
 * a data listener and an AdjunctEntry callback for other code to read. Each dispatch method calls
 * every listener in list order. The boolean variants keep only the last listener's answer, so a
 * later listener's result replaces an earlier one.
 */
package main.com.mapzone_utils_camera.core;

import android.app.Activity;
import android.location.Location;

import app.camera.config.AdjunctEntry;

import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.core.listener.DataListener;
import main.com.mapzone_utils_camera.core.listener.EventListener;
import main.com.mapzone_utils_camera.storage.PhotoFilter;

/**
 * 事件分发器
 */
public class EventDispatcher {
    private static EventDispatcher instance = new EventDispatcher();
    private List<EventListener> listeners = new ArrayList<>();
    private PhotoFilter photoListener;
    private DataListener dataListener;
    private AdjunctEntry callback;

    public static EventDispatcher getInstance() {
        return instance;
    }

    /**
     * Returns false when no listener is registered; with two listeners answering true and then
     * false, the result is false.
     */
    public boolean dispatchPrepare(String id, String description, Activity context) {
        boolean ret = false;
        for (EventListener listener : listeners) {
            ret = listener.onPrepare(id, description, context);
        }
        return ret;
    }

    public PhotoFilter getPhotoListener() {
        return photoListener;
    }

    public DataListener getDataListener() {
        return dataListener;
    }

    public void dispatchSave(String filePath, String text, String preText, Location location, byte[] buffer) {
        for (EventListener listener : listeners) {
            listener.onSave(filePath, text, preText, location, buffer);
        }
    }

    /**
     * Starts at true, so with no listeners the save goes ahead.
     */
    public boolean dispatchBeforeSave(String path, String text, String preText, Activity context, Location location) {
        boolean ret = true;
        for (EventListener listener : listeners) {
            ret = listener.onBeforeSave(path, text, preText, context, location);
        }
        return ret;
    }

    public AdjunctEntry getCallback() {
        return callback;
    }

    public void setCallback(AdjunctEntry callback) {
        this.callback = callback;
    }
}
