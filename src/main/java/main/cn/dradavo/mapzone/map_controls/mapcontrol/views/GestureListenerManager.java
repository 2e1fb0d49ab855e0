/*
 * Fans one set of map gesture callbacks out to an ordered list of listeners, while itself being a
 * listener that a map view can register. Each callback walks the list from the front and stops at
 * the first listener that returns true, so an earlier listener can consume an event before later
 * ones see it. Because addListener inserts at index 0, the most recently added listener is asked
 * first. The manager itself always reports every event as handled, whether or not any listener
 * took it.
 */
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.view.MotionEvent;

import gesture.listener.MapControlListener;
import gesture.detector.DragEvent;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class GestureListenerManager implements MapControlListener {

    /**
     * Position decides priority, since index 0 is asked first; addListener keeps each listener in
     * the list at most once, by equals.
     */
    private ArrayList<MapControlListener> listeners = new ArrayList<>();

    public GestureListenerManager() {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY,
                                         MapControl control) {
        // Stops at the first listener that returns true, so listeners further back never see an
        // event that was consumed.
        for (MapControlListener l : listeners) {
            if (l.onScroll(e1, e2, distanceX, distanceY, control)) {
                break;
            }
        }
        // Returns true even when the list is empty or no listener consumed the event.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapControl control) {
        for (MapControlListener l : listeners) {
            if (l.onSingleTapConfirmed(e, control)) {
                break;
            }
        }

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e, MapControl control) {
        for (MapControlListener l : listeners) {
            if (l.onDoubleTap(e, control)) {
                break;
            }
        }

        return true;
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapControl control) {
        for (MapControlListener l : listeners) {
            if (l.onLongPress(e, control)) {
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event, MapControl control) {
        // Any exception thrown by a listener, including ConcurrentModificationException when the
        // list changes during the loop, is printed and swallowed; the listeners after it are
        // skipped for this event.
        try {
            for (MapControlListener l : listeners) {
                if (l.onSingleTapUp(event, control)) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onShowPress(MotionEvent event, MapControl control) {
        // Only ConcurrentModificationException is swallowed here, silently; any other exception
        // from a listener reaches the caller.
        try {
            for (MapControlListener l : listeners) {
                if (l.onShowPress(event, control)) {
                    break;
                }
            }
        } catch (ConcurrentModificationException e) {
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e, MapControl control) {
        for (MapControlListener l : listeners) {
            if (l.onDown(e, control)) {
                break;
            }
        }
        return true;
    }

    public void removeListener(MapControlListener listener) {
        // Removes the first equal entry; a listener that is not present leaves the list unchanged.
        listeners.remove(listener);
    }

    @Override
    public boolean onMoveEnd(DragEvent detector, MapControl control) {

        for (MapControlListener l : listeners) {
            if (l.onMoveEnd(detector, control)) {
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapControl control) {

        for (MapControlListener l : listeners) {
            if (l.onFling(e1, e2, velocityX, velocityY, control)) {
                break;
            }
        }
        return true;
    }

    public void addListener(MapControlListener listener) {

        // Adding a listener a second time is ignored and does not move it to the front.
        if (!listeners.contains(listener)) {
            // Newest first: adding A and then B gives [B, A], so B sees each event before A.
            listeners.add(0, listener);
        }
    }

    @Override
    public boolean onMoveBegin(DragEvent detector, MapControl control) {

        for (MapControlListener l : listeners) {
            if (l.onMoveBegin(detector, control)) {
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onMove(DragEvent detector, MapControl control) {

        for (MapControlListener l : listeners) {
            if (l.onMove(detector, control)) {
                break;
            }
        }
        return true;
    }

}
