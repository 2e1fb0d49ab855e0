/*
 * Sets a dialog window's width by converting dp to pixels with the screen density. For example,
 * 300 dp at density 2.0 gives 600 px, and the height is left as it was.
 */
package cn.dradavo.mapzone.helper2;

import android.app.Dialog;
import android.view.WindowManager;

/**
 * 设置对话框宽度(dp)
 */
public class DialogSizeHelper {

    public static void setWidth(Dialog dialog, int widthDp) {
        float density = dialog.getContext().getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (widthDp * density);
        dialog.getWindow().setAttributes(params);
    }
}
