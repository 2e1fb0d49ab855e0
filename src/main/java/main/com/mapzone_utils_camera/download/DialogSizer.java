/*
 * Sets a resizable dialog's width and height in pixels, using the common middle dialog dimension
 * for any size given as 0. The class also keeps a static enabled flag and a dialog size value that
 * it only stores and returns.
 */
package main.com.mapzone_utils_camera.download;

import android.app.Activity;

import com.lorvetec_utils_camera.R;
import main.com.mapzone_utils_camera.wiget.ResizableDialog;

/**
 * des：应用尺寸
 */

public class DialogSizer {

    private static  boolean enabled = true;

    private static int dialogSize = -1;

    public static void applySize(ResizableDialog dialog, int dialogHeight, int dialogWidth) {
        // The dialog view's context must be an Activity, or this cast throws.
        Activity activity =  (Activity) (dialog.getView().getContext());

        // For example, applySize(d, 0, 600) sets width 600 and takes the height from the middle
        // dimension resource.
        if (dialogWidth == 0) {
            dialogWidth = activity.getResources().getDimensionPixelSize(
                    R.dimen.common_dialog_size_middle);
            dialog.setDialogWidth(dialogWidth);
        }else {
            dialog.setDialogWidth(dialogWidth);
        }
        if (dialogHeight == 0) {
            dialogHeight = activity.getResources().getDimensionPixelSize(
                    R.dimen.common_dialog_size_middle);
            dialog.setDialogHeight(dialogHeight);
        }else {
            dialog.setDialogHeight(dialogHeight);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }


    public static void setDialogSize(int dialogSize) {
        DialogSizer.dialogSize = dialogSize;
    }

    public static int getDialogSize() {
        return dialogSize;
    }

}
