/*
 * Receives the verification result for a long-pressed attachment. Only for a false result, while
 * the activity is alive, does it post ShowConfirmRunnable to ask before deleting.
 */
package com.lorvetec.common.activity;

import com.calvira.dradavo.listener.ResultCallback;

import java.util.List;

class SingleDeleteCallback extends ResultCallback<Boolean> {
    final AdjunctItemListener parent;
    final List items;

    SingleDeleteCallback(AdjunctItemListener parent, List items) {
        this.parent = parent;
        this.items = items;
    }

    @Override
    protected void onResult(int errCode, String msg, Boolean result) throws Exception {
        // Null and true stop here, with no dialog.
        if (result == null || result) {
            return;
        }
        // 界面已销毁则不再弹框
        if (parent.owner.isDestroyed()) {
            return;
        }
        parent.owner.runOnUiThread(new ShowConfirmRunnable(this));
    }
}
