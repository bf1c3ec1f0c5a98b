/*
 * Posted by BubbleContainer.renderTooltip; it removes the tooltip only when more than max(100,
 * duration - 100) ms have passed since the latest tooltip was shown.
 */
package com.weldazo.android.mmdslib.ui;

import android.os.SystemClock;

final class HideTooltipRunnable implements Runnable
{
  private final int delayMs;
  private BubbleContainer owner;

  HideTooltipRunnable(BubbleContainer container, int duration)
  {
    super();
	owner = container;
    delayMs = duration;
  }

  @Override
  public final void run()
  {
    if (SystemClock.uptimeMillis() - owner.lastShownTime > Math.max(100, delayMs - 100) && owner.tooltipView != null)
    {
      owner.removeView(owner.tooltipView);
      owner.tooltipView = null;
    }
  }
}
