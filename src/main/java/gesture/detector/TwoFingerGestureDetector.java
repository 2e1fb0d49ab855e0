/*
 * Two-pointer detector that passes each move on to a listener without computing a measure of its
 * own. On ACTION_MOVE it refreshes the events through updateEvents. While pressure stays above two
 * thirds of the baseline's, onTwoFingerMove decides whether the move replaces the baseline.
 * POINTER_UP and CANCEL call onTwoFingerEnd while started is false, then reset both stored events.
 */
package gesture.detector;

import android.content.Context;
import android.view.MotionEvent;

public class TwoFingerGestureDetector extends TwoPointerGestureDetector {

    private final OnTwoFingerGestureListener listener;
    private boolean started;

    public interface OnTwoFingerGestureListener {

        boolean onTwoFingerMove(TwoFingerGestureDetector detector);

        void onTwoFingerEnd(TwoFingerGestureDetector detector);
    }


    public TwoFingerGestureDetector(Context context,
            OnTwoFingerGestureListener listener) {
        super(context);
        this.listener = listener;
    }


    protected void handleAction(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_UP:
                // The events are refreshed before the end callback, so the listener sees the
                // lifting event's positions.
                updateEvents(event);
                if (!started) {
                    listener.onTwoFingerEnd(this);
                }
                reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!started) {
                    listener.onTwoFingerEnd(this);
                }
                reset();
                break;
            case MotionEvent.ACTION_MOVE:
                updateEvents(event);
                if (currentPressure / previousPressure > 0.67F) {
                    if (listener.onTwoFingerMove(this)) {
                        // The old baseline is recycled before a copy of the new event is obtained,
                        // because the detector owns these pooled events.
                        currentEvent.recycle();
                        currentEvent = MotionEvent.obtain(event);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void reset() {
        super.reset();
        started = false;
    }

}
