/*
 * Draws a rounded, gradient-filled panel of stacked rows, where each row can hold a label, an
 * icon, value text, an underlined title, a molecule drawing or a child view. The add methods
 * append Row records and return their index. onMeasure and onLayout use the same label column
 * width and row heights: onLayout stores each row's position in its Row, and onDraw paints from
 * those stored values, so drawing depends on an earlier layout pass. The label column is the
 * widest label plus a gap, so value text in labelled rows lines up in one column.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.FloatMath;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.layout.LabelRenderer;
import com.weldazo.android.mmdslib.layout.MoleculeLayout;
import com.weldazo.android.mmdslib.layout.Palette;
import com.weldazo.android.mmdslib.layout.RenderParams;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.PaintUtils;

import java.util.ArrayList;

/** Rectangular table with two columns, which in turn is a collection of various cells. */
public final class RowListView extends ViewGroup {

    // colors
    private int gradientTopColor = Palette.panelTopColor;
    private int gradientBottomColor = Palette.panelBottomColor;
    private int borderColor = 0x00000000;
    private int dividerColor = Palette.dividerColor;
    private int labelColor = Palette.textColor;
    private int valueColor = Palette.textColor;

    private int padding = PaintUtils.scaled(5);    // padding around the rectangle
    private int spacing = PaintUtils.scaled(6);    // gap after a label or an icon

    private Paint valuePaint;   // value text
    private Paint labelPaint;   // label text
    private Paint titlePaint;   // center-aligned text with divider line

    /**
     * Height of one line of label or value text: the ascent plus three descents, e.g. an ascent of
     * -14 and a descent of 4 give 14 + 12 = 26.
     */
    private int lineHeight;             // single line of text
    private int pendingIndex = 0;
    /**
     * Row records in display order; the index each add method returns is the row's position in
     * this list.
     */
    private ArrayList rows = new ArrayList();

    /**
     * The paint colours set here are replaced at draw time from labelColor, valueColor and
     * dividerColor; clearing setWillNotDraw lets onDraw run for this ViewGroup.
     */
    public RowListView(Context context) {
        super(context);
        valuePaint = PaintUtils.textPaint(PaintUtils.scaled(18), 0x00000000);
        labelPaint = PaintUtils.styledTextPaint(PaintUtils.scaled(18), 0x00000000, Typeface.BOLD);
        titlePaint = PaintUtils.textPaint(PaintUtils.scaled(24), 0x00000000);
        lineHeight = (int) FloatMath.ceil(-valuePaint.ascent() + 3 * valuePaint.descent());
        setWillNotDraw(false);
    }
    
    /**
     * Only the colours are copied from src; the new list starts with no rows or child views.
     */
    public RowListView(Context context, RowListView src) {
        super(context);
        valuePaint = PaintUtils.textPaint(PaintUtils.scaled(18), 0x00000000);
        labelPaint = PaintUtils.styledTextPaint(PaintUtils.scaled(18), 0x00000000, Typeface.BOLD);
        titlePaint = PaintUtils.textPaint(PaintUtils.scaled(24), 0x00000000);
        lineHeight = (int) FloatMath.ceil(-valuePaint.ascent() + 3 * valuePaint.descent());
        setWillNotDraw(false);
	    gradientTopColor = src.gradientTopColor;
        gradientBottomColor = src.gradientBottomColor;
        borderColor = src.borderColor;
        dividerColor = src.dividerColor;
        labelColor = src.labelColor;
        valueColor = src.valueColor;
    }

    /**
     * Returns the widest non-empty label, rounded up, plus spacing, or 0 when there are no labels,
     * so label-free lists have no gap; labels of 80.3 and 55 with spacing 6 give 81 + 6 = 87.
     */
    private int measureMaxLabelWidth() {
        int labelWidth = 0;
        for (int i = 0; i < rows.size(); ++i) {
            Row row = (Row) rows.get(i);
            if (GeometryUtil.notEmpty(row.label)) {
                labelWidth = Math.max(labelWidth, (int) FloatMath.ceil(labelPaint.measureText(row.label)));
            }
        }
        if (labelWidth <= 0) {
            return labelWidth;
        } else {
            return labelWidth + spacing;
        }
    }
    
