/*
 * Holds an AttachmentUpdateRunnable and, when run, reaches that runnable's listener's keys object
 * to move its messageScroll.
 */
package app.upload;

import android.view.View;

/**
 * Scrolls the owning dialog's log to its end.
 */
class ScrollToEndRunnable implements Runnable
  {
    final AttachmentUpdateRunnable updateRunnable;

    ScrollToEndRunnable(AttachmentUpdateRunnable updateRunnable)
    {
      this.updateRunnable = updateRunnable;
    }

    @Override
    public void run()
    {
      updateRunnable.listener.keys.messageScroll.fullScroll(View.FOCUS_DOWN);
    }
  }
