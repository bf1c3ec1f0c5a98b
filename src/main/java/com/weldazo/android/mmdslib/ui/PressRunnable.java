/*
 * Runs on the UI thread after a long press. If pressTimer is still set, no up or cancel came
 * first, so it clears the timer and calls onSelectionChanged and then onOpen.
 */
package com.weldazo.android.mmdslib.ui;

final class PressRunnable implements Runnable
{
  private PressTimerTask task;
  private final PressableView view;

  PressRunnable(PressTimerTask task, PressableView view)
  {
    super();
	this.task = task;
    this.view = view;
  }

  @Override
  public final void run()
  {
    if (task.host.pressTimer != null)
    {
      task.host.pressTimer.cancel();
      task.host.pressTimer = null;
      task.host.listener.onSelectionChanged(view, false);
      task.host.listener.onOpen(view);
    }
  }
}
