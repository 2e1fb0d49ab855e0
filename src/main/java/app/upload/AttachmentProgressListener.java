/*
 * Receives attachment-phase upload callbacks for a DataUploadDialog and moves all UI work onto the
 * main thread. onProgress stores the latest UploadSummary on this listener and the percent on the
 * dialog, then queues an AttachmentUpdateRunnable that reads them back. onError closes the dialog
 * and forwards the text to the dialog's log handler.
 */
package app.upload;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import app.upload.model.UploadSummary;

// 附件进度监听实现内部类
/**
 * 附件进度监听器 - 实现附件上传进度的监听器
 */
class AttachmentProgressListener implements UploadListener {
    final DataUploadDialog keys;
    UploadSummary summary;
    String statusHtml;

    AttachmentProgressListener(DataUploadDialog keys) {
        this.keys = keys;
    }

    @Override
    public void onProgress(int percent, String message, Object data) {
        Activity activity = (Activity) this.keys.context;
        if (data != null) {
            this.summary = (UploadSummary) data;
        }

        // -1 means no new percent, so the last totalPercent is kept for the redraw.
        if (percent != -1) {
            this.keys.totalPercent = percent;
        }

        activity.runOnUiThread(new AttachmentUpdateRunnable(this, data, message));
    }

    @Override
    public void onInfo(String message, Object data) {
    }

    @Override
    public void onError(String message, Object data) {
        keys.dialog.dismiss();
        android.os.Message msg = new android.os.Message();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        msg.setData(bundle);
        msg.what = 2;
        this.keys.logHandler.sendMessage(msg);
    }
}
