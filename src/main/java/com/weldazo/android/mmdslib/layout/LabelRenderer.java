package com.weldazo.android.mmdslib.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.FloatMath;

import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.IntList;
import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout2.Molecule;

import java.util.ArrayList;

/** Renders text with specific placements of segments within a string. */
public final class LabelRenderer {
    /**
     * Shared instance used whenever a caller passes null options, and always used by getSize.
     */
    private static RenderOptions defaultOptions = new RenderOptions();

    /**
     * Returns a new Bitmap containing a rendition of the molecule.
     * 
     * @param molecule
     *            is the atom set to render
     * @param params
     *            are the settings for rendering the molecule
     * @param options
     *            are the positioning options for the atoms in the molecule
     * @param width
     *            is the pixel width of the image to return
     * @param height
     *            is the pixel height of the image to return
     * @return a new Bitmap
     */
    public static Bitmap renderToBitmap(Molecule molecule, RenderParams params, RenderOptions options,
            int width, int height) {
        if (options == null) {
            options = defaultOptions;
        }
        // Width and height must both be positive, or Bitmap.createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawLayout(molecule, params, options, canvas, PaintUtils.rectF(0.5f, 0.5f, width - 1, height - 1));
        return bitmap;
    }

    /**
     * Returns the bounds of a rendered instance of the label.
     * 
     * @param label
     *            is the definition of the label to measure.
     * @param paint
     *            holds styling information of the text used to render the text.
     * @param alignCenter
     *            is not used
     * @return a RectF containing the bounds of the text.
     */
    public static RectF measure(String label, Paint paint, boolean alignCenter) {
        // The label must not be null, because splitSegments reads its length directly. Superscript
        // segments are measured at 60% of the text size.
        ArrayList<String> strings = new ArrayList<String>();
        IntList styles = new IntList();
        splitSegments(label, strings, styles);

        Paint smallPaint = null;
        // The box is centered vertically on zero. With ascent -20 and descent 5, top is -10 and
        // bottom is 15.
        RectF bounds = new RectF(0, 0.5f * paint.ascent(), 0, -0.5f * paint.ascent() + paint.descent());
        for (int i = 0; i < strings.size(); i++) {
            String segment = strings.get(i);
            int style = styles.get(i);
            // The smaller paint is a copy made once, so the caller's paint keeps its own size.
            if (style != 0 && smallPaint == null) {
                smallPaint = new Paint(paint);
                smallPaint.setTextSize(0.6f * paint.getTextSize());
            }
            Paint segmentPaint = style == 0 ? paint : smallPaint;
            float measure = segmentPaint.measureText(segment);
            bounds.right += measure;
            // Only the first segment is centered on x = 0, and later ones extend to the right.
            // Widths 10 then 6 give left -5 and right 11.
            if (i == 0) {
                bounds.offset(-0.5f * measure, 0);
            }
        }
        return bounds;
    }

    /**
     * Draws a molecule in box fitting the dimensions.
     * 
     * @param molecule
     *            is the molecule to draw
     * @param params
     *            are the settings for the renderer
     * @param options
     *            are the options for which atoms to display
     * @param canvas
     *            is the viewport canvas graphic context
     * @param bounds
     *            hold the top-left and bottom-right coordinates of the box to
     *            fit the molecule
     */
    public static void drawLayout(Molecule molecule, RenderParams params, RenderOptions options, Canvas canvas,
            RectF bounds) {
        // use default options if none given
        if (options == null) {
            options = defaultOptions;
        }

        // params must not be null, since its pixelsPerUnit sets up the layout metrics.
        Viewport metrics = new Viewport(params.pixelsPerUnit);
        MoleculeLayout layout = new MoleculeLayout(molecule, metrics, params, options);
        layout.computeLayout();
        // The box is passed as its left-top corner plus a width and height taken from the corners.
        layout.fitToBounds(bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom
                - bounds.top, 0);
        new GraphRenderer(layout, canvas).draw();
    }

