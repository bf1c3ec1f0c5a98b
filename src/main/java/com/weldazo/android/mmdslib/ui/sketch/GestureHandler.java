package com.weldazo.android.mmdslib.ui.sketch;

import android.os.SystemClock;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout2.AngleLayout;
import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.Command;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;

import java.util.Timer;

/**
 * Default handling of touch events on the board: selection, double-tap menus,
 * the long-press menu, dragging out new atoms and bonds, free drawing and
 * two-finger pan and zoom.
 */
public class GestureHandler extends Tool {

    /*
     * 0 idle, 1 single-finger press, 2 showing neighbours, 3 long-press menu,
     * 4 free drawing, 5 two fingers (pan or zoom not yet decided), 6 pan, 7 zoom
     */
    protected int mode;

    /* first touch point at press */
    protected float downX0;
    protected float downY0;

    /* second touch point at press */
    private float downX1;
    private float downY1;

    /* previous twin point locations (at last move event) */
    private float lastX0;
    private float lastY0;
    private float lastX1;
    private float lastY1;

    /* distance between the two fingers at the start of a two-finger gesture */
    private float initialSpan;

    /* hit index at press: atom (positive), bond (negative) or none (zero) */
    private int pressedIndex;

    /** Time of the last press or neighbour update. */
    private long lastTapTime;

    /**
     * Single-shot timer which can be canceled and which triggers long-press
     * actions.
     */
    private Timer timer = null;

    /** Interval for double taps and long presses, in milliseconds. */
    private int longPressDelay = 300;

    public GestureHandler(DrawActivity activity) {
        super(activity);
    }

    /**
     * Update the visible subregion of the molecule board.
     */
    private void pan(float x00, float y00, float x01, float y01, float x10, float y10, float x11,
            float y11) {

        // shift of the mid-point between the two fingers
        float dx0 = x10 + x11;
        // The sums are twice the finger midpoints, so half their difference is the midpoint shift.
        // Fingers moving from (0,0),(10,0) to (4,2),(14,2) give sums of 10 and 18, so dx = 4 and
        // dy = 2.
        float dy0 = y10 + y11;
        float dx1 = x00 + x01;
        float dy1 = y00 + y01;
        float dx = 0.5f * (dx0 - dx1);
        float dy = 0.5f * (dy0 - dy1);

        // The shift is in screen pixels.
        activity.getBoard().panBy(dx, dy);

        // remember the current touch points
        lastX0 = x10;
        lastY0 = y10;
        lastX1 = x11;
        lastY1 = y11;
    }

    private void showNeighbors(int preferredBonds) {
        BoardView view = activity.getBoard();
        // The highlight is cleared first so that every early return leaves no stale points.
        view.clearHighlight();
        int current = view.getSelection();
        if (current == 0)
            return;
        Molecule board = view.getBoard();

        // no additions to fixed atoms
        if (GeometryUtil.isFixed(board, current)) {
            return;
        }

        float[] angles;

        // unattached atoms get twelve uniform directions
        if (board.neighbourCount(current) == 0) {
            angles = new float[12];
            for (int i = 0; i < 12; i++) {
                // Multiplying by 0.017453292 converts degrees to radians, giving 0, 30, ... 330
                // degrees.
                angles[i] = i * 30 * 0.017453292f;
            }
        }
        // otherwise preferred angles, or the gaps between existing bonds
        else {
            angles = AngleLayout.preferredAngles(board, current, preferredBonds);
            if (GeometryUtil.count(angles) == 0) {
                angles = AngleLayout.gapAngles(board, current);
            }
        }

        // uniform radius of 1.5
        float[] radii = GeometryUtil.constantArray(1.5f, angles.length);

        // originating atom position
        float cx = board.atomX(current);
        float cy = board.atomY(current);

        // nearby unbonded atoms are offered as well
        float distSq = 2.25f * 2.25f;

        // Unbonded atoms within 2.25 board units are offered as targets. Squared distances are
        // compared, so 2.25² = 5.0625 and no square root is taken.
        for (int i = 1; i <= board.atomCount(); i++) {
            // skip current or bonded neighbours
            if (i == current || board.bondIndex(current, i) != 0) {
                continue;
            }
            float dx = board.atomX(i) - cx;
            float dy = board.atomY(i) - cy;
            float dsq = dx * dx + dy * dy;

            if (dsq > distSq) {
                continue;
            }

            float angle = GeometryUtil.angleOf(dy, dx);

            // remove directions within 15 degrees of this atom
            for (int j = angles.length - 1; j >= 0; j--) {
                // 0.2617994 rad is 15 degrees. Walking from the end keeps unvisited indices valid
                // after removeAt, and radii is trimmed in step with angles.
                if (Math.abs(GeometryUtil.angleDiff(angles[j], angle)) < 0.2617994f) {
                    angles = GeometryUtil.removeAt(angles, j);
                    radii = GeometryUtil.removeAt(radii, j);
                }
            }

            // add the direction and distance of this atom
            angles = GeometryUtil.append(angles, angle);
            // An offered atom uses its real distance, so its highlight point lands on the atom
            // itself.
            radii = GeometryUtil.append(radii, FloatMath.sqrt(dsq));
        }

        int count = angles.length;

        if (count > 0) {
            float[] xs = new float[count];
            float[] ys = new float[count];
            float[] highlightRadii = new float[count];

            for (int i = 0; i < count; i++) {
                xs[i] = radii[i] * FloatMath.cos(angles[i]) + cx;
                ys[i] = radii[i] * FloatMath.sin(angles[i]) + cy;
                // These radii are used only to keep the points on screen.
                highlightRadii[i] = 0.1f;
            }

            view.keepInView(xs, ys, highlightRadii);

            view.setHighlight(xs, ys, 1, 0);
        }
    }

