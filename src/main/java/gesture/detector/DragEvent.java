/*
 * Drag detector that tracks the mean position of all pointers and accumulates how far it has
 * moved. ACTION_DOWN stores the event as the baseline and calls onMoveBegin. Each ACTION_MOVE adds
 * the focus shift from the baseline to totalDelta; if the listener's onMove accepts it, that move
 * becomes the new baseline, so the next shift is measured from there. ACTION_UP, when the listener
 * reports moving, and ACTION_CANCEL both call onMoveEnd and reset. Listeners read the running
 * totals and take differences themselves.
 */
package gesture.detector;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class DragEvent extends BaseGestureDetector {

    private static final PointF ZERO = new PointF();
    private PointF focus;
    private PointF previousFocus;
    /**
     * totalDelta is never cleared, so it carries over from one gesture to the next; listeners
     * record its value at onMoveBegin and work from that.
     */
    private PointF totalDelta = new PointF();
    private PointF delta = new PointF();

    public interface OnMoveGestureListener {
        boolean onMoveBegin(DragEvent detector);

        boolean onMove(DragEvent detector);

        void onMoveEnd(DragEvent detector);

        boolean isMoving();
    }

    private final OnMoveGestureListener listener;

    public DragEvent(Context context, OnMoveGestureListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Example: pointers at (100,200) and (300,400) give a focus of (200,300).
     */
    private PointF computeFocus(MotionEvent event) {
        int count = event.getPointerCount();
        float totalX = 0.0f;
        float totalY = 0.0f;

        for (int ptrIdx = 0; ptrIdx < count; ptrIdx++) {
            totalX += event.getX(ptrIdx);
            totalY += event.getY(ptrIdx);
        }
        return new PointF(totalX / count, totalY / count);
    }

    @Override
    protected void handleAction(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                // Drops events left over from an earlier gesture before the new baseline is
                // stored.
                reset();
                currentEvent = MotionEvent.obtain(event);
                // Here the event and the baseline are the same, so the delta is zero and only
                // focus gets set.
                updateEvents(event);
                listener.onMoveBegin(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                listener.onMoveEnd(this);
                reset();
                break;
            case MotionEvent.ACTION_UP:
                // The drag ends only if the listener says it is moving; otherwise the stored
                // events stay held until the next DOWN resets them.
                if (listener.isMoving()) {
                    listener.onMoveEnd(this);
                    reset();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                updateEvents(event);
                // A move counts only while pressure stays above about two thirds of the
                // baseline's; for example, 0.5 / 0.8 = 0.625 is rejected.
                if (currentPressure / previousPressure > 0.67F) {
                    if (listener.onMove(this) && currentEvent != null) {
                        currentEvent.recycle();
                        currentEvent = MotionEvent.obtain(event);
                    }
                } else {
                    // For a rejected move, the delta that updateEvents just added is taken back
                    // out, so totalDelta is left as it was.
                    totalDelta.x -= delta.x;
                    totalDelta.y -= delta.y;
                }
                break;
        }
    }

    @Override
    protected void updateEvents(MotionEvent event) {
        super.updateEvents(event);
        if (event == null || currentEvent == null) {
            return;
        }

        focus = computeFocus(event);
        previousFocus = computeFocus(currentEvent);
        // When a finger is added or lifted, the pointer count changes and the mean jumps, so that
        // step adds a zero delta.
        boolean skipThisMoveEvent = (currentEvent.getPointerCount() != event.getPointerCount());
        // Example: a focus of (210,300) against a baseline focus of (200,300) gives a delta of
        // (10,0).
        delta = skipThisMoveEvent ? ZERO :
                new PointF(focus.x - previousFocus.x, focus.y - previousFocus.y);
        totalDelta.x += delta.x;
        totalDelta.y += delta.y;
    }

    public PointF getFocus() {
        return focus;
    }

    public float getTotalDeltaY() {
        return totalDelta.y;
    }

    public float getTotalDeltaX() {
        return totalDelta.x;
    }
}
