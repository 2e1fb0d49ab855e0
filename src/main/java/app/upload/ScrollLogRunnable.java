/*
 * Scrolls the dialog's log view to its bottom, reaching it through the update runnable's listener.
 * It is posted after a log append so the new text is shown.
 */
package app.upload;

import android.view.View;

/**
 * 滚动日志Runnable - 用于平滑滚动到底部的Runnable
 *
 */
class ScrollLogRunnable implements Runnable {
    
    final DataUpdateRunnable updateRunnable;
    
    ScrollLogRunnable(DataUpdateRunnable updateRunnable) {
        this.updateRunnable = updateRunnable;
    }
    
    @Override
    public void run() {
        updateRunnable.listener.keys.messageScroll.fullScroll(View.FOCUS_DOWN);
    }
}
