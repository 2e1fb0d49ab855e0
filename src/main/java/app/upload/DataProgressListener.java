/*
 * Receives data-phase callbacks and folds them into the dialog's three percent fields before
 * queuing a DataUpdateRunnable on the UI thread. Data that arrives with percent 2 is a scope
 * value, shown through StatusTextRunnable. Any other data is kept as the UploadSummary. Errors are
 * only forwarded to the log handler as what 2 with a "message" entry.
 */
package app.upload;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import app.upload.model.UploadSummary;

// 数据进度监听实现内部类
class DataProgressListener implements UploadListener {
    /**
     * 所属的LicenseKeys实例
     */
    final DataUploadDialog keys;

    /**
     * 上传摘要信息
     */
    UploadSummary summary;

    /**
     * 状态HTML文本
     */
    String statusHtml;

    /**
     * 构造函数
     * @param keys 所属的LicenseKeys实例
     */
    DataProgressListener(DataUploadDialog keys) {
        this.keys = keys;
        this.summary = null;
    }

    /**
     * 实现进度更新接口
     * @param percent 进度百分比
     * @param message 消息文本
     * @param data 数据对象
     */
    @Override
    public void onProgress(int percent, String message, Object data) {
        Activity activity = (Activity) this.keys.context;

        if (data != null) {
            // The percent 2 call still falls through to the progress arithmetic below.
            if (percent == 2) {
                String scopeText = this.keys.extractScopeId(data);
                activity.runOnUiThread(new StatusTextRunnable(this, scopeText));
            } else {
                this.summary = (UploadSummary) data;
            }
        }

        // 数据阶段占总进度前一半，附件阶段占后一半
        if (percent >= 0) {
            // dataPercent reaching 100 flips the routing: data 60 gives adjunctPercent 30, data
            // 100 gives 50, and a later 40 then lands in totalPercent with adjunctPercent 40/2+50
            // = 70.
            if (this.keys.dataPercent != 100) {
                // 数据还未完成时，按比例更新总进度 (0-50%)
                this.keys.dataPercent = percent;
                this.keys.adjunctPercent = this.keys.dataPercent / 2;
            } else {
                // 数据已完成，附件进度更新到总进度 (50-100%)
                this.keys.totalPercent = percent;
                this.keys.adjunctPercent = this.keys.totalPercent / 2 + 50;
            }
        } else {
            // 负值直接写入当前阶段的进度，总进度不变
            if (this.keys.dataPercent != 100) {
                // adjunctPercent is left untouched here, so the overall bar keeps its last value.
                this.keys.dataPercent = percent;
            } else {
                this.keys.totalPercent = percent;
            }
        }

        // 更新UI
        activity.runOnUiThread(new DataUpdateRunnable(this, data, message));
    }

    /**
     * 实现信息回调接口
     * @param message 消息文本
     * @param data 数据对象
     */
    @Override
    public void onInfo(String message, Object data) {
    }

    /**
     * 实现错误回调接口
     * @param message 错误消息
     * @param data 数据对象
     */
    @Override
    public void onError(String message, Object data) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        msg.setData(bundle);
        msg.what = 2;
        this.keys.logHandler.sendMessage(msg);
    }
}
