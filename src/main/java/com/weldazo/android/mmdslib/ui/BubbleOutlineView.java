/*
 * Overlay that tints the whole view except one outline joining the anchor rectangle to a box that
 * holds the bubble, and that passes a tap to host.hideDetail. onLayout measures and places the
 * bubble, picks the side of the anchor with more room, builds the outline and then calls
 * host.prepare. onDraw relies on that outline, so a layout pass has to come first.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.weldazo.android.mmdslib.geometry.PaintUtils;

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
    int width = getWidth();
    int height = getHeight();
    Path path = new Path();
    path.moveTo(0.0F, 0.0F);
    path.lineTo(width, 0.0F);
    path.lineTo(width, height);
    path.lineTo(0.0F, height);
    path.close();
    // The outer rectangle runs clockwise on screen and the outline runs the other way, so under
    // the path's default winding fill the outlined region stays untinted; the outline is then
    // stroked on its own.
    path.addPath(outline);
    c.drawPath(path, PaintUtils.fillPaint(0xc080a080));
    c.drawPath(outline, PaintUtils.strokePaint(0x80c0ffc0, 0.5F));
  }

  @Override
  protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    int viewWidth = getWidth();
    int viewHeight = getHeight();
    bubble.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.AT_MOST));
    int bubbleWidth = bubble.getMeasuredWidth();
    int bubbleHeight = bubble.getMeasuredHeight();
    int anchorLeft = Math.max(1, (int) FloatMath.floor(anchorRect.left));                  // left bound
    // The top bound sits 10 scaled pixels above the anchor, and all four bounds are kept 1 px
    // inside the view.
    int anchorTop = Math.max(1, (int) FloatMath.floor((anchorRect.top - (2.0F * PaintUtils.scale * 5F))));  // top bound
    int anchorRight = Math.min(viewWidth - 1, (int) FloatMath.ceil(anchorRect.right));             // right bound
    int anchorBottom = Math.min(viewHeight - 1, (int) FloatMath.ceil(anchorRect.bottom));            // bottom bound
    // The box goes below the anchor when there is more space under it than above it, and above it
    // otherwise.
    boolean below = viewHeight - anchorBottom > anchorTop;
    int boxWidth = 5 + bubbleWidth + 5;  // compute delta, width + margins
    int boxHeight = 5 + bubbleHeight + 5;  // compute delta, height + margins
    // Shift binds looser than minus, so this is (anchorLeft + anchorRight - boxWidth) / 2, which
    // centres the box on the anchor. Example: 40 + 60 - 110 = -10, halved to -5, then raised to 1.
    int boxLeft = Math.min(viewWidth - boxWidth - 1, Math.max(1, anchorLeft + anchorRight - boxWidth >> 1));
    int boxTop;
    if (below)
      boxTop = anchorBottom;
    else
      boxTop = anchorTop - boxHeight;
    int boxRight = boxLeft + boxWidth;
    int boxBottom = boxTop + boxHeight;
    // The bubble sits 5 px inside the box on every side, matching the margins added to boxWidth
    // and boxHeight.
    bubble.layout(boxLeft + 5, boxTop + 5, bubbleWidth + (boxLeft + 5), bubbleHeight + (boxTop + 5));
    outline = new Path();
    // Each branch traces the anchor and the box as one shape, joined where the box meets the
    // anchor's near edge, with coordinates pushed half a pixel outward from the integer bounds.
    if (below)
    {
      outline.moveTo(anchorLeft - 0.5F, anchorTop - 0.5F);
      outline.lineTo(anchorLeft - 0.5F, anchorBottom + 0.5F);    // drop down when under anchor
      outline.lineTo(boxLeft - 0.5F, anchorBottom + 0.5F);
      outline.lineTo(boxLeft - 0.5F, boxBottom + 0.5F);
      outline.lineTo(boxRight + 0.5F, boxBottom + 0.5F);
      outline.lineTo(boxRight + 0.5F, anchorBottom + 0.5F);
      outline.lineTo(anchorRight + 0.5F, anchorBottom + 0.5F);
      outline.lineTo(anchorRight + 0.5F, anchorTop - 0.5F);
    } else
    {
      outline.moveTo(anchorRight + 0.5F, anchorBottom + 0.5F);
      outline.lineTo(anchorRight + 0.5F, anchorTop - 0.5F);   // pop up when over anchor
      outline.lineTo(boxRight + 0.5F, anchorTop - 0.5F);
      outline.lineTo(boxRight + 0.5F, boxTop - 0.5F);
      outline.lineTo(boxLeft - 0.5F, boxTop - 0.5F);
      outline.lineTo(boxLeft - 0.5F, anchorTop - 0.5F);
      outline.lineTo(anchorLeft - 0.5F, anchorTop - 0.5F);
      outline.lineTo(anchorLeft - 0.5F, anchorBottom + 0.5F);
    }
    outline.close();
    float outlineTop = Math.min(anchorTop, boxTop);
    float outlineBottom = Math.max(anchorBottom, boxBottom);
    if (viewHeight - outlineBottom > outlineTop)
      PaintUtils.rectF(0.0F, outlineBottom, viewWidth, viewHeight - outlineBottom);
    else
      PaintUtils.rectF(0.0F, 0.0F, viewWidth, outlineTop);
    host.prepare();
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
    // Returning false leaves the down unconsumed, so this view gets no further events of that
    // gesture.
    if (event.getAction() == MotionEvent.ACTION_DOWN)
      host.hideDetail();
    return false;
  }

}
