/*
 * Runs on the UI thread to redraw the attachment section from the state its listener stored. It
 * appends the message to the log and turns the UploadSummary into a coloured result line. It then
 * sets the bar and percent label from the dialog's totalPercent. Reaching 100 percent switches the
 * dialog to its finished state.
 */
package app.upload;

import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import com.tornelor.utils.FileUtils;

/**
 * 附件更新Runnable - 附件进度更新的Runnable
 */
class AttachmentUpdateRunnable implements Runnable {
    final AttachmentProgressListener listener;
    final Object data;
    final String message;

    AttachmentUpdateRunnable(AttachmentProgressListener listener, Object data, String message) {
        this.listener = listener;
        this.data = data;
        this.message = message;
    }

    public void run() {
        // With no data the message is always appended; with data, only a non-empty message is
        // logged.
        if (this.data == null) {
            this.listener.keys.message.setText(this.listener.keys.message.getText().toString() + this.message + "\n");
        } else {
            if (!TextUtils.isEmpty(this.message)) {
                this.listener.keys.message.setText(this.listener.keys.message.getText().toString() + this.message + "\n");
            }

            if (this.listener.summary != null) {
                int total = this.listener.summary.getTotal();
                int success = this.listener.summary.getSuccess();
                int failed = this.listener.summary.getFailed();
                // Order matters: total 0 is tested first, so an empty run is not reported as full
                // success through 0 == 0; e.g. total 5, success 3, failed 2 gives the red line and
                // reveals the result layout and feedback button.
                if (total == 0) {
                    this.listener.statusHtml = "<font color='#0886ED'>附件上传完成:没有检测到需要上传的附件</font>";
                } else if (success == total) {
                    this.listener.statusHtml = "<font color='#0886ED'>附件上传完成:总数 " + total + " 个,成功 " + success + " 个</font>";
                } else {
                    this.listener.statusHtml = "<font color='red'>附件上传完成:总数 " + total + " 个,成功 " + success + " 个,失败 " + failed + " 个</font>";
                    this.listener.keys.photoResultLayout.setVisibility(View.VISIBLE);
                    this.listener.keys.feedbackButton.setVisibility(View.VISIBLE);
                }
                this.listener.keys.photoResultText.setText(Html.fromHtml(this.listener.statusHtml));
            }

            (new Handler()).post(new ScrollToEndRunnable(this));
        }

        this.listener.keys.adjunctProgress.setProgress(this.listener.keys.totalPercent);
        this.listener.keys.photoProgressText.setText(this.listener.keys.totalPercent + "%");
        // At 100 the exit button appears and is relabelled, and any paths collected in
        // FileUtils.pathPrefix while the package was being generated are appended to the log as
        // failures.
        if (this.listener.keys.totalPercent == 100) {
            this.listener.keys.exitButton.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(FileUtils.pathPrefix)) {
                this.listener.keys.message.setText(this.listener.keys.message.getText().toString() + "\n以下附件在生成附件增量包时出错:\n" + FileUtils.pathPrefix);
                (new Handler()).post(new ScrollToEndRunnableAlt(this));
            }
            this.listener.keys.uploadStateLayout.setVisibility(View.VISIBLE);
            this.listener.keys.exitButton.setText("关 闭");
        }
    }
}
