/*
 * When its view is clicked, writes the symbol of the element at its fixed PeriodicTable index into
 * the owning ElementPanel's symbol field.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.view.View;

import com.weldazo.android.mmdslib.layout2.PeriodicTable;

final class HintClickListener implements View.OnClickListener {
   private ElementPanel owner;
   private final int index;

   HintClickListener(ElementPanel owner, int index) {
      this.owner = owner;
      this.index = index;
   }

   @Override
   public final void onClick(View view) {
      this.owner.symbolField.setText(PeriodicTable.symbols[this.index]);
   }
}
