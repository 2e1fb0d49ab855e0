/*
 * Listener for ShoveGestureDetector that takes no action: onShoveMove returns false, so the
 * detector keeps its baseline, and onShoveEnd does nothing.
 */
package gesture.detector.map;

import gesture.detector.ShoveGestureDetector;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class MapShoveListener implements ShoveGestureDetector.OnShoveGestureListener {
    public MapShoveListener(MapControl mapControl) {

    }

    @Override
    public boolean onShoveMove(ShoveGestureDetector detector) {
        return false;
    }

    @Override
    public void onShoveEnd(ShoveGestureDetector detector) {

    }
}
