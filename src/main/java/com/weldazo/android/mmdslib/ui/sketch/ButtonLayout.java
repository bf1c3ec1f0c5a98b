/*
 * Fixed-size container that places element buttons on a grid. Each button's position comes from
 * ElementPanel.tileColumns and tileRows, in cells buttonWidth by buttonHeight offset by the
 * margin. On every layout pass it gives each placed button a fresh state list holding a pressed
 * and a normal ButtonDrawable, then lays the button out in its cell.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.widget.ImageButton;

final class ButtonLayout extends ViewGroup {

   private ElementPanel owner;
   private final int buttonCount;
   private final int buttonWidth;
   private final int margin;
   private final int buttonHeight;
   /**
    * Indexed like the tile tables, so it needs at least buttonCount entries.
    */
   private final ImageButton[] buttons;
   private final int layoutWidth;
   private final int layoutHeight;

   ButtonLayout(ElementPanel owner, Context context, int buttonCount, int buttonWidth, int margin, int buttonHeight, ImageButton[] buttons, int layoutWidth, int layoutHeight) {
      super(context);
      this.owner = owner;
      this.buttonCount = buttonCount;
      this.buttonWidth = buttonWidth;
      this.margin = margin;
      this.buttonHeight = buttonHeight;
      this.buttons = buttons;
      this.layoutWidth = layoutWidth;
      this.layoutHeight = layoutHeight;
   }

   @Override
   protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // Slot 0 is never placed. The tile columns and rows are 1-based, so cell 1 sits at the margin.
      // Example: column 3, width 40 and margin 4 give x 84.
      for(int index = 1; index < this.buttonCount; ++index) {
         int x = Math.round((ElementPanel.tileColumns[index] - 1.0F) * this.buttonWidth + (float)this.margin);
         int y = Math.round((ElementPanel.tileRows[index] - 1.0F) * this.buttonHeight + (float)this.margin);
         StateListDrawable drawable = new StateListDrawable();
         // The pressed entry comes first because a StateListDrawable uses the first matching
         // entry, and the empty set matches every state.
         drawable.addState(PRESSED_ENABLED_STATE_SET, new ButtonDrawable(owner, index, true));
         drawable.addState(EMPTY_STATE_SET, new ButtonDrawable(owner, index, false));
         this.buttons[index].setImageDrawable(drawable);
         this.buttons[index].layout(x, y, x + this.buttonWidth, y + this.buttonHeight);
      }

   }

   @Override
   protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Measure specs are ignored; the size is the one given to the constructor.
      this.setMeasuredDimension(this.layoutWidth, this.layoutHeight);
   }
}