    /**
     * Zoom the board about the mid-point of the two initial touch points.
     */
    private void zoom(float x00, float y00, float x01, float y01, float x10, float y10, float x11,
            float y11) {
        float lastSpan = GeometryUtil.distance(x00 - x01, y00 - y01);
        float span = GeometryUtil.distance(x10 - x11, y10 - y11);
        // The scale changes by 1% per pixel of span change since the last move, so a span going
        // from 200 to 210 px gives dz = 1.1.
        float dz = 1 + (span - lastSpan) * 0.01f;

        // use supplied midpoint
        float sx = 0.5f * (downX0 + downX1);
        // The zoom centre stays at the midpoint of the press points, not the current finger
        // midpoint.
        float sy = 0.5f * (downY0 + downY1);
        activity.getBoard().zoomAt(sx, sy, dz);

        // remember the current touch points
        lastX0 = x10;
        lastY0 = y10;
        lastX1 = x11;
        lastY1 = y11;
    }

    /**
     * Cancel and remove the long press timer if it was set.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            // A cancelled java.util.Timer cannot schedule again, so it is dropped and a new one is
            // created for each press.
            timer = null;
        }
    }

    /*
     * Shows the main menu.
     */
    @Override
    public void onEnter() {
        activity.getBubbles().showBubble(new MainMenu(activity));
    }

