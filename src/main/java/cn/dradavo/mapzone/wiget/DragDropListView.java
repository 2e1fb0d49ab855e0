/*
 * ListView that starts a drag when a press lands on a row's handle view. It draws a translucent
 * snapshot of the row following the finger. On release it reports the start and drop positions to
 * the adapter through ListItemListener. onInterceptTouchEvent starts the drag, onTouchEvent tracks
 * it, and stopDrag resets the shared drag fields.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可拖拽排序的列表：按住行内拖拽手柄（id 由适配器的 getViewType() 给出）拖动，松开时把
 * 起止位置交给适配器的 onItemClickAt(列表, 行, 起始位置, 目标位置, 行id)，由适配器完成排序。
 */
public class DragDropListView extends ListView {

    /**
     * Null when the adapter does not implement ListItemListener. Dragging is then disabled.
     */
    private ListItemListener dragListener;
    /**
     * INVALID_POSITION means no drag is active. onTouchEvent uses it to choose between dragging
     * and normal list handling.
     */
    private int dragPosition = INVALID_POSITION;
    /**
     * Row being dragged, passed to the listener on drop.
     */
    private View dragView;
    /**
     * Snapshot of the row drawn over the list while dragging. It is null if the row had no size.
     */
    private Bitmap dragBitmap;
    /**
     * Distance from the row top to the press point. It keeps the snapshot at the same spot under
     * the finger.
     */
    private float dragOffsetY;
    private float touchY;
    /**
     * Alpha 180 of 255 makes the snapshot partly transparent.
     */
    private final Paint dragPaint = new Paint();
    /**
     * Reused for every hit test, to avoid allocating on each press.
     */
    private final Rect handleRect = new Rect();

    public DragDropListView(Context context) {
        super(context);
        dragPaint.setAlpha(180);
    }

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(180);
    }

    /**
     * 适配器同时实现 ListItemListener 时才支持拖拽
     */
    public void setDragDropAdapter(ListAdapter adapter) {
        setAdapter(adapter);
        // Reset to null for plain adapters, so an earlier listener never stays attached.
        dragListener = adapter instanceof ListItemListener ? (ListItemListener) adapter : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a press can start a drag. Later events go to onTouchEvent.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && dragListener != null) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                // Child indexes count from the first visible row, not from the adapter start.
                View row = getChildAt(position - getFirstVisiblePosition());
                View handle = row.findViewById(dragListener.getViewType());
                if (handle != null && handle.getVisibility() == VISIBLE) {
                    // getHitRect is in the handle parent's coordinates. offsetToRow shifts it into
                    // row coordinates, and the touch is shifted the same way before the test.
                    handle.getHitRect(handleRect);
                    offsetToRow(handle, row, handleRect);
                    if (handleRect.contains(x - row.getLeft(), y - row.getTop())) {
                        startDrag(position, row, y);
                        // Returning true takes the gesture from the children, so the following
                        // events go to onTouchEvent.
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 手柄可能嵌套在行内的布局中，把它的区域换算到行的坐标
     */
    private void offsetToRow(View handle, View row, Rect rect) {
        // Adds each ancestor's left and top until the row is reached. Example: a handle hit rect
        // at x 10 inside a layout at x 200 ends at x 210.
        View parent = (View) handle.getParent();
        while (parent != null && parent != row) {
            rect.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
    }

    private void startDrag(int position, View row, int y) {
        dragPosition = position;
        dragView = row;
        // Example: row top 300 and press at 330 give an offset of 30. A later touch at 500 draws
        // the snapshot top at 470.
        dragOffsetY = y - row.getTop();
        touchY = y;
        // createBitmap needs positive sizes. A zero-size row drags without a floating image.
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(dragBitmap));
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                touchY = ev.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int target = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (target == INVALID_POSITION) {
                    // 拖到列表空白处时放到最后一项
                    target = ev.getY() < 0 ? getFirstVisiblePosition() : getCount() - 1;
                }
                // Copied before stopDrag clears the fields.
                int from = dragPosition;
                View view = dragView;
                stopDrag();
                // A drop on the start row is not reported. On an empty list getCount() - 1 is -1,
                // and the >= 0 test skips it.
                if (target != from && target >= 0) {
                    // The id is read at the start position, before the adapter reorders.
                    dragListener.onItemClickAt(this, view, from, target, getItemIdAtPosition(from));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        // While dragging, every event is consumed, so the list does not scroll or click.
        return true;
    }

    private void stopDrag() {
        dragPosition = INVALID_POSITION;
        dragView = null;
        if (dragBitmap != null) {
            // Frees the snapshot's pixel memory at once rather than waiting for collection.
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            // Drawn after the children so the snapshot sits on top, aligned to the left edge.
            canvas.drawBitmap(dragBitmap, 0, touchY - dragOffsetY, dragPaint);
        }
    }
}
