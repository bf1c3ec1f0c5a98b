/*
 * Shows a titled panel whose buttons sit in a scrollable grid, on a background tiled from a bitmap
 * resource. The constructor adds a scroll view holding a relative layout, then a header image.
 * Each layout pass redraws the header bitmap, with notches for the optional help and add buttons,
 * and places those buttons. It then hands the grid to layoutItems, which turns each item's list
 * index into a column and row. Items report back through SelectionListener, and only one of them
 * stays selected. showDetail and hideDetail add and remove one popup at a time, anchored at an
 * item.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.molprime.R;

import java.util.ArrayList;

/**
 * A panel with a header and a scrollable grid of buttons.
 */
public class GridPanelView extends ViewGroup implements SelectionListener, HelpTextListener {

    /**
     * Text drawn centred in the header; its measured width sets how wide the dip under the title
     * is.
     */
    protected String title = "?";
    /**
     * Passed to every item as its bubble size; this is not the grid cell size, which comes from
     * the column width and rowHeight.
     */
    protected int itemWidth = 100, itemHeight = 100;
    /**
     * Raw pixel values, not scaled: the column count is the panel width divided by minColumnWidth,
     * and each grid row takes rowHeight pixels.
     */
    protected int minColumnWidth = 130, rowHeight = 160;
    /**
     * PressableView items in the order they were added; an item's index alone decides its cell in
     * the grid.
     */
    protected ArrayList items = new ArrayList();

    /**
     * Tile for onDraw, decoded on first use and then kept; the header bitmap in onLayout is a
     * local of the same name and never touches this field.
     */
    private Bitmap backgroundBitmap = null;
    private ScrollView scrollView;
    private RelativeLayout contentLayout;
    private ImageView headerImage;
    /**
     * Non-null only between showDetail and the next hideDetail.
     */
    protected BubbleOutlineView detailPopup = null;
    /**
     * Null until addHelpButton runs; onLayout checks it to cut a notch at the left of the header
     * and to place the button.
     */
    private ImageButton helpButton = null;
    private ImageButton addButton = null;

    public static void prepare() {
    }

    /**
     * The scroll view is added before the header image, so the header is drawn over the scrolling
     * content; layoutItems offsets the first row to keep it visible.
     */
    public GridPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless this is cleared, and without it the tiled background
        // would not appear.
        setWillNotDraw(false);

        scrollView = new ScrollView(context);
        addView(scrollView);

        contentLayout = new RelativeLayout(context);
        scrollView.addView(contentLayout);

