/*
 * Redraws the whole dialog on the UI thread after each data-phase callback, reading the percents
 * and summary that DataProgressListener stored. It logs the message, builds the coloured summary
 * line, and updates three bars and their labels. It then matches fixed phrases in the message,
 * together with the percent values, to show the exit button, notify the result listener, or switch
 * to the success or error view.
 */
package app.upload;

import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import com.tornelor.utils.FileUtils;

/**
 * 数据更新Runnable - 用于在UI线程中更新进度和状态的Runnable
 *
 */
class DataUpdateRunnable implements Runnable {
    
    final DataProgressListener listener;
    final Object data;
    final String message;
    
    /**
     * 构造函数
     * @param listener 数据进度监听器
     * @param data 数据对象
     * @param message 消息文本
     */
    DataUpdateRunnable(DataProgressListener listener, Object data, String message) {
        this.listener = listener;
        this.data = data;
        this.message = message;
    }
    
    @Override
    public void run() {
        // 更新消息日志
        if (data == null) {
            listener.keys.message.setText(listener.keys.message.getText().toString() + message + "\n");
        } else {
            // Unlike the null-data case, an empty message is not logged when data comes with it.
            if (!TextUtils.isEmpty(message)) {
                listener.keys.message.setText(listener.keys.message.getText().toString() + message + "\n");
            }
            
            // 处理上传结果统计
            if (listener.summary != null) {
                int total = listener.summary.getTotal();
                int success = listener.summary.getSuccess();
                int failed = listener.summary.getFailed();
                
                if (total == 0) {
                    // 没有附件需要上传
                    listener.statusHtml = "<font color='#0886ED'>" + "附件上传完成:没有检测到需要上传的附件" + "</font>";
                } else if (success == total) {
                    // 全部上传成功
                    listener.statusHtml = "<font color='#0886ED'>" + "附件上传完成:总数 " + total + " 个,成功 " + success + " 个" + "</font>";
                } else {
                    // 部分失败
                    listener.statusHtml = "<font color='red'>" + "附件上传完成:总数 " + total + " 个,成功 " + success + " 个,失败 " + failed + " 个" + "</font>";
                    
                    // 显示错误结果
                    if (failed > 0) {
                        // The red line is drawn whenever success differs from total, but the error
                        // view opens only when failed is positive; e.g. total 5, success 4, failed
                        // 0 shows the red text alone.
                        listener.keys.showUploadError();
                    }
                }
                listener.keys.photoResultText.setText(Html.fromHtml(listener.statusHtml));
            }
            
            // 滚动到底部
            new Handler().post(new ScrollLogRunnable(this));
        }
        
        // 更新进度条
        listener.keys.dataProgress.setProgress(listener.keys.dataPercent);
        // The names cross over: adjunctProgress shows totalPercent, the attachment phase, while
        // totalProgress shows adjunctPercent, the combined 0-100 value.
        listener.keys.adjunctProgress.setProgress(listener.keys.totalPercent);
        listener.keys.totalProgress.setProgress(listener.keys.adjunctPercent);

        listener.keys.totalProgressText.setText(listener.keys.adjunctPercent + "%");
        listener.keys.dataProgressText.setText(listener.keys.dataPercent + "%");
        listener.keys.photoProgressText.setText(listener.keys.totalPercent + "%");
        
        // 处理特殊状态
        if (message.contains("正在上传附件包")) {
            listener.keys.exitButton.setVisibility(View.VISIBLE);
        }
        
        // The result listener hears of data completion only when the percent is 100 and the
        // message carries this exact phrase.
        if (listener.keys.dataPercent == 100 && message.contains("数据增量上传完成")) {
            listener.keys.resultListener.onInfo("数据增量上传完成", null);
        }
        
        // Both phases at 100 means the upload is finished; pathPrefix entries are logged before
        // showUploadSuccess swaps the view.
        if (listener.keys.dataPercent == 100 && listener.keys.totalPercent == 100) {
            // 所有上传成功
            if (!TextUtils.isEmpty(FileUtils.pathPrefix)) {
                listener.keys.message.setText(listener.keys.message.getText().toString() + "\n以下附件在生成附件增量包时出错:\n" + FileUtils.pathPrefix);
                (new Handler()).post(new ScrollLogAfterErrorRunnable(this));
            }
            listener.keys.showUploadSuccess();
        }
        
        // A value of exactly 0 is read as failure, so any callback that leaves dataPercent at 0
        // opens the error view.
        if (listener.keys.dataPercent == 0) {
            // 上传失败
            listener.keys.showUploadError();
        }
        
        if (message.contains("没有检测到增量数据")) {
            // 没有增量数据需要上传
        }
        
        if (message.contains("没有需要生成的数据增量")) {
            // 没有数据增量需要生成
        }
    }
}