    @Override
    public final void onPress(MotionEvent event) {

        // While not editing, presses are ignored and the mode is left unchanged.
        if (!activity.isEditing()) {
            return;
        }

        BoardView view = activity.getBoard();

        BubbleContainer bubble = activity.getBubbles();

        // a new press closes a pending menu
        if (bubble.hasPendingBubble()) {
            // A press that closes a pending menu does nothing else and leaves the mode unchanged.
            bubble.removePendingBubble();
        }
        // multiple fingers start a pan or zoom interaction
        else if (event.getPointerCount() > 1) {
            cancelTimer();
            mode = 5;
            lastX0 = event.getX(0);
            downX0 = lastX0;
            lastY0 = event.getY(0);
            downY0 = lastY0;
            lastX1 = event.getX(1);
            downX1 = lastX1;
            lastY1 = event.getY(1);
            downY1 = lastY1;

            // fixed 'span' value to detect start of zoom gesture
            initialSpan = GeometryUtil.distance(downX0 - downX1, downY0 - downY1);
        }
        // atom, bond or empty space
        else {
            // atom (positive), bond (negative) or nothing (zero) under the touch
            int hit = view.hitTest(event.getX(), event.getY());

            long now = SystemClock.uptimeMillis();

            // double tap: a second press soon after and near the previous one
            if (mode == 0 && (now - lastTapTime) < longPressDelay) {
                // slop scaled
                float distSq = lastX0 - event.getX();
                distSq *= distSq;
                distSq += (lastY0 - event.getY()) * (lastY0 - event.getY());
                // lastX0/lastY0 still hold the last point of the previous gesture. The slop is 20
                // px scaled, and both sides are squared.
                float slop = 20 * PaintUtils.scale;
                if (distSq < slop * slop) {
                    // On a double tap the mode stays 0, no timer is armed, and lastTapTime is
                    // kept, so the following release does nothing.
                    if (hit > 0) {
                        activity.editCurrentAtom();
                    } else if (hit < 0) {
                        // command on the tapped bond
                        AtomSelection request = activity.getBoard().snapshot();
                        request.currentAtom = 0;
                        // Bond hits are negative, so the bond index is recovered by negation.
                        request.currentBond = -hit;

                        Command command = new Command(activity, 32, request, null);
                        if (command.execute(true)) {
                            activity.getBoard().restoreState(command.getResult());
                        }
                    } else {
                        float x = event.getX();
                        float y = event.getY();
                        activity.openMenuAt(activity.getBoard().toBoardX(x),
                                activity.getBoard().toBoardY(y));
                    }

                    // no further action this gesture
                    return;
                }
            }

            // start of a single-finger gesture
            mode = 1;
            pressedIndex = hit;

            // This time is shared by the double-tap check, the 200 ms empty-space tap in onRelease
            // and the neighbour-update throttle.
            lastTapTime = now;

            // All touch points start at the press location, so distances measured in onDrag start
            // from zero.
            lastX1 = lastX0 = downX1 = downX0 = event.getX();
            lastY1 = lastY0 = downY1 = downY0 = event.getY();

            cancelTimer();

            // longer hold needed on the already selected atom or bond
            int timerTime = longPressDelay;

            // Bond hits are negative, so they are compared against the negated bond. On the item
            // that is already selected, a drag gets 1000 ms to start before the long-press menu
            // fires.
            if (hit != 0 && (hit == view.getSelection() || hit == -view.getCurrentBond())) {
                timerTime = 1000;
            }

            timer = new Timer();
            LongPressTask task = new LongPressTask(this, hit, view);
            // The task runs on the timer thread. LongPressTask moves the work to the UI thread.
            timer.schedule(task, timerTime);
        }
    }

