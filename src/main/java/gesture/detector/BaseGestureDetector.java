/*
 * Base for touch detectors that keep two pooled copies: currentEvent is the baseline the gesture
 * is measured from, and previousEvent is a copy of the latest event. onTouchEvent masks off the
 * pointer index and passes the bare action code to the subclass's handleAction. Subclasses set
 * currentEvent themselves and call updateEvents, which also reads each event's pressure at its
 * action index. reset recycles and clears both copies.
 */
package gesture.detector;

import android.content.Context;
import android.view.MotionEvent;

public abstract class BaseGestureDetector {

    protected MotionEvent currentEvent;
    protected MotionEvent previousEvent;
    protected float currentPressure;
    protected float previousPressure;

    public BaseGestureDetector(Context context) {
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        handleAction(actionCode, event);
        return true;
    }

    protected void updateEvents(MotionEvent event) {
        // With no baseline there is nothing to compare against, so the copy and both pressure
        // fields keep their old values.
        if (event == null || currentEvent == null) {
            return;
        }
        if (previousEvent != null) {
            // The old copy is recycled before being replaced, because obtained MotionEvents come
            // from a shared pool.
            previousEvent.recycle();
            previousEvent = null;
        }
        previousEvent = MotionEvent.obtain(event);

        long timeDelta = event.getEventTime() - currentEvent.getEventTime();
        currentPressure = event.getPressure(event.getActionIndex());
        previousPressure = currentEvent.getPressure(currentEvent.getActionIndex());
    }

    protected void reset() {
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        if (previousEvent != null) {
            previousEvent.recycle();
            previousEvent = null;
        }
    }

    abstract protected void handleAction(int actionCode, MotionEvent event);
}
