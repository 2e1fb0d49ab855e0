/*
 * A row holding a content view that fills its width and a menu view laid out just past its right
 * edge, sliding both left together to reveal the menu. handleTouch, fed by the list, tracks a drag
 * from its down point and on release calls openMenu or closeMenu, which start a 350 ms Scroller.
 * computeScroll then applies each frame through scrollContent, which clamps the offset to the menu
 * width, moves both children and reports every step to the SwipeListener. Most methods dereference
 * the views and scrollers installed by setViews, so it has to run before the row is laid out or
 * touched.
 */
package com.draderio.mapzone.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class SwipeMenuLayout extends android.widget.LinearLayout {

    private View contentView = null;
    private View menuView = null;
    private int downX;
    private int position;
    /**
     * 0 closed or closing, 1 open or opening; it also selects which scroller computeScroll runs.
     */
    private int menuState = 0;
    /**
     * Offset at which closing began; the close scroller counts from 0 up to it.
     */
    private int closeStartX;
    private SwipeListener listener;
    private Scroller closeScroller;
    private Scroller openScroller;

    public SwipeMenuLayout(Context context) {
        this(context, null, 0);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(0xffffffff);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (menuView != null) {
            // The menu takes the width its buttons need and exactly the row's height.
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Replaces LinearLayout's own placement, so children are positioned only by layoutChildren
        // and scrollContent.
        layoutChildren();
    }

    private void layoutChildren() {
        if (contentView != null) {
            contentView.layout(0, 0, getMeasuredWidth(),
                    contentView.getMeasuredHeight());
        }
        if (menuView != null) {
            // The menu starts at the row's measured width, just outside the visible area.
            menuView.layout(getMeasuredWidth(), 0, getMeasuredWidth()
                    + menuView.getMeasuredWidth(), contentView.getMeasuredHeight());
        }
    }

    private void addChildViews() {

        LayoutParams cParam = new LayoutParams(LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(cParam);
        addView(contentView);
        if (menuView != null) {
            LayoutParams mParam = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            menuView.setLayoutParams(mParam);
            addView(menuView);
        }

    }

    public void setViews(View contentView, View menuView) {
        this.contentView = contentView;
        this.menuView = menuView;
        closeScroller = new Scroller(getContext());
        openScroller = new Scroller(getContext());
        addChildViews();
    }

    public View getContentView() {
        return contentView;
    }

    public boolean isMenuOpen() {
        return menuState == 1;
    }

    @Override
    public Object getTag() {
        // Callers asking this row for its tag get the content view's tag.
        return contentView.getTag();
    }

    @Override
    public void computeScroll() {
        // postInvalidate schedules the next frame, repeating until the scroller stops.
        if (menuState == 1) {
            if (openScroller.computeScrollOffset()) {
                scrollContent(openScroller.getCurrX());
                postInvalidate();
            }
        } else {
            if (closeScroller.computeScrollOffset()) {
                // Counts the offset down, e.g. closeStartX 300 and currX 100 give offset 200.
                scrollContent(closeStartX - closeScroller.getCurrX());
                postInvalidate();
            }
        }
    }

    public boolean isCloseFinished() {
        return closeScroller.isFinished();
    }

    public boolean isOpenFinished() {
        return openScroller.isFinished();
    }

    public void closeMenu() {

        if (listener != null)
            listener.onMenuClose(position, this);
        menuState = 0;
        // Current offset, positive when the content is shifted left.
        closeStartX = -contentView.getLeft();
        closeScroller.startScroll(0, 0, closeStartX, 0, 350);
        postInvalidate();
    }

    public void openMenu() {
        menuState = 1;
        if (listener != null)
            listener.onMenuOpen(position, this);
        // Scrolls from the current offset by a full menu width; the overshoot is clamped, e.g.
        // offset 120 with menu 300 targets 420 but stops at 300.
        openScroller.startScroll(-contentView.getLeft(), 0, getMenuWidth(), 0, 350);
        postInvalidate();
    }

    private void scrollContent(int dx) {

        if (listener != null)
            listener.onSlide(position, this);
        // Clamps the offset to 0..menu width, e.g. 400 with a 300 px menu becomes 300; content
        // then spans -300 to width-300 and the menu fills the freed right edge.
        if (dx > menuView.getWidth())
            dx = menuView.getWidth();
        if (dx < 0)
            dx = 0;

        contentView.layout(-dx, contentView.getTop(), contentView.getWidth()
                - dx, getMeasuredHeight());

        menuView.layout(contentView.getWidth() - dx, menuView.getTop(),
                contentView.getWidth() + menuView.getWidth() - dx,
                menuView.getBottom());

    }

    public boolean handleTouch(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) ev.getX();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                int dis = (int) (downX - ev.getX());

                // On an open row the drag is measured from the fully open offset, e.g. menu 300
                // and a 100 px drag right give 200.
                if (menuState == 1)
                    dis += menuView.getWidth();
                scrollContent(dis);
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                float dis = downX - ev.getX();

                // Opens past half the menu width, e.g. 200 > 150 for a 300 px menu; the release
                // distance is not offset for an open row, so it stays open only after a further
                // leftward drag.
                if (dis > menuView.getWidth() / 2) {
                    openMenu();
                } else {
                    closeMenu();

                    // false tells the caller the row ended closed.
                    return false;
                }
                return true;
            }
            default:
                return true;

        }

    }

    public interface SwipeListener {

        public void onSlide(int position, SwipeMenuLayout layout);

        public void onMenuOpen(int position, SwipeMenuLayout layout);

        public void onMenuClose(int position, SwipeMenuLayout layout);

    }

    public float getMenuLeft() {

        return menuView.getLeft();
    }

    public int getMenuWidth() {

        return menuView.getWidth();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSlideListen(SwipeListener listener) {
        this.listener = listener;
    }

    public View getMenuView() {

        return menuView;
    }

    public void relayout() {
        // Only an open row is re-placed, by laying out afresh and shifting straight to the fully
        // open offset.
        if (menuState == 1) {
            layoutChildren();
            scrollContent(getMenuWidth());
        }
    }


}
