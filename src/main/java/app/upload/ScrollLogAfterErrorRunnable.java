/*
 * Scrolls the dialog's log view to its bottom. It is queued after the failed-path list is appended
 * so the newly added lines come into view.
 */
package app.upload;

import android.view.View;

/**
 * 错误后滚动日志Runnable - 用于错误后平滑滚动到底部的Runnable
 *
 */
class ScrollLogAfterErrorRunnable implements Runnable {
    
    final DataUpdateRunnable updateRunnable;
    
    ScrollLogAfterErrorRunnable(DataUpdateRunnable updateRunnable) {
        this.updateRunnable = updateRunnable;
    }
    
    @Override
    public void run() {
        updateRunnable.listener.keys.messageScroll.fullScroll(View.FOCUS_DOWN);
    }
}
