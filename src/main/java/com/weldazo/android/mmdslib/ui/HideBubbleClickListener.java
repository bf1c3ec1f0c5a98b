package com.weldazo.android.mmdslib.ui;

import android.view.View;

/**
 * Forwards every click to the host's onSelectionCleared, whichever view was clicked.
 */
final class HideBubbleClickListener implements View.OnClickListener
{
  private GridPanelView host;

  HideBubbleClickListener(GridPanelView host)
  {
    super();
	this.host = host;
  }

  @Override
  public final void onClick(View v)
  {
    this.host.onSelectionCleared();
  }
}
