/*
 * Listener for TwoFingerGestureDetector that takes no action: onTwoFingerMove returns false, so
 * the detector never replaces its baseline event, and onTwoFingerEnd does nothing.
 */
package gesture.detector.map;

import gesture.detector.TwoFingerGestureDetector;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class MapTwoFingerListener implements TwoFingerGestureDetector.OnTwoFingerGestureListener {

    public MapTwoFingerListener(MapControl mapControl) {

    }

    @Override
    public boolean onTwoFingerMove(TwoFingerGestureDetector detector) {
        return false;

    }

    @Override
    public void onTwoFingerEnd(TwoFingerGestureDetector detector) {

    }
}
