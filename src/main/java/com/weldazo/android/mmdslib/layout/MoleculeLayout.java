/*
 * Turns a Molecule into screen-space drawing items: NodeInfo text entries in atoms, Bond line
 * segments in bonds, and ShapeOutline polygons in shapes, which record the footprint of everything
 * placed so far. computeLayout builds them in a fixed order: atom labels, then bonds other than
 * pending double bonds, then double bonds ring by ring and then the rest, then hydrogen text,
 * isotope labels and finally charge labels. Later steps read the outlines that earlier steps
 * appended: avoidShapes uses them to trim bond ends and countCollisions uses them to score label
 * positions, so that order decides what avoids what. Slots 0 to numAtoms-1 of atoms and shapes
 * belong to model atoms 1 to numAtoms, and every other item is appended after them. translate and
 * fitToBounds then move or scale all three lists together with the Viewport.
 */
package com.weldazo.android.mmdslib.layout;

import android.graphics.RectF;
import android.util.FloatMath;

import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.layout2.Molecule;

import java.util.ArrayList;

public final class MoleculeLayout {

    private Molecule model;
    /**
     * Maps model coordinates to screen positions and measures text; translate and fitToBounds also
     * move and zoom it along with the laid-out items.
     */
    private Viewport metrics;
    private RenderParams params;
    private RenderOptions options;

    /**
     * lineSpacing, lineWidth, fontSize and yFlip are set at the start of computeLayout from params
     * and zoomedScale and stay zero before that, so the private helpers that read them give
     * meaningful results only when called from computeLayout.
     */
    private float lineSpacing;
    private float lineWidth;
    private float fontSize;
    /**
     * Sign for vertical offsets of labels and hydrogen text; computeLayout sets it to 1, so a
     * positive angle in addLabel yields a negative y offset.
     */
    private float yFlip;

    /**
     * Text items. Slot k holds model atom k+1, or null while a long label is pending in
     * computeLayout; hydrogen text, extra label runs, isotope labels and charge labels follow,
     * most of them with index 0, so they are not tied to a model atom.
     */
    private ArrayList atoms = new ArrayList();
    /**
     * Drawn line segments; one model bond can give zero, one or several entries, and clipToBond
     * reads each entry's index as a model bond number.
     */
    private ArrayList bonds = new ArrayList();
    /**
     * Collision outlines, kept in step with atoms for the first numAtoms slots. atomIndex is the
     * model atom number an outline belongs to, or 0 for bond outlines and free labels; avoidShapes
     * and shiftAtom select outlines by it.
     */
    private ArrayList shapes = new ArrayList();

    /**
     * Only assigned here, so getScale returns 1 and zoomedScale starts equal to the viewport
     * scale.
     */
    private float scale = 1F;

    /**
     * Base length for the spacing, gaps, search radii and font sizes in computeLayout, fixed in
     * the constructor; fitToBounds zooms the viewport later without changing it.
     */
    private float zoomedScale = 0F;

    public MoleculeLayout(Molecule molecule, Viewport viewport, RenderParams params, RenderOptions renderOptions) {
        model = molecule;
        metrics = viewport;
        this.params = params;
        options = renderOptions;
        zoomedScale = viewport.getScale() * scale;
    }

    /**
     * Sums 1/(d²+softening) over every non-null text item, where d is the item's distance to (x,
     * y), so crowded points score higher. With softening 0.5, items at distances 1 and 2 give
     * 1/1.5 + 1/4.5, about 0.89. The softening keeps each term finite when (x, y) lies exactly on
     * an item.
     */
    private float sumRepulsion(float x, float y, float softening) {
        float sum = 0;
        int i = 0;
        while (true) {
            if (i >= atoms.size()) {
                return sum;
            }
            NodeInfo node = getAtom(i);
            // Null slots are atoms whose label is still pending in computeLayout.
            if (node != null) {
                float dx = node.x - x;
                float dy = node.y - y;
                sum += 1F / (dy * dy + dx * dx + softening);
            }
            i++;
        }
    }