    @Override
    public final void onDrag(MotionEvent event) {

        // two-finger pan or zoom
        if (event.getPointerCount() > 1) {

            cancelTimer();

            float x0 = event.getX(0);
            float y0 = event.getY(0);
            float x1 = event.getX(1);
            float y1 = event.getY(1);

            // a single-finger press turns into a two-finger gesture
            if (mode == 1) {
                mode = 5;
                lastX0 = downX0 = x0;
                lastY0 = downY0 = y0;
                lastX1 = downX1 = x1;
                lastY1 = downY1 = y1;
                initialSpan = GeometryUtil.distance(downX0 - downX1, downY0 - downY1);
            }

            // In modes 0, 2, 3 and 4 a multi-finger move is dropped entirely.
            if (mode == 5 || mode == 6 || mode == 7) {
                if (mode == 5) {
                    float currentSpan = GeometryUtil.distance(x1 - x0, y1 - y0);
                    float x00 = lastX0;
                    float y00 = lastY0;
                    float x01 = lastX1;
                    float y01 = lastY1;
                    // There is one threshold of 10 px scaled. A span change is tested first, so
                    // zoom wins when both the span and the midpoint move. Once pan or zoom is
                    // chosen, it holds until release.
                    float threshold = 10.0f * PaintUtils.scale;
                    float spanChange = Math.abs(currentSpan - initialSpan);
                    if (spanChange > threshold) {
                        mode = 7;
                        zoom(x00, y00, x01, y01, x0, y0, x1, y1);
                    } else {
                        float dx = 0.5f * (x0 + x1) - 0.5f * (x00 + x01);
                        float dy = 0.5f * (y0 + y1) - 0.5f * (y00 + y01);
                        if (dx * dx + dy * dy > threshold * threshold) {
                            mode = 6;
                            pan(x00, y00, x01, y01, x0, y0, x1, y1);
                        }
                    }
                } else if (mode == 6) {
                    pan(lastX0, lastY0, lastX1, lastY1, x0, y0, x1, y1);
                } else if (mode == 7) {
                    zoom(lastX0, lastY0, lastX1, lastY1, x0, y0, x1, y1);
                }
            } else {
                return;
            }

            // Until pan or zoom is chosen the press points stay the reference, and pan and zoom keep
            // their own last points, so the single-finger update below must not run.
            return;
        }

        // current touch point
        lastX0 = event.getX();
        lastY0 = event.getY();

        BoardView view = activity.getBoard();

        Molecule board = view.getBoard();

        // single-finger press moving
        if (mode == 1) {
            float dx = lastX0 - downX0;
            float dy = lastY0 - downY0;

            float distSq = dx * dx + dy * dy;
            float selectionDistSq = 0;
            float currentDistSq = 0;

            int selected = view.getSelection();
            int bond = view.getCurrentBond();

            if (selected > 0) {
                float x = board.atomX(selected);
                float y = board.atomY(selected);
                dx = lastX0 - view.toScreenX(x);
                dy = lastY0 - view.toScreenY(y);
                selectionDistSq = dx * dx + dy * dy;
            }
            if (bond > 0) {
                int first = board.bondFirst(bond);
                int second = board.bondSecond(bond);
                float x = 0.5f * (board.atomX(first) + board.atomX(second));
                float y = 0.5f * (board.atomY(first) + board.atomY(second));
                dx = lastX0 - view.toScreenX(x);
                dy = lastY0 - view.toScreenY(y);
                currentDistSq = dx * dx + dy * dy;
            }

            // moving cancels a pending long press
            if (timer != null && distSq > 100) {
                cancelTimer();
            }
            // drag from (or near) the selected atom shows its neighbour positions
            else if (selected > 0 && distSq > 25
                    && (pressedIndex == selected || selectionDistSq < 50 * 50)) {
                mode = 2;
                cancelTimer();
                showNeighbors(1);
            }
            // drag from (or near) the selected bond
            else if (bond > 0 && distSq > 25
                    && (-pressedIndex == bond || currentDistSq < 50 * 50)) {
                mode = 2;
                cancelTimer();
                showNeighbors(1);
            }
            // drag on empty space starts free drawing
            else if (pressedIndex == 0 && distSq > 100) {
                mode = 4;
                view.addOverlay();
                view.getOverlayView().drawDot(lastX0, lastY0);
                view.checkCoveredAtoms();
            }

            return;
        }

        // neighbour positions are shown around the selected atom or bond
        else if (mode == 2) {
            long now = SystemClock.uptimeMillis();

            // throttle updates to every 100 ms
            if (now - lastTapTime > 100) {
                float px = lastX0;
                float py = lastY0;
                BoardView canvas = activity.getBoard();
                int baseIndex = canvas.getSelection();
                int bond = canvas.getCurrentBond();
                Molecule board0 = canvas.getBoard();
                float[] xs = canvas.getHighlightXs();
                float[] ys = canvas.getHighlightYs();
                float baseX;
                float baseY;

                if (baseIndex > 0) {
                    baseX = canvas.toScreenX(board0.atomX(baseIndex));
                    baseY = canvas.toScreenY(board0.atomY(baseIndex));
                } else if (bond > 0) {
                    int a = board0.bondFirst(bond);
                    int b = board0.bondSecond(bond);
                    baseX = canvas.toScreenX(0.5f * (board0.atomX(a) + board0.atomX(b)));
                    baseY = canvas.toScreenY(0.5f * (board0.atomY(a) + board0.atomY(b)));
                } else {
                    lastTapTime = now;
                    return;
                }

                float dx = px - baseX;
                float dy = py - baseY;
                float distSq = dx * dx + dy * dy;
                // Inside this dead zone of 0.45 board units, converted to pixels by the scale, no
                // direction is chosen.
                float radius = 0.45000002f * canvas.getScale();

                if (distSq < radius * radius) {
                    canvas.setTargetPoint(-1);
                } else {
                    // selection system based initially on position
                    float angle = GeometryUtil.angleOf(dy, dx);
                    int closest = 0;
                    float minDist = 0;

                    int[] indices = null;
                    if (baseIndex > 0) {
                        indices = board0.neighbourIndices(baseIndex);
                    }

                    // negative indices refer to highlight points, the others to
                    // neighbours of the atom or the ends of the bond
                    int start = -(baseIndex == 0 ? 0 : GeometryUtil.count(xs));
                    // Negative i addresses highlight points, so -1 is xs[0]. With 3 points and 2
                    // neighbours, i runs from -3 to 1. A bond base skips the points and checks
                    // only its two ends, i = 0 and 1.
                    int end = indices != null ? indices.length : 2;

                    for (int i = start; i < end; i++) {
                        int index;
                        if (i < 0) {
                            index = i;
                        } else if (indices != null) {
                            index = indices[i];
                        } else {
                            index = i == 0 ? board0.bondFirst(bond) : board0.bondSecond(bond);
                        }

                        float dx2 = canvas.toScreenX(i < 0 ? xs[Math.abs(i) - 1] : board0
                                .atomX(index)) - baseX;
                        float dy2 = canvas.toScreenY(i < 0 ? ys[Math.abs(i) - 1] : board0
                                .atomY(index)) - baseY;
                        float dist = Math
                                .abs(GeometryUtil.angleDiff(GeometryUtil.angleOf(dy2, dx2), angle));
                        // closest direction within 30 degrees
                        if (dist <= 0.5235988f
                                && (closest == 0 || dist < minDist)) {
                            closest = index;
                            minDist = dist;
                        }
                    }

                    // nothing within 30 degrees
                    if (closest == 0) {
                        canvas.setTargetPoint(-1);
                    }
                    else if (baseIndex > 0) {
                        // move on to the bond towards that neighbour
                        if (closest > 0) {
                            int[] bonded = board0.neighbourIndices(baseIndex);
                            for (int i = 0; i < bonded.length; i++) {
                                if (bonded[i] == closest) {
                                    canvas.setCurrentBond(board0.bondIndex(baseIndex, closest));
                                    showNeighbors(1);
                                }
                            }
                        } else if (closest < 0) {
                            // A highlight index -1 maps back to position 0.
                            int point = Math.abs(closest) - 1;
                            // keepInView runs only when the target point changes.
                            if (point != canvas.getTargetPoint()) {
                                canvas.setTargetPoint(point);
                                canvas.keepInView(new float[] { xs[point] },
                                        new float[] { ys[point] }, new float[] { 0.5f });
                            }
                        }
                    } else {
                        // pick the bond end atom
                        canvas.setSelection(closest);
                        showNeighbors(1);
                    }
                }

                // The timestamp is stored only after a completed update.
                lastTapTime = now;
            }

            return;
        }

        // forward to the pending menu
        else if (mode == 3) {
            ButtonGridView pending = activity.getBubbles().getPendingBubble();
            if (pending != null) {
                // The event is copied before being shifted into the bubble's own coordinates, so
                // the original is not changed.
                MotionEvent translate = MotionEvent.obtain(event);
                translate.offsetLocation(-pending.getLeft(), -pending.getTop());
                pending.onTouchEvent(translate);
                translate.recycle();
            }

            return;
        }

        // free drawing
        else if (mode == 4) {
            StrokeView overlay = view.getOverlayView();

            int historyCount = event.getHistorySize();
            // Historical points batched since the last event are drawn in order, so a fast stroke
            // keeps its shape.
            for (int b = 0; b < historyCount; b++) {
                overlay.drawLineTo(event.getHistoricalX(b), event.getHistoricalY(b));
            }

            overlay.drawLineTo(event.getX(), event.getY());

            view.checkCoveredAtoms();

            return;
        }
    }

