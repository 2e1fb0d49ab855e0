/*
 * Puts the scope text that DataProgressListener extracted for a percent 2 callback into the
 * dialog's scopeMessage view. It is built in the callback and run on the UI thread.
 */
package app.upload;

/**
 * 状态文本Runnable - 用于更新状态文本的Runnable
 *
 */
class StatusTextRunnable implements Runnable {
    
    final DataProgressListener listener;
    final String text;
    
    /**
     * 构造函数
     * @param listener 数据进度监听器
     * @param statusText 状态文本
     */
    StatusTextRunnable(DataProgressListener listener, String statusText) {
        this.listener = listener;
        this.text = statusText;
    }
    
    @Override
    public void run() {
        listener.keys.scopeMessage.setText(text);
    }
}
