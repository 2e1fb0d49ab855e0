/*
 * Runs when the user confirms a batch delete. It passes the items and AdjunctModel kept in
 * BatchDeleteCallback to verifyFilesAsync, and the activity's resultCallback reports the outcome.
 */
package com.lorvetec.common.activity;

import android.content.DialogInterface;

import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.store.RecordStore;

//确认批量删除
class BatchDeleteConfirmListener implements DialogInterface.OnClickListener {
    final BatchDeleteDialogRunnable owner;

    BatchDeleteConfirmListener(BatchDeleteDialogRunnable owner) {
        this.owner = owner;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The record is read from the selector at click time rather than kept in the callback.
        RecordStore record = owner.parent.owner.selectionModel.getModel();
        BatchDeleteCallback callback = owner.parent;
        AdjunctModel adjunctModel = callback.adjunctModel;
        adjunctModel.verifyFilesAsync(callback.owner, record, callback.items, callback.owner.resultCallback);
    }
}