    /**
     * width is the space left after the label column. Every part of the row can raise the result,
     * except a molecule graphic, which replaces whatever height was computed before it.
     */
    private int measureRowHeight(Row row, int width) {
        int rowHeight = row.spacerHeight;
        // A null check, so a label or value that is an empty string still reserves one lineHeight.
        if (row.label != null || row.value != null) {
            rowHeight = Math.max(rowHeight, lineHeight);
        }
        
        if (row.value != null) {
            // Wrapping is measured only for text that is too wide after the icon indent or holds a
            // newline; otherwise one lineHeight is enough. The icon indent is taken off here just
            // as onDraw shifts the text after an icon.
            int indent = (row.icon == null) ? 0 : row.icon.getWidth() + spacing;
            if (valuePaint.measureText(row.value) > width - indent || row.value.indexOf('\n') >= 0) {
                TextPaint paint = new TextPaint(valuePaint);
                // Wrapped height is the bottom of the last laid-out line plus two descents; a
                // bottom of 60 and a descent of 4 give 68.
                StaticLayout layout = new StaticLayout(row.value, paint, width - indent, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                int lines = layout.getLineCount();
                if (lines > 0) {
                    rowHeight = Math.max(rowHeight, (int) FloatMath.ceil(layout.getLineBottom(lines - 1) + 2 * valuePaint.descent()));
                }
            }
        }
        
        if (row.title != null) {
            // Leaves room below the baseline for the underline, which onDraw places one descent
            // lower.
            rowHeight = Math.max(rowHeight, (int) FloatMath.ceil(-titlePaint.ascent() + 4 * titlePaint.descent()));
        }
        
        if (row.graphic != null) {
            // The drawing is sized for the given width with a height cap of 10000, and its height
            // becomes the row height.
            float[] size = MoleculeLayout.computeCanvasSize(row.graphic, row.renderParams, width, 10000);
            rowHeight = (int) FloatMath.ceil(size[1]);
        }
        
        if (row.view != null) {
            // Exact width but unspecified height, so the view reports the height it wants at this
            // width.
            row.view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
                             MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, row.view.getMeasuredHeight());
        }
        
        if (row.icon != null) {
            rowHeight = Math.max(rowHeight, row.icon.getHeight());
        }
        
        return rowHeight;
    }

    /** Convenience method adding an empty space to the list. */
    public int addSpacer(int height) {
        // A spacer row has only a height; onDraw paints nothing for it.
        Row row = new Row();
        row.spacerHeight = height;
        rows.add(row);
        return rows.size() - 1;
    }

    /** Convenience method adding a text field with an icon prefix to the list. */
    public int addIconText(Bitmap icon, String value) {
        Row row = new Row();
        row.icon = icon;
        row.value = value;
        rows.add(row);
        return rows.size() - 1;
    }
    
    /** Add a cell containing a molecule structure. */
    public int addGraphic(Molecule molecule) {
        Row row = new Row();
        row.graphic = molecule;
        row.renderParams = RenderParams.createInverted();
        rows.add(row);
        return rows.size() - 1;
    }

    /** Add a cell containing a centered text with a horizontal line underneath. */
    public int addTitle(String title) {
        Row row = new Row();
        row.title = title;
        rows.add(row);
        return rows.size() - 1;
    }
    
    /** Convenience method adding a text field with an associated label to the list. */
    public int addLabelValue(final String label, final String value) {
        Row row = new Row();
        row.label = label;
        row.value = value;
        rows.add(row);
        return rows.size() - 1;
    }
    
    /** Convenience method adding a view with an associated label to the list. */
    public int addViewRow(final String label, View view, int viewAlign) {
        // The view becomes a child of this group so it is laid out and drawn; the row records
        // where it goes.
        addView(view);
        Row row = new Row();
        row.label = label;
        row.verticalAlign = -1;
        row.view = view;
        row.viewAlign = viewAlign;
        rows.add(row);
        return rows.size() - 1;
    }

    /** Convenience method adding the array of views to a horizontal linear layout, which is then added to the list. */
    public int addViews(final String label, View[] views) {
        // A viewAlign of 0 centres the container in the row's free width.
        return addHorizontalViews(label, views, 0);
    }
    