    /**
     * Scores how much the closed polygon (xs, ys) overlaps the outlines in shapes, examining only
     * outlines whose box overlaps the polygon's box. The count adds one per polygon edge for each
     * outline that edge crosses. It adds at most one more per outline when one of that outline's
     * vertices lies inside the polygon, and one more when a polygon vertex lies inside the
     * outline. With stopAtFirst it returns 1 at the first hit, which placeHydrogens uses as a
     * yes/no test; addLabel and the free hydrogen search use the full count as a penalty.
     */
    private int countCollisions(float[] xs, float[] ys, boolean stopAtFirst) {
        int collisions = 0;
        int numPoints = xs.length;
        int numOutlines = shapes.size();
        RectF newBounds = new RectF();

        RectF oldBounds = new RectF();

        RectF lineBounds = new RectF();
        newBounds.left = GeometryUtil.min(xs);
        newBounds.top = GeometryUtil.min(ys);
        newBounds.right = GeometryUtil.max(xs);
        newBounds.bottom = GeometryUtil.max(ys);

        // First pass: mark the outlines whose unpadded box overlaps the polygon's box; the later
        // passes skip all others.
        boolean[] boundsHit = new boolean[numOutlines];
        for (int j = 0; j < numOutlines; j++) {
            ShapeOutline outline = getShape(j);
            oldBounds.left = outline.left;
            oldBounds.top = outline.top;
            oldBounds.right = oldBounds.left + outline.width;
            oldBounds.bottom = oldBounds.top + outline.height;
            boundsHit[j] = RectF.intersects(newBounds, oldBounds);
        }

        for (int j2 = 0; j2 < numPoints; j2++) {
            // p2 wraps to 0 so the last vertex joins the first, closing the polygon.
            int p2 = j2 < numPoints - 1 ? j2 + 1 : 0;
            // Boxes are padded by one unit because RectF.intersects uses strict comparisons: an
            // exactly horizontal or vertical edge has a zero-height or zero-width box and would
            // otherwise never report an overlap.
            lineBounds.left = Math.min(xs[j2], xs[p2]) - 1.0f;
            lineBounds.top = Math.min(ys[j2], ys[p2]) - 1.0f;
            lineBounds.right = Math.max(xs[j2], xs[p2]) + 1.0f;
            lineBounds.bottom = Math.max(ys[j2], ys[p2]) + 1.0f;
            int k = 0;
            while (k < numOutlines) {
                if (boundsHit[k]) {
                    ShapeOutline outline2 = getShape(k);
                    // Outlines with null xs, such as the zero-size boxes of unlabelled atoms, have
                    // no edges to cross.
                    if (outline2.xs != null) {
                        oldBounds.left = outline2.left - 1.0f;
                        oldBounds.top = outline2.top - 1.0f;
                        oldBounds.right = oldBounds.left + outline2.width + 2.0f;
                        oldBounds.bottom = oldBounds.top + outline2.height + 2.0f;
                        if (RectF.intersects(lineBounds, oldBounds)) {
                            int numLines = outline2.xs.length;
                            for (int l = 0; l < numLines; l++) {
                                // Each outline edge gets its own padded box as a cheap filter
                                // before the exact segmentsIntersect test.
                                int nl = l < numLines - 1 ? l + 1 : 0;
                                oldBounds.left = Math.min(outline2.xs[l], outline2.xs[nl]) - 1.0f;
                                oldBounds.top = Math.min(outline2.ys[l], outline2.ys[nl]) - 1.0f;
                                oldBounds.right = Math.max(outline2.xs[l], outline2.xs[nl]) + 1.0f;
                                oldBounds.bottom = Math.max(outline2.ys[l], outline2.ys[nl]) + 1.0f;
                                if (RectF.intersects(lineBounds, oldBounds)) {
                                    if (GeometryUtil.segmentsIntersect(xs[j2], ys[j2], xs[p2], ys[p2], outline2.xs[l], outline2.ys[l], outline2.xs[nl], outline2.ys[nl])) {
                                        if (stopAtFirst) {
                                            return 1;
                                        }
                                        // The break ends this outline's edge loop, so one polygon
                                        // edge adds at most one per outline, however many of that
                                        // outline's edges it crosses.
                                        collisions++;
                                        break;
                                    }
                                    // A one-point outline has only the degenerate edge from the
                                    // point to itself, so it is tested once.
                                    if (numLines == 1) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                k++;
            }
        }
        // The containment passes catch overlaps where no edges cross, such as a small outline
        // lying fully inside the polygon, or the reverse.
        for (int j3 = numOutlines - 1; j3 >= 0; j3--) {
            if (boundsHit[j3]) {
                ShapeOutline outline3 = getShape(j3);
                for (int k2 = GeometryUtil.arrayLength(outline3.xs) - 1; k2 >= 0; k2--) {
                    if (GeometryUtil.pointInPolygon(outline3.xs[k2], outline3.ys[k2], xs, ys)) {
                        if (stopAtFirst) {
                            return 1;
                        }
                        collisions++;
                        // Setting k2 to -1 ends the vertex loop, so this direction adds at most
                        // one per outline.
                        k2 = -1;
                    }
                }
                for (int j4 = 0; j4 < numPoints; j4++) {
                    if (GeometryUtil.pointInPolygon(xs[j4], ys[j4], outline3.xs, outline3.ys)) {
                        if (stopAtFirst) {
                            return 1;
                        }
                        collisions++;
                        break;
                    }
                }
            }
        }
        return collisions;
    }

    /**
     * Builds the rectangle outline of a text item, centred on (x, y) with half-extents sizeX and
     * sizeY and linked to the item's atom number. For x 10, y 20, sizeX 3 and sizeY 2 it spans 7
     * to 13 by 18 to 22. When either half-extent is not positive, as for an unlabelled atom, only
     * the box is set and xs stays null, so the item still counts in getBounds but never in the
     * edge tests of countCollisions.
     */
    private static ShapeOutline createAtomShape(NodeInfo nodeinfo) {
        ShapeOutline shape = new ShapeOutline();
        shape.atomIndex = nodeinfo.index;
        shape.left = nodeinfo.x - nodeinfo.sizeX;
        shape.top = nodeinfo.y - nodeinfo.sizeY;
        shape.width = nodeinfo.sizeX * 2F;
        shape.height = nodeinfo.sizeY * 2F;
        if (shape.width > 0F && shape.height > 0F) {
            shape.xs = new float[4];
            shape.ys = new float[4];
            shape.xs[0] = shape.left;
            shape.ys[0] = shape.top;
            shape.xs[1] = shape.left + shape.width;
            shape.ys[1] = shape.top;
            shape.xs[2] = shape.left + shape.width;
            shape.ys[2] = shape.top + shape.height;
            shape.xs[3] = shape.left;
            shape.ys[3] = shape.top + shape.height;
        }
        return shape;
    }

    /**
     * Builds the outline of a drawn bond. Types 1, 5 and 6 give a two-point segment, type 4 a
     * rectangle of half-width width around the segment, and any other type a triangle with its tip
     * at (x1, y1) and its base across (x2, y2). For (0,0) to (10,0) with width 2, the rectangle is
     * (0,-2), (0,2), (10,2), (10,-2) and the triangle is (0,0), (10,2), (10,-2). atomIndex 0 keeps
     * bond outlines out of avoidShapes and shiftAtom, which look for an atom number.
     */
    private static ShapeOutline createBondShape(Bond bond) {
        ShapeOutline shape = new ShapeOutline();
        shape.atomIndex = 0;
        if (bond.type == 1 || bond.type == 5 || bond.type == 6) {
            shape.xs = new float[2];
            shape.ys = new float[2];
            shape.xs[0] = bond.x1;
            shape.ys[0] = bond.y1;
            shape.xs[1] = bond.x2;
            shape.ys[1] = bond.y2;
        } else {
            float dx = bond.x2 - bond.x1;
            float dy = bond.y2 - bond.y1;
            // edx and edy form the perpendicular (dy, -dx) scaled to length width.
            float dl = bond.width / FloatMath.sqrt(dx * dx + dy * dy);
            float edx = dy * dl;
            float edy = dx * -dl;
            if (bond.type == 4) {
                shape.xs = new float[4];
                shape.ys = new float[4];
                shape.xs[0] = bond.x1 + edx;
                shape.ys[0] = bond.y1 + edy;
                shape.xs[1] = bond.x1 - edx;
                shape.ys[1] = bond.y1 - edy;
                shape.xs[2] = bond.x2 - edx;
                shape.ys[2] = bond.y2 - edy;
                shape.xs[3] = bond.x2 + edx;
                shape.ys[3] = bond.y2 + edy;
            } else {
                shape.xs = new float[3];
                shape.ys = new float[3];
                shape.xs[0] = bond.x1;
                shape.ys[0] = bond.y1;
                shape.xs[1] = bond.x2 - edx;
                shape.ys[1] = bond.y2 - edy;
                shape.xs[2] = bond.x2 + edx;
                shape.ys[2] = bond.y2 + edy;
            }
        }
        // The box grows by margin on each side: left already sits margin below the minimum, and
        // one more margin past the maximum makes width equal to max - min + 2*margin.
        shape.left = GeometryUtil.min(shape.xs) - bond.margin;
        shape.top = GeometryUtil.min(shape.ys) - bond.margin;
        shape.width = (GeometryUtil.max(shape.xs) - shape.left) + bond.margin;
        shape.height = (GeometryUtil.max(shape.ys) - shape.top) + bond.margin;
        return shape;
    }

    /**
     * Moves model atom atomIndex (1-based) by (dx, dy) together with every outline carrying that
     * atom number. Only the NodeInfo in slot atomIndex-1 is moved, while all outlines with that
     * atomIndex are, including those of linked label runs.
     */
    private void shiftAtom(int atomIndex, float dx, float dy) {
        NodeInfo nodeinfo = getAtom(atomIndex - 1);
        nodeinfo.x += dx;
        nodeinfo.y += dy;
        for (int k = shapes.size() - 1; k >= 0; k--) {
            ShapeOutline shape = getShape(k);
            if (shape.atomIndex == atomIndex) {
                shape.left += dx;
                shape.top += dy;
                GeometryUtil.addToAll(shape.xs, dx);
                GeometryUtil.addToAll(shape.ys, dy);
            }
        }
    }

    /**
     * Places a small text label for model atom i (1-based) at the nearest free spot around it.
     * Candidates sit on rings of growing radius, from the atom's mean half-extent in steps of
     * 0.1*zoomedScale while below 1.5*zoomedScale, at angles fanning out from angle in 5-degree
     * steps. A candidate is accepted at once when it collides with nothing and lies within
     * limitDegrees of angle; otherwise the lowest score seen is kept. The label becomes a NodeInfo
     * with index 0 plus a rectangle outline.
     */
    private void addLabel(int i, String text, float textSize, int color, float angle) {
        float[] size = metrics.measureText(text, textSize);
        NodeInfo atom = getAtom(i - 1);
        float x = atom.x;
        float y = atom.y;
        // Half-extents are 0.55 of the measured size, that is half the size grown by 10 percent.
        float w = size[0] * 0.55F;
        float h = size[1] * 0.55F;
        float bestScore = 0F;
        float bestX = 0F;
        float[] lx = new float[4];
        float[] ly = new float[4];
        float r = (atom.sizeY + atom.sizeX) * 0.5F;
        // If no ring is tried, because the starting radius is already at least 1.5*zoomedScale,
        // bestX and offsetY stay 0 and the label is centred on the atom.
        float offsetY = 0F;
        // angular deviation (in degrees) that is accepted without a collision; widens with the radius
        int limitDegrees = 10;
        search:
        while (r < 1.5F * zoomedScale) {
            float aTry = 0F;
            float bestY = offsetY;
            while (aTry < 3.1414928F) {
                int sign = -1;
                while (sign <= 1) {
                    // The angle sequence is angle, then +5, -5, +10 and -10 degrees, and so on:
                    // sign -1 gives -aTry and sign +1 gives aTry plus one step, up to about 180
                    // degrees either way.
                    float aSign = aTry * sign + (sign > 0 ? 0.08726646F : 0F);
                    float ai = angle + aSign;
                    float dx = FloatMath.cos(ai) * r;
                    // The vertical offset uses -yFlip, so with yFlip 1 an angle of 90 degrees puts
                    // the label at y - r; the 150 and 30 degrees (2.6179938 and 0.5235988 radians)
                    // used for isotope and charge labels both give negative offsets.
                    offsetY = FloatMath.sin(ai) * r * -yFlip;
                    float lf = x + dx - w;
                    float rt = x + dx + w;
                    float tp = y + offsetY - h;
                    float bt = y + offsetY + h;
                    lx[0] = lf;
                    ly[0] = tp;
                    lx[1] = rt;
                    ly[1] = tp;
                    lx[2] = rt;
                    ly[2] = bt;
                    lx[3] = lf;
                    ly[3] = bt;
                    int score = countCollisions(lx, ly, false);
                    // Score is 10 per collision plus the deviation in radians plus 10*r. At the
                    // same radius one collision outweighs any deviation, since the deviation stays
                    // below about 3.3. Example: one collision at 10 degrees (0.1745) with r 2
                    // scores 10 + 0.1745 + 20, about 30.17.
                    float score2 = score * 10 + Math.abs(aSign) + 10F * r;
                    // ok needs no collision and a deviation below limitDegrees+1 degrees; with
                    // limitDegrees 10 the candidates at 0, ±5 and ±10 degrees qualify, but 15 does
                    // not.
                    boolean ok = score == 0 && Math.abs(aSign) < (limitDegrees + 1) * 0.017453292F;
                    // A candidate replaces the best only when it is ok, beats the best score, or
                    // no best exists yet (bestScore 0). Otherwise offsetY and score2 are restored,
                    // so bestY and bestScore keep the previous best. bestX is written only on
                    // replacement, so bestX and offsetY always describe the same candidate.
                    if (bestScore != 0F && !ok && !(score2 < bestScore)) {
                        offsetY = bestY;
                        score2 = bestScore;
                    } else {
                        bestX = dx;
                    }
                    if (ok) {
                        // An ok candidate has gone through the replacing branch, so bestX and
                        // offsetY already hold it when the labelled break leaves every loop.
                        break search;
                    }
                    sign += 2;
                    bestScore = score2;
                    bestY = offsetY;
                }
                aTry = 0.08726646F + aTry;
            }
            // Each further ring accepts 5 more degrees of deviation, so outer rings settle for
            // positions further from the requested angle.
            limitDegrees += 5;
            r = 0.1F * zoomedScale + r;
            // Restore the best vertical offset found so far before the next ring or the final
            // placement.
            offsetY = bestY;
        }
        // index 0 leaves the label unlinked from any atom, so shiftAtom and avoidShapes ignore its
        // outline.
        NodeInfo info = new NodeInfo();
        info.index = 0;
        info.label = text;
        info.fontSize = textSize;
        info.mapped = false;
        info.color = color;
        info.x = x + bestX;
        info.y = offsetY + y;
        info.sizeX = w;
        info.sizeY = h;
        atoms.add(info);
        // The outline matches the chosen box, so later addLabel calls count it as an obstacle.
        ShapeOutline labelShape = new ShapeOutline();
        labelShape.atomIndex = 0;
        labelShape.left = info.x - w;
        labelShape.top = info.y - h;
        labelShape.width = 2F * w;
        labelShape.height = 2F * h;
        labelShape.xs = new float[4];
        labelShape.ys = new float[4];
        labelShape.xs[0] = info.x - w;
        labelShape.ys[0] = info.y - h;
        labelShape.xs[1] = info.x + w;
        labelShape.ys[1] = info.y - h;
        labelShape.xs[2] = info.x + w;
        labelShape.ys[2] = info.y + h;
        labelShape.xs[3] = info.x - w;
        labelShape.ys[3] = info.y + h;
        shapes.add(labelShape);
    }

    /**
     * Draws double bond number bond as two parallel lines. ring lists the atoms whose side the
     * second line should favour: a ring's atoms, the partners from findBondPartners, or null. Both
     * ends are first trimmed against the end atoms' label outlines. The other neighbours of each
     * end, over nonzero-order bonds, are sorted by angle to the positive or negative side; a
     * neighbour over a bond of order above 1, or one lying nearly opposite the bond direction,
     * marks the bond bad. The lines are then centred on the axis, or one stays on the axis and the
     * other is offset.
     */
    private void addBondLines(int bond, int[] ring) {
        float[] b1;
        int atomA = model.bondFrom(bond);
        int atomB = model.bondTo(bond);
        int[] ba = model.atomNeighbours(atomA);
        int[] bb = model.atomNeighbours(atomB);
        NodeInfo na = getAtom(atomA - 1);
        NodeInfo nb = getAtom(atomB - 1);
        float x1 = na.x;
        float y1 = na.y;
        float x2 = nb.x;
        float y2 = nb.y;
        // Both ends are trimmed by avoidShapes, then pushApart keeps them at least half a
        // zoomedScale apart, or the full length if that is shorter.
        float gap = zoomedScale * 0.5F;
        float[] aPoint = avoidShapes(atomA, x1, y1, x2, y2, gap);
        float[] bPoint = avoidShapes(atomB, x2, y2, x1, y1, gap);
        pushApart(aPoint, bPoint, x1, y1, x2, y2, gap);
        // rotAngle and the neighbour angles below are measured from the trimmed end points, not
        // from the atom centres.
        float rotAngle = (float) Math.atan2(bPoint[1] - aPoint[1], bPoint[0] - aPoint[0]);
        // ring neighbours counted on each side of the bond, and the last neighbour seen on each side
        int startPosRing = 0;
        int startNegRing = 0;
        int startPosAtom = 0;
        int startNegAtom = 0;
        int endPosAtom = 0;
        boolean bad = false;
        for (int i = 0; i < ba.length; i++) {
            if (ba[i] != atomB) {
                int order = model.bondOrder(model.findBond(atomA, ba[i]));
                if (order != 0) {
                    // A neighbour over a bond of order above 1 makes the bond bad, and the loop
                    // stops with its counts left partial.
                    if (order > 1) {
                        bad = true;
                        break;
                    }
                    boolean inRing = false;
                    // A neighbour counts as a ring neighbour when it appears in ring; a null ring
                    // counts none.
                    for (int k = 0; k < (ring == null ? 0 : ring.length); k++) {
                        if (ring[k] == ba[i]) {
                            inRing = true;
                        }
                    }
                    float rel = GeometryUtil.angleDiff((float) Math.atan2(getAtom(ba[i] - 1).y - aPoint[1], getAtom(ba[i] - 1).x - aPoint[0]), rotAngle);
                    // A neighbour direction more than 175 degrees from rotAngle (57.295776
                    // converts radians to degrees) marks the bond bad, so no side is chosen.
                    if (Math.abs(rel) * 57.295776F > 175.0F) {
                        bad = true;
                        break;
                    }
                    // The sign of rel picks the side; startPosAtom and startNegAtom keep the last
                    // neighbour seen on each side for clipToBond.
                    if (rel > 0.0f) {
                        if (inRing) {
                            startPosRing++;
                        }
                        startPosAtom = ba[i];
                    } else {
                        if (inRing) {
                            startNegRing++;
                        }
                        startNegAtom = ba[i];
                    }
                }
            }
        }
        int endNegAtom = 0;
        int endNegRing = 0;
        int endPosRing = 0;
        for (int i2 = 0; i2 < bb.length; i2++) {
            if (bb[i2] != atomA) {
                int order = model.bondOrder(model.findBond(atomB, bb[i2]));
                if (order != 0) {
                    if (order > 1) {
                        bad = true;
                        break;
                    }
                    boolean inRing2 = false;
                    for (int l = 0; l < (ring == null ? 0 : ring.length); l++) {
                        if (ring[l] == bb[i2]) {
                            inRing2 = true;
                        }
                    }
                    float rel2 = GeometryUtil.angleDiff((float) Math.atan2(getAtom(bb[i2] - 1).y - bPoint[1], getAtom(bb[i2] - 1).x - bPoint[0]), rotAngle);
                    if (Math.abs(rel2) * 57.295776F > 175.0F) {
                        bad = true;
                        break;
                    }
                    if (rel2 > 0.0f) {
                        if (inRing2) {
                            endPosRing++;
                        }
                        endPosAtom = bb[i2];
                    } else {
                        if (inRing2) {
                            endNegRing++;
                        }
                        endNegAtom = bb[i2];
                    }
                }
            }
        }
        // side of the bond on which the second line is drawn: 0 centred, 1 positive side, -1 negative side
        int offset = 0;
        // A side is chosen only when nothing is bad, no end has more than one ring neighbour on a
        // side, and no end has ring neighbours on both sides. Positive is tested first: a positive
        // ring neighbour at the start and a negative one at the end still gives 1.
        if (!bad && startPosRing <= 1 && startNegRing <= 1 && endPosRing <= 1 && endNegRing <= 1 && (startPosRing <= 0 || startNegRing <= 0) && (endPosRing <= 0 || endNegRing <= 0)) {
            if (startPosRing > 0 || endPosRing > 0) {
                offset = 1;
            } else if (startNegRing > 0 || endNegRing > 0) {
                offset = -1;
            }
        }
        float h1x1 = 0F;
        float h1y1 = 0F;
        float h1x2 = 0F;
        float h1y2 = 0F;
        float h2x1 = 0F;
        float h2y1 = 0F;
        float h2x2 = 0F;
        float h2y2 = 0F;
        if (offset == 0) {
            // In the centred form each line sits half of lineSpacing from the axis, so the lines
            // are lineSpacing apart. For (0,0) to (10,0) with lineSpacing 4, b1 is (0,4) and the
            // lines run along y = 2 and y = -2.
            b1 = perpendicularOffset(aPoint[0], aPoint[1], bPoint[0], bPoint[1], lineSpacing);
            h1x1 = aPoint[0] + (0.5F * b1[0]);
            h1y1 = aPoint[1] + (0.5F * b1[1]);
            h1x2 = bPoint[0] + (0.5F * b1[0]);
            h1y2 = bPoint[1] + (0.5F * b1[1]);
            h2x1 = aPoint[0] - (0.5F * b1[0]);
            h2y1 = aPoint[1] - (0.5F * b1[1]);
            h2x2 = bPoint[0] - (0.5F * b1[0]);
            h2y2 = bPoint[1] - (0.5F * b1[1]);
        } else {
            b1 = perpendicularOffset(aPoint[0], aPoint[1], bPoint[0], bPoint[1], lineSpacing);
            if (offset > 0) {
                h1x1 = aPoint[0];
                h1y1 = aPoint[1];
                h1x2 = bPoint[0];
                h1y2 = bPoint[1];
                h2x1 = aPoint[0] + b1[0];
                h2y1 = aPoint[1] + b1[1];
                h2x2 = bPoint[0] + b1[0];
                h2y2 = bPoint[1] + b1[1];
            } else if (offset < 0) {
                h1x1 = aPoint[0];
                h1y1 = aPoint[1];
                h1x2 = bPoint[0];
                h1y2 = bPoint[1];
                h2x1 = aPoint[0] - b1[0];
                h2y1 = aPoint[1] - b1[1];
                h2x2 = bPoint[0] - b1[0];
                h2y2 = bPoint[1] - b1[1];
            }
            // At an end with more than one neighbour and no label, the second line is pulled in by
            // lineSpacing along the bond; b1 turned back a quarter turn points along it. In the
            // example above, the offset line then runs from x 4 to x 6.
            if (ba.length > 1) {
                if (getAtom(atomA - 1).label == null) {
                    h2x1 += b1[1];
                    h2y1 -= b1[0];
                }
            }
            if (bb.length > 1) {
                if (getAtom(atomB - 1).label == null) {
                    h2x2 -= b1[1];
                    h2y2 += b1[0];
                }
            }
        }
        if (offset != 0) {
            if (model.atomElement(atomA).length() <= 2 && model.atomAdjCount(atomA) == 1) {
                if (getAtom(atomA - 1).label != null) {
                    shiftAtom(atomA, 0.5F * b1[0] * offset, 0.5F * b1[1] * offset);
                }
            }
            if (model.atomElement(atomB).length() <= 2 && model.atomAdjCount(atomB) == 1) {
                if (getAtom(atomB - 1).label != null) {
                    shiftAtom(atomB, 0.5F * b1[0] * offset, 0.5F * b1[1] * offset);
                }
            }
        }
        if (offset == 0 && !bad) {
            if (getAtom(atomA - 1).label == null && !model.bondInRing(bond)) {
                float[] ch1a = clipToBond(startPosAtom, atomA, h1x1, h1y1, h1x2, h1y2);
                if (ch1a != null) {
                    h1x1 = ch1a[0];
                    h1y1 = ch1a[1];
                }
                float[] ch2a = clipToBond(startNegAtom, atomA, h2x1, h2y1, h2x2, h2y2);
                if (ch2a != null) {
                    h2x1 = ch2a[0];
                    h2y1 = ch2a[1];
                }
            }
            if (getAtom(atomB - 1).label == null && !model.bondInRing(bond)) {
                float[] ch1b = clipToBond(endPosAtom, atomB, h1x2, h1y2, h1x1, h1y1);
                if (ch1b != null) {
                    h1x2 = ch1b[0];
                    h1y2 = ch1b[1];
                }
                float[] ch2b = clipToBond(endNegAtom, atomB, h2x2, h2y2, h2x1, h2y1);
                if (ch2b != null) {
                    h2x2 = ch2b[0];
                    h2y2 = ch2b[1];
                }
            }
        }
        // Model type 3 is drawn as line type 4 on both lines, as type-3 bonds are in
        // computeLayout; every other type gives type 1.
        int type = 1;
        if (model.bondType(bond) == 3) {
            type = 4;
        }
        int color = params.foreground;
        // A non-negative mappedColor also colours bonds between two mapped atoms, as in
        // computeLayout.
        if (params.mappedColor >= 0 && model.atomMapNum(atomA) > 0 && model.atomMapNum(atomB) > 0) {
            color = params.mappedColor;
        }
        // Both lines carry spacing 0 and get their own outlines, so later hydrogen text and labels
        // avoid each line separately.
        Bond bond1 = new Bond(bond, atomA, atomB, type, h1x1, h1y1, h1x2, h1y2, lineWidth, 0F, color);
        Bond bond2 = new Bond(bond, atomA, atomB, type, h2x1, h2y1, h2x2, h2y2, lineWidth, 0F, color);
        bonds.add(bond1);
        bonds.add(bond2);
        shapes.add(createBondShape(bond1));
        shapes.add(createBondShape(bond2));
    }

    /**
     * Lengthens a trimmed bond that became shorter than min(gap, full length) by moving both
     * trimmed ends back out along the axis, sharing the extra length in proportion to how far each
     * end was trimmed. Example: full bond (0,0) to (10,0), trimmed to a (4,0) and b (5,0), gap 3:
     * ratio is 2, d1 is 4 and d2 is 5, so f1 is 8/9 and f2 is 10/9. a moves to about (3.11,0) and
     * b to (6.11,0), exactly 3 apart. The arrays are changed in place.
     */
    private static void pushApart(float[] aPoint, float[] bPoint, float x1, float y1, float x2, float y2, float gap) {
        float dx = bPoint[0] - aPoint[0];
        float dy = bPoint[1] - aPoint[1];
        float dl2 = dx * dx + dy * dy;
        // Ends that met in nearly the same point give no direction to extend along, so they are
        // left as they are.
        if (dl2 < 0.001F) {
            return;
        }
        float minGap = Math.min(gap, GeometryUtil.norm(x2 - x1, y2 - y1));
        // Already long enough, with 0.0001 of slack for rounding. minGap never exceeds the full
        // length, so an untrimmed bond, with d1 and d2 both 0, always returns here and the
        // division below never sees d1+d2 of 0.
        if (dl2 >= (minGap - 0.0001F) * (minGap - 0.0001F)) {
            return;
        }
        float dl = FloatMath.sqrt(dl2);
        float d1 = GeometryUtil.norm(aPoint[0] - x1, aPoint[1] - y1);
        float d2 = GeometryUtil.norm(x2 - bPoint[0], y2 - bPoint[1]);
        // ratio is the fraction by which the trimmed length must grow; f1 + f2 equals ratio, so
        // the new length is dl*(1+ratio), which is minGap.
        float ratio = (minGap / dl) - 1F;
        float inverseSum = 1F / (d1 + d2);
        float f1 = (d1 * ratio) * inverseSum;
        float f2 = (ratio * d2) * inverseSum;
        aPoint[0] = aPoint[0] - (dx * f1);
        aPoint[1] = aPoint[1] - (f1 * dy);
        bPoint[0] = (dx * f2) + bPoint[0];
        bPoint[1] = (dy * f2) + bPoint[1];
    }

    /**
     * Adds hydrogen text for slot atomIndex (0-based): an 'H' item, plus a smaller count item when
     * hydrogens is 2 or more. The test box covers the H centred on the atom plus the count's width
     * to its right. With useAnchors the box is tried at four fixed offsets in an order picked from
     * the neighbour directions, and false is returned when none is collision-free. Otherwise rings
     * of growing radius are searched for the best score, and the result is always true. The placed
     * box becomes a new outline.
     */
    private boolean placeHydrogens(int atomIndex, int hydrogens, boolean useAnchors) {
        NodeInfo info1 = getAtom(atomIndex);
        String hStr;
        if (hydrogens >= 2) {
            hStr = String.valueOf(hydrogens);
        } else {
            hStr = "";
        }
        // unit converts glyph-table widths to this font: 1/2048 of fontSize per table unit.
        float unit = info1.fontSize * 0.00048828125F;
        // glyph widths are indexed from the space character; 40 is 'H'
        GlyphWidths.loadGlyph(40);
        float hWidth = GlyphWidths.widths[40];
        float totalWidth = hWidth;
        for (int j = 0; j < hStr.length(); j++) {
            // Count digits are indexed from the space character like 'H' and weighted by 0.6, the
            // count's font factor, so totalWidth is the H plus the small count in table units.
            int di = hStr.charAt(j) - 32;
            totalWidth += GlyphWidths.widths[di] * 0.6F;
        }
        float[] hSize = metrics.measureText("H", info1.fontSize);
        float countWidth = metrics.measureText(hStr, info1.fontSize * 0.6F)[0];
        // The box starts half a measured H width left of the atom and ends half an H width plus
        // the count width to its right, spanning one H height about the atom's y.
        float lx1 = info1.x - (0.5F * hSize[0]);
        float lx2 = countWidth + (info1.x + (0.5F * hSize[0]));
        float ly1 = info1.y - (0.5F * hSize[1]);
        float ly2 = hSize[1] * 0.5F + info1.y;
        float[] xs = {lx1, lx1, lx2, lx2};
        float[] ys = {ly1, ly2, ly2, ly1};
        // lSize is the measured size of the atom's own label; its width sets the side offsets, and
        // its [1] and [2] entries set the vertical ones.
        float[] lSize = metrics.measureText(info1.label, info1.fontSize);
        float dx = 0.0F;
        float dy = 0.0F;
        if (useAnchors) {
            // orientations: 0 right, 1 left, 2 and 3 above/below, tried in the given order
            int[] rightFirst = {0, 1, 2, 3};
            int[] anchorOrder = {1, 0, 2, 3};
            int[] topFirst = {2, 3, 0, 1};
            int[] bottomFirst = {3, 2, 0, 1};
            int[] neigh = model.atomNeighbours(info1.index);
            if (neigh.length != 0) {
                boolean rightFree = true;
                boolean leftFree = true;
                boolean lowFree = true;
                boolean highFree = true;
                float xi = model.atomX(info1.index);
                float yi = model.atomY(info1.index);
                for (int j2 = 0; j2 < neigh.length; j2++) {
                    float xj = model.atomX(neigh[j2]);
                    float yj = model.atomY(neigh[j2]);
                    // Neighbour directions use model coordinates with a 0.01 tolerance, so a
                    // neighbour level with the atom in x blocks neither left nor right.
                    if (xj > 0.01F + xi) {
                        rightFree = false;
                    }
                    if (xj < xi - 0.01F) {
                        leftFree = false;
                    }
                    if (yj < yi - 0.01F) {
                        lowFree = false;
                    }
                    if (yj > 0.01F + yi) {
                        highFree = false;
                    }
                }
                // Right first when nothing lies to the right. With neighbours on both sides,
                // orientation 3 goes first if no neighbour has a smaller model y, orientation 2 if
                // none has a larger one, and otherwise right first. Neighbours only on the right
                // keep the default left-first order.
                if (rightFree) {
                    anchorOrder = rightFirst;
                } else if (!leftFree) {
                    if (lowFree) {
                        anchorOrder = bottomFirst;
                    } else if (highFree) {
                        anchorOrder = topFirst;
                    } else {
                        anchorOrder = rightFirst;
                    }
                }
            } else {
                String[] simpleElements = {"O", "S", "F", "Cl", "Br", "I"};
                if (model.atomCharge(info1.index) != 0 || model.atomUnpaired(info1.index) != 0 || GeometryUtil.indexOf(model.atomElement(info1.index), simpleElements) < 0) {
                    anchorOrder = rightFirst;
                }
            }
            for (int option = 0; option < 4; option++) {
                float ox = 0.0F;
                float oy = 0.0F;
                int orientation = anchorOrder[option];
                // Orientation 0 shifts right by half the label plus half an H; 1 shifts left by
                // half the label plus the H and count widths minus half an H; 2 and 3 shift
                // vertically by 1.1 label heights plus half of lSize[2], in opposite directions.
                if (orientation == 0) {
                    ox = 0.5F * lSize[0] + 0.5F * hWidth * unit;
                } else if (orientation == 1) {
                    ox = -0.5F * lSize[0] - (totalWidth - 0.5F * hWidth) * unit;
                } else if (orientation == 2) {
                    oy = (1.1F * lSize[1] + 0.5F * lSize[2]) * -yFlip;
                } else if (orientation == 3) {
                    oy = (1.1F * lSize[1] + 0.5F * lSize[2]) * yFlip;
                }
                // The 1.1 factor adds 10 percent of space; the box is shifted back after each
                // test, so every orientation is measured from the atom position.
                float dxA = (float) (ox * 1.1);
                float dyA = (float) (oy * 1.1);
                GeometryUtil.addToAll(xs, dxA);
                GeometryUtil.addToAll(ys, dyA);
                int collisions = countCollisions(xs, ys, true);
                GeometryUtil.addToAll(xs, -dxA);
                GeometryUtil.addToAll(ys, -dyA);
                if (collisions == 0) {
                    dx = dxA;
                    dy = dyA;
                    break;
                }
            }
            // A chosen offset of exactly (0, 0) reads the same as finding no collision-free
            // orientation, and false leaves the atom for the free-search pass in computeLayout.
            if (dx == 0.0F && dy == 0.0F) {
                return false;
            }
        } else {
            float x1 = GeometryUtil.min(xs);
            float x2 = GeometryUtil.max(xs);
            float y1 = GeometryUtil.min(ys);
            float y2 = GeometryUtil.max(ys);
            float xc = 0.5F * (x1 + x2);
            float yc = (y1 + y2) * 0.5F;
            // The free-search test box is enlarged about its centre so that its larger half-extent
            // grows by 0.15*zoomedScale*params.scale, a tenth of the font size. With that growth 3
            // and a half-extent 6, factor is 1.5. Only the test box is enlarged; the stored
            // outline keeps the original size.
            float factor = zoomedScale * params.scale * 1.5F * 0.1F / Math.max(x2 - xc, y2 - yc) + 1.0F;
            int length = xs.length;
            float[] xs2 = new float[length];
            float[] ys2 = new float[length];
            for (int j3 = 0; j3 < length; j3++) {
                xs2[j3] = (xs[j3] - xc) * factor + xc;
                ys2[j3] = (ys[j3] - yc) * factor + yc;
            }
            float bestScore = 0.0F;
            // Rings start at the atom's mean half-extent and grow by 0.1*zoomedScale while below
            // 1.5*zoomedScale; each ring is scanned all the way round in 5-degree steps, with
            // angle 0 along +x and no yFlip.
            for (float r = 0.5F * (info1.sizeX + info1.sizeY); r < 1.5F * zoomedScale; r = 0.1F * zoomedScale + r) {
                boolean found = false;
                for (float aTry = 0.0F; aTry < 6.2831855F; aTry = 0.08726646F + aTry) {
                    float cos = r * FloatMath.cos(aTry);
                    float sin = r * FloatMath.sin(aTry);
                    GeometryUtil.addToAll(xs2, cos);
                    GeometryUtil.addToAll(ys2, sin);
                    int collisions2 = countCollisions(xs2, ys2, false);
                    GeometryUtil.addToAll(xs2, -cos);
                    GeometryUtil.addToAll(ys2, -sin);
                    if (collisions2 == 0) {
                        found = true;
                    }
                    // Score is 10 per collision, plus the crowding from sumRepulsion with
                    // softening 0.5 at the candidate centre, plus 2*r. bestScore 0 means unset,
                    // and the best is kept across rings, so the pick goes by score alone rather
                    // than by zero collisions.
                    float innerScore = collisions2 * 10 + sumRepulsion(info1.x + cos, info1.y + sin, 0.5F) + 2.0F * r;
                    if (bestScore == 0.0F || innerScore < bestScore) {
                        bestScore = innerScore;
                        dx = cos;
                        dy = sin;
                    }
                }
                // The search stops after the first ring that has any collision-free candidate. If
                // no ring has one before the radius limit, the best-scoring candidate of all rings
                // is used, or (0, 0) when no ring was tried.
                if (found) {
                    break;
                }
            }
        }
        float[] hSize2 = metrics.measureText("H", info1.fontSize);
        // index 0 links the H to no atom; it copies the parent's font size, mapped flag and
        // colour, with half-extents 1.1 times half its measured size.
        NodeInfo hAtom = new NodeInfo();
        hAtom.index = 0;
        hAtom.label = "H";
        hAtom.fontSize = info1.fontSize;
        hAtom.mapped = info1.mapped;
        hAtom.color = info1.color;
        hAtom.x = info1.x + dx;
        hAtom.y = info1.y + dy;
        hAtom.sizeX = (0.5F * hSize2[0]) * 1.1F;
        hAtom.sizeY = (hSize2[1] * 0.5F) * 1.1F;
        atoms.add(hAtom);
        // The count sits to the right of the H, by half an H glyph width in table units plus half
        // its own width, 0.4*fontSize further along y, at 0.6 of the font size.
        if (hStr.length() > 0) {
            float spFont = 0.6F * info1.fontSize;
            float[] spSize2 = metrics.measureText(hStr, spFont);
            NodeInfo spAtom = new NodeInfo();
            spAtom.index = 0;
            spAtom.label = hStr;
            spAtom.fontSize = spFont;
            spAtom.mapped = info1.mapped;
            spAtom.color = info1.color;
            spAtom.x = (hAtom.x + (((0.5F * hWidth) * info1.fontSize) * 0.00048828125F)) + (0.5F * spSize2[0]);
            spAtom.y = hAtom.y + (0.39999998F * info1.fontSize);
            spAtom.sizeX = (0.5F * spSize2[0]) * 1.1F;
            spAtom.sizeY = (0.5F * spSize2[1]) * 1.1F;
            atoms.add(spAtom);
        }
        // The box moved by the chosen offset becomes one outline, with atomIndex 0, covering both
        // the H and the count.
        GeometryUtil.addToAll(xs, dx);
        GeometryUtil.addToAll(ys, dy);
        ShapeOutline shape = new ShapeOutline();
        shape.atomIndex = 0;
        shape.left = GeometryUtil.min(xs);
        shape.top = GeometryUtil.min(ys);
        shape.width = GeometryUtil.max(xs) - shape.left;
        shape.height = GeometryUtil.max(ys) - shape.top;
        shape.xs = xs;
        shape.ys = ys;
        shapes.add(shape);
        return true;
    }

    /**
     * Pulls the end (x1, y1) of the segment to (x2, y2) back out of the outlines of atom i
     * (1-based). Among the crossings of the segment with those outlines' edges, the one closest to
     * (x2, y2) counts. The end is placed on the segment at that distance from (x2, y2) minus
     * 0.1*zoomedScale, but never closer to (x2, y2) than gap. Example: (0,0) to (10,0), an edge
     * crossing at x 2, zoomedScale 10: distance 8, minus 1, gives 7, so the new end is (3,0).
     */
    private float[] avoidShapes(int i, float x1, float y1, float x2, float y2, float gap) {
        if (x1 == x2 && y1 == y2) {
            return new float[]{x1, y1};
        }
        boolean first = true;
        float ldx = 0.0f;
        float ldy = 0.0f;
        float ldl = 0.0f;
        float fdl = 0.0f;
        for (int index = 0; index < shapes.size(); index++) {
            ShapeOutline outline = getShape(index);
            if (outline.atomIndex == i) {
                int numPoints = GeometryUtil.arrayLength(outline.xs);
                for (int j = 0; j < numPoints; j++) {
                    int p2 = j < numPoints - 1 ? j + 1 : 0;
                    float bx1 = outline.xs[j];
                    float by1 = outline.ys[j];
                    float bx2 = outline.xs[p2];
                    float by2 = outline.ys[p2];
                    if (GeometryUtil.segmentsIntersect(x1, y1, x2, y2, bx1, by1, bx2, by2)) {
                        float[] bIntersection = GeometryUtil.lineIntersection(x1, y1, x2, y2, bx1, by1, bx2, by2);
                        if (first) {
                            first = false;
                            ldx = x1 - x2;
                            ldy = y1 - y2;
                            ldl = GeometryUtil.norm(ldx, ldy);
                            // fdl keeps the full length, which scales the direction (ldx, ldy) to
                            // a unit vector in the result.
                            fdl = ldl;
                        }
                        ldl = Math.min(ldl, GeometryUtil.norm(bIntersection[0] - x2, bIntersection[1] - y2));
                    }
                }
            }
        }
        // No crossing leaves the end where it was.
        if (first) {
            return new float[]{x1, y1};
        }
        float d = Math.max(gap, ldl - (0.1f * zoomedScale));
        float inverse = 1.0f / fdl;
        return new float[]{ldx * (d * inverse) + x2, inverse * d * ldy + y2};
    }

    /**
     * Trims a double-bond line against the single bond from neighbour i to the shared atom j. It
     * searches the laid-out Bond entries for one whose model bond has order 1 and type 0, joins i
     * and j in either direction, and whose line vector is not the same as or the reverse of this
     * line's. It returns the intersection point from lineIntersection and, unless j lies in a ring
     * block, moves that bond's end at j there too. It returns null when i or j is 0 or when no
     * such entry exists.
     */
    private float[] clipToBond(int i, int j, float x1, float y1, float x2, float y2) {
        if (i == 0 || j == 0) {
            return null;
        }
        for (int k = 0; k < bonds.size(); k++) {
            Bond kBond = getBond(k);
            if (model.bondOrder(kBond.index) == 1 && model.bondType(kBond.index) == 0) {
                boolean sameEnd = false;
                int atomIndex = 0;
                if (model.bondFrom(kBond.index) == i && model.bondTo(kBond.index) == j) {
                    sameEnd = true;
                    atomIndex = 0;
                } else if (model.bondFrom(kBond.index) == j && model.bondTo(kBond.index) == i) {
                    sameEnd = true;
                    atomIndex = 1;
                }
                if (sameEnd) {
                    float kx1 = kBond.x1;
                    float ky1 = kBond.y1;
                    float kx2 = kBond.x2;
                    float ky2 = kBond.y2;
                    float kdx = kx2 - kx1;
                    float bdx = x2 - x1;
                    float kdy = ky2 - ky1;
                    float bdy = y2 - y1;
                    // parallel means the two displacement vectors are approximately equal or
                    // opposite, component by component; only that case is skipped.
                    boolean parallel = (GeometryUtil.approxEqual(kdx, bdx) && GeometryUtil.approxEqual(kdy, bdy)) || (GeometryUtil.approxEqual(kdx, -bdx) && GeometryUtil.approxEqual(kdy, -bdy));
                    if (!parallel) {
                        float[] kInter = GeometryUtil.lineIntersection(kBond.x1, kBond.y1, kBond.x2, kBond.y2, x1, y1, x2, y2);
                        if (model.atomRingBlock(j) == 0) {
                            // atomIndex 0 means the bond runs from i to j, so its end (x2, y2) is
                            // at j; otherwise its start is.
                            if (atomIndex != 0) {
                                kBond.x1 = kInter[0];
                                kBond.y1 = kInter[1];
                            } else {
                                kBond.x2 = kInter[0];
                                kBond.y2 = kInter[1];
                            }
                        }
                        // The first entry that is not skipped ends the search; the point is
                        // returned even when the neighbour bond is left alone because j is in a
                        // ring block.
                        return kInter;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Estimates the drawn size of a molecule before layout, at renderParams.pixelsPerUnit pixels
     * per model unit. Each visible label widens the model bounds by a box 0.35*font wide per character on
     * each side of its centre, with one extra character when it has hydrogens. The box is 0.5*font
     * high each side, doubled with hydrogens; font is renderParams.scale*1.5. Each side of the
     * result is at least one model unit.
     */
    public static float[] computeCanvasSize(Molecule molecule, RenderParams renderParams, float maxWidth, float maxHeight) {
        float minX = molecule.minX();
        float maxX = molecule.maxX();
        float minY = molecule.minY();
        float maxY = molecule.maxY();
        float font = renderParams.scale * 1.5f;
        for (int atomNum = 1; atomNum <= molecule.numAtoms(); atomNum++) {
            if (molecule.atomLabelVisible(atomNum)) {
                // Example: a visible two-character label with hydrogens and scale 2, so font 3,
                // widens by 0.35*3*3 = 3.15 on each side and by 3 above and below.
                int extra = molecule.atomHydrogens(atomNum) > 0 ? 1 : 0;
                int textLen = molecule.atomElement(atomNum).length();
                float hw = 0.35f * font * (textLen + extra);
                float hh = (extra + 1) * (0.5f * font);
                float cx = molecule.atomX(atomNum);
                float cy = molecule.atomY(atomNum);
                minX = Math.min(minX, cx - hw);
                maxX = Math.max(maxX, hw + cx);
                minY = Math.min(minY, cy - hh);
                maxY = Math.max(maxY, hh + cy);
            }
        }
        float molWidth = Math.max(1.0f, maxX - minX);
        float logicalWidth = renderParams.pixelsPerUnit * molWidth;
        float logicalHeight = Math.max(1.0f, maxY - minY) * renderParams.pixelsPerUnit;
        float canvasWidth = logicalWidth;
        float canvasHeight = logicalHeight;
        // Width is clamped first, then height, each keeping the aspect ratio; a limit of 0 or less
        // means no limit. Example: 400 by 200 with maxWidth 300 and maxHeight 100 becomes 300 by
        // 150, then 200 by 100.
        if (maxWidth > 0.0f && logicalWidth > maxWidth) {
            canvasHeight *= maxWidth / logicalWidth;
            canvasWidth = maxWidth;
        }
        if (maxHeight > 0.0f && canvasHeight > maxHeight) {
            canvasWidth = maxHeight / canvasHeight * canvasWidth;
            canvasHeight = maxHeight;
        }
        return new float[]{canvasWidth, canvasHeight};
    }

    /**
     * Crowding at a point with a tiny softening, so nearby items weigh far more than in the
     * 0.5-softened score of placeHydrogens.
     */
    private float repulsionAt(float x, float y) {
        return sumRepulsion(x, y, 1.0E-3f);
    }

    /**
     * Returns the direction from (x1, y1) to (x2, y2) turned a quarter turn, (y1-y2, x2-x1),
     * scaled to length. For (0,0) to (10,0) with length 4 that is (0,4). Coincident points give
     * (0,0); factor 1 there only avoids dividing by zero.
     */
    private static float[] perpendicularOffset(float x1, float y1, float x2, float y2, float length) {
        float dx = y1 - y2;
        float dy = x2 - x1;
        float dlen2 = (dx * dx) + (dy * dy);
        float factor;
        if (dlen2 > 0.0f) {
            factor = length / FloatMath.sqrt(dlen2);
        } else {
            factor = 1.0f;
        }
        return new float[]{dx * factor, factor * dy};
    }

    private ShapeOutline getShape(int index) {
        return (ShapeOutline) shapes.get(index);
    }

    /**
     * Chooses which neighbour atoms of a double bond outside the listed rings should attract its
     * second line, for use as the ring argument of addBondLines. Neighbours at each end are sorted
     * by angle to the positive or negative side, using untrimmed atom positions, and a second
     * neighbour on an already-filled side returns null at once. The pattern of counts then selects
     * one or two partners, or null, which leaves addBondLines with no ring neighbours and so
     * centred lines.
     */
    private int[] findBondPartners(int bond) {
        int atomA = model.bondFrom(bond);
        int atomB = model.bondTo(bond);
        int[] ba = model.atomNeighbours(atomA);
        int[] bb = model.atomNeighbours(atomB);
        NodeInfo na = getAtom(atomA - 1);
        NodeInfo nb = getAtom(atomB - 1);
        float x1 = na.x;
        float y1 = na.y;
        float x2 = nb.x;
        float y2 = nb.y;
        float rotAngle = (float) Math.atan2(y2 - y1, x2 - x1);
        int startPos = 0;
        int startNeg = 0;
        int endPos = 0;
        int endNeg = 0;
        for (int i = 0; i < ba.length; i++) {
            if (ba[i] != atomB) {
                float aToAtom = (float) Math.atan2(getAtom(ba[i] - 1).y - y1, getAtom(ba[i] - 1).x - x1);
                if (GeometryUtil.angleDiff(aToAtom, rotAngle) > 0.0f) {
                    if (startPos != 0) {
                        return null;
                    }
                    startPos = ba[i];
                } else {
                    if (startNeg != 0) {
                        return null;
                    }
                    startNeg = ba[i];
                }
            }
        }
        for (int i2 = 0; i2 < bb.length; i2++) {
            if (bb[i2] != atomA) {
                float bToAtom = (float) Math.atan2(getAtom(bb[i2] - 1).y - y2, getAtom(bb[i2] - 1).x - x2);
                if (GeometryUtil.angleDiff(bToAtom, rotAngle) > 0.0f) {
                    if (endPos != 0) {
                        return null;
                    }
                    endPos = bb[i2];
                } else {
                    if (endNeg != 0) {
                        return null;
                    }
                    endNeg = bb[i2];
                }
            }
        }
        // startCount and endCount are 0, 1 or 2: at most one neighbour per side at each end.
        int startCount = (startPos > 0 ? 1 : 0) + (startNeg > 0 ? 1 : 0);
        int endCount = (endNeg > 0 ? 1 : 0) + (endPos > 0 ? 1 : 0);
        int[] part = null;
        // One neighbour in total is the only partner; one at each end on the same side gives both.
        if (startCount == 1 && endCount == 0) {
            part = new int[1];
            part[0] = startPos > 0 ? startPos : startNeg;
        } else if (startCount == 0 && endCount == 1) {
            part = new int[1];
            part[0] = endPos > 0 ? endPos : endNeg;
        } else if (startCount == 1 && endCount == 1) {
            if (startPos > 0 && endPos > 0) {
                part = new int[]{startPos, endPos};
            } else if (startNeg > 0 && endNeg > 0) {
                part = new int[]{startNeg, endNeg};
            }
            if (part == null) {
                // neighbours on opposite sides: put the second line on the less crowded side
                float[] off = perpendicularOffset(x1, y1, x2, y2, lineSpacing);
                // r1 samples the midpoint moved by +off and r2 by -off; lower crowding at r1 picks
                // the positive-side partner, and otherwise the negative-side one.
                float r1 = repulsionAt(0.5f * (x1 + x2) + off[0], 0.5f * (y1 + y2) + off[1]);
                float r2 = repulsionAt(0.5f * (x1 + x2) - off[0], 0.5f * (y1 + y2) - off[1]);
                if (r1 < r2) {
                    part = new int[1];
                    part[0] = startPos > 0 ? startPos : endPos;
                } else {
                    part = new int[1];
                    part[0] = startNeg > 0 ? startNeg : endNeg;
                }
            }
        } else if (startCount == 2 && endCount == 1) {
            // Two neighbours at the start and one at the end give the pair on the end neighbour's
            // side, and the next case mirrors it. Any other pattern, such as no neighbours or two
            // at both ends, leaves part null.
            part = endPos == 0 ? new int[]{startNeg, endNeg} : new int[]{startPos, endPos};
        } else if (startCount == 1 && endCount == 2) {
            part = startPos == 0 ? new int[]{startNeg, endNeg} : new int[]{startPos, endPos};
        }
        return part;
    }

    // rings ordered by their number of double bonds (most first), then by how many atoms they share with other rings
    private int[][] sortRings() {
        ArrayList rings = new ArrayList();
        int[] ringSizes = {6, 5, 7, 4, 3};
        for (int i = 0; i < ringSizes.length; i++) {
            int[][] found = model.findRingsOfSize(ringSizes[i]);
            for (int j = 0; j < found.length; j++) {
                rings.add(found[j]);
            }
        }
        int count = rings.size();
        // atomWeight counts how many listed rings contain each atom, and a ring's weight sums it
        // over its atoms: two fused six-membered rings sharing two atoms each weigh 4*1 + 2*2 = 8.
        int[] atomWeight = GeometryUtil.filledArray(0, model.numAtoms());
        for (int i = 0; i < count; i++) {
            int[] ring = (int[]) rings.get(i);
            for (int j = 0; j < ring.length; j++) {
                atomWeight[ring[j] - 1]++;
            }
        }
        int[] ringWeight = GeometryUtil.filledArray(0, count);
        for (int i2 = 0; i2 < count; i2++) {
            int[] ring = (int[]) rings.get(i2);
            for (int j = 0; j < ring.length; j++) {
                ringWeight[i2] += atomWeight[ring[j] - 1];
            }
        }
        int[] ringSort = GeometryUtil.sortedIndices(ringWeight);
        int[] doubleBondCount = GeometryUtil.filledArray(0, count);
        int doubleBondMax = 0;
        // doubleBondCount is indexed by sorted position, not by list position; a bond of model
        // order 2 counts once for each ring that contains it.
        for (int i3 = 0; i3 < count; i3++) {
            int[] ring = (int[]) rings.get(ringSort[i3]);
            for (int j = 0; j < ring.length; j++) {
                int bnum = model.findBond(ring[j], ring[j + 1 < ring.length ? j + 1 : 0]);
                if (model.bondOrder(bnum) == 2) {
                    doubleBondCount[i3]++;
                }
            }
            doubleBondMax = Math.max(doubleBondMax, doubleBondCount[i3]);
        }
        int[][] sortedRings = new int[count][];
        int k = 0;
        // Buckets by count from the highest down to 0: counts 1, 3 and 0 at sorted positions 0, 1
        // and 2 give the order 1, 0, 2.
        for (int links = doubleBondMax; links >= 0; links--) {
            for (int j = 0; j < count; j++) {
                if (doubleBondCount[j] == links) {
                    sortedRings[k] = (int[]) rings.get(ringSort[j]);
                    k++;
                }
            }
        }
        return sortedRings;
    }

    /**
     * Slot i (0-based) is model atom i+1 while i is below numAtoms, and an extra text item after
     * that.
     */
    public final NodeInfo getAtom(int i) {
        return (NodeInfo) atoms.get(i);
    }

    public final Molecule getModel() {
        return model;
    }

    /**
     * Moves every item, every outline box and polygon, and the viewport by the same amount, so the
     * collision data stays in step with what is drawn.
     */
    public final void translate(float dx, float dy) {
        for (int i = atoms.size() - 1; i >= 0; i--) {
            NodeInfo atom = getAtom(i);
            atom.x += dx;
            atom.y += dy;
        }
        for (int i2 = bonds.size() - 1; i2 >= 0; i2--) {
            Bond bond = getBond(i2);
            bond.x1 += dx;
            bond.y1 += dy;
            bond.x2 += dx;
            bond.y2 += dy;
        }
        for (int i3 = shapes.size() - 1; i3 >= 0; i3--) {
            ShapeOutline shape = getShape(i3);
            shape.left += dx;
            shape.top += dy;
            GeometryUtil.addToAll(shape.xs, dx);
            GeometryUtil.addToAll(shape.ys, dy);
        }
        metrics.translate(dx, dy);
    }

    /**
     * Shrinks the content to fit a width by height box when it is larger, then centres it in the
     * box at (x, y). The factor is the smaller of the two fitting ratios and never above 1. It is
     * applied about the origin to positions, sizes, font sizes, bond widths and margins, outlines
     * and the viewport. Content that already fits is only moved.
     */
    public final void fitToBounds(float x, float y, float width, float height, float rotation) {
        float[] modelBounds = getBounds(0.0f);
        float xLength = modelBounds[2] - modelBounds[0];
        float yLength = modelBounds[3] - modelBounds[1];
        if (xLength > width || yLength > height) {
            float factor = 1.0f;
            if (xLength > width) {
                factor = width / xLength;
            }
            if (yLength > height) {
                factor = Math.min(factor, height / yLength);
            }
            for (int i = atoms.size() - 1; i >= 0; i--) {
                NodeInfo atom = getAtom(i);
                atom.x *= factor;
                atom.y *= factor;
                atom.sizeX *= factor;
                atom.sizeY *= factor;
                atom.fontSize *= factor;
            }
            for (int i2 = bonds.size() - 1; i2 >= 0; i2--) {
                Bond bond = getBond(i2);
                bond.x1 *= factor;
                bond.y1 *= factor;
                bond.x2 *= factor;
                bond.y2 *= factor;
                bond.margin *= factor;
                bond.width *= factor;
            }
            for (int i3 = shapes.size() - 1; i3 >= 0; i3--) {
                ShapeOutline shape = getShape(i3);
                shape.left *= factor;
                shape.top *= factor;
                shape.width *= factor;
                shape.height *= factor;
                GeometryUtil.multiplyAll(shape.xs, factor);
                GeometryUtil.multiplyAll(shape.ys, factor);
            }
            metrics.zoom(factor);
            // The bounds are scaled too, so the centring below uses the reduced extent.
            GeometryUtil.multiplyAll(modelBounds, factor);
        }
        // centre the content inside the given box
        float cv = x - modelBounds[0] + (width - modelBounds[2] + modelBounds[0]) * 0.5f;
        float topShift = y - modelBounds[1];
        float bottomSpace = height - modelBounds[3];
        // Example: bounds (10,20) to (50,60) in a box at (0,0) of 100 by 100 give cv 20 and a y
        // shift of 10, so the content spans 30 to 70 both ways.
        translate(cv, topShift + (modelBounds[1] + bottomSpace) * 0.5f);
    }

    /**
     * Union of all outline boxes as {left, top, right, bottom}. The zero-size boxes of unlabelled
     * atoms count, so bare atom positions are included. With no outlines the result is a 2*margin
     * square at the origin.
     */
    public final float[] getBounds(float margin) {
        float[] bounds;
        if (shapes.size() == 0) {
            bounds = new float[4];
            bounds[0] = 0.0f;
            bounds[1] = 0.0f;
            bounds[2] = margin + margin;
            bounds[3] = margin + margin;
        } else {
            bounds = new float[4];
            ShapeOutline shape1 = getShape(0);
            bounds[0] = shape1.left;
            bounds[1] = shape1.top;
            bounds[2] = shape1.left + shape1.width;
            bounds[3] = shape1.height + shape1.top;
            for (int i = shapes.size() - 1; i > 0; i--) {
                ShapeOutline shape = getShape(i);
                bounds[0] = Math.min(bounds[0], shape.left);
                bounds[1] = Math.min(bounds[1], shape.top);
                bounds[2] = Math.max(bounds[2], shape.left + shape.width);
                bounds[3] = Math.max(bounds[3], shape.height + shape.top);
            }
        }
        return bounds;
    }

    public final Viewport getMetrics() {
        return metrics;
    }

    public final Bond getBond(int i) {
        return (Bond) bonds.get(i);
    }

    public final RenderParams getParams() {
        return params;
    }

    public final RenderOptions getOptions() {
        return options;
    }

    public final float getScale() {
        return scale;
    }

    /**
     * Builds the whole layout by appending to the lists, so slot k maps to atom k+1 only on the
     * first call. Atom text comes first, so bonds can be trimmed against label outlines. Double
     * bonds follow the other bonds, so clipToBond can adjust single bonds that are already drawn.
     * Hydrogen, isotope and charge text is placed last, against everything placed before.
     */
    public final void computeLayout() {
        this.lineSpacing = params.lineSpacing * zoomedScale;
        this.lineWidth = params.lineWidth * zoomedScale;
        // fontSize uses the same 1.5 factor on params.scale as computeCanvasSize, here in
        // zoomedScale units.
        this.fontSize = params.scale * zoomedScale * 1.5f;
        this.yFlip = 1.0f;
        for (int i = 1; i <= this.model.numAtoms(); i++) {
            // Elements longer than two characters without hydrogens get null placeholders in both
            // lists, which the multi-run text pass below fills; each iteration adds exactly one
            // entry to each list, so every model atom owns its slot.
            if (this.model.atomElement(i).length() > 2 && this.model.atomHydrogens(i) == 0) {
                this.atoms.add(null);
                this.shapes.add(null);
            } else {
                NodeInfo atom = new NodeInfo();
                atom.index = i;
                atom.fontSize = this.fontSize;
                // Mapped atoms (atomMapNum > 0) are marked mapped and, when mappedColor is
                // non-negative, take that colour.
                atom.mapped = this.model.atomMapNum(i) > 0;
                atom.color = this.params.colors[this.model.atomicNumber(i)];
                if (this.params.mappedColor >= 0 && this.model.atomMapNum(i) > 0) {
                    atom.color = this.params.mappedColor;
                }
                // Positions go through the viewport into screen coordinates, and all later
                // geometry works in these.
                atom.x = this.metrics.toScreenX(this.model.atomX(i));
                atom.y = this.metrics.toScreenY(this.model.atomY(i));
                atom.sizeY = 0.0f;
                atom.sizeX = 0.0f;
                String label;
                if (!this.model.atomLabelVisible(i)) {
                    // an atom with two bonds, none of them triple, lying in a straight line still gets a label
                    boolean linear = false;
                    int[] atomBonds = this.model.atomBonds(i);
                    if (atomBonds.length == 2) {
                        boolean triple = false;
                        for (int k = 0; k < atomBonds.length; k++) {
                            if (this.model.bondOrder(atomBonds[k]) == 3) {
                                triple = true;
                                break;
                            }
                        }
                        if (!triple) {
                            int[] nbrs = this.model.atomNeighbours(i);
                            float angle1 = (float) Math.atan2(this.model.atomY(nbrs[0]) - this.model.atomY(i), this.model.atomX(nbrs[0]) - this.model.atomX(i));
                            float angle2 = (float) Math.atan2(this.model.atomY(nbrs[1]) - this.model.atomY(i), this.model.atomX(nbrs[1]) - this.model.atomX(i));
                            // 3.054326 radians is 175 degrees, so an unlabelled atom whose two
                            // bonds are within 5 degrees of a straight line is given its element
                            // label.
                            linear = Math.abs(GeometryUtil.angleDiff(angle1, angle2)) >= 3.054326F;
                        }
                    }
                    label = linear ? this.model.atomElement(i) : null;
                } else {
                    label = this.model.atomElement(i);
                }
                atom.label = label;
                if (atom.label != null) {
                    float[] size = this.metrics.measureText(atom.label, atom.fontSize);
                    // Half-extents are 1.1 times half the measured size, so label outlines are 10
                    // percent larger than the text.
                    atom.sizeX = (0.5f * size[0]) * 1.1f;
                    atom.sizeY = (size[1] * 0.5f) * 1.1f;
                }
                this.atoms.add(atom);
                this.shapes.add(createAtomShape(atom));
            }
        }
        // Fills each placeholder with one or more text runs laid out to the left or right of the
        // atom, away from its bonds.
        for (int idx = 1; idx <= this.model.numAtoms(); idx++) {
            if (getAtom(idx - 1) == null) {
                float x = this.model.atomX(idx);
                float y = this.model.atomY(idx);
                // weight of neighbours lying to the left and to the right of the atom
                int leftWeight = 0;
                int rightWeight = 0;
                int[] neighbors = this.model.atomNeighbours(idx);
                for (int n = 0; n < neighbors.length; n++) {
                    float angle = (float) Math.atan2(this.model.atomY(neighbors[n]) - y, this.model.atomX(neighbors[n]) - x) * 57.295776f;
                    // Neighbour angle from +x in model coordinates, in degrees: within 15 degrees
                    // of right adds 3 to rightWeight and up to 85 adds 1; 85 to 95 degrees up or
                    // down adds nothing; beyond 165 either way adds 3 to leftWeight, and the rest
                    // add 1.
                    if (angle >= -15.0f && angle <= 15.0f) {
                        rightWeight += 3;
                    } else if (angle >= -85.0f && angle <= 85.0f) {
                        rightWeight++;
                    } else if (!(angle > 85.0f && angle < 95.0f) && !(angle < -85.0f && angle > -95.0f)) {
                        if (!(angle > 165.0f) && !(angle < -165.0f)) {
                            leftWeight++;
                        } else {
                            leftWeight += 3;
                        }
                    }
                }
                String atomText = this.model.atomElement(idx);
                // '|' separates pieces, and '{' opens a smaller, lowered run closed by '}'.
                int pipeIndex = atomText.indexOf('|');
                int braceIndex = atomText.indexOf('{');
                int bAlign;
                // bAlign 0 gives a single centred run; -1 makes the text extend leftward and end
                // at the atom; 1 makes it start at the atom and extend rightward. More weight on
                // the right gives -1.
                if (leftWeight == 0 && rightWeight == 0 && pipeIndex < 0 && braceIndex < 0) {
                    bAlign = 0;
                } else if (leftWeight < rightWeight) {
                    bAlign = -1;
                } else if (rightWeight >= leftWeight && GeometryUtil.crowdingAt(this.model, x - 1.0f, y) < GeometryUtil.crowdingAt(this.model, 1.0f + x, y) * 0.5f) {
                    bAlign = -1;
                } else {
                    bAlign = 1;
                }
                boolean[] extraSmall = null;
                boolean[] extraLink = null;
                int anchorIndex = 0;
                String[] extraText;
                if (pipeIndex >= 0 || braceIndex >= 0) {
                    ArrayList textList = new ArrayList();
                    ArrayList smallList = new ArrayList();
                    ArrayList linkList = new ArrayList();
                    // Example with bAlign 1: 'A|B{2}' gives the runs A (anchor), B and a small 2.
                    // With bAlign -1 the pieces reverse to B{2} and A, giving the runs B, small 2
                    // and A, with anchorIndex 2.
                    String[] split = GeometryUtil.split(atomText, '|');
                    String[] ordered;
                    if (bAlign < 0) {
                        ordered = new String[split.length];
                        int forward = 0;
                        int backward = split.length - 1;
                        while (forward < split.length) {
                            ordered[forward] = split[backward];
                            forward++;
                            backward--;
                        }
                    } else {
                        ordered = split;
                    }
                    StringBuffer stringBuffer = new StringBuffer();
                    anchorIndex = 0;
                    for (int piece = 0; piece < ordered.length; piece++) {
                        boolean isAnchor = bAlign >= 0 && piece == 0 || bAlign < 0 && piece == ordered.length - 1;
                        // For leftward text the anchor is the first run of the last piece; if that
                        // is run 0 the assignment changes nothing.
                        if (bAlign < 0 && anchorIndex == 0 && piece == ordered.length - 1) {
                            anchorIndex = textList.size();
                        }
                        boolean isSub = false;
                        stringBuffer.delete(0, stringBuffer.length());
                        for (int pos = 0; pos < ordered[piece].length(); pos++) {
                            char ch = ordered[piece].charAt(pos);
                            if (ch != '{' && ch != '}') {
                                stringBuffer.append(ch);
                            } else {
                                if (stringBuffer.length() > 0) {
                                    textList.add(stringBuffer.toString());
                                    smallList.add(Boolean.valueOf(isSub));
                                    linkList.add(Boolean.valueOf(isAnchor));
                                }
                                stringBuffer.delete(0, stringBuffer.length());
                                // '{' starts a small run and '}' returns to normal size; text
                                // before either brace is flushed as its own run, and empty runs
                                // are dropped.
                                isSub = ch == '{';
                            }
                        }
                        if (stringBuffer.length() > 0) {
                            textList.add(stringBuffer.toString());
                            smallList.add(Boolean.valueOf(isSub));
                            linkList.add(Boolean.valueOf(isAnchor));
                        }
                    }
                    extraText = GeometryUtil.toStringArray(textList);
                    extraSmall = GeometryUtil.toBooleanArray(smallList);
                    extraLink = GeometryUtil.toBooleanArray(linkList);
                } else if (bAlign == 0) {
                    extraText = new String[]{atomText};
                } else if (bAlign < 0) {
                    // Without separators, a leftward label splits off its last character as the
                    // anchor on the atom, and a rightward label splits off its first character.
                    extraText = new String[]{atomText.substring(0, atomText.length() - 1), atomText.substring(atomText.length() - 1)};
                    anchorIndex = 1;
                } else {
                    extraText = new String[]{atomText.substring(0, 1), atomText.substring(1)};
                }
                float[] atomW = new float[extraText.length];
                for (int run = 0; run < extraText.length; run++) {
                    atomW[run] = this.metrics.measureText(extraText[run], this.fontSize)[0];
                    if (extraSmall != null && extraSmall[run]) {
                        atomW[run] *= 0.6f;
                    }
                }
                float runLeft = this.metrics.toScreenX(x);
                float posY = this.metrics.toScreenY(y);
                // Runs are placed left to right from runLeft so that the anchor run is centred on
                // the atom. Example: widths 20 and 10, anchor 1, atom x 100: runLeft is 75, and
                // the run centres are 85 and 100.
                if (bAlign < 0) {
                    for (int run = 0; run < anchorIndex; run++) {
                        runLeft -= atomW[run];
                    }
                    runLeft -= 0.5f * atomW[anchorIndex];
                } else {
                    runLeft -= 0.5f * atomW[0];
                }
                for (int cIndex = 0; cIndex < extraText.length; cIndex++) {
                    NodeInfo nuAtom = new NodeInfo();
                    // The anchor run and every run of the anchor piece keep the atom number, so
                    // avoidShapes trims bonds against them; other runs get 0.
                    nuAtom.index = cIndex != anchorIndex && (extraLink == null || !extraLink[cIndex]) ? 0 : idx;
                    nuAtom.label = extraText[cIndex];
                    nuAtom.fontSize = this.fontSize;
                    nuAtom.mapped = false;
                    nuAtom.color = this.params.colors[this.model.atomicNumber(idx)];
                    nuAtom.x = 0.5f * atomW[cIndex] + runLeft;
                    nuAtom.y = posY;
                    nuAtom.sizeX = 0.5f * atomW[cIndex] * 1.1f;
                    nuAtom.sizeY = 0.5f * this.fontSize * 1.1f;
                    // Small runs use 0.6 of the font and sit lower by 0.7 of that smaller size;
                    // their sizeY stays that of the full font.
                    if (extraSmall != null && extraSmall[cIndex]) {
                        nuAtom.fontSize *= 0.6f;
                        nuAtom.y += nuAtom.fontSize * 0.7f;
                    }
                    // The anchor run takes the placeholder slot, keeping slot idx-1 for atom idx;
                    // the other runs are appended.
                    if (cIndex == anchorIndex) {
                        this.atoms.set(idx - 1, nuAtom);
                        this.shapes.set(idx - 1, createAtomShape(nuAtom));
                    } else {
                        this.atoms.add(nuAtom);
                        this.shapes.add(createAtomShape(nuAtom));
                    }
                    runLeft += atomW[cIndex];
                }
            }
        }
        // double bonds whose lines are laid out afterwards, once the rings are known
        boolean[] pendingDouble = new boolean[this.model.numBonds()];
        // Lays out every bond except double bonds of type 0 or 3, which are marked pending and
        // drawn after the ring analysis.
        for (int bond = 1; bond <= this.model.numBonds(); bond++) {
            int from = this.model.bondFrom(bond);
            int to = this.model.bondTo(bond);
            int type = this.model.bondType(bond);
            int order = this.model.bondOrder(bond);
            int color = this.params.foreground;
            if (this.params.mappedColor >= 0 && this.model.atomMapNum(from) > 0 && this.model.atomMapNum(to) > 0) {
                color = this.params.mappedColor;
            }
            pendingDouble[bond - 1] = order == 2 && (type == 0 || type == 3);
            NodeInfo nodeInfo = getAtom(from - 1);
            NodeInfo nodeInfo2 = getAtom(to - 1);
            float x1 = nodeInfo.x;
            float y1 = nodeInfo.y;
            float x2 = nodeInfo2.x;
            float y2 = nodeInfo2.y;
            // Ends within one unit in both x and y produce no line and no outline, and a pending
            // double bond is dropped as well.
            if (Math.abs(x2 - x1) <= 1.0f && Math.abs(y2 - y1) <= 1.0f) {
                pendingDouble[bond - 1] = false;
            } else if (!pendingDouble[bond - 1]) {
                // Plain single bonds (order 1, type 0) get a smaller gap for avoidShapes and
                // pushApart than all other bonds.
                float gap = (order == 1 && type == 0 ? 0.25f : 0.5f) * this.zoomedScale;
                float[] pointA = avoidShapes(this.model.bondFrom(bond), x1, y1, x2, y2, gap);
                float[] pointB = avoidShapes(this.model.bondTo(bond), x2, y2, x1, y1, gap);
                pushApart(pointA, pointB, x1, y1, x2, y2, gap);
                float spacing = 0.0f;
                int lineType = 1;
                // lineType and spacing by model order and type: order 1 with type 1 or 2 gives 2
                // or 3; type 3 gives 4; order 0 gives 5, or 6 with type 1 or 2; order 2 to 4 with
                // type 1 or 2 gives 7, 8 or 9; anything else gives 1.
                if (order == 1 && type == 1) {
                    lineType = 2;
                    spacing = 0.15f * this.zoomedScale;
                } else if (order == 1 && type == 2) {
                    lineType = 3;
                    spacing = 0.15f * this.zoomedScale;
                } else if (type == 3) {
                    lineType = 4;
                    spacing = 0.2f * this.zoomedScale;
                } else if (order == 0) {
                    if (type != 1 && type != 2) {
                        lineType = 5;
                    } else {
                        lineType = 6;
                    }
                } else if ((order == 2 || order == 3 || order == 4) && (type == 1 || type == 2)) {
                    lineType = order == 2 ? 7 : order == 3 ? 8 : 9;
                    spacing = (order == 2 ? 0.2f : 0.25f) * this.zoomedScale;
                }
                // Order-0 bonds are pulled in by half of lineSpacing at every end whose atom has
                // more than one neighbour.
                if (order == 0) {
                    float dX = pointB[0] - pointA[0];
                    float dY = pointB[1] - pointA[1];
                    float fDist = 1.0f / GeometryUtil.norm(dX, dY);
                    float gapX = dX * 0.5f * fDist * this.lineSpacing;
                    float gapY = dY * 0.5f * fDist * this.lineSpacing;
                    if (this.model.atomAdjCount(this.model.bondFrom(bond)) > 1) {
                        pointA[0] += gapX;
                        pointA[1] += gapY;
                    }
                    if (this.model.atomAdjCount(this.model.bondTo(bond)) > 1) {
                        pointB[0] -= gapX;
                        pointB[1] -= gapY;
                    }
                }
                float[] start;
                float[] end;
                // Type 2 with an order other than 1 is drawn from the second atom to the first.
                if (order != 1 && type == 2) {
                    start = pointB;
                    end = pointA;
                } else {
                    start = pointA;
                    end = pointB;
                }
                // Only orders of 3 or more reach this branch, since order-2 bonds of these types
                // were pending or dropped. The lines are centred on the axis, lineSpacing apart;
                // for order 4, aStep runs -1.5, -0.5, 0.5, 1.5.
                if (order > 1 && (type == 0 || type == 3)) {
                    float[] offset = perpendicularOffset(start[0], start[1], end[0], end[1], this.lineSpacing);
                    int line = 0;
                    // Multiple lines are spaced lineSpacing apart about the axis; for a triple bond
                    // aStep runs -1, 0, 1.
                    float aStep = (order - 1) * -0.5f;
                    while (line < order) {
                        Bond newBond = new Bond(bond, from, to, lineType, start[0] + offset[0] * aStep, start[1] + offset[1] * aStep, end[0] + offset[0] * aStep, end[1] + offset[1] * aStep, this.lineWidth, 0.0f, color);
                        this.bonds.add(newBond);
                        this.shapes.add(createBondShape(newBond));
                        line++;
                        aStep = 1.0f + aStep;
                    }
                } else {
                    // Single-line bonds carry the spacing of their line type; every entry gets its
                    // own outline.
                    Bond newBond2 = new Bond(bond, from, to, lineType, start[0], start[1], end[0], end[1], this.lineWidth, spacing, color);
                    this.bonds.add(newBond2);
                    this.shapes.add(createBondShape(newBond2));
                }
            }
        }
        // Pending double bonds that lie in a ring are drawn with that ring, in sortRings order, so
        // a bond shared by fused rings takes its side from the first ring listed; clearing the
        // flag makes it drawn once.
        int[][] ringOrder = sortRings();
        for (int r = 0; r < ringOrder.length; r++) {
            int[] ring = ringOrder[r];
            for (int pos = 0; pos < ring.length; pos++) {
                int bond = this.model.findBond(ring[pos], ring[pos < ring.length - 1 ? pos + 1 : 0]);
                if (pendingDouble[bond - 1]) {
                    addBondLines(bond, ring);
                    pendingDouble[bond - 1] = false;
                }
            }
        }
        // The remaining pending double bonds lie outside the listed rings; findBondPartners
        // supplies the neighbours for the second line to lean toward.
        for (int bond = 1; bond <= this.model.numBonds(); bond++) {
            if (pendingDouble[bond - 1]) {
                addBondLines(bond, findBondPartners(bond));
            }
        }
        int[] hydrogenCounts = new int[this.model.numAtoms()];
        for (int atomNum = 1; atomNum <= this.model.numAtoms(); atomNum++) {
            // Hydrogen text is added only for labelled atoms, and only when
            // options.showHydrogens is set.
            hydrogenCounts[atomNum - 1] = this.options.showHydrogens && getAtom(atomNum - 1).label != null ? this.model.atomHydrogens(atomNum) : 0;
        }
        // Every atom tries the fixed anchor offsets first. The free search runs only for atoms
        // that failed, after all anchored hydrogen outlines exist, so free placements avoid them.
        for (int aIndex = 0; aIndex < this.model.numAtoms(); aIndex++) {
            if (hydrogenCounts[aIndex] > 0 && placeHydrogens(aIndex, hydrogenCounts[aIndex], true)) {
                hydrogenCounts[aIndex] = 0;
            }
        }
        for (int aIndex = 0; aIndex < this.model.numAtoms(); aIndex++) {
            if (hydrogenCounts[aIndex] > 0) {
                placeHydrogens(aIndex, hydrogenCounts[aIndex], false);
            }
        }
        for (int atomNum = 1; atomNum <= this.model.numAtoms(); atomNum++) {
            // Isotope numbers go at 150 degrees (2.6179938 radians) in 0.6 of the font; they are
            // placed before the charges, so charge labels avoid them.
            if (this.model.atomIsotope(atomNum) != 0) {
                String isotopeText = String.valueOf(this.model.atomIsotope(atomNum));
                int color = this.params.colors[this.model.atomicNumber(atomNum)];
                addLabel(atomNum, isotopeText, 0.6f * this.fontSize, color, 2.6179938F);
            }
        }
        for (int atomNum = 1; atomNum <= this.model.numAtoms(); atomNum++) {
            String chargeText = "";
            int charge = this.model.atomCharge(atomNum);
            // Charge text is '-' or '+' for ±1, and otherwise the magnitude before the sign, so -2
            // gives '2-'. One '.' per unpaired electron follows, so charge 1 with one unpaired
            // electron gives '+.'.
            if (charge == -1) {
                chargeText = "-";
            } else if (charge == 1) {
                chargeText = "+";
            } else if (charge < -1) {
                chargeText = Math.abs(charge) + "-";
            } else if (charge > 1) {
                chargeText = charge + "+";
            }
            for (int dotNum = this.model.atomUnpaired(atomNum); dotNum > 0; dotNum--) {
                chargeText = chargeText + ".";
            }
            if (chargeText.length() != 0) {
                int color = this.params.colors[this.model.atomicNumber(atomNum)];
                // One-character text uses 0.8 of the font and longer text 0.6, placed at 30
                // degrees (0.5235988 radians).
                addLabel(atomNum, chargeText, chargeText.length() == 1 ? this.fontSize * 0.8f : this.fontSize * 0.6f, color, 0.5235988f);
            }
        }
    }

    /**
     * Counts every text item, including hydrogen, label-run, isotope and charge items, so it can
     * exceed the model's atom count.
     */
    public final int getAtomCount() {
        return atoms.size();
    }

    /**
     * Counts drawn line segments: a double bond adds two, a bond drawn as several lines adds one
     * per line, and a bond whose ends nearly coincide adds none.
     */
    public final int getBondCount() {
        return bonds.size();
    }
}
