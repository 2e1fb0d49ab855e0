/*
 * Wraps a focusable PopupWindow around a fixed FrameLayout container. setLayoutRes replaces the
 * container's content with a newly inflated layout, the width and height setters resize the popup,
 * and showAt opens it below an anchor view.
 */
package main.com.mapzone_utils_camera.wiget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * 可设置宽高的弹出框，内容由布局资源创建
 */
public class ResizableDialog {

    private PopupWindow popupWindow;
    private FrameLayout container;
    private View contentView;

    public ResizableDialog(Context context) {
        container = new FrameLayout(context);
        popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A non-null background together with outside touch lets a tap outside the popup dismiss
        // it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    public void setLayoutRes(int layoutRes) {
        container.removeAllViews();
        // Inflating against the container without attaching keeps the layout root's own layout
        // parameters; removeAllViews beforehand leaves exactly one content view after each call.
        contentView = LayoutInflater.from(container.getContext()).inflate(layoutRes, container, false);
        container.addView(contentView);
    }

    public View getContentView() {
        return contentView;
    }

    public View getView() {
        return container;
    }

    public void setDialogWidth(int width) {
        popupWindow.setWidth(width);
    }

    public void setDialogHeight(int height) {
        popupWindow.setHeight(height);
    }

    /**
     * 显示在指定控件下方
     */
    public void showAt(View anchor, int xoff, int yoff) {
        popupWindow.showAsDropDown(anchor, xoff, yoff);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
