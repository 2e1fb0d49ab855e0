/*
 * Dialog subclass holding a shared static key string; its protected constructor passes null to
 * Dialog.
 */
package app.dialog;

import android.app.Dialog;

public class PhotoDialog extends Dialog{
    /** 用于保存每次拍照获取的照片路径 变量*/
    public static String photoPathKey = "CUSTOMPHOTOPATH";

    protected PhotoDialog() {
        super(null);
    }
}
