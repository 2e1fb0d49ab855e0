/*
 * Wraps an Android PopupWindow as a base for dialogs. The constructor creates the window with a
 * touch interceptor that never consumes events, no soft-input adjustment and outside touches off.
 * setContentView must come before showAtLocation, because prepare throws IllegalStateException
 * without a content view. Before each show, prepare sets the background and turns on the
 * focusable, outside-touchable and touchable flags. A content view holding the
 * popup_title_button_cancel button gets a listener that dismisses the popup.
 */
package ui.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.mz_map_controlas.R;
import com.calvira.dradavo.listener.ViewClickListener;

/**
 * 对话框基类
 *
 */
public class PopupHelper {
    /**
     * 背景
     */
    protected Drawable background = null;

    protected Context context;
    protected PopupWindow popup;
    protected View contentView;

    /**
     * Nothing shown ever sets this, so setContentView always sizes the window to wrap content.
     */
    private boolean fullScreen = false;

    /**
     * 弹框基类
     *
     * @param context 上下文
     */
    public PopupHelper(Context context) {
        this.context = context;
        popup = new PopupWindow(context);

        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves every touch to the window's normal handling.
                return false;
            }
        });
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        popup.setOutsideTouchable(false);
    }

    /**
     * 对话框消失
     */
    public void dismiss() {
        if (popup.isShowing() && null != popup) {
            popup.dismiss();
        }
    }

    /**
     * 预备工作
     */
    protected void prepare() {
        if (contentView == null)
            throw new IllegalStateException(
                    "setContentView was not called with a view to display.");
        // When no background was assigned, an empty BitmapDrawable is used, so the window always
        // has a background drawable.
        if (background == null)
            popup.setBackgroundDrawable(new BitmapDrawable(context
                    .getResources()));
        else
            popup.setBackgroundDrawable(background);
        popup.setFocusable(true);
        // Outside touches, switched off in the constructor, are switched on at show time.
        popup.setOutsideTouchable(true);
        popup.setTouchable(true);

    }

    /**
     * 位置参数见父类
     */
    public void showAtLocation(View v, int gravity, int idx, int idx2) {
        prepare();
        popup.showAtLocation(v, gravity, idx, idx2);
    }

    public void setContentView(View view) {
        // The view is measured with unspecified specs, so it has a measured size before the window
        // is shown.
        contentView = view;
        // 计算contentView的size
        contentView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        popup.setContentView(contentView);
        if (fullScreen) {
            popup.setWidth(LayoutParams.MATCH_PARENT);
            popup.setHeight(LayoutParams.MATCH_PARENT);
        } else {
            popup.setWidth(LayoutParams.WRAP_CONTENT);
            popup.setHeight(LayoutParams.WRAP_CONTENT);
        }

        // The cancel button is optional: views without it simply get no listener.
        Button button = (Button) view.findViewById(R.id.popup_title_button_cancel);
        if (null != button) {
            button.setOnClickListener(cancelListener);
        }
    }

    /**
     * 设置dismiss监听器
     */
    public void setOnDismissListener(OnDismissListener listener) {
        popup.setOnDismissListener(listener);
    }

    //对话框点击取消
    public ViewClickListener cancelListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            // The id check keeps the dismiss tied to the cancel button even if this listener is
            // attached elsewhere.
            if (v.getId() == R.id.popup_title_button_cancel) {
                popup.dismiss();
            }

        }
    };

}