    @Override
    public void onLayoutChanged() {
    }

    @Override
    public final void onRelease(MotionEvent event) {
        // Any release cancels a pending long press, even in modes other than 1.
        cancelTimer();

        BoardView view = activity.getBoard();

        // single-finger press released
        if (mode == 1) {
            int hit = view.hitTest(event.getX(), event.getY());

            float dx = event.getX() - downX0;
            float dy = event.getY() - downY0;
            float distSq = dx * dx + dy * dy;


            // pressed an atom
            if (pressedIndex > 0) {
                if (view.getSelection() != pressedIndex) {
                    // A selection is made only when released on the same item or within 20 px of
                    // the press.
                    if (hit == pressedIndex || distSq < 20 * 20) {
                        view.setSelection(pressedIndex);
                    }
                }
            }
            // pressed a bond
            else if (pressedIndex < 0) {
                if (view.getCurrentBond() != -pressedIndex) {
                    if (hit == pressedIndex || distSq < 20 * 20) {
                        view.setCurrentBond(-pressedIndex);
                    }
                }
            }
            // quick tap on empty space clears checked atoms, then the selection
            else {
                long now = SystemClock.uptimeMillis();
                // Only a tap within 200 ms counts. Each tap clears one level: checked atoms first,
                // then the atom selection, then the bond.
                if (now - lastTapTime < 200) {
                    if (view.countChecked() > 0) {
                        view.clearChecked();
                    } else if (view.getSelection() > 0) {
                        view.setSelection(0);
                    } else if (view.getCurrentBond() > 0) {
                        view.setCurrentBond(0);
                    }
                }
            }
        }
        // apply the targeted neighbour position
        else if (mode == 2) {
            if (GeometryUtil.count(view.getHighlightXs()) > 0) {
                applyBondGesture();
            }

            view.clearHighlight();
        }
        // forward to the pending menu
        else if (mode == 3) {
            ButtonGridView pending = activity.getBubbles().getPendingBubble();
            if (pending != null) {
                MotionEvent translate = MotionEvent.obtain(event);
                translate.offsetLocation(-pending.getLeft(), -pending.getTop());
                pending.onTouchEvent(translate);
                translate.recycle();
            }
        }
        // end of free drawing
        else if (mode == 4) {
            view.removeOverlay();
        }

        // back to idle
        mode = 0;
    }


