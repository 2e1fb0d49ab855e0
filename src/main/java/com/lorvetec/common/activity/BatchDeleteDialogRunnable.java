/*
 * Builds the batch delete dialog on the main thread, titled with the app name and giving the
 * number of selected attachments; for example, three items puts 3 in the message.
 */
package com.lorvetec.common.activity;

import androidx.appcompat.app.AlertDialog;

import com.lorvetec.common.R;

//弹出批量删除确认框
class BatchDeleteDialogRunnable implements Runnable {
    final BatchDeleteCallback parent;

    BatchDeleteDialogRunnable(BatchDeleteCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parent.owner);
        builder.setTitle(parent.owner.getResources().getString(R.string.app_name));
        String text = "是否删除当前选择的" +
                Integer.toString(parent.items.size()) +
                "个附件？";
        builder.setMessage(text);
        builder.setPositiveButton("删除", new BatchDeleteConfirmListener(this));
        // A null listener just dismisses the dialog, so cancelling starts no deletion.
        builder.setNegativeButton("取消", null);
        builder.show();
    }
}