    /**
     * Renders the chemical formula text on the designated canvas.
     * 
     * @param label
     *            is the atomic symbols and qualifiers arranged in one of the
     *            following formats "Na2(CO3)2.2H2O|{4-\\}NH2"
     * @param paint
     *            holds styling information of the text used to render the text.
     * @param canvas
     *            is the graphical destination of the text.
     * @param midX
     *            is the graphical X coordinate where the text will be drawn
     * @param midY
     *            is the graphical Y coordinate where the text will be drawn
     */
    public static void drawText(String label, Paint paint, Canvas canvas, float midX, float midY) {
        if (GeometryUtil.isEmpty(label)) {
            return;
        }
        // The normal baseline lies half an ascent below midY, as in measure(): with ascent -20,
        // yy is midY + 10. Superscript segments are raised from it by half their own ascent.
        float yy = midY - 0.5f * paint.ascent();

        ArrayList<String> strings = new ArrayList<String>();
        IntList styles = new IntList();
        splitSegments(label, strings, styles);

        Paint smallPaint = null;
        for (int i = 0; i < strings.size(); i++) {
            String segment = strings.get(i);
            int style = styles.get(i);
            if (style != 0 && smallPaint == null) {
                smallPaint = new Paint(paint);
                smallPaint.setTextSize(0.6f * paint.getTextSize());
            }
            Paint segmentPaint = style == 0 ? paint : smallPaint;
            float measure = segmentPaint.measureText(segment);

            float yOffset = yy;
            // superscript segments are raised by half their ascent
            if (style < 0) {
                yOffset += 0.5f * segmentPaint.ascent();
            }
            canvas.drawText(segment, midX, yOffset, segmentPaint);
            // Each segment starts where the previous one ended, using its width at its own text
            // size.
            midX += measure;
        }
    }

    /*
     * Returns a set of substrings (dropping special characters) and a parallel
     * list of integer styles. The style default=0, superscript=-1.
     */
    private static void splitSegments(String label, ArrayList<String> strings,
            IntList styles) {
        // The output lists are emptied first, so callers may reuse them.
        strings.clear();
        styles.clear();

        StringBuffer buffer = new StringBuffer();
        int length = label.length();
        int style = 0;
        char cc;

        for (int i = 0; i <= length; i++) {
            // a '|' past the end acts as a sentinel that flushes the last segment
            cc = i < length ? label.charAt(i) : '|';
            // A backslash as the last character has nothing to escape and is kept as a literal. An
            // escape turns '|', '{' and '}' into plain text.
            if (cc == '\\' && i < length - 1) {
                // escaped characters are literals
                i = i + 1;
                buffer.append(label.charAt(i));
            }
            else if (cc == '|' || cc == '{' || cc == '}') {
                if (buffer.length() > 0) {
                    strings.add(buffer.toString());
                    styles.add(style);
                    buffer.delete(0, buffer.length());
                }
                if (cc == '{') {
                    style = -1;
                }
                if (cc == '}') {
                    style = 0;
                }
            }
            else {
                buffer.append(cc);
            }
        }
    }

    /**
     * Returns {width, height} in pixels, rounded up. An empty molecule gives {0, 0} without
     * building a layout.
     */
    public static int[] getSize(Molecule molecule, RenderParams renderParams,
            RenderOptions renderOptions) {
        int[] dims;
        if (molecule.getAtomCount() == 0) {
            dims = new int[] { 0, 0 };
        }
        else {
            // the size is always measured with the default options
            RenderOptions options = defaultOptions;
            Viewport metrics = new Viewport(renderParams.pixelsPerUnit);
            MoleculeLayout layout = new MoleculeLayout(molecule, metrics, renderParams, options);
            layout.computeLayout();

            // size is read as left, top, right, bottom. A span from 10.2 to 50.5 becomes
            // ceil(40.3) = 41.
            float[] size = layout.getBounds(renderParams.boundsMargin);
            dims = new int[] { (int) FloatMath.ceil(size[2] - size[0]),
                    (int) FloatMath.ceil(size[3] - size[1]) };
        }
        return dims;
    }
}