    /**
     * Shows the sketch menu at the press point after a long press.
     */
    protected void showContextMenu() {
        SketchMenu menu = new SketchMenu(activity);

        if (menu.getButtonCount() == 0) {
            return;
        }
        // The finger is still down, so its later drag and release events reach this menu through
        // the mode-3 forwarding.
        menu.setHoldPressed(true);
        menu.setFixedSize(downX0, downY0);
        activity.getBubbles().showPendingBubble(menu);
    }

    @Override
    public final void onCancel(MotionEvent event) {
        cancelTimer();

        if (mode == 3) {
            ButtonGridView pending = activity.getBubbles().getPendingBubble();
            if (pending != null) {
                MotionEvent translate = MotionEvent.obtain(event);
                translate.offsetLocation(-pending.getLeft(), -pending.getTop());
                pending.onTouchEvent(translate);
                translate.recycle();
            }
        }

        // back to idle
        mode = 0;
    }

    /**
     * Adds a bond from the selected atom to the targeted highlight point,
     * creating a carbon atom there if none exists.
     */
    protected void applyBondGesture() {
        BoardView view = this.activity.getBoard();
        int base = view.getSelection();
        Molecule board = view.getBoard();
        // highlight point positions
        float[] xs = view.getHighlightXs();
        float[] ys = view.getHighlightYs();
        // targeted highlight point
        int index = view.getTargetPoint();

        // A target point of -1 means no point is aimed at, and it falls outside this range.
        if (index >= 0 && index < GeometryUtil.count(xs)) {
            // Changes go to a copy, so the board changes only through applyState.
            Molecule result = board.copy();

            float x = xs[index];
            float y = ys[index];
            // existing atom at the point, if any
            int found = GeometryUtil.nearestAtom(result, x, y);
            int end = found;

            // Zero means no atom was found at the point, so a carbon atom is added there.
            if (found == 0) {
                end = result.addAtom("C", x, y);
            }

            int start = GeometryUtil.ensureBond(result, base, end, view.getHighlightStart(),
                    view.getHighlightEnd());

            AtomSelection selection = new AtomSelection(result, 0, start, null);
            view.applyState(selection, true);
        }
    }
}
