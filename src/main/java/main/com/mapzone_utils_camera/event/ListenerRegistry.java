/*
 * Singleton holding the set of capture listeners. getListeners returns the live set, so callers
 * register and unregister by editing it directly; duplicate registrations collapse by equality.
 */
package main.com.mapzone_utils_camera.event;

import java.util.HashSet;

/**
 * 事件注册表
 */
public class ListenerRegistry {
    private static ListenerRegistry instance = new ListenerRegistry();

    private HashSet<CaptureListener> listeners;

    private ListenerRegistry() {
        listeners = new HashSet<>();
    }

    public static ListenerRegistry getInstance() {
        return instance;
    }

    public HashSet<CaptureListener> getListeners() {
        return listeners;
    }
}
