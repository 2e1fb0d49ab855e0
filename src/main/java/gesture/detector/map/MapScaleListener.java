/*
 * Feeds ScaleGestureDetector pinches to the map as zoom steps. onScaleBegin resets both factors to
 * 1. Each onScale divides the previous span by the current span and, if the map allows touch
 * scroll or scale, zooms around the pinch focus by that factor. onScaleEnd refreshes the map
 * cache.
 */
package gesture.detector.map;

import android.graphics.PointF;
import android.view.ScaleGestureDetector;

import com.calvira.dradavo.util.MzLog;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class MapScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    private float totalScale;
    private MapControl mapControl;
    private float scaleFactor;

    public MapScaleListener(MapControl mapControl1) {
        mapControl = mapControl1;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        try {
            // This is the inverse of the span growth: spreading from 200 to 250 px gives 0.8, and
            // pinching from 250 to 200 gives 1.25.
            scaleFactor = detector.getPreviousSpan() / detector.getCurrentSpan();
            // Product of the steps since onScaleBegin; for example, 0.8 then 0.8 gives 0.64.
            totalScale *= scaleFactor;
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            PointF focus = new PointF(focusX, focusY);
            if(mapControl.getCanTouchScrollOrScale()){
                MzLog.logDebug("缩放执行中");
                mapControl.zoomAt(focus, scaleFactor);
            }

        } catch (Exception e) {

        }
        // Returning true tells ScaleGestureDetector the step was used, so the next previous span
        // is measured from this event.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        MzLog.logDebug("开始执行缩放");
        totalScale = 1.0f;
        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();
        scaleFactor = 1.0f;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mapControl.getGeoMap().updateCacheAndRefresh();
    }
}
