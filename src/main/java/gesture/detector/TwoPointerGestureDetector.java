/*
 * Base for detectors that work with two pointers. After the shared pressure update, updateEvents
 * reads the coordinates of pointers 0 and 1 from both the baseline and the new event, so both
 * events must carry at least two pointers.
 */
package gesture.detector;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 两点触控手势检测的基类
 */

public abstract class TwoPointerGestureDetector extends BaseGestureDetector {

    public TwoPointerGestureDetector(Context context) {
        super(context);
        // Fetches the device's ViewConfiguration and reads its scaled edge slop.
        ViewConfiguration config = ViewConfiguration.get(context);
        config.getScaledEdgeSlop();
    }

    @Override
    protected void updateEvents(MotionEvent event) {
        super.updateEvents(event);
        float previousPrimX = currentEvent.getX(0);
        float previousPrimY = currentEvent.getY(0);
        float previousSecX = currentEvent.getX(1);
        float previousSecY = currentEvent.getY(1);
        float currPrimX = event.getX(0);
        float currPrimY = event.getY(0);
        float currSecX = event.getX(1);
        float currSecY = event.getY(1);

    }
}