    public int addHorizontalViews(final String label, View[] views, int viewAlign) {
        // The views become children of one horizontal container, which then takes up a single row.
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < GeometryUtil.length(views); ++i) {
            container.addView(views[i]);
        }
        return addViewRow(label, container, viewAlign);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        
        // fill the background with a gradient
        Path roundRect = PaintUtils.roundedRectPath(0.5f, 0.5f, 
            width - 0.5f, height - 0.5f, PaintUtils.scaled(10));
        canvas.drawPath(roundRect, PaintUtils.gradientPaint(0, 0, gradientTopColor, 
                width, height, gradientBottomColor));
        canvas.drawPath(roundRect, PaintUtils.strokePaint(borderColor, 1));

        // draw the rows
        int rowWidth = width - padding * 2;
        // Computed the same way as in onLayout, so text indents match the laid-out rows.
        int labelWidth = measureMaxLabelWidth();
        int valueWidth = Math.max(0, rowWidth - labelWidth);
        for (int i = 0; i < rows.size(); ++i) {
            Row row = (Row) (rows.get(i));
            // Any non-null label, even an empty one, moves the row's content past the label
            // column; rows with a null label start at the left padding.
            int indent = (row.label == null) ? 0 : labelWidth;

            // label
            if (GeometryUtil.notEmpty(row.label)) {
                labelPaint.setColor(PaintUtils.opaqueArgb(labelColor));
                // A negative verticalAlign puts the baseline one ascent below the row top, a
                // positive one puts it one descent above the bottom, and 0 uses the midpoint
                // formula; with top 10, height 40 and ascent -14, top gives 24 and centre gives 10
                // + 54 / 2 = 37.
                int baseline = (row.verticalAlign < 0) ? 
                    row.top - (int) valuePaint.ascent() : 
                    ((row.verticalAlign > 0) ? 
                        row.top + row.height - (int) valuePaint.descent() : 
                        row.top + (row.height - (int) valuePaint.ascent()) / 2);
                canvas.drawText(row.label, row.left, baseline, labelPaint);
            } else if (row.icon != null) {
                canvas.drawBitmap(row.icon, row.left, row.top, null);
                indent += row.icon.getWidth() + spacing;
            }

            // value
            if (GeometryUtil.notEmpty(row.value)) {
                valuePaint.setColor(PaintUtils.opaqueArgb(valueColor));
                // single line or multi-line
                if (valuePaint.measureText(row.value) < row.width - indent && row.value.indexOf('\n') < 0) {
                    canvas.drawText(row.value, row.left + indent, row.top - valuePaint.ascent(), valuePaint);
                } else {
                    TextPaint paint = new TextPaint(valuePaint);
                    StaticLayout layout = new StaticLayout(row.value, paint, 
                        row.width - indent, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    int lines = layout.getLineCount();
                    int bottom = height;
                    for (int j = 0; j < lines; ++j) {
                        canvas.drawText(row.value.substring(layout.getLineStart(j), 
                            layout.getLineEnd(j)), row.left + indent, 
                            row.top + layout.getLineBaseline(j), valuePaint);
                    }
                    if (lines > 0) {
                        bottom = Math.max(bottom, layout.getLineBottom(lines - 1));
                    }
                }
            }

            // extra
            if (GeometryUtil.notEmpty(null)) {
                valuePaint.setColor(PaintUtils.opaqueArgb(valueColor));
                LabelRenderer.drawText(null, valuePaint, canvas, 
                    row.left + indent, row.top - valuePaint.ascent());
            }
            
            // title
            if (GeometryUtil.notEmpty(row.title)) {
                titlePaint.setColor(PaintUtils.opaqueArgb(valueColor));
                int titleWidth = Math.round(titlePaint.measureText(row.title));
                // Centred in the row width after the indent; a row of 300 and a title of 100 with
                // no indent give x = left + 100.
                int x = row.left + (rowWidth - indent - titleWidth) / 2;
                int y = Math.round(row.top - titlePaint.ascent());
                canvas.drawText(row.title, x, y, titlePaint);
                y += Math.round(titlePaint.descent());
                // The underline matches the title text's width and sits one descent below the
                // baseline.
                canvas.drawLine(x, y, x + titleWidth, y, PaintUtils.strokePaint(dividerColor, 1.0f));
            }

            // molecule graphic
            if (GeometryUtil.hasContent(row.graphic)) {
                // The molecule is drawn in the row area to the right of the indent, at the row's
                // top and height.
                LabelRenderer.drawLayout(row.graphic, row.renderParams, null, canvas, 
                    PaintUtils.rectF(row.left + indent, row.top, row.width - indent, row.height));
            }
        }
    }

