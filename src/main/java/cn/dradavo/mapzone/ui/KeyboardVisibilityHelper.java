/*
 * Detects the soft keyboard appearing or disappearing by watching the visible height of an
 * activity's window. attach builds a helper whose constructor registers a global layout listener
 * on the decor view, and then stores the callback. On each layout pass the listener compares the
 * visible frame height with the last height it kept. It reports the keyboard as shown or hidden
 * when the change exceeds 200 pixels.
 */
package cn.dradavo.mapzone.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityHelper {
    private KeyboardCallback keyboardListener;
    private View decorView;
    private int lastHeight; //last window height

    private KeyboardVisibilityHelper(Activity activity) {
        listenForLayout(activity);
    }

    private void listenForLayout(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                int nh = r.height();
                // The first layout only records a baseline height, since there is nothing to
                // compare it with yet.
                if (lastHeight == 0) {
                    lastHeight = nh;
                    return;
                }
                if (lastHeight == nh) return;
                // Example: a lastHeight of 1800 and an nh of 1000 give a diff of 800, so shown
                // fires. A change of 200 or less leaves lastHeight as it was, so small shifts are
                // measured against the old baseline.
                int diff = lastHeight - nh;
                if (diff > 200) //keyboard show
                {
                    if (keyboardListener != null) keyboardListener.onKeyboardShown();
                    lastHeight = nh;
                } else if (nh - lastHeight > 200) //keyboard hidden
                {
                    if (keyboardListener != null) keyboardListener.onKeyboardHidden();
                    lastHeight = nh;
                }
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    private void setKeyboardListener(KeyboardCallback callback) {
        keyboardListener = callback;
    }

    public static void attach(Activity activity, KeyboardCallback callback) {
        KeyboardVisibilityHelper helper = new KeyboardVisibilityHelper(activity);
        helper.setKeyboardListener(callback);
    }

    public interface KeyboardCallback {
        void onKeyboardShown();

        void onKeyboardHidden();
    }
}
