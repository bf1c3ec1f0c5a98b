/*
 * Paints one element tile: a rounded rectangle filled with a diagonal gradient in its block
 * colour, a darker outline, and the element symbol centred on top. The index selects symbol, block
 * and group from PeriodicTable. The pressed flag picks a brighter gradient. ButtonLayout puts one
 * pressed and one normal instance into each button's state list, so the state decides which of the
 * two is shown. Everything is recomputed from the bounds on each draw, so the tile scales with
 * whatever size its button is given.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout2.PeriodicTable;

final class ButtonDrawable extends Drawable {
	/**
	 * Index into the PeriodicTable symbol, block and group arrays.
	 */
	private int index;
	/**
	 * Selects the brighter gradient drawn for the pressed state.
	 */
	private boolean pressed;

	ButtonDrawable(ElementPanel owner, int index, boolean pressed) {
		this.index = index;
		this.pressed = pressed;
	}

	@Override
	public final void draw(Canvas canvas) {
		Rect bounds = this.getBounds();
		int width = bounds.width();
		int height = bounds.height();
		// Base colours per element block; entry 0 is used for the first elements and group 18.
		float[][] colors = new float[][]{{0.3137255F, 0.3137255F, 0.37647063F}, {0.19215688F, 0.18823531F, 0.38431376F}, {0.1254902F, 0.32156864F, 0.14117648F}, {0.32156864F, 0.15686275F, 0.09411766F}, {0.34117648F, 0.32156864F, 0.07058824F}};
		// The block value indexes the colour table before the override, so every block value must
		// lie within its five entries.
		int colorIndex = PeriodicTable.blocks[this.index];
		if(this.index <= 2 || PeriodicTable.groups[this.index] == 18) {
			colorIndex = 0;
		}

		float[] base = colors[colorIndex];
		// The outline is the base colour at half brightness.
		int borderColor = PaintUtils.packRgb(base[0] * 0.5F, base[1] * 0.5F, base[2] * 0.5F);
		int startColor;
		int endColor;
		// Channels are scaled and capped at 1. Example: when pressed, 0.3765 times 3 is 1.13 and
		// is capped to 1, while 0.3137 becomes 0.94.
		if(!this.pressed) {
			startColor = PaintUtils.packRgb(base[0], base[1], base[2]);
			endColor = PaintUtils.packRgb(Math.min(1.0F, base[0] * 1.5F), Math.min(1.0F, base[1] * 1.5F), Math.min(1.0F, base[2] * 1.5F));
		} else {
			startColor = PaintUtils.packRgb(Math.min(1.0F, base[0] * 2.0F), Math.min(1.0F, base[1] * 2.0F), Math.min(1.0F, base[2] * 2.0F));
			endColor = PaintUtils.packRgb(Math.min(1.0F, base[0] * 3.0F), Math.min(1.0F, base[1] * 3.0F), Math.min(1.0F, base[2] * 3.0F));
		}

		RectF rect = new RectF(bounds);
		// The inset keeps the 1-pixel outline and rounded corners inside the bounds.
		rect.inset(2.5F, 2.5F);
		Paint fill = PaintUtils.gradientPaint(bounds.left, bounds.top, startColor, width, height, endColor);
		canvas.drawRoundRect(rect, 10.0F, 10.0F, fill);
		canvas.drawRoundRect(rect, 10.0F, 10.0F, PaintUtils.strokePaint(borderColor, 1.0F));
		Paint textPaint = PaintUtils.textPaint((float)PaintUtils.scaled(20), 16777215);
		// The symbol is centred horizontally within the bounds. Its baseline sits at half of top
		// plus height plus PaintUtils.reducedAscent, and both values are rounded to whole pixels.
		float textX = (float)Math.round(0.5F * (width - textPaint.measureText(PeriodicTable.symbols[this.index])) + (float)bounds.left);
		float textY = (float)Math.round(0.5F * (bounds.top + height + PaintUtils.reducedAscent(textPaint)));
		canvas.drawText(PeriodicTable.symbols[this.index], textX, textY, textPaint);
	}

	@Override
	public final void setAlpha(int alpha) {
	}

	@Override
	public final void setColorFilter(ColorFilter filter) {
	}

	@Override
	public final int getOpacity() {
		// Translucent, because the rounded corners leave the tile edges see-through.
		return PixelFormat.TRANSLUCENT;
	}
}
