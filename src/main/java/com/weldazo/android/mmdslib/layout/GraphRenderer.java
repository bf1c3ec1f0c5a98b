/*
 * Renders a molecule layout onto an Android Canvas, drawing at the screen coordinates that the
 * layout's NodeInfo and Bond entries already carry. The public draw() paints in a fixed
 * back-to-front order: the current atom and bond selection, the selected atoms and bonds, the
 * alignment arrows toward target points, each bond by its type through the private bond helpers,
 * the atom labels, and last the dashed marks from drawSelectionMarks. Every stroke width, radius
 * and gap not taken from the layout is a fraction of scale, which is fixed when the renderer is
 * built. Atom numbers held in options, bonds and the molecule are 1-based, while the layout's
 * getAtom takes 0-based indexes, hence the recurring "- 1".
 */
package com.weldazo.android.mmdslib.layout;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.FloatMath;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout2.Molecule;

/**
 * <P>
 * This class is used to render a workspace to a {@link Canvas}.
 * </P>
 */
public final class GraphRenderer {

    /**
     * Molecule graph, queried for atom degrees, the atom count and the two end atoms of a bond,
     * all by 1-based number.
     */
    private Molecule molecule;
    /**
     * Layout holding per-atom NodeInfo and per-line Bond entries in screen coordinates; several
     * Bond entries may share one molecule bond index, which the current-bond averaging in draw()
     * relies on.
     */
    private MoleculeLayout model;
    private Canvas canvas;
    /**
     * Product of the metrics scale and the layout scale, read once in the constructor, so changing
     * either afterwards does not reach this renderer. Sizes such as 0.3f * scale are fractions of
     * it.
     */
    private float scale;
    /**
     * Reciprocal of scale, used to turn a screen length into a count of hatches or waves so that
     * the count per scale unit stays constant.
     */
    private float inverseScale;
    private boolean ready;
    /**
     * Selection, highlight and mark state read by draw(); it starts as the layout's options and
     * can be swapped with setOptions.
     */
    private RenderOptions options;

    /**
     * Constructs a new renderer for a molecule layout.
     * 
     * @param model
     *            molecule layout
     * @param canvas
     *            canvas on which to render
     */
    public GraphRenderer(MoleculeLayout model, Canvas canvas) {
        this.ready = false;
        this.model = model;

        this.canvas = canvas;

        this.options = model.getOptions();
        this.molecule = model.getModel();
        this.scale = model.getMetrics().getScale() * model.getScale();
        this.inverseScale = 1.0f / scale;
    }

    /**
     * Fills a rounded band of half-width width around the segment from (x1, y1) to (x2, y2), with
     * caps reaching width beyond each endpoint, then outlines it unless stroke is -1. It serves
     * the current-bond selection, the bond highlights and the alignment arrows. The endpoints need
     * to differ because their distance is a divisor.
     */
    private final void drawRoundedBand(float x1, float y1, float x2, float y2,
                                     float width, int fill, int stroke) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        // Dividing by the length makes (dx, dy) a unit vector, so every offset below is measured
        // in pixels of width.
        float scale = 1.0f / GeometryUtil.length(dx, dy);
        dx *= scale;
        dy *= scale;
        // (ox, oy) is (dx, dy) turned a quarter turn, the unit normal used for the two long sides.
        float oy = -dx;
        float ox = dy;
        Path path = new Path();
        // The outline starts on the +normal side at the first end and curves through the corner
        // behind (x1, y1) to the cap tip, width behind it. It curves on to the -normal side, runs
        // straight along the bond, and makes the mirror-image cap past (x2, y2) before closing
        // back on the +normal side.
        path.moveTo(x1 + (width * ox), y1 + (width * oy));
        path.quadTo(x1 + (width * ox) - (width * dx), y1 + (width * oy)
                                                      - (width * dy), x1
                                                                      - (dx * width),
                    y1 - (dy * width));
        path.quadTo(x1 - (width * ox) - (width * dx), y1 - (width * oy)
                                                      - (width * dy), x1
                                                                      - (ox * width),
                    y1 - (oy * width));
        path.lineTo(x2 - (width * ox), y2 - (width * oy));
        path.quadTo(x2 + (dx * width) - (width * ox), y2 + (dy * width)
                                                       - (width * oy), x2
                                                                       + (dx * width),
                    y2 + (dy * width));
        path.quadTo(x2 + (dx * width) + (width * ox), y2 + (dy * width)
                                                       + (width * oy), x2
                                                                       + (width * ox),
                    y2 + (width * oy));
        path.close();
        canvas.drawPath(path, PaintUtils.fillPaint(fill));

