/*
 * Moves the messageScroll reached through an AttachmentUpdateRunnable; 130 equals View.FOCUS_DOWN.
 */
package app.upload;

class ScrollToEndRunnableAlt implements Runnable
{
  final AttachmentUpdateRunnable updateRunnable;

  ScrollToEndRunnableAlt(AttachmentUpdateRunnable updateRunnable)
  {
    this.updateRunnable = updateRunnable;
  }

  @Override
  public void run()
  {
    updateRunnable.listener.keys.messageScroll.fullScroll(130);
  }
}