    @SuppressWarnings("unused")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rows are stacked downward from the top padding with no gaps, and each one's position and
        // size are stored in its Row for onDraw.
        int width = right - left;
        int rowWidth = width - padding * 2;

        int labelWidth = measureMaxLabelWidth();
        int valueWidth = Math.max(0, rowWidth - labelWidth);
        
        int y = padding;
        for (int i = 0; i < rows.size(); ++i) {
            Row row = (Row) rows.get(i);
            row.left = padding;
            row.top = y;
            row.width = width - padding * 2;
            int indent = (row.label == null) ? 0 : labelWidth;
            // Uses the same width after the label column as onMeasure, so row heights agree with
            // the measured total.
            row.height = measureRowHeight(row, rowWidth - indent);
            
            // layout any extra views
            if (row.view != null) {
                // viewAlign < 0 stretches the view to the right edge of the row. Otherwise the
                // view keeps its measured width: 0 centers it in the free width, and a positive
                // value moves it right by the whole free width after the indent; e.g. row width 300
                // and view width 100 give extra 200, halved to 100 when centered.
                if (row.viewAlign < 0) {
                    row.view.layout(row.left + indent, row.top, 
                        row.left + row.width, row.top + row.height);
                } else {
                    // The view is measured again, at most as wide as the free width and exactly as
                    // tall as the row, before its width is read for alignment.
                    row.view.measure(
                        MeasureSpec.makeMeasureSpec(row.width - indent, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(row.height, MeasureSpec.EXACTLY));
                    int extra = Math.max(0, row.width - indent - row.view.getMeasuredWidth());
                    if (row.viewAlign == 0) {
                        extra = extra / 2;
                    }
                    row.view.layout(row.left + indent + extra, 
                        row.top, indent + row.left + extra + row.view.getMeasuredWidth(), 
                        row.top + row.height);
                }
            }
            
            y += row.height;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // if the width spec isn't fixed, measure self-and-children to determine it
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            int maxWidth = 0;
            int labelWidth = measureMaxLabelWidth();
            for (int i = 0; i < rows.size(); ++i) {
                Row row = (Row) rows.get(i);
                // Rows without a label start after their icon, if any; all other rows start after
                // the label column.
                int indent = (row.label == null) ? 
                        ((row.icon != null) ? row.icon.getWidth() + spacing : 0) : 
                        labelWidth;
                if (GeometryUtil.notEmpty(row.value)) {
                    indent += valuePaint.measureText(row.value);
                }
                if (GeometryUtil.notEmpty(null)) {
                    RectF bounds = LabelRenderer.measure(null, valuePaint, true);
                    indent += bounds.width();
                }
                if (GeometryUtil.notEmpty(row.title)) {
                    indent += titlePaint.measureText(row.title);
                }
                if (GeometryUtil.hasContent(row.graphic)) {
                    // With zero limits, the graphic's first size element is used as its natural
                    // width.
                    indent += MoleculeLayout.computeCanvasSize(row.graphic, row.renderParams, 0, 0)[0];
                }
                if (row.view != null) {
                    // Unspecified in both directions, so the view reports its natural width.
                    row.view.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    indent += row.view.getMeasuredWidth();
                }
                maxWidth = Math.max(maxWidth, indent);
            }
            width = padding * 2 + maxWidth;

            // Under an AT_MOST spec the natural width is capped, e.g. 247 against a limit of 200
            // gives 200.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
            }
        }

        // if the height spec isn't fixed, measure self-and-children to determine it
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Row heights use the width settled above, whether fixed or natural, so wrapped text
            // and view heights match that width.
            int rowWidth = width - padding * 2;
            int labelWidth = measureMaxLabelWidth();
            int valueWidth = Math.max(0, rowWidth - labelWidth);

            int totalHeight = 0;
            for (int i = 0; i < rows.size(); ++i) {
                Row row = (Row) (rows.get(i));
                int indent = (row.label == null) ? 0 : labelWidth;
                totalHeight += measureRowHeight(row, rowWidth - indent);
            }
            // Matches onLayout's stacking: the top padding, every row height and the bottom
            // padding.
            height = padding * 2 + totalHeight;
        }

        setMeasuredDimension(width, height);
    }
}
