/*
 * Hands each click on its view to the owning ElementPanel's applySymbol, keeping no state besides
 * that owner.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
   private ElementPanel owner;

   ActionClickListener(ElementPanel owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      this.owner.applySymbol();
   }
}
