/*
 * Confirm-button handler for the upgrade prompt: it runs updateProjectEncryption with the context,
 * path, callback and type held by the runnable that built the dialog.
 */
package com.draderio.action;

import android.content.Context;
import android.content.DialogInterface;

import com.calvira.dradavo.listener.DialogClickListener;

class UpgradeDialogListener extends DialogClickListener {

    final UpgradeDialogRunnable runnable;

    UpgradeDialogListener(UpgradeDialogRunnable runnable, Context context) {
        super(context);
        this.runnable = runnable;
    }

    @Override
    public void onClickTry(DialogInterface dialog, int which) throws Exception {
        DatabaseEncryptHelper.updateProjectEncryption(runnable.context, runnable.path, runnable.callback, runnable.encryptType);
    }

}
