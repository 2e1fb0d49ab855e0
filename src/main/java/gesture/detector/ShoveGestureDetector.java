/*
 * Two-pointer detector that measures vertical movement of the midpoint between pointers 0 and 1.
 * Each ACTION_MOVE compares that midpoint's Y in the new event with the one in currentEvent. When
 * pressure holds and the shift exceeds half a pixel, the listener's onShoveMove decides whether
 * the move becomes the new baseline. POINTER_UP and CANCEL call onShoveEnd while started is false,
 * then reset.
 */
package gesture.detector;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 两指上下滑动手势检测
 */
public class ShoveGestureDetector extends TwoPointerGestureDetector {

    private final OnShoveGestureListener listener;
    private float previousY;
    private float currentY;
    private boolean started;

    public interface OnShoveGestureListener {

        boolean onShoveMove(ShoveGestureDetector detector);

        void onShoveEnd(ShoveGestureDetector detector);
    }

    public ShoveGestureDetector(Context context, OnShoveGestureListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void handleAction(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_UP:
                updateEvents(event);

                if (!started) {
                    listener.onShoveEnd(this);
                }
                reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!started) {
                    listener.onShoveEnd(this);
                }
                reset();
                break;
            case MotionEvent.ACTION_MOVE:
                updateEvents(event);
                if (currentPressure / previousPressure > 0.67F) {
                    // Shifts of 0.5 px or less skip the listener and keep the baseline, so small
                    // steps add up. For example, three 0.2 px steps reach 0.6 and then fire.
                    if (Math.abs(getShoveDelta()) > 0.5 && listener.onShoveMove(this)) {
                        currentEvent.recycle();
                        currentEvent = MotionEvent.obtain(event);
                    }
                }
                break;
        }
    }

    @Override
    protected void updateEvents(MotionEvent event) {
        super.updateEvents(event);

        // Example: pointer Y values of 100 and 140 give a midpoint of 120.
        previousY = (currentEvent.getY(0) + currentEvent.getY(1)) / 2;
        currentY = (event.getY(0) + event.getY(1)) / 2;
    }

    public float getShoveDelta() {
        // Positive when the fingers moved down, since screen Y grows downward.
        return currentY - previousY;
    }

    @Override
    protected void reset() {
        super.reset();
        // After a reset, getShoveDelta returns 0 until the next update.
        started = false;
        previousY = 0;
        currentY = 0;
    }

}
