/*
 * Click listener that ignores the clicked view and always calls onAddClicked on the GridPanelView
 * it was built with.
 */
package com.weldazo.android.mmdslib.ui;

import android.view.View;

/**
 * Forwards every click to the host's onAddClicked, whichever view was clicked.
 */
final class AddClickListener implements View.OnClickListener
{
  private GridPanelView host;

  AddClickListener(GridPanelView host)
  {
    super();
	this.host = host;
  }

  @Override
  public final void onClick(View v)
  {
    this.host.onAddClicked();
  }
}
