/*
 * Receives the verification result for a batch delete. Only when the result is false and the
 * activity is still alive does it show the batch confirmation dialog on the main thread.
 */
package com.lorvetec.common.activity;

import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.listener.ResultCallback;

import java.util.List;

//批量删除的验证回调
class BatchDeleteCallback extends ResultCallback<Boolean> {
    final ShowAdjunctListActivity owner;
    final List items;
    final AdjunctModel adjunctModel;

    BatchDeleteCallback(ShowAdjunctListActivity owner, List items, AdjunctModel adjunctModel) {
        this.owner = owner;
        this.items = items;
        this.adjunctModel = adjunctModel;
    }

    @Override
    protected void onResult(int errCode, String msg, Boolean result) throws Exception {
        // Null and true both end here, with no dialog shown.
        if (result == null || result) {
            return;
        }
        if (owner.isDestroyed()) {//界面已销毁则不再弹框
            return;
        }

        //在主线程确认是否删除
        owner.runOnUiThread(new BatchDeleteDialogRunnable(this));
    }
}