        headerImage = new ImageView(context);
        addView(headerImage);
    }

    /** Arranges the items in a grid of columns and rows. */
    private void layoutItems() {
        
        // The scroll view starts at y = 0 under the header, which is 40 scaled pixels tall, so the
        // first row starts 50 scaled pixels down.
        int top = Math.round(50 * PaintUtils.scale);

        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }

        int count = items.size();
        // at least one column, also when the panel is narrower than a column
        int columns = Math.max(1, width / minColumnWidth);
        int rows = (int) FloatMath.ceil((float) count / columns);
        int columnWidth = width / columns;

        // The content is made tall enough for every row plus the top offset, so the scroll view
        // can reach the last row; 3 rows of 160 give 480 + top.
        contentLayout.layout(0, 0, width, rows * rowHeight + top);
        for (int i = 0; i < count; ++i) {
            PressableView item = (PressableView) items.get(i);
            // Items fill the grid row by row; with 3 columns, item 4 lands in column 1 of row 1.
            int column = i % columns;
            int row = i / columns;
            int x = column * columnWidth, y = top + row * rowHeight;
            item.setAnchor(column, row);
            item.setBubbleSize(itemWidth, itemHeight);
            item.layout(x, y, x + columnWidth, y + rowHeight);
        }
    }

    /** Removes all items from the grid. */
    public final void clearItems() {
        for (int i = items.size() - 1; i >= 0; --i) {
            View view = (View) items.get(i);
            contentLayout.removeView(view);
        }
        items.clear();
    }

    protected void onHelpClicked() {
    }

    protected void onAddClicked() {
    }

    /** Adds a help button at the top of the header. */
    public final void addHelpButton(int normalIcon, int pressedIcon) {
        helpButton = new ImageButton(getContext());
        helpButton.setBackgroundColor(0x00000000); // transparent
        StateListDrawable drawable = new StateListDrawable();
        // The pressed state is added first because StateListDrawable uses the first state set that
        // matches, and EMPTY_STATE_SET matches every state.
        drawable.addState(PRESSED_ENABLED_STATE_SET, 
                getResources().getDrawable(R.drawable.icon_help_high));
        drawable.addState(EMPTY_STATE_SET, getResources().getDrawable(R.drawable.icon_help_norm));
        helpButton.setImageDrawable(drawable);
        helpButton.setOnClickListener(new HelpClickListener(this));
        addView(helpButton);
        // The new layout pass redraws the header with a notch for the button and places the button
        // over it.
        requestLayout();
        invalidate();
    }

    @Override
    public final void showHelp(String text) {
    }

    /** Hides a popup which has been shown previously. */
    public final void hideDetail() {
        if (detailPopup != null) {
            removeView(detailPopup);
            // Both the popup and the view in its bubble field are removed; clearing the field
            // makes a second call do nothing.
            removeView(detailPopup.bubble);
            detailPopup = null;
        }
    }

    /** Opens a popup displaying the specified view and anchored at the item. */
    public final void showDetail(ButtonGridView gridView, PressableView anchor) {
        // Only one popup can be open, so any earlier one is removed first.
        hideDetail();

        // Item bounds are relative to its parent content layout.
        RectF rect = new RectF(anchor.getLeft(), anchor.getTop(), anchor.getRight(),
                anchor.getBottom());
        detailPopup = new BubbleOutlineView(this, getContext(), gridView, rect);
        // The outline is added before the shown view, so the view is drawn above it; the outline
        // covers the whole panel.
        addView(detailPopup);
        addView(gridView);
        detailPopup.layout(0, 0, getWidth(), getHeight());
    }

    /**
     * Adds an add button at the top of the header.
     */
    public final void addAddButton(int normalIcon, int pressedIcon) {
        addButton = new ImageButton(getContext());
        addButton.setBackgroundColor(0x00000000); // transparent
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(PRESSED_ENABLED_STATE_SET, 
                getResources().getDrawable(R.drawable.icon_add_high));
        drawable.addState(EMPTY_STATE_SET, getResources().getDrawable(R.drawable.icon_add_norm));
        addButton.setImageDrawable(drawable);
        addButton.setOnClickListener(new AddClickListener(this));
        addView(addButton);
        requestLayout();
        invalidate();
    }

    /** Adds a button to the grid. */
    public final void addItem(PressableView button) {
        items.add(button);
        button.setListener(this);

        contentLayout.addView(button);
        requestLayout();
    }

    /** Responds to a change of selection status of an item. */
    @Override
    public void onSelectionChanged(PressableView anchor, boolean selected) {

        // Below mimics the exclusive radio button behavior - no more than one
        // grid button can be active.
        for (int i = 0; i < items.size(); ++i) {
            PressableView item = (PressableView) items.get(i);
            if (item != anchor) {
                item.setSelected(false);
            }
        }
    }

    @Override
    public void onOpen(PressableView anchor) {
    }

    @Override
    public void onClose(PressableView anchor) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        if (backgroundBitmap == null) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mmi_backgr);
        }
        if (backgroundBitmap != null) {
            int tileWidth = backgroundBitmap.getWidth();
            int tileHeight = backgroundBitmap.getHeight();
            // Tiles repeat from the top-left until they cover the panel, and the last ones are
            // clipped; a 64-pixel tile across 300 pixels is drawn at x = 0, 64, 128, 192 and 256.
            for (int x = 0; x < width; x += tileWidth) {
                for (int y = 0; y < height; y += tileHeight) {
                    canvas.drawBitmap(backgroundBitmap, x, y, null);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;

        int buttonWidth = PaintUtils.scaled(60); // width of left/right button
        int headerHeight = PaintUtils.scaled(40); // header separator height

        headerImage.layout(0, 0, width, headerHeight);

        // The header image is rebuilt on every layout pass to match the current width and buttons;
        // a bitmap needs at least one pixel, also while the panel has no width.
        Bitmap backgroundBitmap = Bitmap.createBitmap(Math.max(1, width), headerHeight, Bitmap.Config.ARGB_8888);
        Canvas backgroundCanvas = new Canvas(backgroundBitmap);

        Paint textPaint = PaintUtils.textPaint(Math.round(25 * PaintUtils.scale), 0x00FFFFFF);
        float textWidth = textPaint.measureText(title);
        // The outline's dip under the title spans the text plus 10 pixels on each side; a width of
        // 400 and text of 100 give 140 to 260.
        float centerL = (width - textWidth) / 2.0f - 5 * 2, centerR = (width + textWidth) / 2.0f + 5 * 2;

        // edge is the bottom pixel row of the bitmap, and inner is how far the header band reaches
        // down outside the dips.
        float edge = headerHeight - 1, inner = Math.round(5 * PaintUtils.scale); // depth of corner

        // The filled shape runs along the top of the bitmap. It reaches down to inner across most
        // of the width and down to edge under the title and under each button that is present; the
        // side walls of each dip slant by inner.
        Path outlinePath = new Path();
        if (helpButton != null) {
            outlinePath.moveTo(0, edge);
            outlinePath.lineTo(buttonWidth - inner, edge);
            outlinePath.lineTo(buttonWidth, inner);
        } else {
            outlinePath.moveTo(0, inner);
        }
        outlinePath.lineTo(centerL - inner, inner);
        outlinePath.lineTo(centerL, edge);
        outlinePath.lineTo(centerR, edge);
        outlinePath.lineTo(centerR + inner, inner);
        if (addButton != null) {
            outlinePath.lineTo(width - buttonWidth, inner);
            outlinePath.lineTo(width - buttonWidth + inner, edge);
            outlinePath.lineTo(width, edge);
        } else {
            outlinePath.lineTo(width, inner);
        }

        outlinePath.lineTo(width, 0);
        outlinePath.lineTo(0, 0);
        outlinePath.close();

        Paint headerPaint = new Paint();
        headerPaint.setAntiAlias(true);
        // Vertical gradient from opaque grey at the top to translucent grey at the bottom edge.
        headerPaint.setShader(new LinearGradient(0, 0, 0, headerHeight, new int[] { 0xFF404040,
                0x40404040 }, null, Shader.TileMode.CLAMP));

        backgroundCanvas.drawPath(outlinePath, headerPaint);
        backgroundCanvas.drawPath(outlinePath, PaintUtils.strokePaint(0x00808080, 0.5f));

        // ascent is negative, so the baseline is half of the header height plus 80% of the
        // ascent's size; a header of 40 and an ascent of -24 give 30.
        float textHeight = textPaint.getFontMetrics().ascent;
        float textY = Math.round(0.5 * (headerHeight - (textHeight * 0.8)));
        // The text is centred without the 10-pixel margin that widens the outline's dip.
        backgroundCanvas.drawText(title, FloatMath.floor((width - textWidth) / 2), textY, textPaint);
        headerImage.setImageBitmap(backgroundBitmap);

        if (helpButton != null) {
            // The buttons were added after the header image, so they are drawn over its ends.
            helpButton.layout(0, 0, buttonWidth, headerHeight);
        }

        if (addButton != null) {
            addButton.layout(width - buttonWidth, 0, width, headerHeight);
        }

        // The scroll view takes the panel's full height from y = 0, which is why layoutItems adds
        // a top offset.
        scrollView.layout(0, 0, width, bottom - top);
        layoutItems();
    }
}