        // -1 is the sentinel for no outline, which the bond highlight passes.
        if (stroke != -1) {
            canvas.drawPath(path, PaintUtils.strokePaint(stroke, 1.0f));
        }
    }

    /*
     * Draws Node Labels with radicals and charges when necessary.
     */
    private void drawNodeLabel(int node) {
        // node is a 0-based layout index; the label text, position, measured width, font size and
        // colour all come from its NodeInfo.
        NodeInfo atom = model.getAtom(node);
        String text = atom.label;
        float x = atom.x, y = atom.y;
        float s = atom.fontSize;
        float w = atom.sizeX;
        int c = atom.color;

        // invisible label
        if (text == null) {
            // A null label means the atom has no visible text, so no charge or radical is drawn
            // either.
            return;
        }

        // handle unpaired radicals first
        while (text.endsWith(".")) {
            // atom label accounts for radical width
            float radws = w / text.length();

            // radical size
            float radrs = s * 0.15f;
            Paint paint = PaintUtils.fillPaint(c);
            // Each trailing '.' is given one character's share of the label width, w / length. For
            // label "N." with w 20, radws is 10 and the dot is drawn at x + 10 with a size of 0.15
            // of the font size. Then x moves left by 10, w drops to 10 and the text becomes "N".
            canvas.drawOval(PaintUtils.rectF(x + w - radws, y, radrs, radrs),
                            paint);

            // adjust width
            x += -radws;
            // Shrinking w together with the label keeps radws at one character's share for the
            // next dot.
            w -= radws;

            // shorten label
            text = text.substring(0, text.length() - 1);
        }

        // plus signs
        while (text.startsWith("+")) {
            // atom label accounts for charge width
            float radws = w / text.length();

            // center of plus sign
            float plusx = x - w + radws;

            // get drawing info
            float plusw = 0.18f * s;
            // Both arms reach 0.18 of the font size from the centre and are stroked at 0.1 of the
            // font size, so plus and minus signs match in width.
            float pluss = 0.1f * s;
            Paint paint = PaintUtils.strokePaint(c, pluss);

            // draw plus sign (size of minus sign)
            canvas.drawLine(plusx - plusw, y, plusx + plusw, y, paint);
            canvas.drawLine(plusx, y - plusw, plusx, y + plusw, paint);
            // Leading '+' characters are consumed before '-' ones; the label then shifts right by
            // one share and its width shrinks, which moves the centre of the next sign along.
            text = text.substring(1, text.length());

            // adjust widths
            w -= radws;
            x += radws;
        }

        // minus sign
        while (text.startsWith("-")) {
            // atom label accounts for charge width
            float radws = w / text.length();

            // center of minus sign
            float minusx = x - w + radws;

            // get drawing info
            float minusw = 0.18f * s;
            // Same arm length and stroke as the plus sign, with only the horizontal bar drawn.
            float minuss = 0.1f * s;
            Paint paint = PaintUtils.strokePaint(c, minuss);

            // draw minus sign
            canvas.drawLine(minusx - minusw, y, minusx + minusw, y, paint);
            // A '+' that follows a '-' is not consumed here, because the plus loop has already
            // finished, and it stays in the text drawn below.
            text = text.substring(1, text.length());

            // adjust widths
            x += radws;
            w -= radws;
        }

        // draw the actual atom symbol (centered on the node)
        if (text.length() > 0) {
            Paint textPaint = PaintUtils.textPaint(s, c);
            // w is replaced by the measured text width so the remaining symbol is centred
            // horizontally on the adjusted x.
            w = textPaint.measureText(text);

            // Half the reduced ascent is added to y so the glyphs sit vertically centred on the
            // node. If the label held only signs or dots, nothing is drawn here.
            canvas.drawText(text, x - (0.5f * w), y
                                                    + (0.5f * PaintUtils.reducedAscent(textPaint)),
                            textPaint);
        }
    }

    /*
     * Draws Hatched bond using heads and spacing from nodes.
     */
    private void drawHatchedBond(Bond b) {
        // coordinates
        float x1 = b.x1, y1 = b.y1;
        float x2 = b.x2, y2 = b.y2;
        float dx = x2 - x1;
        float dy = y2 - y1;

        // color, width and gap size
        int c = b.color;
        float w = b.width;
        // d is the half-length of the widest hatch, reached at the far end.
        float d = b.spacing;

        // number of hatches and deltas
        float length = FloatMath.sqrt((dx * dx) + (dy * dy));
        // There are 2.5 hatches per scale unit of bond length, rounded up. For a bond 2 * scale
        // long, nh is 5, n is 1/6 and the loop draws 7 hatches.
        int nh = (int) FloatMath.ceil(2.5f * length * inverseScale);
        // (ox, oy) is the bond normal scaled to length d; each hatch uses a growing fraction of
        // it.
        float ox = (d / length) * dy;
        float oy = (d / length) * -dx;
        float n = 1.0f / (nh + 1);
        float s;

        // check if ends if bond connect properly with nodes
        if (molecule.getDegree(b.atom2) == 1
            && model.getAtom(b.atom2 - 1).label == null) {
            // A bond ending at an unlabelled atom of degree 1 is hatched over its full length.
            // getDegree takes the 1-based atom2, while getAtom takes the 0-based atom2 - 1.
            s = 1f;
        }
        else {
            // Otherwise the positions are compressed so the last hatch stops 0.15 * scale short of
            // the end atom; for length 100 and scale 20, s is 0.97.
            s = 1f - ((0.15f * scale) / (length));
        }

        // i runs from 0 to nh + 1 inclusive. Hatch 0 has zero half-length at the narrow end and
        // hatch nh + 1 has half-length d at the s-scaled end, giving a linearly widening fan.
        for (int i = 0; i <= nh + 1; i++) {
            float x = x1 + (i * dx * n * s);
            float y = y1 + (i * dy * n * s);
            float rx = i * ox * n;
            float ry = i * oy * n;
            Paint paint = PaintUtils.strokePaint(c, w);
            canvas.drawLine(x - rx, y - ry, x + rx, y + ry, paint);
        }
    }

    /*
     * Draws wavy/squiggly single bonds
     */
    private void drawWavyBond(Bond b) {
        // coordinates
        float x1 = b.x1, y1 = b.y1;
        float x2 = b.x2, y2 = b.y2;
        float dx = x2 - x1;
        float dy = y2 - y1;

        // color, width and gap size
        int c = b.color;
        float w = b.width;
        float d = b.spacing;

        // number of waves and size
        float size = FloatMath.sqrt((dx * dx) + (dy * dy));
        // There are 3.5 waves per scale unit, rounded up. A bond one scale unit long gives nw 4,
        // and the loop emits nw + 1 = 5 cubic segments, each a fifth of the bond.
        int nw = (int) FloatMath.ceil(3.5f * size * inverseScale);
        // Bond normal of length d, the sideways amplitude of each wave's control point.
        float ox = (d / size) * dy;
        float oy = (d / size) * -dx;

        // create the actual path (uses cubicTo)
        Path path = new Path();
        path.moveTo(x1, y1);
        for (int i = 0; i <= nw; i++) {
            float startx = x1 + ((i * dx) / (nw + 1));
            float starty = y1 + ((i * dy) / (nw + 1));
            float endx = x1 + (((i + 1) * dx) / (nw + 1));
            float endy = y1 + (((i + 1) * dy) / (nw + 1));
            float midx = 0.5f * (startx + endx);
            float midy = 0.5f * (starty + endy);
            // Alternating the sign between even and odd segments flips each bulge to the other
            // side of the bond, forming the wave. The first control point equals the segment start
            // and the second sits beside the segment midpoint.
            int sign = ((i % 2) == 0) ? +1 : -1;
            path.cubicTo(startx, starty, midx + (sign * ox), midy
                                                             + (sign * oy), endx, endy);
        }

        Paint paint = PaintUtils.strokePaint(c, w);
        canvas.drawPath(path, paint);
    }

    /*
     * Draws dash bond using heads and spacing from nodes.
     */
    private void drawDottedBond(Bond b) {
        double diff = 0.01;
        float length = GeometryUtil.length(b.x2 - b.x1, b.y2 - b.y1);

        // Bonds shorter than 0.01 are skipped because the length is a divisor below.
        if (length < diff) {
            return;
        }

        int c = b.color;
        float w = b.width;
        double crat = 0.2;

        // dx is a fraction of the bond, half a dot width over the length. Both ends are pulled in
        // by that fraction so the end dots fit inside the bond.
        float dx = 0.5f * w / length;
        float x1a = b.x1 + (dx * (b.x2 - b.x1));
        float y1a = b.y1 + (dx * (b.y2 - b.y1));
        float dxa = b.x2 - (dx * (b.x2 - b.x1)) - x1a;
        float dya = b.y2 - (dx * (b.y2 - b.y1)) - y1a;
        // One gap per five dot widths of length, rounded up: length 50 and w 2 give nh 5, delta
        // 1/6 and 7 dots from the inset start to the inset end.
        int nh = (int) Math.ceil((crat * length) / w);
        float delta = 1.0f / (nh + 1);

        Paint paint = PaintUtils.fillPaint(c);

        for (int i = 0; i <= nh + 1; i++) {
            float circ;
            // bond type 6 grows the dots along the bond
            if (b.type == 6) {
                double ratio = 1.0 / (nh + 2);
                // Type 6 dots grow linearly from half of w at i = 0 to w times (0.5 + (nh + 1)/(nh
                // + 2)) at the end. With nh 5 and w 2, they run from 1.0 to about 2.71.
                circ = (float) (w * (1 + ((i * ratio) - 0.5)));
            }
            else {
                circ = w;
            }
            float cx = x1a + (i * dxa * delta);
            float cy = y1a + (i * dya * delta);
            canvas.drawOval(PaintUtils.rectF(cx, cy, circ, circ), paint);
        }
    }

    /**
     * Paints the whole layout on the canvas given to the constructor. Later steps overdraw earlier
     * ones, so the selection fills sit under the bonds, and the labels and marks sit on top.
     */
    public final void draw() {
        // render the node/atom selection style
        if (options.currentAtom > 0) {
            // currentAtom is a 1-based atom number, and 0 means no atom is marked.
            NodeInfo atom = model.getAtom(options.currentAtom - 1);
            float orad = 0.3f * scale;
            // The radius is the largest of 5 pixels, 0.3 * scale, and the atom's label width and
            // height. Then 0.15 * scale is added as a margin beyond the circle used for selected
            // atoms.
            orad = Math.max(5.0f, Math.max(orad, Math.max(atom.sizeX,
                                                          atom.sizeY)));
            orad += 0.15f * scale;

            // rectF is given the top-left corner and twice the radius, which gives a circle
            // centred on the atom.
            RectF oval = PaintUtils.rectF(atom.x - orad, atom.y - orad,
                                          2 * orad, 2 * orad);
            canvas.drawOval(oval, PaintUtils.fillPaint(Palette.selectFill));
            canvas.drawOval(oval, PaintUtils.strokePaint(Palette.selectStroke,
                                                         1.0f));
        }

        // render the bond selection style
        if (options.currentBond > 0) {
            float width = 0.0f, x1 = 0.0f, y1 = 0.0f, x2 = 0.0f, y2 = 0.0f;
            int bondCount = 0;

            // All layout entries with the chosen bond index are averaged, each width padded by 0.2
            // * scale. Two entries with widths 2 and 4 at scale 10 give a width of (4 + 6) / 2 =
            // 5. The band is drawn only if at least one entry matches.
            for (int i = 0; i < model.getBondCount(); i++) {
                Bond bond = model.getBond(i);
                if (bond.index == options.currentBond) {
                    x1 += bond.x1;
                    y1 += bond.y1;
                    x2 += bond.x2;
                    y2 += bond.y2;
                    width += bond.width + (0.2f * scale);
                    bondCount++;
                }
            }

            if (bondCount > 0) {
                float factor = 1.0f / bondCount;
                x1 *= factor;
                y1 *= factor;
                x2 *= factor;
                y2 *= factor;
                width *= factor;
                drawRoundedBand(x1, y1, x2, y2, width, Palette.selectFill,
                              Palette.selectStroke);
            }
        }

        // render selection atom and bond styles
        if (GeometryUtil.length(options.selected) == molecule.getAtomCount()) {
            // atom selections
            for (int i = 1; i <= molecule.getAtomCount(); i++) {
                // The selected array is read with the 1-based atom number minus one. The whole
                // block is skipped unless its reported length equals the atom count.
                if (options.selected[i - 1]) {
                    NodeInfo atom = model.getAtom(i - 1);
                    float orad = 0.3f * scale;
                    orad = Math.max(5.0f, Math.max(orad, Math.max(atom.sizeX,
                                                                  atom.sizeY)));

                    // Selected atoms get a fill only, with the same radius rule as the current
                    // atom but without the extra margin.
                    canvas.drawOval(PaintUtils.rectF(atom.x - orad, atom.y
                                                                   - orad, 2 * orad,
                                                     2 * orad),
                                    PaintUtils.fillPaint(Palette.highlightFill));
                }
            }

            // bond selections
            for (int i = 0; i < model.getBondCount(); i++) {
                Bond bond = model.getBond(i);
                // Entries with index 0 belong to no molecule bond and are never highlighted.
                if (bond.index != 0) {
                    int a1 = molecule.getFirstAtom(bond.index);
                    int a2 = molecule.getSecondAtom(bond.index);
                    // A bond is highlighted only when both of its end atoms are selected; the band
                    // is 0.08 * scale wider than the line and has no outline.
                    if (options.selected[a1 - 1] && options.selected[a2 - 1]) {
                        float width = bond.width + (0.08f * scale);
                        drawRoundedBand(bond.x1, bond.y1, bond.x2, bond.y2,
                                      width, Palette.highlightFill, -1);
                    }
                }
            }
        }

        // bond align
        if (options.highlightAtom > 0) {
            // Draws one band from the highlighted atom to each point in highlightXs and
            // highlightYs, converted from world to screen coordinates.
            NodeInfo position = model.getAtom(options.highlightAtom - 1);
            int bc = options.highlightXs.length;

            for (int i = 0; i < bc; i++) {
                // highlightXs[i] is used as world x and highlightYs[i] as world y, so highlightYs must
                // be at least as long as highlightXs.
                float x2 = model.getMetrics().toScreenX(options.highlightXs[i]);
                float y2 = model.getMetrics().toScreenY(options.highlightYs[i]);
                // Half-width of each arrow band.
                float b = 0.1f * scale;

                // Adding 0x80000000 flips the top alpha bit. With an opaque fill, non-target
                // arrows get alpha 0x7F, while the target point keeps the fill as is.
                int color = Palette.selectFill
                            + ((i == options.targetPoint) ? 0x0 : 0x80000000);
                drawRoundedBand(position.x, position.y, x2, y2, b, color,
                              Palette.selectStroke);
            }
        }

        // draw bonds using the target bond style
        for (int i = 0; i < model.getBondCount(); i++) {
            Bond bond = model.getBond(i);

            // Bond types outside 1 to 8 match no case and are not drawn.
            switch (bond.type) {
                // plain line
                case 1: {
                    Paint line = PaintUtils.strokePaint(bond.color, bond.width);
                    canvas.drawLine(bond.x1, bond.y1, bond.x2, bond.y2, line);
                }
                    break;
                // filled wedge
                case 2: {
                    float x1 = bond.x1;
                    float y1 = bond.y1;
                    float x2 = bond.x2;
                    float y2 = bond.y2;
                    float dx = x2 - x1;
                    float dy = y2 - y1;

                    int color = bond.color;
                    // Dividing spacing by the length scales the normal so the wide end has a
                    // half-width equal to bond.spacing. The triangle is the tip plus the two
                    // corners on either side of (x2, y2).
                    float sep = (bond.spacing / FloatMath.sqrt((dx * dx)
                                                               + (dy * dy)));

                    float ox = sep * dy;
                    float oy = sep * -dx;
                    float[] xa = new float[] { x1, x2 - ox, x2 + ox };
                    float[] ya = new float[] { y1, y2 - oy, y2 + oy };

                    // angle ajust if terminal
                    if (model.getAtom(bond.atom2 - 1).label == null
                        && molecule.getDegree(bond.atom2) == 2) {
                        // The terminal adjustment applies when the wide end is an unlabelled atom
                        // of degree 2. Exactly one other plain (type 1) bond must meet that atom;
                        // finding a second resets notb to null and cancels the adjustment.
                        Bond notb = null;

                        for (int j = 0; j < model.getBondCount(); j++) {
                            Bond temp = model.getBond(j);
                            if (temp.type != 1
                                || (temp.atom1 != bond.atom2 && temp.atom2 != bond.atom2)) {
                                continue;
                            }

                            if (notb == null) {
                                notb = temp;
                                continue;
                            }
                            notb = null;
                            break;
                        }

                        if (notb != null) {
                            // angle1 points from the wide-end atom back to the tip. angle2 is
                            // notb's direction from its second end to its first. Adding pi when
                            // the shared atom is notb's first end makes angle2 also point away
                            // from the shared atom, so their difference is the angle between the
                            // two bonds at that atom.
                            float angle1 = (float) Math.atan2(bond.y1
                                                              - bond.y2, bond.x1
                                                                         - bond.x2);
                            float angle2 = (float) Math.atan2(notb.y1
                                                              - notb.y2, notb.x1
                                                                         - notb.x2);

                            if (bond.atom2 == notb.atom1) {
                                angle2 += (float) Math.PI;
                            }
                            float diff = Math
                                    .abs(GeometryUtil.angleDiff(angle1, angle2));

                            // Only angles inside this open range, in radians, trigger clipping.
                            if ((diff > 1.8325957f)
                                && (diff < 2.3561945f)) {
                                float[] leftclip = GeometryUtil.clipToSegment(
                                                                              xa[0], ya[0],
                                                                              xa[1], ya[1],
                                                                              notb.x1,
                                                                              notb.y1,
                                                                              notb.x2,
                                                                              notb.y2);
                                float[] rightclip = GeometryUtil
                                                                .clipToSegment(
                                                                               xa[0], ya[0],
                                                                               xa[2], ya[2],
                                                                               notb.x1,
                                                                               notb.y1,
                                                                               notb.x2,
                                                                               notb.y2);
                                // Each wedge side from the tip is cut where clipToSegment meets
                                // the neighbouring bond, so the wide end follows that bond instead
                                // of crossing it.
                                xa[1] = leftclip[0];
                                ya[1] = leftclip[1];
                                xa[2] = rightclip[0];
                                ya[2] = rightclip[1];

                                // now offset the intersections with the new
                                // bond
                                // provides dynamic control for the offset
                                // (forces on the perimeter of the other bond)
                                float offsetdx = xa[1] - xa[0];
                                float offsetdy = ya[1] - ya[0];
                                float offsetlen = GeometryUtil
                                                              .length(offsetdx, offsetdy);
                                // Each corner is then pushed further along its side by half of
                                // notb's width. A side 40 long and a width of 2 give offsetR 1/40,
                                // a one-pixel shift, so the wedge meets the outer edge of the
                                // neighbour's stroke.
                                float offsetR = 0.5f * notb.width / offsetlen;
                                xa[1] = xa[1] + (offsetR * offsetdx);
                                ya[1] = ya[1] + (offsetR * offsetdy);
                                offsetdx = xa[2] - xa[0];
                                offsetdy = ya[2] - ya[0];
                                offsetlen = GeometryUtil
                                                        .length(offsetdx, offsetdy);
                                offsetR = 0.5f * notb.width / offsetlen;
                                xa[2] = xa[2] + (offsetR * offsetdx);
                                ya[2] = ya[2] + (offsetR * offsetdy);
                            }
                        }
                    }

                    // angle ajust if branched
                    if (model.getAtom(bond.atom2 - 1).label == null
                        && molecule.getDegree(bond.atom2) == 3) {
                        // The branched adjustment, for an unlabelled wide-end atom of degree 3,
                        // needs exactly two plain bonds there besides the wedge; finding a third
                        // clears both.
                        Bond lb, rb;
                        lb = rb = null;

                        for (int j = 0; j < model.getBondCount(); j++) {
                            Bond temp = model.getBond(j);
                            if (temp.type != 1
                                || (temp.atom1 != bond.atom2 && temp.atom2 != bond.atom2)) {
                                continue;
                            }

                            if (lb == null) {
                                lb = temp;
                            }
                            else if (rb == null) {
                                rb = temp;
                            }
                            else {
                                rb = lb = null;
                                break;
                            }
                        }

                        if (lb != null && rb != null) {
                            float angle1 = (float) Math.atan2(bond.y1
                                                              - bond.y2, bond.x1
                                                                         - bond.x2);
                            float angle2 = (float) Math.atan2(lb.y1
                                                              - lb.y2, lb.x1
                                                                       - lb.x2);
                            float angle3 = (float) Math.atan2(rb.y1
                                                              - rb.y2, rb.x1
                                                                       - rb.x2);

                            // As in the terminal case, pi is added so that each neighbour's angle
                            // points away from the shared atom.
                            if (bond.atom2 == lb.atom1) {
                                angle2 += (float) Math.PI;
                            }
                            if (bond.atom2 == rb.atom1) {
                                angle3 += (float) Math.PI;
                            }

                            float diff1 = GeometryUtil.angleDiff(angle1, angle2);
                            float diff2 = GeometryUtil.angleDiff(angle1, angle3);
                            float diff3 = GeometryUtil.angleDiff(angle2, angle3);
                            // Clipping runs if any of the three pairwise angles falls in the same
                            // range as in the terminal case. The three are the wedge with each
                            // neighbour and the two neighbours with each other.
                            boolean c1 = Math.abs(diff1) > 1.8325957f
                                         && Math.abs(diff1) < 2.3561945f;
                            boolean c2 = Math.abs(diff2) > 1.8325957f
                                         && Math.abs(diff2) < 2.3561945f;
                            boolean c3 = Math.abs(diff3) > 1.8325957f
                                         && Math.abs(diff3) < 2.3561945f;

                            if (c1 || c2 || c3) {
                                // The sign of the wedge-to-lb difference decides which neighbour
                                // bounds which side. A negative value swaps them; whichever ends
                                // up as lb clips the side through xa[1], and rb clips the side
                                // through xa[2].
                                if (diff1 < 0.0) {
                                    Bond temp = lb;
                                    lb = rb;
                                    rb = temp;
                                }
                                float[] leftclip = GeometryUtil.clipToSegment(
                                                                              xa[0], ya[0],
                                                                              xa[1], ya[1],
                                                                              lb.x1, lb.y1,
                                                                              lb.x2, lb.y2);
                                float[] rightclip = GeometryUtil
                                                                .clipToSegment(
                                                                               xa[0], ya[0],
                                                                               xa[2], ya[2],
                                                                               rb.x1, rb.y1,
                                                                               rb.x2, rb.y2);

                                // The wedge becomes a four-point outline: the tip, the left clip
                                // point, the wide-end atom itself and the right clip point, so its
                                // wide end is notched into the branch.
                                xa = new float[] { x1, leftclip[0], x2,
                                        rightclip[0] };
                                ya = new float[] { y1, leftclip[1], y2,
                                        rightclip[1] };
                            }
                        }
                    }

                    Paint poly = PaintUtils.fillPaint(color);
                    Path polyp = new Path();
                    polyp.moveTo(xa[0], ya[0]);
                    // Draws three or four corners, depending on which adjustment ran.
                    for (int j = 1; j < xa.length; j++) {
                        polyp.lineTo(xa[j], ya[j]);
                    }
                    polyp.close();
                    canvas.drawPath(polyp, poly);
                }
                    break;
                // hatched
                case 3:
                    drawHatchedBond(bond);
                    break;
                // wavy
                case 4:
                    drawWavyBond(bond);
                    break;
                // dotted
                case 5:
                case 6:
                    // Types 5 and 6 share the dotted helper, which grows the dots only for type 6.
                    drawDottedBond(bond);
                    break;
                // outlined wedge
                case 7:
                case 8: {
                    float x1 = bond.x1;
                    float y1 = bond.y1;
                    float x2 = bond.x2;
                    float y2 = bond.y2;
                    float dx = x2 - x1, dy = y2 - y1;

                    int color = bond.color;
                    // Same triangle as the filled wedge, but only outlined, with a stroke of 0.05
                    // * scale.
                    float sep = bond.spacing / FloatMath.sqrt((dx * dx)
                                                              + (dy * dy));

                    float ox = sep * dy;
                    float oy = sep * -dx;

                    Path poly = new Path();
                    poly.moveTo(x1, y1);
                    poly.lineTo(x2 - ox, y2 - oy);
                    poly.lineTo(x2 + ox, y2 + oy);
                    poly.close();

                    Paint side = PaintUtils.strokePaint(color, 0.05f * scale);
                    canvas.drawPath(poly, side);

                    // draw a line in the middle for wedges
                    if (bond.type == 7) {
                        Paint bold = PaintUtils
                                                .strokePaint(color, 0.05f
                                                                    * scale);
                        // Type 7 adds a line from the tip to the centre of the wide end.
                        canvas.drawLine(x1, y1, x2, y2, bold);
                    }
                    else {
                        Paint bold = PaintUtils
                                                .strokePaint(color, 0.05f
                                                                    * scale);
                        // Type 8 instead draws two lines from the tip to points a third of the way
                        // from the wide-end centre toward each corner.
                        canvas.drawLine(x1, y1, x2 + (0.33f * ox), y2 + (0.33f * oy), bold);
                        canvas.drawLine(x1, y1, x2 - (0.33f * ox), y2 - (0.33f * oy), bold);
                    }
                }
                    break;
            }
        }

        // draw node labels with charges and radicals
        for (int i = 0; i < model.getAtomCount(); i++) {
            // Labels are drawn after all bonds so the text sits above the bond lines.
            drawNodeLabel(i);
        }

        // draw structural selections
        drawSelectionMarks();
    }

    /**
     * Renders the marks on the markedAtoms and markedBonds for a structure.
     */
    private void drawSelectionMarks() {
        // Dash length in pixels for the atom-mark circles.
        final int DASH_LENGTH = 1;
        final float dotScale = 0.05f;

        // Each kind of mark is drawn only when its array reports a positive length.
        boolean bondMarks = GeometryUtil.length(options.markedBonds) > 0;
        boolean atomMarks = GeometryUtil.length(options.markedAtoms) > 0;

        // draw dashed circles around the ranked atoms
        if (atomMarks) {
            float radius = 0.5f * scale;
            Paint paint = PaintUtils.strokePaint(options.markColor, 2.0f);
            // The gap makes the dash period one twentieth of the circumference, 6.2831855 *
            // radius. With scale 40, radius is 20 and each period is about 6.28 pixels: 1 drawn
            // and about 5.28 skipped.
            float dotSpace = DASH_LENGTH * 6.2831855f * radius
                             * dotScale;
            paint.setPathEffect(new DashPathEffect(new float[] { DASH_LENGTH,
                                                   dotSpace - DASH_LENGTH }, 0.0f));

            for (int i = 0; i < options.markedAtoms.length; i++) {
                int rank = options.markedAtoms[i];

                float rx, ry;
                // Rank 0 marks the world origin converted to the screen rather than an atom; any
                // other rank is a 1-based atom number.
                if (rank == 0) {
                    rx = model.getMetrics().toScreenX(0.0f);
                    ry = model.getMetrics().toScreenY(0.0f);
                }
                else {
                    NodeInfo node = model.getAtom(rank - 1);
                    rx = node.x;
                    ry = node.y;
                }

                canvas.drawCircle(rx, ry, radius, paint);
            }
        }

        // draw bond selection ticks if necessary
        if (bondMarks) {
            // width sets both how far the outline stands off the bond on each side and how far its
            // caps reach.
            float width = 0.35f * scale;
            Paint paint = PaintUtils.strokePaint(options.markColor, 2.0f);
            paint.setPathEffect(new DashPathEffect(new float[] { 1.0f, 5.0f },
                                                   0.0f));

            for (int i = 0; i < options.markedBonds.length; i++) {
                int bi = options.markedBonds[i];
                NodeInfo first = model.getAtom(molecule.getFirstAtom(bi) - 1);
                NodeInfo second = model.getAtom(molecule.getSecondAtom(bi) - 1);

                float dx = second.x - first.x;
                float dy = second.y - first.y;
                float len = GeometryUtil.length(dx, dy);

                // For end atoms closer than 0.01, the inverse length is set to 0. Every offset
                // then becomes zero and the outline collapses onto a point rather than dividing by
                // a tiny length.
                if (len < 0.01f) {
                    len = 0.0f;
                }
                else {
                    len = 1.0f / len;
                }

                // (ox, oy) runs along the bond and (orx, ory) across it, both width long. The
                // start and end points are moved half of width inward from each atom.
                float ox = width * (dx * len);
                float oy = width * (dy * len);
                float orx = len * dy * width;
                float ory = len * (dx * -width);

                float x1 = first.x + (ox * 0.5f);
                float y1 = first.y + (oy * 0.5f);
                float x2 = second.x - (ox * 0.5f);
                float y2 = second.y - (oy * 0.5f);

                // draw a rounded outline around the bond
                Path pathp = new Path();
                // The outline starts at the inset first end and curves out to the +normal side. It
                // runs along the bond, curves round the second end through (x2, y2) to the -normal
                // side, runs back and curves to the start, giving a rounded capsule.
                pathp.moveTo(x1, y1);
                pathp.quadTo(x1 + orx, y1 + ory, x1 + ox + orx, y1 + oy + ory);
                pathp.lineTo(x2 - ox + orx, y2 - oy + ory);
                pathp.quadTo(x2 + orx, y2 + ory, x2, y2);
                pathp.quadTo(x2 - orx, y2 - ory, x2 - ox - orx, y2 - oy - ory);
                pathp.lineTo(x1 + ox - orx, y1 + oy - ory);
                pathp.quadTo(x1 - orx, y1 - ory, x1, y1);
                pathp.close();
                canvas.drawPath(pathp, paint);
            }
        }
    }

    /**
     * <P>
     * Sets the render options for the canvas.
     * </P>
     * 
     * @param options
     *            render options
     */
    public final void setOptions(RenderOptions options) {
        // Takes effect on the next draw(); scale and the layout are left unchanged.
        this.options = options;
    }
}
