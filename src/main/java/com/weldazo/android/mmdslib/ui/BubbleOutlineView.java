package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.weldazo.android.mmdslib.geometry.PaintUtils;

/**
 * Draws the anchor rectangle and the bubble's box as one outline, filled together with the whole
 * view and then stroked.
 */
public final class BubbleOutlineView extends View
{
  private Path outline;
  private GridPanelView host;
  ButtonGridView        bubble;
  private RectF anchorRect;

  BubbleOutlineView(GridPanelView host, Context c, ButtonGridView bubble, RectF anchorRect)
  {
    super(c);
    this.host = host;
    this.bubble = bubble;
    this.anchorRect = anchorRect;
  }

  @Override
  public final void onDraw(Canvas c)
  {
    int i = getWidth();
    int j = getHeight();
    Path path = new Path();
    path.moveTo(0.0F, 0.0F);
    path.lineTo(i, 0.0F);
    path.lineTo(i, j);
    path.lineTo(0.0F, j);
    path.close();
    // The outline is built in onLayout, so layout has to run before the first draw.
    path.addPath(outline);
    c.drawPath(path, PaintUtils.fillPaint(0xc080a080));
    c.drawPath(outline, PaintUtils.strokePaint(0x80c0ffc0, 0.5F));
  }

  @Override
  protected final void onLayout(boolean flag, int i, int j, int k, int l)
  {
    int i1 = getWidth();
    int j1 = getHeight();
    // AT_MOST the view's size, so the bubble never asks for more room than the view has.
    bubble.measure(MeasureSpec.makeMeasureSpec(i1, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(j1, MeasureSpec.AT_MOST));
    int k1 = bubble.getMeasuredWidth();
    int l1 = bubble.getMeasuredHeight();
    // Anchor bounds are clamped 1px inside the view. The top is raised by 10*scale, e.g. 15px at
    // scale 1.5.
    int i2 = Math.max(1, (int) FloatMath.floor(anchorRect.left));                  // left bound
    int j2 = Math.max(1, (int) FloatMath.floor((anchorRect.top - (2.0F * PaintUtils.scale * 5F))));  // top bound
    int k2 = Math.min(i1 - 1, (int) FloatMath.ceil(anchorRect.right));             // right bound
    int l2 = Math.min(j1 - 1, (int) FloatMath.ceil(anchorRect.bottom));            // bottom bound
    // The bubble goes below the anchor only when there is more room below than above; a tie puts
    // it above.
    boolean flag1 = j1 - l2 > j2;
    // The box is the bubble plus 5px on each side, e.g. a 100px bubble gives a 110px box.
    int i3 = 5 + k1 + 5;  // compute delta, width + margins
    int j3 = 5 + l1 + 5;  // compute delta, height + margins
    // Shift binds looser than minus, so this is (i2 + k2 - i3) / 2, which centres the box on the
    // anchor. Example: 40 + 60 - 110 = -10, halved to -5, then raised to 1.
    int k3 = Math.min(i1 - i3 - 1, Math.max(1, i2 + k2 - i3 >> 1));
    int l3;
    if (flag1)
      l3 = l2;
    else
      l3 = j2 - j3;
    int i4 = k3 + i3;
    int j4 = l3 + j3;
    bubble.layout(k3 + 5, l3 + 5, k1 + (k3 + 5), l1 + (l3 + 5));
    outline = new Path();
    if (flag1)
    {
      // Runs down the anchor's left side, around the box and back up the right side. The
      // half-pixel offsets put the thin stroke on pixel edges.
      outline.moveTo((float)i2 - 0.5F, (float)j2 - 0.5F);
      outline.lineTo((float)i2 - 0.5F, (float)l2 + 0.5F);    // drop down when under anchor
      outline.lineTo((float)k3 - 0.5F, (float)l2 + 0.5F);
      outline.lineTo((float)k3 - 0.5F, (float)j4 + 0.5F);
      outline.lineTo((float)i4 + 0.5F, (float)j4 + 0.5F);
      outline.lineTo((float)i4 + 0.5F, (float)l2 + 0.5F);
      outline.lineTo((float)k2 + 0.5F, (float)l2 + 0.5F);
      outline.lineTo((float)k2 + 0.5F, (float)j2 - 0.5F);
    } else
    {
      // Mirror of the branch above, with the box on top of the anchor.
      outline.moveTo((float)k2 + 0.5F, (float)l2 + 0.5F);
      outline.lineTo((float)k2 + 0.5F, (float)j2 - 0.5F);   // pop up when over anchor
      outline.lineTo((float)i4 + 0.5F, (float)j2 - 0.5F);
      outline.lineTo((float)i4 + 0.5F, (float)l3 - 0.5F);
      outline.lineTo((float)k3 - 0.5F, (float)l3 - 0.5F);
      outline.lineTo((float)k3 - 0.5F, (float)j2 - 0.5F);
      outline.lineTo((float)i2 - 0.5F, (float)j2 - 0.5F);
      outline.lineTo((float)i2 - 0.5F, (float)l2 + 0.5F);
    }
    outline.close();
    float f = Math.min(j2, l3);
    float f1 = Math.max(l2, j4);
    if (j1 - f1 > f)
      PaintUtils.rectF(0.0F, f1, i1, j1 - f1);
    else
      PaintUtils.rectF(0.0F, 0.0F, i1, f);
    // The host is prepared only after the bubble and outline have their final positions.
    host.prepare();
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_DOWN)
      host.hideDetail();
    return false;
  }

}
