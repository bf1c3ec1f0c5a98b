/*
 * Fires on the Timer's background thread and hands the work to the UI thread by posting a
 * PressRunnable to the target view.
 */
package com.weldazo.android.mmdslib.ui;

import java.util.TimerTask;

final class PressTimerTask extends TimerTask
{
  PressableView host;
  private final PressableView target;

  PressTimerTask(PressableView host, PressableView target)
  {
    super();
	this.host = host;
    this.target = target;
  }

  @Override
  public final void run()
  {
    target.post(new PressRunnable(this, target));
  }
}
