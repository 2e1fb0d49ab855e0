/*
 * Extends ListView so that, once its adapter supplies swipe menu items, a horizontal drag on a row
 * slides that row's SwipeMenuLayout to reveal its menu, while vertical drags still scroll the
 * list. onInterceptTouchEvent records the down point and picks the row under the finger, closing a
 * menu left open on another row. onTouchEvent then classifies the drag and forwards moves and the
 * release to that row's handleTouch. Both handlers share the touched row, its layout and the
 * gesture mode across one gesture and into the next, and they print any exception and fall back to
 * ListView's own handling.
 */
package com.draderio.mapzone.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class SlideListView extends ListView {
    /**
     * Pixel thresholds a drag must pass to count as horizontal or vertical; they are static, so
     * all instances share the values the latest constructor computed.
     */
    private static int horizontalSlop;
    private static int verticalSlop;
    private float downX;
    private float downY;
    /**
     * Row layout the current gesture drives; it is kept after a release while its menu stays open,
     * so the next down can close it or keep sliding it.
     */
    private SwipeMenuLayout activeSlideView = null;
    /**
     * Adapter position under the last down, or -1 when no row was hit or the row's menu ended
     * closed on release.
     */
    private int touchedPosition = -1;
    /**
     * 0 while the gesture is undecided, 1 once it is a row swipe that the list consumes and
     * forwards, 2 once it is a vertical scroll or began outside any row.
     */
    private int touchMode;
    private boolean swipeEnabled = false;
    private boolean wrapContent = false;

    static {
        verticalSlop = 5;
        horizontalSlop = 3;
    }

    public SlideListView(final Context context) {
        this(context, null, 0);
    }

    public SlideListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.initSlop();
    }

    private void initSlop() {
        // Converts 3 dp to whole pixels, e.g. 6 px at density 2.0, and uses the same value for
        // both directions.
        SlideListView.horizontalSlop = (int) (3.0f * getResources().getDisplayMetrics().density);
        SlideListView.verticalSlop = SlideListView.horizontalSlop;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        try {
            if (!this.swipeEnabled) {
                return super.onInterceptTouchEvent(ev);
            } else {
                // getAction is compared raw, so a multi-touch pointer
                // action with index bits never matches here.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    // Saved before being overwritten so a second touch on the row whose menu is
                    // already open can be recognised.
                    final int oldPosition = this.touchedPosition;
                    this.downX = ev.getX();
                    this.downY = ev.getY();
                    this.touchMode = 0;
                    this.touchedPosition = this.pointToPosition((int) ev.getX(), (int) ev.getY());
                    // Nothing under the finger: the gesture is marked non-swipe so later moves are
                    // left to the list.
                    if (this.touchedPosition == -1) {
                        this.touchMode = 2;
                        return super.onInterceptTouchEvent(ev);
                    }
                    // Second touch on the open row: the gesture counts as a swipe from the open
                    // state, and it is intercepted only left of the menu so touches on the menu
                    // buttons still reach them as clicks.
                    if (this.touchedPosition == oldPosition && this.activeSlideView != null && this.activeSlideView.isMenuOpen()) {
                        this.touchMode = 1;
                        this.activeSlideView.handleTouch(ev);
                        if (ev.getX() < this.activeSlideView.getMenuLeft()) {
                            return true;
                        }
                        return super.onInterceptTouchEvent(ev);
                    }
                    // A different row was touched, so the menu open elsewhere is closed before
                    // switching rows.
                    if (this.activeSlideView != null && this.activeSlideView.isMenuOpen()) {
                        this.activeSlideView.closeMenu();
                        this.activeSlideView = null;
                    }
                    // getChildAt takes an index among visible children, hence the offset by the
                    // first visible position.
                    View listItem = this.getChildAt(this.touchedPosition - this.getFirstVisiblePosition());
                    if (listItem != null && listItem instanceof SwipeMenuLayout) {
                        this.activeSlideView = (SwipeMenuLayout) listItem;
                    }
                    if (this.activeSlideView != null) {
                        this.activeSlideView.handleTouch(ev);
                    }
                } else {
                    // Once horizontal motion passes the slop and exceeds
                    // vertical motion, the list takes the gesture away from its children.
                    if (ev.getAction() == MotionEvent.ACTION_MOVE && this.touchMode == 0) {
                        final float dy = Math.abs(ev.getY() - this.downY);
                        final float dx = Math.abs(ev.getX() - this.downX);
                        if (dx > SlideListView.horizontalSlop && dx > dy) {
                            this.touchMode = 1;
                            return true;
                        }
                    }
                }
                return super.onInterceptTouchEvent(ev);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            if (wrapContent) {
                // With an AT_MOST bound this large, ListView sizes itself to the total height of
                // its rows rather than to the height the parent offered.
                int expandSpec = MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST);
                super.onMeasure(widthMeasureSpec, expandSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        try {
            if (!this.swipeEnabled) {
                return super.onTouchEvent(ev);
            }
            final int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // End of a swipe: the row decides open or close, and the row is forgotten only
                    // if its menu ended closed.
                    if (this.touchMode == 1) {
                        if (this.activeSlideView != null) {
                            this.activeSlideView.handleTouch(ev);
                            if (!this.activeSlideView.isMenuOpen()) {
                                this.touchedPosition = -1;
                                this.activeSlideView = null;
                            }
                        }
                        // Rewritten as ACTION_CANCEL (value 3) so ListView drops its pressed state
                        // and fires no item click for a gesture that was a swipe.
                        ev.setAction(3);
                        super.onTouchEvent(ev);
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (this.touchMode == 1) {
                        if (this.activeSlideView != null) {
                            this.activeSlideView.handleTouch(ev);
                        }
                        // Swipe moves are consumed so the list does not scroll while the row
                        // slides.
                        return true;
                    }
                    if (this.touchMode != 0) {
                        break;
                    }
                    final float dy = Math.abs(ev.getY() - this.downY);
                    final float dx = Math.abs(ev.getX() - this.downX);
                    // The vertical test runs first, so a diagonal drag with dy > dx scrolls; e.g.
                    // dx 4, dy 10 at slop 6 gives mode 2.
                    if (dy > SlideListView.verticalSlop && dy > dx) {
                        this.touchMode = 2;
                        break;
                    }
                    if (dx > SlideListView.horizontalSlop && dx > dy) {
                        this.touchMode = 1;
                        break;
                    }
                    break;
                }
            }
            return super.onTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onTouchEvent(ev);
    }

    public void setWrapContent(boolean wc) {
        this.wrapContent = wc;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        try {
            // Swiping is enabled only when the menu list is non-empty; an adapter of any other
            // type leaves the flag unchanged.
            if (adapter instanceof SwipeMenuAdapter) {
                ArrayList<SwipeMenuItem> items = ((SwipeMenuAdapter) adapter).getMenuItems();
                if (items != null && items.size() > 0) {
                    swipeEnabled = true;
                } else {
                    swipeEnabled = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.setAdapter(adapter);
    }
}
