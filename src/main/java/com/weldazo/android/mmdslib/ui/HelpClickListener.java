/*
 * Click listener that ignores the clicked view and always calls onHelpClicked on the GridPanelView
 * it was built with.
 */
package com.weldazo.android.mmdslib.ui;

import android.view.View;

/**
 * Forwards every click to the host's onHelpClicked, whichever view was clicked.
 */
final class HelpClickListener implements View.OnClickListener
{
  private GridPanelView host;
  
  HelpClickListener(GridPanelView host)
  {
    super();
	this.host = host;
  }

  @Override
  public final void onClick(View v)
  {
    this.host.onHelpClicked();
  }
}
