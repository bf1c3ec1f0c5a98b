/*
 * A touchable tile that draws a rounded gradient bubble, an optional icon and a caption, and turns
 * touches into SelectionListener calls. A down starts a 500 ms Timer whose task ends in onOpen. An
 * up inside the view selects it, and two ups within doubleTapWindow also call onClose. Icon
 * loading starts from onLayout through a RenderTask, with a static lock and loadCount shared by
 * all instances to hold back new starts.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.PaintUtils;

import java.util.Timer;
import java.util.concurrent.RejectedExecutionException;

public class PressableView extends View
{
  /**
   * Static, so every instance synchronizes on the same monitor when reading loadCount.
   */
  static Object lock = "!";
  static int loadCount = 0;
  /**
   * Used without a null check on an up inside the view and on a long press, so setListener must be
   * called before touches arrive.
   */
  SelectionListener listener = null;
  private int anchorX = 0;
  private int anchorY = 0;
  protected int bubbleWidth = 0;
  protected int bubbleHeight = 0;
  private boolean selected = false;
  private boolean pressed = false;
  protected String text = null;
  protected Bitmap icon = null;
  private long lastTapTime = 0L;
  private boolean attached = false;
  AsyncTask loadTask = null;
  /**
   * The number of milliseconds between ups that still counts as a double tap.
   */
  private int doubleTapWindow = 300;
  /**
   * Non-null only while a long press is pending; PressRunnable treats null as cancelled and does
   * nothing.
   */
  Timer pressTimer = null;
  Timer clickTimer = null;

  public PressableView(Context context)
  {
    super(context);
  }

  void startLoad()
  {
    // Nothing starts while the view is detached, once an icon exists, or while a load task is
    // already set.
    if (!attached || icon != null || loadTask != null)
      return;
    synchronized (lock)
    {
      // At three or more loads the start is retried through RetryLoadRunnable after 200 ms.
      if (loadCount >= 3)
      {
        postDelayed(new RetryLoadRunnable(this), 200L);
        return;
      }
    }
    loadTask = new RenderTask(this);
    try
    {
      loadTask.execute(new Void[0]);
    }
    catch (RejectedExecutionException e)
    {
      GeometryUtil.log("OVERFLOW:" + anchorX + "," + anchorY);
	}	
  }

  public final void setAnchor(int column, int row)
  {
    anchorX = column;
    anchorY = row;
  }

  public final void setListener(SelectionListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void setSelected(boolean selected)
  {
    if (this.selected != selected)
    {
      this.selected = selected;
      invalidate();
    }
  }

  public final boolean isHighlighted()
  {
    return selected;
  }
	
  public final void cancelPressTimer()
  {
    if (pressTimer != null)
    {
      pressTimer.cancel();
      pressTimer = null;
    }
  }
	
  public final void setBubbleSize(int bubbleWidth, int bubbleHeight)
  {
    this.bubbleWidth = bubbleWidth;
    this.bubbleHeight = bubbleHeight;
  }

  private void setPressedState(boolean pressed)
  {
    if (this.pressed != pressed)
    {
      this.pressed = pressed;
      invalidate();
    }
  }

  protected Bitmap createIcon(int width, int height)
  {
    return null;
  }

  @Override
  protected void onAttachedToWindow()
  {
    attached = true;
  }

  @Override
  protected void onDetachedFromWindow()
  {
    attached = false;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    return false;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    return false;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    startLoad();
  }

  @Override
  public void onDraw(Canvas c)
  {
    int width = getWidth();
    int height = getHeight();

    // The bubble is centred horizontally at the top: width 120 and bubbleWidth 100 give a left
    // edge of floor(20 * 0.5) = 10.
    RectF rectf = PaintUtils.rectF(FloatMath.floor((width - bubbleWidth) * 0.5F), 0.0F, bubbleWidth, bubbleHeight);    
    Path path = PaintUtils.roundedRectPath(rectf, PaintUtils.scaled(10));

    // The pressed state decides the colours first, then the selected state.
    int clr0 = pressed ? 0xc958 : selected ? 0x3346d4d2 : 0xc046d4d2;
    int clr1 = pressed ? 0x4c008550 : selected ? 0x33008fd2 : 0xc0008fd2;

    // body fill
    c.drawPath(path, PaintUtils.gradientPaint(rectf.left, rectf.top, clr0, rectf.right, rectf.bottom, clr1));

    // border stroke
    int clrs = selected || pressed ? 0x80ffffff : 0xc0ffffff;
    c.drawPath(path, PaintUtils.strokePaint(clrs, 1.0F));

    // draw icon, if provided
    if (icon != null)
    {
      // Centres the icon on the bubble rectangle.
      int iconleft = (int)FloatMath.floor((rectf.left + rectf.right - icon.getWidth()) * 0.5F);
      int icontop = (int)FloatMath.floor((rectf.top + rectf.bottom - icon.getHeight()) * 0.5F);
      c.drawBitmap(icon, iconleft, icontop, null);
    }

    // Caption
    if (GeometryUtil.isNotEmpty(this.text))
    {
      PaintUtils.rectF(0.0F, bubbleHeight, width, height - bubbleHeight);
      Paint paint = PaintUtils.textPaint(14F * PaintUtils.scale, 0xffffff);
      Paint.FontMetrics fontmetrics = paint.getFontMetrics();
      float textWidth = paint.measureText(text);
      if (textWidth < width)
      {
        float textX = FloatMath.floor((width - textWidth) * 0.5F);
        // The negative ascent centres the text in the room below the bubble: height 150,
        // bubbleHeight 100 and ascent -14 give a baseline of 100 + floor((50 + 14) * 0.5) = 132.
        float baseline = bubbleHeight + FloatMath.floor(((height - bubbleHeight) - fontmetrics.ascent) * 0.5F);
        c.drawText(text, textX, baseline, paint);
      } else
      {
        c.save();
        Layout layout = new StaticLayout(text, new TextPaint(paint), width, android.text.Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        int lineCount = layout.getLineCount();
        float room = height - bubbleHeight;
        // Drops trailing lines until the last kept line ends within the room, but always keeps
        // one: lines ending at 20, 40 and 60 with 50 px of room keep two.
        for (; lineCount > 1 && layout.getLineBottom(lineCount - 1) > room; lineCount--);
        float textHeight = layout.getLineBottom(lineCount - 1);
        // The kept lines are centred below the bubble, and the clip hides anything past them.
        float textTop = bubbleHeight + Math.max(0.0F, FloatMath.floor(((height - bubbleHeight) - textHeight) * 0.5F));
        c.clipRect(PaintUtils.rectF(0.0F, textTop, width, textHeight));
        c.translate(0.0F, textTop);
        layout.draw(c);
        c.restore();
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Down, up and cancel are consumed, and any other action returns false.
    boolean handled = true;
    int action = event.getAction();

    // A new down cancels any delayed selection notice.
    if (action == MotionEvent.ACTION_DOWN)
    {
      if (clickTimer != null)
      {
        clickTimer.cancel();
        clickTimer = null;
      }
      setPressedState(true);
      if (pressTimer != null)
        pressTimer.cancel();
      pressTimer = new Timer();
      PressTimerTask pressTimerTask = new PressTimerTask(this, this);
      // Long press fires after 500 ms unless an up or a cancel clears pressTimer first.
      pressTimer.schedule(pressTimerTask, 500L);
    } 
	else if (action == MotionEvent.ACTION_UP)
    {
      cancelPressTimer();
      setPressedState(false);
      // An up outside the view only releases the pressed look and cancels the long press.
      if (!(event.getX() < 0.0F) && !(event.getX() >= getWidth()) && !(event.getY() < 0.0F) && !(event.getY() >= getHeight()))
      {
		long tapTime = SystemClock.uptimeMillis();
        boolean doubleclick = tapTime - lastTapTime < doubleTapWindow;
        lastTapTime = tapTime;
        // A tap on a view that is already selected delays the selection notice by doubleTapWindow
        // + 10 = 310 ms, so a quick second down can cancel it. Trace: a tap at 0 on an unselected
        // view notifies at once; a tap at 200 is a double tap, so it notifies at once and calls
        // onClose; a lone tap at 1000 on the now selected view is delayed.
        boolean delayedSelect = selected && !doubleclick;
        setSelected(true);
        if (delayedSelect)
        {
          if (clickTimer != null)
            clickTimer.cancel();
          clickTimer = new Timer();
          DelayedSelectTask delayedSelectTask = new DelayedSelectTask(this, this);
          clickTimer.schedule(delayedSelectTask, doubleTapWindow + 10);
        } else
        {
          listener.onSelectionChanged(this, false);
        }
        if (doubleclick)
          listener.onClose(this);
      }
    } 
	else
    if (action == MotionEvent.ACTION_CANCEL)
    {
      cancelPressTimer();
      setPressedState(false);
    }
    else
      handled = false;

    return handled;
  }

  @Override
  public boolean onTrackballEvent(MotionEvent event)
  {
    return false;
  }
}
