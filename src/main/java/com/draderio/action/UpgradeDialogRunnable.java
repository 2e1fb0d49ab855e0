/*
 * Posted to the UI thread when an old database has no tag. It carries the upgrade arguments and
 * shows a confirm dialog warning that upgraded data opens only in this app. The cancel button gets
 * no listener, and the upgrade button hands this object to UpgradeDialogListener.
 */
package com.draderio.action;

import android.content.Context;

import com.draderio.R;
import com.calvira.dradavo.listener.SafeCallback;
import com.calvira.dradavo.view.DialogUtils;

class UpgradeDialogRunnable implements Runnable {
    final Context context;
    final String path;
    final SafeCallback callback;
    final int encryptType;

    UpgradeDialogRunnable(Context context, String path, SafeCallback callback, int encryptType) {
        this.context = context;
        this.path = path;
        this.callback = callback;
        this.encryptType = encryptType;
    }

    @Override
    public void run() {
        String appName = context.getResources().getString(R.string.app_name);
        String msg = "正在打开的数据是旧版本的数据，"
                + "使用【" + appName + "】打开后，"
                + "会对数据进行升级，升级后数据只可应用于【" + appName + "】, "
                + "其它应用不能再使用此数据。"
                + "是否升级数据版本？";
        DialogUtils dialogUtils = DialogUtils.getInstance();
        dialogUtils.showConfirmDialog(context, appName, msg, "取消",
                null, "升级数据", new UpgradeDialogListener(this, context), false);
    }
}
