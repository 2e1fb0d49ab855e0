/*
 * Turns DragEvent drags into map panning. onMoveBegin records the detector's running total as both
 * the start and the last position. Each onMove pans by the change since the previous call and
 * stores the new total, so panning is incremental although DragEvent reports cumulative totals.
 * onMoveEnd marks the gesture as ended and refreshes the map cache only when the drag went farther
 * than a tolerance. The manager is notified at every stage.
 */
package gesture.detector.map;

import android.util.Log;

import app.render.overlay.SymbolStyles;

import gesture.detector.DragEvent;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class MapMoveListener implements DragEvent.OnMoveGestureListener {
    private float lastX, lastY;
    private boolean moving;
    MapControl mapControl;
    private float startX, startY; // 记录起始位置
    private float tolerance; // 滑动容差阈值
    private float currentX;
    private float currentY;

    /**
     * Gates only the panning in onMove; begin, end and manager notifications still run.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean enabled = true;

    public MapMoveListener(MapControl mapControl1) {
        mapControl = mapControl1;
    }


    @Override
    public void onMoveEnd(DragEvent detector) {
        try {
            // Cleared first, so isMoving reports false even if a later step throws.
            moving = false;
            currentX = detector.getTotalDeltaX();
            currentY = detector.getTotalDeltaY();
            float dx = Math.abs(currentX - startX);
            float dy = Math.abs(currentY - startY);
            mapControl.getGestureListenerManager().onMoveEnd(detector, mapControl);
            mapControl.getGeoMap().setGestureEnded(true);
            // Example: a start total of (0,0) and an end total of (6,8) give a distance of 10 px.
            // The refresh runs if the tolerance is below 10 and the map allows touch scroll or
            // scale.
            if (mapControl.getCanTouchScrollOrScale() && Math.sqrt(dx * dx + dy * dy) > getTolerance()) {
                Log.v("MZStabilityTag", "滑动地图结束 开始执行更新缓存并刷新");
                mapControl.getGeoMap().updateCacheAndRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onMoveBegin(DragEvent detector) {
        try {
            Log.v("MZStabilityTag", "滑动地图开始");
            moving = true;
            lastX = detector.getTotalDeltaX();
            lastY = detector.getTotalDeltaY();
            startX = lastX; // 记录起始位置
            startY = lastY;
            mapControl.getGestureListenerManager().onMoveBegin(detector, this.mapControl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onMove(DragEvent detector) {
        float totalX = detector.getTotalDeltaX();
        float totalY = detector.getTotalDeltaY();
        mapControl.getGestureListenerManager().onMove(detector, mapControl);
        // lastX and lastY advance even when panning is off, so turning it back on does not jump by
        // the movement made in between.
        if (enabled && mapControl.getCanTouchScrollOrScale()) {
            mapControl.panByPixels(totalX - lastX, totalY - lastY);
        }
        lastX = totalX;
        lastY = totalY;
        return true;
    }

    @Override
    public boolean isMoving() {
        return moving;
    }

    public float getTolerance() {
        // Computed on first use and cached; a result of exactly zero would be computed again on
        // each call.
        if (tolerance == 0) { // 计算tolerance值
            tolerance = SymbolStyles.toPixels(5, 0.0F);
        }
        return tolerance;
    }
}
