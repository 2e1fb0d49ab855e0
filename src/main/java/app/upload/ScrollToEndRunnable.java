package app.upload;

/**
 * Scrolls the owning dialog's log to its end; 130 is View.FOCUS_DOWN.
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
      updateRunnable.listener.keys.messageScroll.fullScroll(130);
    }
  }
