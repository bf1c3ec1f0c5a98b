package com.weldazo.android.mmdslib.ui;

import android.view.View;

/**
 * Forwards every click to the host's onItemsChanged, whichever view was clicked.
 */
final class ShowBubbleClickListener implements View.OnClickListener
{
  private GridPanelView host;
  
  ShowBubbleClickListener(GridPanelView host)
  {
    super();
	this.host = host;
  }

  @Override
  public final void onClick(View v)
  {
    this.host.onItemsChanged();
  }
}
