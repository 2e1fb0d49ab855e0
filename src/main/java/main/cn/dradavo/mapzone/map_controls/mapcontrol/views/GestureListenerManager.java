package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.view.MotionEvent;

import gis.map.core.sdk.lib.control.listener.MapControlListener;
import gis.map.core.sdk.lib.control.gesture.TouchDispatcher;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * Listeners are added at the front, so the newest one is asked first. Dispatch stops at the first
 * listener that returns true.
 */
public class GestureListenerManager {

    private ArrayList<MapControlListener> listeners = new ArrayList<>();

    public GestureListenerManager() {

    }

    /**
     * Always returns true whether or not any listener consumed the event.
     */
    public boolean dispatchMapMoveScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY,
                                         MapControl control) {
        for (MapControlListener l : listeners) {
            if (l.onScroll(e1, e2, distanceX, distanceY, control)) {
                break;
            }
        }
        return true;
    }

    public boolean dispatchSingleTap(MotionEvent e, MapControl control) {
        for (MapControlListener l : listeners) {
            if (l.onSingleTap(e, control)) {
                break;
            }
        }

        return true;
    }

    public boolean dispatchDoubleTap(MotionEvent e, MapControl control) {
        for (MapControlListener l : listeners) {
            if (l.onDoubleTap(e, control)) {
                break;
            }
        }

        return true;
    }

    public void dispatchLongPress(MotionEvent e, MapControl control) {
        for (MapControlListener l : listeners) {
            if (l.onLongPress(e, control)) {
                break;
            }
        }
    }

    public boolean dispatchTouchEnd(MotionEvent event, MapControl control) {
        try {
            for (MapControlListener l : listeners) {
                if (l.onTouchUp(event, control)) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A listener list changed during iteration aborts this move dispatch silently, since ArrayList
     * iterators are fail-fast.
     */
    public boolean dispatchTouchMove(MotionEvent event, MapControl control) {
        try {
            for (MapControlListener l : listeners) {
                if (l.onTouchMove(event, control)) {
                    break;
                }
            }
        } catch (ConcurrentModificationException e) {
        }
        return true;
    }

    public boolean dispatchTouchDown(MotionEvent e, MapControl control) {
        for (MapControlListener l : listeners) {
            if (l.onTouchDown(e, control)) {
                break;
            }
        }
        return true;
    }

    public void removeListener(MapControlListener paramMapEventListener) {
        listeners.remove(paramMapEventListener);
    }

    public void dispatchMapMoveEnd(TouchDispatcher paramRockerMap, MapControl paramMapControl) {

        for (MapControlListener l : listeners) {
            if (l.onMapMoveEnd(paramRockerMap, paramMapControl)) {
                break;
            }
        }

    }

    public boolean dispatchFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapControl control) {

        for (MapControlListener l : listeners) {
            if (l.onFling(e1, e2, velocityX, velocityY, control)) {
                break;
            }
        }
        return true;
    }

    /**
     * Duplicates are ignored, and a re-added listener keeps its original position.
     */
    public void addListener(MapControlListener paramMapEventListener) {

        if (!listeners.contains(paramMapEventListener)) {
            listeners.add(0, paramMapEventListener);
        }
    }

    public void dispatchMapMoveStart(TouchDispatcher paramRockerMap, MapControl paramMapControl) {

        for (MapControlListener l : listeners) {
            if (l.onMapMoveStart(paramRockerMap, paramMapControl)) {
                break;
            }
        }

    }

    public void dispatchMapMove(TouchDispatcher control, MapControl paramMapControl) {

        for (MapControlListener l : listeners) {
            if (l.onMapMove(control, paramMapControl)) {
                break;
            }
        }
    }

}
