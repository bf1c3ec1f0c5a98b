/*
 * Lays out icon buttons in a grid on a rounded panel, reports a tap to the subclass through
 * onButtonClick, and passes a button's help text to a HelpTextListener on a long press or when a
 * finger slides onto it. Buttons are kept as ButtonItem records. onMeasure gives each record a
 * cell and bounds, and hit testing and drawing read those bounds, so a measure pass must come
 * before either. In fixed-size mode the grid starts near square, and when pairs are registered
 * through mapIds, computeLayout scores nearby column counts and the best one is kept. One button
 * can be highlighted with a pulsing color: a Timer runs RedrawTask every 50 ms to advance
 * animationTick, and it posts an InvalidateRunnable so the redraw happens on the view's thread.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.IntList;
import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout.Palette;

import java.util.ArrayList;
import java.util.Timer;

public abstract class ButtonGridView extends View {

    /**
     * Index into buttons of the button under the finger, or -1 when there is none;
     * LongPressRunnable reads it too.
     */
    int pressedIndex;
    /**
     * Uptime of the last change in touch state; LongPressRunnable compares against it so that a
     * stale long-press check does nothing.
     */
    long lastTouchTime;
    /**
     * Counts 50 ms timer ticks since startAnimation; onDraw turns the count into the pulse phase.
     */
    int animationTick;
    /**
     * ButtonItem entries in the order they were added; that order is the default row-major layout
     * order, and its indexes are the ones pressedIndex and GridLayout arrays use.
     */
    protected ArrayList buttons;
    protected int iconSize;
    HelpTextListener listener;
    private int padding;
    private int cellSize;
    /**
     * 1000 marks an unset limit, and only then does onMeasure trim columns to even out the last
     * row.
     */
    private int maxColumns = 1000;
    /**
     * Parallel lists: entry i of both lists holds one pair from mapIds.
     */
    private IntList pairFirstIds;
    private IntList pairSecondIds;
    /**
     * When set, a move tracks buttons even if the touch did not start on one; up and cancel clear
     * it.
     */
    private boolean holdPressed = false;
    /**
     * Id of the highlighted button, or 0 for none.
     */
    private int pendingId;
    private Timer animationTimer;
    private boolean touchEnabled = true;
    /**
     * Score of the grid chosen by the last fixed-size measure, otherwise 0.
     */
    private float layoutScore = 0;

    private boolean fixedSize = false;
    private float fixedWidth = 0, fixedHeight = 0;


    public ButtonGridView(Context context, HelpTextListener listener) {
        super(context);
        pressedIndex = -1;
        pendingId = 0;
        animationTick = 0;
        animationTimer = null;
        pairFirstIds = new IntList();
        pairSecondIds = new IntList();
        buttons = new ArrayList();
        this.listener = listener;
        // Base sizes scale with PaintUtils.scale and round up.
        iconSize = (int) FloatMath.ceil(PaintUtils.scale * 42.0F);
        cellSize = (int) FloatMath.ceil(PaintUtils.scale * 52.0F);
        padding = PaintUtils.scaled(3);
        // Width of six cells, with padding at both ends and between the cells.
        int rowWidth = padding * 7 + cellSize * 6;
        // Spare width per cell, clamped to 0..5. For example, a screenShortSide of 351 gives (351 -
        // 333) / 6 = 3, so icons become 45 and cells 55.
        int delta = Math.min(5, Math.max(0, (PaintUtils.screenShortSide - rowWidth) / 6));
        iconSize += delta;
        cellSize += delta;
    }

    public final int getCellSize() {
        return cellSize;
    }

    public final void setFixedSize(float width, float height) {
        fixedSize = true;
        fixedWidth = width;
        fixedHeight = height;
    }

    public final void setMaxColumns(int maxColumns) {
        this.maxColumns = maxColumns;
    }

    /** Registers two button ids that should be laid out next to each other. */
    public final void mapIds(int firstId, int secondId) {
        // An id of 0 is dropped because computeLayout reads 0 as no partner; when an id is
        // repeated, indexOf finds the first pair registered with it.
        if (firstId != 0 && secondId != 0) {
            pairFirstIds.add(firstId);
            pairSecondIds.add(secondId);
        }
    }

    public final void addButtonWithHelp(int id, int resId, String helpText) {
        addButtonResource(id, resId, helpText, false);
    }

    public final void addButtonResource(int id, int resId, String helpText, boolean notched) {
        // the options object is never passed to the decoder
        new BitmapFactory.Options().inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        // A failed decode still adds the button, with a null icon that onDraw skips.
        if (bitmap == null) {
            GeometryUtil.logError("Failed to decode bitmap resource for button id " + id + " with help text: "
                    + helpText);
        }
        addButtonItem(id, bitmap, helpText, notched);
    }

    public final void addButtonItem(int id, Bitmap icon, String helpText) {
        addButtonItem(id, icon, helpText, false);
    }

    public final void addButtonItem(int id, Bitmap icon, String helpText, boolean notched) {
        ButtonItem item = new ButtonItem();
        item.buttonId = id;
        item.helpText = helpText;
        item.notched = notched;
        item.icon = icon;
        buttons.add(item);
    }

    /** Adds a button whose icon is the given label, drawn outlined and shrunk to fit. */
    public final void addTextButton(int id, String label, String helpText) {
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int textSize = Math.round(26.0F * PaintUtils.scale);
        Paint paint = PaintUtils.textPaint(textSize, 0);
        float textWidth;
        // Lowers the text size one step at a time until the label fits the icon width; an empty
        // label fits at once.
        for (textWidth = paint.measureText(label); textWidth > iconSize; textWidth = paint.measureText(label)) {
            textSize--;
            paint.setTextSize(textSize);
        }
        float textX = Math.round((iconSize - textWidth) * 0.5F);
        float textY = Math.round((iconSize + PaintUtils.reducedAscent(paint)) * 0.5F);
        // Four copies offset by one pixel in each direction, drawn in the paint's starting color,
        // form an outline behind the label.
        canvas.drawText(label, textX - 1.0F, textY, paint);
        canvas.drawText(label, textX + 1.0F, textY, paint);
        canvas.drawText(label, textX, textY - 1.0F, paint);
        canvas.drawText(label, textX, textY + 1.0F, paint);
        // -1 is opaque white, drawn last on top of the outline.
        paint.setColor(-1);
        canvas.drawText(label, textX, textY, paint);
        addButtonItem(id, bitmap, helpText, false);
    }

    public final void setHoldPressed(boolean held) {
        holdPressed = held;
    }

    public final int getTotalSize() {
        // Size of a single cell with the outer padding on both sides.
        return cellSize + padding * 2;
    }

    /** Starts pulsing the button with the given id. */
    public final void startAnimation(int buttonId) {
        // Cancelling first keeps a single timer running; stopAnimation clears pendingId, so the id
        // is set again afterwards.
        stopAnimation();
        pendingId = buttonId;
        animationTick = 0;
        animationTimer = new Timer();
        RedrawTask task = new RedrawTask(this);
        // Fires at once and then every 50 ms on the timer's own thread.
        animationTimer.scheduleAtFixedRate(task, 0L, 50L);
    }

    public final int getPendingId() {
        return pendingId;
    }

    public abstract void onButtonClick(int buttonId);

    public final boolean isFixedSize() {
        return fixedSize;
    }

    public final float getFixedWidth() {
        return fixedWidth;
    }

    public final float getFixedHeight() {
        return fixedHeight;
    }

    public final float getLayoutScore() {
        return layoutScore;
    }

    public final int getButtonCount() {
        return buttons.size();
    }

    public final void resumeAnimation() {
        // Restarts from tick 0 with the id that pauseAnimation kept; after stopAnimation has
        // cleared the id, this does nothing.
        if (pendingId > 0) {
            startAnimation(pendingId);
        }
    }

    /** Stops the timer but keeps the highlighted button id. */
    public final void pauseAnimation() {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
            invalidate();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only gates touch handling in onTouchEvent.
        touchEnabled = enabled;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    private void setItemPressed(int index, boolean pressed) {
        // Presses only the item at index and clears all the others; an index of -1 clears every
        // item. Only cells whose state changed are invalidated, and onDraw's clip test then
        // repaints just those tiles.
        for (int i = 0; i < buttons.size(); i++) {
            ButtonItem button = (ButtonItem) buttons.get(i);
            boolean itemPressed = i == index ? pressed : false;
            if (button.pressed != itemPressed) {
                button.pressed = itemPressed;
                invalidate((int) button.bounds.left, (int) button.bounds.top,
                        (int) button.bounds.right, (int) button.bounds.bottom);
            }
        }
    }

    private int indexAt(float pointX, float pointY) {
        // Returns the first button whose bounds hold the point; onMeasure sets the bounds, so this
        // needs a measure pass first.
        for (int i = 0; i < buttons.size(); i++) {
            ButtonItem item = (ButtonItem) buttons.get(i);
            if (item.bounds.contains(pointX, pointY)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Places the buttons into a grid with the given column count, keeping paired
     * buttons in adjacent cells of one row, and scores how compact the result is.
     */
    private GridLayout computeLayout(int columns) {
        GridLayout layout = new GridLayout();
        layout.columns = columns;
        // For example, 4 unpaired buttons score 20 in 2 columns, which fill two full rows, but 0
        // in 3 columns, where the empty slot 5 in the second row cancels the bonus.
        layout.score = 0.0F;
        int count = buttons.size();
        // Twice as many slots as buttons leaves room for pairs pushed right or down; slot s sits
        // at column s % columns and row s / columns.
        int slotCount = count << 1;
        int[] slots = GeometryUtil.filledIntArray(-1, slotCount);
        boolean[] placed = GeometryUtil.filledBooleanArray(false, count);
        // Furthest slot used so far, starting as if each button sat at its own index.
        int usedSlots = count;
        for (int index = 0; index < count; index++) {
            if (placed[index]) {
                continue;
            }
            ButtonItem item = (ButtonItem) buttons.get(index);
            // Looks up the partner in either direction of the pair lists; 0 means the button is
            // unpaired.
            int pairIndex = pairFirstIds.indexOf(item.buttonId);
            int partnerId;
            if (pairIndex >= 0) {
                partnerId = pairSecondIds.get(pairIndex);
            } else {
                int reverseIndex = pairSecondIds.indexOf(item.buttonId);
                if (reverseIndex >= 0) {
                    partnerId = pairFirstIds.get(reverseIndex);
                } else {
                    partnerId = 0;
                }
            }
            int partnerIndex = -1;
            if (partnerId > 0) {
                for (int other = 0; other < count; other++) {
                    if (((ButtonItem) buttons.get(other)).buttonId == partnerId) {
                        partnerIndex = other;
                        break;
                    }
                }
            }
            placed[index] = true;
            if (partnerIndex < 0) {
                // An unpaired button normally keeps its own slot; if a pair has already taken that
                // slot, the button moves to the first free slot and the score drops by 1.
                if (slots[index] >= 0) {
                    for (int slot = 0; slot < slotCount; slot++) {
                        if (slots[slot] < 0) {
                            slots[slot] = index;
                            break;
                        }
                    }
                    layout.score -= 1.0F;
                    continue;
                }
                slots[index] = index;
            } else {
                int slot;
                // Scans forward from the button's own slot for two free neighbouring slots whose
                // first one is not in the last column, so a pair never wraps across rows.
                for (slot = index; slot + 2 < slotCount
                        && (slots[slot] >= 0 || slots[slot + 1] >= 0 || slot % columns == columns - 1); slot++) {
                }
                slots[slot] = index;
                slots[slot + 1] = partnerIndex;
                slot += 2;
                usedSlots = Math.max(usedSlots, slot);
                // Marking the partner as placed stops the outer loop from placing it a second
                // time.
                placed[partnerIndex] = true;
            }
        }
        // Row that holds the last used slot: in 4 columns, 10 used slots give row 2 and 8 give row
        // 1.
        int lastRow = usedSlots / columns - (usedSlots % columns == 0 ? 1 : 0);
        // Each hole in a row before the last one costs 10.
        for (int slot = 0; slot < lastRow * columns; slot++) {
            if (slots[slot] < 0) {
                layout.score -= 10.0F;
            }
        }
        // A bonus of 20 for a grid filled to the end of its last row; the scan below takes it back
        // if any slot up to there is empty.
        layout.score += 20.0F;
        for (int slot = (lastRow + 1) * columns - 1; slot >= 0; slot--) {
            if (slots[slot] < 0) {
                layout.score -= 20.0F;
                break;
            }
        }
        int rows = lastRow;
        // Scanning back for slots that hold a positive index finds buttons pushed past lastRow;
        // rows grows to the highest such row, and that costs 20.
        for (int slot = slotCount - 1; slot >= 0; slot--) {
            if (slots[slot] > 0) {
                int row = slot / columns;
                if (row <= lastRow) {
                    break;
                }
                rows = Math.max(rows, row);
            }
        }
        if (rows > lastRow) {
            layout.score -= 20.0F;
        }
        layout.rows = rows + 1;
        // A grid with more rows than columns costs 15.
        if (rows + 1 > columns) {
            layout.score -= 15.0F;
        }
        layout.columnOf = GeometryUtil.filledIntArray(0, count);
        layout.rowOf = GeometryUtil.filledIntArray(0, count);
        // Turns the slot array back into a column and a row for each button index.
        for (int slot = 0; slot < slotCount; slot++) {
            if (slots[slot] >= 0) {
                layout.columnOf[slots[slot]] = slot % columns;
                layout.rowOf[slots[slot]] = slot / columns;
            }
        }
        return layout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (!fixedSize) {
            int count = buttons.size();
            // As many cells as fit the width less padding, capped by the button count, raised to
            // at least 1, then capped by maxColumns.
            int columns = Math.min(Math.max(1, Math.min(count,
                    (int) FloatMath.floor((float) (width - padding * 2) / cellSize))), maxColumns);
            int rows = Math.max(1, (int) FloatMath.ceil((float) count / columns));
            if (maxColumns == 1000) {
                // drop columns while that reduces empty cells in the last row without adding a row
                int gaps = count % columns;
                if (gaps > 0) {
                    gaps = columns - gaps;
                }
                // For 7 buttons in 6 columns the last row has 5 gaps; 5 columns leave 3 gaps and 4
                // columns leave 1, while 3 columns would need a third row, so 4 columns and 2 rows
                // are kept. The loop never goes below 3 columns.
                while (gaps > 0 && columns > 3) {
                    int fewerColumns = columns - 1;
                    if ((int) FloatMath.ceil((float) count / fewerColumns) > rows) {
                        break;
                    }
                    int fewerGaps = count % fewerColumns;
                    if (fewerGaps > 0) {
                        fewerGaps = fewerColumns - fewerGaps;
                    }
                    if (fewerGaps >= gaps) {
                        break;
                    }
                    gaps = fewerGaps;
                    columns = fewerColumns;
                }
            }
            // Buttons fill the grid in list order, row by row; cells touch each other, and padding
            // only surrounds the whole grid.
            for (int index = 0; index < buttons.size(); index++) {
                ButtonItem item = (ButtonItem) buttons.get(index);
                item.column = index % columns;
                item.row = index / columns;
                item.bounds = PaintUtils.rectF(padding + item.column * cellSize,
                        padding + item.row * cellSize, cellSize, cellSize);
            }
            layoutScore = 0.0F;
            setMeasuredDimension(padding * 2 + columns * cellSize, padding * 2 + cellSize * rows);
            return;
        }
        // Taking at least 1 keeps the divisions below from dividing by zero when there are no
        // buttons.
        int count = Math.max(1, buttons.size());
        int maxFitColumns = (int) FloatMath.floor((float) (width - padding * 2) / cellSize);
        int maxFitRows = (int) FloatMath.floor((float) (height - padding * 2) / cellSize);
        // Starts near square, rounding the square root of the count (10 buttons give 3 columns),
        // and limited by the width, but at least 1.
        int columns = Math.max(1, Math.min(maxFitColumns, Math.min(count, Math.round(FloatMath.sqrt(count)))));
        int rows = (int) FloatMath.ceil((float) count / columns);
        // Each pass sets columns to ceil(count / rows) for the current rows and then drops a row,
        // stopping once the width can't hold the columns. These rows only steer the column count;
        // the height comes from the chosen layout.
        while (rows > 1 && rows > maxFitRows) {
            int neededColumns = (int) FloatMath.ceil((float) count / rows);
            if (neededColumns == 0 || neededColumns > maxFitColumns) {
                break;
            }
            rows--;
            columns = neededColumns;
        }
        GridLayout layout = computeLayout(columns);
        GridLayout chosen;
        if (pairFirstIds.size() > 0) {
            // with paired buttons, also try one column less and one more and keep the best score
            GridLayout narrowerLayout;
            // A narrower trial needs at least 3 columns, and a wider one must still fit the width;
            // a trial that is not made scores -1000.
            if (columns <= 2) {
                narrowerLayout = null;
            } else {
                narrowerLayout = computeLayout(columns - 1);
            }
            GridLayout widerLayout = null;
            if (columns < maxFitColumns) {
                widerLayout = computeLayout(columns + 1);
            }
            float narrowerScore;
            if (narrowerLayout == null) {
                narrowerScore = -1000.0F;
            } else {
                narrowerScore = narrowerLayout.score;
            }
            float score = layout.score;
            float widerScore = -1000.0F;
            if (widerLayout != null) {
                widerScore = widerLayout.score;
            }
            // Only a strictly higher score wins, so a tie keeps the starting column count.
            if (narrowerScore > score && narrowerScore > widerScore) {
                chosen = narrowerLayout;
            } else if (widerScore > score && widerScore > narrowerScore) {
                chosen = widerLayout;
            } else {
                chosen = layout;
            }
        } else {
            chosen = layout;
        }
        // Copies the chosen cells to each button, which gives the bounds that hit testing and
        // drawing use.
        for (int index = 0; index < buttons.size(); index++) {
            ButtonItem item = (ButtonItem) buttons.get(index);
            item.column = chosen.columnOf[index];
            item.row = chosen.rowOf[index];
            item.bounds = PaintUtils.rectF(padding + item.column * cellSize,
                    padding + item.row * cellSize, cellSize, cellSize);
        }
        layoutScore = chosen.score;
        int measuredWidth = padding * 2 + chosen.columns * cellSize;
        int verticalPadding = padding * 2;
        setMeasuredDimension(measuredWidth, chosen.rows * cellSize + verticalPadding);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, returning false lets the touch pass on.
        if (!touchEnabled) {
            return false;
        }

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // A down that misses every button sets -1, which clears all pressed states.
            pressedIndex = indexAt(event.getX(), event.getY());
            setItemPressed(pressedIndex, true);
            if (pressedIndex >= 0) {
                lastTouchTime = SystemClock.uptimeMillis();
                // The long-press check runs 500 ms later and shows help only if the touch state
                // has not changed in the meantime.
                postDelayed(new LongPressRunnable(this), 500);
            }
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // Sliding onto another button presses it and shows its help at once; sliding off every
            // button sets -1 and clears the press.
            if (pressedIndex >= 0 || holdPressed) {
                int index = indexAt(event.getX(), event.getY());
                if (index != pressedIndex) {
                    lastTouchTime = SystemClock.uptimeMillis();
                    pressedIndex = index;
                    setItemPressed(pressedIndex, true);
                    if (pressedIndex >= 0) {
                        listener.showHelp(((ButtonItem) buttons.get(pressedIndex)).helpText);
                    }
                }
            }
            return true;
        }

        if (action == MotionEvent.ACTION_UP) {
            holdPressed = false;
            lastTouchTime = SystemClock.uptimeMillis();
            // A click counts only when the finger is released over the same button that is
            // pressed.
            if (indexAt(event.getX(), event.getY()) == pressedIndex && pressedIndex >= 0) {
                onButtonClick(((ButtonItem) buttons.get(pressedIndex)).buttonId);
            }
            setItemPressed(pressedIndex, false);
            pressedIndex = -1;
            return true;
        }

        if (action == MotionEvent.ACTION_CANCEL) {
            // A cancel clears the press without a click.
            holdPressed = false;
            lastTouchTime = SystemClock.uptimeMillis();
            setItemPressed(pressedIndex, false);
            return true;
        }

        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }


    /**
     * Unlike pauseAnimation, this also clears pendingId, so resumeAnimation will not restart it.
     */
    private void stopAnimation() {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
            pendingId = 0;
            invalidate();
        }
    }

    public void onDismiss() {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer so it no longer posts redraws to a detached view.
        stopAnimation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int viewWidth = getWidth(), viewHeight = getHeight();
        float xMax = viewWidth - 0.5F, yMax = viewHeight - 0.5F;
        float roundRadius = PaintUtils.scaled(10);
        float xMin = 0.5F, yMin = 0.5F;

        Path panelPath = new Path();

        // A free-sized panel rounds only its top corners and runs square to the bottom edge; a
        // fixed-size panel rounds all four corners.
        if (!fixedSize) {
            panelPath.moveTo(xMin, yMax);
            panelPath.lineTo(xMin, yMin + roundRadius);
            panelPath.quadTo(xMin, yMin, xMin + roundRadius, yMin);
            panelPath.lineTo(xMax - roundRadius, yMin);
            panelPath.quadTo(xMax, yMin, xMax, yMin + roundRadius);
            panelPath.lineTo(xMax, yMax);
            panelPath.close();
            canvas.drawPath(panelPath, PaintUtils.fillPaint(Palette.panelColor));
        } else {
            canvas.drawRoundRect(PaintUtils.rectF(0, 0, viewWidth, viewHeight),
                    roundRadius, roundRadius, PaintUtils.fillPaint(Palette.panelColor));
        }

        // Tiles outside the clip are skipped, so the partial invalidations from setItemPressed
        // repaint only the cells that changed.
        Rect clipRect = canvas.getClipBounds();
        for (int i = 0; i < buttons.size(); i++) {
            ButtonItem item = (ButtonItem) buttons.get(i);
            if (!item.bounds.intersects(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom)) {
                continue;
            }

            // Each tile is inset 1 pixel from its cell so that neighbouring tiles don't touch.
            float tileLeft = item.bounds.left + 1.0F;
            float tileTop = item.bounds.top + 1.0F;
            float tileRight = item.bounds.right - 1.0F;
            float tileBottom = item.bounds.bottom - 1.0F;
            float cornerRadius = 5;

            panelPath.reset();
            panelPath.moveTo(tileRight - cornerRadius, tileBottom);
            panelPath.lineTo(tileLeft + cornerRadius, tileBottom);
            panelPath.quadTo(tileLeft, tileBottom, tileLeft, tileBottom - cornerRadius);
            panelPath.lineTo(tileLeft, tileTop + cornerRadius);
            panelPath.quadTo(tileLeft, tileTop, tileLeft + cornerRadius, tileTop);
            panelPath.lineTo(tileRight - cornerRadius, tileTop);
            panelPath.quadTo(tileRight, tileTop, tileRight, tileTop + cornerRadius);
            // A notched tile keeps a square bottom-right corner, which a small triangle marks
            // later.
            if (!item.notched) {
                panelPath.lineTo(tileRight, tileBottom - cornerRadius);
                panelPath.quadTo(tileRight, tileBottom, tileRight - cornerRadius, tileBottom);
            } else {
                panelPath.lineTo(tileRight, tileBottom);
            }
            panelPath.close();

            int fillColor = item.pressed ? Palette.pressedStartColor : Palette.buttonStartColor;
            int strokeColor = item.pressed ? Palette.pressedEndColor : Palette.buttonEndColor;
            float strokeWidth = item.pressed ? 1.5f : 0.5f;

            // The highlighted button gets a stroke 3 wide, and while it is not pressed its colors
            // pulse.
            if (pendingId > 0 && pendingId == item.buttonId) {
                if (!item.pressed) {
                    // blend between the pressed and normal colors
                    float pulse = 0.2f + 0.4f * (1 + FloatMath.sin(animationTick * 3.1415927f * 0.05f));
                    // w1 weights the pressed colors and w2 the normal colors, both scaled by the
                    // same constant. The pulse runs from 0.2 to 1.0 over 40 ticks, about 2 s at 50
                    // ms a tick: at tick 10 it peaks at 1.0, the full pressed color, and at tick
                    // 30 it falls to 0.2.
                    float w1 = 0.003921569f * pulse, w2 = 0.003921569f * (1 - pulse);
                    // Alpha is taken with >>> so the top byte stays unsigned; the other channels
                    // are shifted and masked to 0..255.
                    int ag = (Palette.pressedStartColor >>> 24), ah = (Palette.pressedEndColor >>> 24),
                            rg = (Palette.pressedStartColor >> 16) & 0xFF, rh = (Palette.pressedEndColor >> 16) & 0xFF,
                            gg = (Palette.pressedStartColor >> 8) & 0xFF, gh = (Palette.pressedEndColor >> 8) & 0xFF,
                            bg = Palette.pressedStartColor & 0xFF, bh = Palette.pressedEndColor & 0xFF,
                            ad = (Palette.buttonStartColor >>> 24), ae = (Palette.buttonEndColor >>> 24),
                            rd = (Palette.buttonStartColor >> 16) & 0xFF, re = (Palette.buttonEndColor >> 16) & 0xFF,
                            gd = (Palette.buttonStartColor >> 8) & 0xFF, ge = (Palette.buttonEndColor >> 8) & 0xFF,
                            bd = Palette.buttonStartColor & 0xFF, be = Palette.buttonEndColor & 0xFF;
                    fillColor = PaintUtils.packArgb(
                            rg * w1 + rd * w2,
                            gg * w1 + gd * w2,
                            bg * w1 + bd * w2,
                            ag * w1 + ad * w2);
                    strokeColor = PaintUtils.packArgb(
                            rh * w1 + re * w2,
                            gh * w1 + ge * w2,
                            bh * w1 + be * w2,
                            w1 * ah + w2 * ae);
                }
                strokeWidth = 3;
            }

            // The gradient spans the tile from its top-left corner to its bottom-right corner
            // between fillColor and strokeColor, and the outline is drawn over it.
            canvas.drawPath(panelPath, PaintUtils.gradientPaint(
                    tileLeft, tileTop, fillColor, tileRight, tileBottom, strokeColor));
            canvas.drawPath(panelPath, PaintUtils.strokePaint(0, strokeWidth));

            if (item.icon != null) {
                int iconWidth = item.icon.getWidth(), iconHeight = item.icon.getHeight();
                // Icons up to iconSize + 1 are drawn centered at their own size; larger icons are
                // scaled into a centered iconSize square with bitmap filtering.
                if (iconWidth <= iconSize + 1 && iconHeight <= iconSize + 1) {
                    int iconX = (int) (item.bounds.centerX() - iconWidth * 0.5f);
                    int iconY = (int) (item.bounds.centerY() - iconHeight * 0.5f);
                    canvas.drawBitmap(item.icon, iconX, iconY, null);
                } else {
                    Rect destRect = PaintUtils.rect(
                            (int) (item.bounds.centerX() - 0.5f * iconSize),
                            (int) (item.bounds.centerY() - 0.5f * iconSize),
                            iconSize, iconSize);
                    canvas.drawBitmap(item.icon, null, destRect, new Paint(Paint.FILTER_BITMAP_FLAG));
                }
            }

            if (item.notched) {
                // The notch mark is a right triangle with 8-pixel legs in the tile's bottom-right
                // corner.
                panelPath.reset();
                panelPath.moveTo(tileRight - 1, tileBottom - 1);
                panelPath.lineTo(tileRight - 9, tileBottom - 1);
                panelPath.lineTo(tileRight - 1, tileBottom - 9);
                panelPath.close();
                canvas.drawPath(panelPath, PaintUtils.fillPaint(0));
            }
        }
    }
}
