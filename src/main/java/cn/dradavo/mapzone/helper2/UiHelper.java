/*
 * Static helpers for Android views and windows. They attach one click listener to many child
 * views, pick a drawable for a geometry type, and set a window's transparency and dimming. In
 * landscape, they also set a dialog's height from a dp value. Each method acts only on the objects
 * passed to it and keeps no state between calls.
 */
package cn.dradavo.mapzone.helper2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.dataset.geometry.GeometryType;

import cn.dradavo.mapzone.R;

public class UiHelper {

    /**
     * 为父布局中指定id的控件设置同一个点击监听
     */
    public static void bindClickListeners(View parent, int[] ids,
                                          View.OnClickListener listener) {
        // Each id must exist under parent; findViewById returns null for a missing id, and the
        // call then throws.
        for (int id : ids)
            parent.findViewById(id).setOnClickListener(listener);
    }

    public static int getGeometryIcon(GeometryType type) {
        // The polygon icon is the default, so any geometry type not listed below also gets it.
        int iconId = R.drawable.ic_geometry_polygon;

        switch (type) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
                iconId = R.drawable.ic_geometry_point;
                break;

            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                iconId = R.drawable.ic_geometry_polyline;
                break;

            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                iconId = R.drawable.ic_geometry_polygon;
                break;
        }

        return iconId;
    }

    /**
     * 设置窗口透明度
     */
    public static void setWindowAlpha(float alpha, Activity activity) {

        Window window = activity.getWindow();

        WindowManager.LayoutParams params = window.getAttributes();

        params.alpha = alpha;

        // Dimming is cleared only when alpha is exactly 1; a value such as 0.5 adds
        // FLAG_DIM_BEHIND.
        if (alpha == 1) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Writing the attributes back is what applies the alpha change to the window.
        window.setAttributes(params);
    }

    /**
     * 横屏时设置dialog的高度
     */
    public static void setDialogHeight(Dialog dialog, int height) {
        Context context = dialog.getContext();

        // In portrait the dialog is left untouched.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值

            // Converts dp to pixels by screen density, e.g. 300 at density 2.0 gives 600 px.
            p.height = (int) (height * context.getResources().getDisplayMetrics().density);

            dialog.getWindow().getDecorView().setBackgroundColor(Color.WHITE);

            dialog.getWindow().setAttributes(p); // 设置生效
        }
    }

}
