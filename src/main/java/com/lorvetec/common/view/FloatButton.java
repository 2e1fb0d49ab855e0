/*
 * A draggable square button that floats over an activity in its own application window. The
 * constructor inflates the button, computes its size and start position from display density, and
 * adds it through the activity's WindowManager. The touch listener then moves the window by
 * updating its layout params. A touch that turned into a drag is consumed on release, so it does
 * not also fire the click listener.
 */
package com.lorvetec.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lorvetec.common.R;
import com.calvira.dradavo.listener.ViewClickListener;

public class FloatButton implements View.OnTouchListener {

    private float touchStartX;
    private float touchStartY;
    private float deltaX;
    private float deltaY;
    private boolean moved;
    private int touchSlop;

    private int posX;
    private int posY;
    private int edgeMargin;

    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private View buttonView;
    private boolean draggable = true;

    public FloatButton(Activity activity) {
        buttonView = LayoutInflater.from(activity).inflate(R.layout.view_float_button_layout, null);
        buttonView.setOnTouchListener(this);
        // Must run before addView, which needs the window manager and layout params assigned here.
        initWindow(activity);
        windowManager.addView(buttonView, layoutParams);
    }

    private void initWindow(Activity activity) {
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        activity.getWindow().findViewById(android.R.id.content);

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int btWidth = (int) (60 * density);
        edgeMargin = (int) (density * 16);
        touchSlop = (int) (4 * density);

        // Bottom-right corner with a 16dp margin; e.g. density 2 on a 1080x1920 display gives a
        // 120px button, a 32px margin, posX 928 and posY 1768 (then y 1712 after the 28dp lift).
        posX = dm.widthPixels - btWidth - edgeMargin;
        posY = dm.heightPixels - btWidth - edgeMargin;

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // Touches outside the button pass to the windows behind it, and the button never takes key
        // focus.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // With top-left gravity, x and y are offsets from the screen's top-left corner, and
        // updatePosition adds deltas to them.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        layoutParams.x = posX;
        layoutParams.y = posY - (int) (dm.density * 28);

        layoutParams.width = btWidth;
        layoutParams.height = btWidth;
        layoutParams.format = PixelFormat.TRANSPARENT;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!draggable) {
            return false;
        }

        int action = event.getActionMasked();
        switch (action) {
            // Returning false afterwards lets the view's own touch handling see the press, so a
            // tap without a drag still reaches the click listener.
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                deltaX = event.getRawX() - touchStartX;
                deltaY = event.getRawY() - touchStartY;

                // The start point only advances once the finger passes the 4dp slop, so small
                // moves build up until they exceed it and are then applied in one step.
                if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                    touchStartX += deltaX;
                    touchStartY += deltaY;
                    updatePosition();
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Returning true consumes the release, which keeps the view from turning the end
                // of a drag into a click.
                if (moved) {
                    moved = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public void setOnClickListener(ViewClickListener listener) {
        buttonView.setOnClickListener(listener);
    }

    private void updatePosition() {
        layoutParams.x += (int) deltaX;
        layoutParams.y += (int) deltaY;
        windowManager.updateViewLayout(buttonView, layoutParams);
    }

}
