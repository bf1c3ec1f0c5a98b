/*
 * A view that collects finger strokes as filled circles in an offscreen ARGB bitmap. It draws that
 * bitmap over its content at low alpha and reports which pixels are covered. onLayout must run
 * before any drawing, because the bitmap and canvas stay null until then. A stroke starts with
 * drawDot, which sets the last point that drawLineTo continues from.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.View;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.PaintUtils;

/**
 * A view to paint opaque strokes on.
 */
public final class StrokeView extends View {
    
	private float dotRadius;
	private float lastX, lastY;
	private Bitmap bitmap = null;
	private Canvas canvas = null;
	
	public StrokeView(Context context) {
		super(context);
		dotRadius = 20f * PaintUtils.scale;
	}
	
	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		// A fresh bitmap is made on every layout pass, so earlier strokes are lost whenever the
		// view is laid out again.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		}
		
	@Override
	public final void onDraw(Canvas canvas) {
		final Paint paint = new Paint();
		// The strokes are drawn at alpha 64 of 255, so the screen shows them faint even though the
		// bitmap itself holds more opaque pixels.
		paint.setAlpha(64);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		}
		
	public final boolean isOpaqueAt(int x, int y) {
		// Shifting the ARGB pixel right by 24 leaves its alpha byte. A point counts as covered at
		// alpha 128 or above, and a point outside the bitmap is never covered.
		return (x >= 0 && x < bitmap.getWidth() &&
				y >= 0 && y < bitmap.getHeight() &&
				(bitmap.getPixel(x, y) >>> 24) >= 128);
		}
	
	public final void drawDot(float x, float y) {
		final Paint paint = PaintUtils.fillPaint(0xc0ff);
		final RectF rect = new RectF(
			x - dotRadius, y - dotRadius, x + dotRadius, y + dotRadius);
		canvas.drawOval(rect, paint);
		invalidate();
		lastX = x;
		lastY = y;
		}
	
	public final void drawLineTo(float x, float y) {
		final float dx = x - lastX;
		final float dy = y - lastY;
		// one dot about every three pixels
		final int dots = (int) FloatMath.ceil(GeometryUtil.norm(dx, dy) * 0.33333334f);
		// For example, a move of 10 pixels gives ceil(3.33) = 4 dots at 25%, 50%, 75% and 100% of
		// the way. When the point hasn't moved, dots is 0 and the loop is skipped.
		final float delta = 1f / dots;
		final Paint paint = PaintUtils.fillPaint(0xc0ff);
		for (int i = 1; i <= dots; i++) {
			float px = lastX + i * dx * delta;
			float py = lastY + i * dy * delta;
			final RectF rect = new RectF(
				px - dotRadius, py - dotRadius, px + dotRadius, py + dotRadius);
			canvas.drawOval(rect, paint);
			}
		invalidate();
		lastX = x;
		lastY = y;
		}
		
}
