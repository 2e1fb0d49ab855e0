package gesture.listener;

import android.view.MotionEvent;

import gesture.detector.DragEvent;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Gesture callbacks forwarded together with the MapControl that received the touch. How the caller
 * uses the boolean result differs per callback.
 */
public interface MapControlListener {

    /**
     * 单击事件
     *
     * @param event      手势事件（MotionEvent）
     * @param mapControl 当前使用的MapControl对象
     */
    boolean onSingleTapUp(MotionEvent event, MapControl mapControl);

    /**
     * 长按事件
     *
     * @param event      手势事件（MotionEvent）
     * @param mapControl 当前使用的MapControl对象
     */
    boolean onLongPress(MotionEvent event, MapControl mapControl);

    /**
     * 双击事件
     *
     * @param event      手势事件（MotionEvent）
     * @param mapControl 当前使用的MapControl对象
     */
    boolean onDoubleTap(MotionEvent event, MapControl mapControl);

    /**
     * 滑动事件
     *
     * @param e1         手势事件（MotionEvent）
     * @param e2         手势事件（MotionEvent）
     * @param velocityX  滑动在X轴的速度
     * @param velocityY  滑动在Y轴的速度
     * @param mapControl 当前使用的MapControl对象
     */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapControl mapControl);

    /**
     * 滚动事件
     *
     * @param e1         手势事件（MotionEvent）
     * @param e2         手势事件（MotionEvent）
     * @param distanceX  X轴的滚动距离
     * @param distanceY  Y轴的滚动距离
     * @param mapControl 当前使用的MapControl对象
     */
    boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapControl mapControl);

    /**
     * 手势按下事件
     *
     * @param event      手势事件（MotionEvent）
     * @param mapControl 当前使用的MapControl对象
     */
    boolean onDown(MotionEvent event, MapControl mapControl);

    /**
     * Called after a press that has not yet moved or been released. MapGestureListener ignores the
     * result.
     */
    boolean onShowPress(MotionEvent event, MapControl mapControl);

    /**
     * Called only once a tap is known not to start a double tap. MapGestureListener hands the
     * result straight back to GestureDetector.
     */
    boolean onSingleTapConfirmed(MotionEvent event, MapControl mapControl);

    /**
     * 拖动事件开始事件
     *
     * @param detector   拖动手势（DragEvent）
     * @param mapControl 当前使用的MapControl对象
     */
    boolean onMoveBegin(DragEvent detector, MapControl mapControl);

    /**
     * 拖动事件
     *
     * @param detector   拖动手势（DragEvent）
     * @param mapControl 当前使用的MapControl对象
     */
    boolean onMove(DragEvent detector, MapControl mapControl);

    /**
     * 拖动事件结束事件
     *
     * @param detector   拖动手势（DragEvent）
     * @param mapControl 当前使用的MapControl对象
     */
    boolean onMoveEnd(DragEvent detector, MapControl mapControl);
}
