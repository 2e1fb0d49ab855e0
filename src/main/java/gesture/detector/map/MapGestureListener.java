/*
 * Adapts Android GestureDetector callbacks to the MapControl's gesture listener manager, adding a
 * few map actions of its own. Each callback passes the event along with the MapControl, and all
 * but onSingleTapConfirmed swallow any exception, so a failing handler does not stop the detector.
 * onDown clears MapControl.enabled. onFling sets it back to true only when no overlay is active
 * and the manager declines the fling. A double tap with no current tool passes the tapped point to
 * panMap.
 */
package gesture.detector.map;

import android.graphics.PointF;
import android.view.MotionEvent;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class MapGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {

    private final MapControl mapControl;

    public MapGestureListener(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        try {
            if (mapControl.getCurrentTool() == null) {
                PointF point = new PointF(e.getX(), e.getY());
                mapControl.panMap(point);
            }
            mapControl.getGestureListenerManager().onDoubleTap(e, mapControl);
        } catch (Exception e1) {

        }

        // Returns true even after a failure, so the double tap always counts as consumed.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        try {
            if (mapControl.enabled) {
                mapControl.enabled = false;
            }
            mapControl.getGestureListenerManager().onDown(e, mapControl);
        } catch (Exception e2) {

        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            if (!(mapControl.isOverlayActive())
                    && !(mapControl.getGestureListenerManager().onFling(e1, e2, velocityX, velocityY, mapControl))) {
                mapControl.enabled = true;
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        try {
            mapControl.getGestureListenerManager().onLongPress(e, mapControl);
        } catch (Exception ignored) {
        }
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        try {
            // 交给手势监听管理器处理
            if (mapControl.getGestureListenerManager().onScroll(e1, e2, distanceX, distanceY, mapControl)) {
                return true;
            }
        } catch (Exception e3) {
        }

        // Reached when the manager declines the scroll or throws; false leaves the scroll
        // unconsumed.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        try {
            mapControl.getGestureListenerManager().onShowPress(e, mapControl);
        } catch (Exception e4) {
        }
    }



    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Not wrapped like the others, so an exception from the manager reaches the caller.
        return mapControl.getGestureListenerManager().onSingleTapConfirmed(e, mapControl);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        try {
            return mapControl.getGestureListenerManager().onSingleTapUp(event, this.mapControl);

        } catch (Exception e) {
        }
        // Reached only after an exception, and the tap is then reported as consumed.
        return true;
    }

}
