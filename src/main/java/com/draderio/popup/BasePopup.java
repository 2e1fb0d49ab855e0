/*
 * Wraps an Android PopupWindow around a content view that must be set, through setContentView or
 * setContentViewLayout, before showAt is called. Setting the content measures it at its natural
 * size and resets the window to wrap-content or match-parent size. showAt then runs prepareWindow,
 * which installs a background and turns on focus and touch flags, and only then puts the window on
 * screen. A touch interceptor fixed at construction decides whether taps outside the popup are
 * consumed by it or passed on.
 */
package com.draderio.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {
	protected Context context;
    protected View contentView;
    protected PopupWindow popupWindow;
    protected Drawable background = null;
    private boolean outsideTouchPassThrough = true;
    private boolean fullScreen = false;

    public BasePopup(Context context, boolean outsideTouchPassThrough) {
        this.context = context;
        this.popupWindow = new PopupWindow(context);
        this.outsideTouchPassThrough = outsideTouchPassThrough;
        this.popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int w = v.getWidth();
                int h = v.getHeight();
                float x = event.getX();
                float y = event.getY();
                // Event coordinates are local to the popup's view, so a tap at x = -5 or beyond
                // the width counts as outside.
                boolean touchOutside = x < 0 || x > w || y < 0 || y > h;
                // Outside taps are consumed only when pass-through was turned off; inside taps
                // always return false so the popup's own views still receive them.
                return touchOutside ? !BasePopup.this.outsideTouchPassThrough : false;
            }
        });
        // The soft keyboard does not resize or pan the popup.
        this.popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    public void setPopupHeight(int pxHeight) {
        this.popupWindow.setHeight(pxHeight);
    }

    /**
     * Throws if no content view has been set, so callers must set one before showing; otherwise a
     * non-null background is always installed, an empty BitmapDrawable when none was given.
     */
    protected void prepareWindow() {
        if (this.contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        } else {
            if (this.background == null) {
                this.popupWindow.setBackgroundDrawable(new BitmapDrawable(this.context.getResources()));
            } else {
                this.popupWindow.setBackgroundDrawable(this.background);
            }

            this.popupWindow.setFocusable(true);
            this.popupWindow.setOutsideTouchable(true);
            this.popupWindow.setTouchable(true);
        }
    }

    /**
     * Guarded by isShowing, so calling this when the popup is hidden, or twice, does nothing.
     */
    public void dismiss() {
        if (this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }

    }

    public View getContentView() {
        return this.contentView;
    }

    public void showAt(View parent, int gravity, int x, int y) {
        this.prepareWindow();
        this.popupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void setContentViewLayout(int layoutId) {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
        // Inflated with no parent, so the root element's layout parameters from the XML are not
        // applied.
        View view = inflater.inflate(layoutId, (ViewGroup)null);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        this.setContentView(view);
    }

    public void setPopupWidth(int width) {
        this.popupWindow.setWidth(width);
    }

    public void setContentView(View view) {
        this.contentView = view;
        // An unconstrained measure fills the view's measured width and height with its natural
        // size before the window is shown.
        this.contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        this.popupWindow.setContentView(this.contentView);
        if (this.fullScreen) {
            // This overrides any size set earlier, so size setters must follow.
            this.popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            this.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }
}
