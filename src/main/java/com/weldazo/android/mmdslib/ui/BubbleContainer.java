/*
 * Hosts a full-screen view, a stack of ButtonGridView bubbles whose top entry sits at the bottom
 * edge, a separately placed pending bubble, and a short-lived tooltip. showBubble pushes onto the
 * stack and dismissTopBubble pops from it. hideTopBubble and restoreBubble slide the top bubble
 * out and back while it stays on the stack, and showing records which of the two applies. Each of
 * these first drops the tooltip and the pending bubble. Layout is skipped while the container has
 * zero size and is redone from onLayout when the size changes.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.FloatMath;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.weldazo.android.molprime.R;
import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout.Palette;

import java.util.ArrayList;

public final class BubbleContainer extends ViewGroup
  implements HelpTextListener
{
  private Bitmap background = null;
  /**
   * Cleared by hideTopBubble while the bubble stays on the stack and stays attached as a child.
   */
  private boolean showing = false;
  /**
   * The top of the stack is the last index; showBubble detaches every earlier entry from the view
   * tree before pushing.
   */
  private ArrayList bubbles = new ArrayList();
  private View fullScreenView;
  private ButtonGridView pendingBubble = null;
  /**
   * HideTooltipRunnable reads this to tell whether a newer tooltip has replaced the one it was
   * posted for.
   */
  long lastShownTime = 0L;
  ImageView tooltipView = null;

  public BubbleContainer(Context c)
  {
    super(c);
    setWillNotDraw(false);
  }

  public final int getBubbleCount()
  {
    return bubbles.size();
  }

  public final void setFullScreenView(View v)
  {
    if (fullScreenView != null)
      removeView(fullScreenView);
    fullScreenView = v;
    // Index 0 keeps it beneath the bubbles and the tooltip; laying it out at once covers a
    // container that already has its size.
    addView(fullScreenView, 0);
    fullScreenView.layout(0, 0, getWidth(), getHeight());
  }

  public final void showBubble(ButtonGridView bubble)
  {
    removeTooltip();
    removePendingBubble();
    showing = true;
    // Earlier bubbles stay in the list, so dismissTopBubble can bring the previous one back.
    for (int i = 0; i < bubbles.size(); i++)
      removeView((View)bubbles.get(i));
    bubbles.add(bubble);
    addView(bubble);
    layoutBubble(bubble, true);
    bubble.resumeAnimation();
  }

  private void layoutBubble(ButtonGridView bubble, boolean animate)
  {
    int width = getWidth();
    int height = getHeight();
    // At zero size nothing is laid out; onLayout repeats this for the top bubble once a size
    // arrives.
    if (width == 0 || height == 0)
      return;
    if (bubble.getParent() == null)
      addView(bubble);
    bubble.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    int bubbleWidth = bubble.getMeasuredWidth();
    int bubbleHeight = bubble.getMeasuredHeight();
    // Shift binds looser than minus, so this centres the bubble: width 720 and bubbleWidth 400
    // give (720 - 400) / 2 = 160.
    int left = width - bubbleWidth >> 1;
    if (animate)
    {
      bubble.clearAnimation();
      bubble.layout(left, height - bubbleHeight, left + bubbleWidth, height);
      // The bubble is laid out at its final spot, and the animation slides it up from bubbleHeight
      // pixels lower.
      TranslateAnimation translateanimation = new TranslateAnimation(0.0F, 0.0F, bubbleHeight, 0.0F);
      translateanimation.setDuration(200L);
      bubble.startAnimation(translateanimation);
    } else
    {
      bubble.layout(left, height - bubbleHeight, left + bubbleWidth, height);
    }
  }

  @Override
  public final void showHelp(String text)
  {
    renderTooltip(text, false, 5000);
  }

  public final void showTooltip(String text, boolean highlight)
  {
    renderTooltip(text, highlight, 5000);
  }

  private void renderTooltip(String tooltip, boolean highlight, int duration)
  {
    int textColor = highlight ? Palette.highlightText : Palette.text;
    int fillColor = Palette.dark ? 0xc0336699 : 0x20336699;
    if (getWidth() != 0 && getHeight() != 0)
    {
      removeTooltip();
      Paint paint = PaintUtils.textPaint(24F * PaintUtils.scale, textColor);
      Layout layout = new StaticLayout(tooltip, new TextPaint(paint), getWidth() - 10, android.text.Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
      float maxLineWidth = 0.0F;
      for (int line = 0; line < layout.getLineCount(); line++)
        maxLineWidth = Math.max(maxLineWidth, layout.getLineMax(line));

      int tooltipWidth = 10 + (int)maxLineWidth;
      int tooltipHeight = 10 + layout.getHeight();
      Bitmap bitmap = Bitmap.createBitmap(tooltipWidth, tooltipHeight, android.graphics.Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Path path = PaintUtils.roundedRectPath(PaintUtils.rectF(0.0F, 0.0F, tooltipWidth, tooltipHeight), 10F);
      canvas.drawPath(path, PaintUtils.fillPaint(fillColor));
      canvas.save();
      // The text is centred within a layout that is getWidth() - 10 wide, so this shift centres it
      // in the narrower bitmap: a widest line of 100 in a 710 layout gives tooltipWidth 110 and a
      // shift of (110 - 710) / 2 = -300.
      canvas.translate(tooltipWidth - layout.getWidth() >> 1, 5F);
      layout.draw(canvas);
      canvas.restore();
      tooltipView = new ImageView(getContext());
      tooltipView.setImageBitmap(bitmap);
      addView(tooltipView);
      // Centred, and 5 px above the bottom, or above the top bubble's measured height when a
      // bubble is showing.
      int left = getWidth() - tooltipWidth >> 1;
      int top;
      if (showing && bubbles.size() > 0)
        top = (getHeight() - 5 - tooltipHeight) - ((ButtonGridView)bubbles.get(bubbles.size() - 1)).getMeasuredHeight();
      else
        top = getHeight() - 5 - tooltipHeight;
      tooltipView.layout(left, top, left + tooltipWidth, top + tooltipHeight);
    }
    // Each call records the time and posts its own hider, even at zero size. With 5000 ms and
    // tooltips at 0 and 3000 ms, the first hider runs at 5000, sees 2000 ms elapsed against its
    // 4900 ms threshold and leaves the second tooltip, which its own hider removes at 8000.
    lastShownTime = SystemClock.uptimeMillis();
    postDelayed(new HideTooltipRunnable(this, duration), duration);
  }

  /**
   * Calls onDismiss on the top bubble, pops it, and slides the one beneath back in; layoutBubble
   * re-attaches that one because showBubble had detached it.
   */
  public final void dismissTopBubble()
  {
    removeTooltip();
    removePendingBubble();
    int i = bubbles.size() - 1;
    if (i >= 0)
    {
      ButtonGridView buttongridview = (ButtonGridView)bubbles.get(i);
      buttongridview.onDismiss();
      removeView(buttongridview);
      bubbles.remove(i);
      if (i > 0)
        layoutBubble((ButtonGridView)bubbles.get(i - 1), true);
    }
  }

  private void hideTopBubble()
  {
    removeTooltip();
    removePendingBubble();
    int i = bubbles.size() - 1;
    if (!showing || i < 0)
      return;
    showing = false;
    ButtonGridView buttongridview = (ButtonGridView)bubbles.get(i);
    buttongridview.pauseAnimation();
    int j = getHeight();
    int k = buttongridview.getLeft();
    int l = buttongridview.getWidth();
    int i1 = buttongridview.getHeight();
    buttongridview.layout(k, j, k + l, j + i1);
    // The frame now starts at the bottom edge, and animating from -i1 back to 0 slides the bubble
    // down out of view.
    TranslateAnimation translateanimation = new TranslateAnimation(0.0F, 0.0F, -i1, 0.0F);
    translateanimation.setDuration(200L);
    buttongridview.startAnimation(translateanimation);
  }

  public final void showPendingBubble(ButtonGridView bubble)
  {
    removeTooltip();
    removePendingBubble();
    hideTopBubble();
    pendingBubble = bubble;
    addView(pendingBubble);
    layoutPendingBubble();
  }

  private void layoutPendingBubble()
  {
    if (pendingBubble == null)
      return;
    int i = getWidth();
    int j = getHeight();
    if (i == 0 || j == 0)
      return;
    if (pendingBubble.getParent() == null)
      addView(pendingBubble);
    // A fixed-size bubble tries eight placements around the point (f, f1): ai puts it left of,
    // centred on or right of the point, and ai1 does the same vertically, covering every pair
    // except centre-centre.
    if (pendingBubble.isFixedSize())
    {
      float f = pendingBubble.getFixedWidth();
      float f1 = pendingBubble.getFixedHeight();
      float f2 = Math.round(20F * PaintUtils.scale);
      int ai[] = {
        -1, 0, 1, -1, 1, -1, 
        0, 1
      };
      int ai1[] = {
        -1, -1, -1, 0, 0, 1, 1, 1
      };
      int ai2[] = new int[8];
      int ai3[] = new int[8];
      int ai4[] = new int[8];
      int ai5[] = new int[8];
      float af[] = new float[8];
      float f3 = pendingBubble.getTotalSize();
      for (int k = 0; k < 8; k++)
      {
        // Room is f - f2 on the left, i - f - f2 on the right and all of i when centred, and the
        // same rule applies vertically with f1 and j. Example: i 720, f 300 and f2 20 give 280,
        // 400 and 720.
        ai2[k] = (int)FloatMath.floor(ai[k] >= 0 ? ai[k] <= 0 ? i : ((float)i - f) - f2 : f - f2);
        ai3[k] = (int)FloatMath.floor(ai1[k] >= 0 ? ai1[k] <= 0 ? j : ((float)j - f1) - f2 : f1 - f2);
        // Candidates that are too small get a fixed score without being measured: -2000 when the
        // room is under getTotalSize, and 0 when it is under getCellSize.
        if ((float)ai2[k] < f3 || (float)ai3[k] < f3)
        {
          af[k] = -2000F;
          continue;
        }
        if (ai2[k] < pendingBubble.getCellSize() || ai3[k] < pendingBubble.getCellSize())
        {
          af[k] = 0.0F;
          continue;
        }
        pendingBubble.measure(MeasureSpec.makeMeasureSpec(ai2[k], MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(ai3[k], MeasureSpec.AT_MOST));
        ai4[k] = pendingBubble.getMeasuredWidth();
        ai5[k] = pendingBubble.getMeasuredHeight();
        af[k] = pendingBubble.getLayoutScore();
        // Each dimension whose measured size overflows its room costs 1000 points.
        if (ai4[k] > ai2[k])
          af[k] -= 1000F;
        if (ai5[k] > ai3[k])
          af[k] -= 1000F;
      }

      // Ties go to the lowest index, so the order of the arrays sets the preference.
      int j1 = findMaximum(af);
      // The loop left the last candidate's measurement, and a skipped candidate has none, so the
      // chosen one is measured again.
      pendingBubble.measure(MeasureSpec.makeMeasureSpec(ai2[j1], MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(ai3[j1], MeasureSpec.AT_MOST));
      ai4[j1] = pendingBubble.getMeasuredWidth();
      ai5[j1] = pendingBubble.getMeasuredHeight();
      // Puts the box on the chosen side of f: its right edge f2 before f for -1, centred on f for
      // 0, and its left edge f2 after f for 1. Example: width 100, f 300, f2 20 and ai -1 give
      // -100 + 300 - 20 = 180, so the box spans 180 to 280.
      int k1 = Math.round((((float)ai4[j1] * 0.5F * (float)(ai[j1] - 1) + f) + (float)ai[j1] * f2));
      int l1 = Math.round((((float)ai5[j1] * 0.5F * (float)(ai1[j1] - 1) + f1) + (float)ai1[j1] * f2));
      // Clamping keeps the box inside the container, pinned at 0 when the box is larger than the
      // container.
      k1 = Math.max(0, Math.min(i - ai4[j1], k1));
      l1 = Math.max(0, Math.min(j - ai5[j1], l1));
      pendingBubble.layout(k1, l1, ai4[j1] + k1, ai5[j1] + l1);
    } else
    {
      pendingBubble.measure(MeasureSpec.makeMeasureSpec(i, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(j, MeasureSpec.AT_MOST));
      int l = pendingBubble.getMeasuredWidth();
      int i1 = pendingBubble.getMeasuredHeight();
      int i2 = i - l >> 1;
      int j2 = j - i1 >> 1;
      pendingBubble.layout(i2, j2, i2 + l, j2 + i1);
    }
    // The fade-in replays on every layout pass, including size changes that come through onLayout.
    AlphaAnimation alphaanimation = new AlphaAnimation(0.0F, 1.0F);
    alphaanimation.setDuration(200L);
    pendingBubble.startAnimation(alphaanimation);
  }

  /**
   * Returns the first index of the largest score, or -1 for a null or empty array.
   */
  private static int findMaximum(float scores[])
  {
    if (scores == null || scores.length == 0)
      return -1;
    int best = 0;
    for (int index = 1; index < scores.length; index++)
      if (scores[index] > scores[best])
        best = index;

    return best;
  }

  public final void restoreBubble()
  {
    removeTooltip();
    removePendingBubble();
    int i = bubbles.size() - 1;
    if (showing || i < 0)
    {
      return;
    } else
    {
      showing = true;
      ButtonGridView buttongridview = (ButtonGridView)bubbles.get(i);
      buttongridview.resumeAnimation();
      if (buttongridview.getParent() == null)
        addView(buttongridview);
      layoutBubble(buttongridview, true);
      return;
    }
  }

  public final boolean isBubbleShowing()
  {
    if (bubbles.size() == 0)
      return false;
    else
      return showing;
  }

  public final void toggleBubble()
  {
    if (showing)
    {
      hideTopBubble();
      return;
    } else
    {
      restoreBubble();
      return;
    }
  }

  /**
   * Reported whether or not the top bubble is showing, and 0 for an empty stack.
   */
  public final int getTopBubbleHeight()
  {
    int i = bubbles.size() - 1;
    if (i < 0)
      return 0;
    else
      return ((ButtonGridView)bubbles.get(i)).getMeasuredHeight();
  }

  @Override
  protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    // Children are re-laid out only when the bounds change, and the top bubble then moves without
    // animation.
    if (changed)
    {
      if (fullScreenView != null)
        fullScreenView.layout(0, 0, right - left, bottom - top);
      if (showing && bubbles.size() > 0)
        layoutBubble((ButtonGridView)bubbles.get(bubbles.size() - 1), false);
      layoutPendingBubble();
    }
  }

  public final void removePendingBubble()
  {
    if (pendingBubble != null)
    {
      removeTooltip();
      removeView(pendingBubble);
      pendingBubble = null;
    }
  }

  public final boolean hasPendingBubble()
  {
    return pendingBubble != null;
  }

  public final ButtonGridView getPendingBubble()
  {
    return pendingBubble;
  }

  public final void removeTooltip()
  {
    if (tooltipView != null)
    {
      removeView(tooltipView);
      tooltipView = null;
    }
  }

  @Override
  public final void onDraw(Canvas c)
  {
    int width = getWidth();
    int height = getHeight();
    if (background == null)
      background = BitmapFactory.decodeResource(getResources(), R.drawable.mmi_backgr);
    if (background != null)
    {
      int tileWidth = background.getWidth();
      int tileHeight = background.getHeight();
      // Tiles from the top-left, with the last row and column clipped at the edge: a 720-wide view
      // with a 256-wide tile draws at x 0, 256 and 512.
      for (int x = 0; x < width; x += tileWidth)
        for (int y = 0; y < height; y += tileHeight)
          c.drawBitmap(background, x, y, null);

    }
  }

}
