/*
 * Draws an editable molecule board and holds its view transform, selection, per-atom checks and
 * undo/redo history. Board coordinates become pixels through scale and two offsets, with y
 * flipped. Layouts of the board and of a trace overlay are cached in screen pixels. Any change of
 * scale or content drops them through clearLayers, and onDraw rebuilds them, while pans only
 * translate them. Recorded changes go through applyState, which pushes a snapshot onto an undo
 * stack of at most 20 entries; undo and redo move snapshots between the two stacks. Touch events
 * go straight to the activity's sketcher.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout.Bond;
import com.weldazo.android.mmdslib.layout.GraphRenderer;
import com.weldazo.android.mmdslib.layout.MoleculeLayout;
import com.weldazo.android.mmdslib.layout.NodeInfo;
import com.weldazo.android.mmdslib.layout.Palette;
import com.weldazo.android.mmdslib.layout.RenderOptions;
import com.weldazo.android.mmdslib.layout.RenderParams;
import com.weldazo.android.mmdslib.layout.Viewport;
import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.Molecule;

import java.util.ArrayList;

public final class BoardView extends ViewGroup {
	/**
	 * Molecule being edited; applyState and setBoard replace it. Its atom accessors are 1-based,
	 * as getAtomX(index + 1) and checked[atom - 1] show.
	 */
	private Molecule board;
	/**
	 * AtomSelection snapshots of earlier states, oldest at index 0 and newest at the end;
	 * applyState keeps at most 20.
	 */
	private ArrayList undoStack;
	/**
	 * Snapshots that undo stepped away from; any recorded applyState empties it.
	 */
	private ArrayList redoStack;
	/**
	 * Pixels per board unit; it stays 0 until the first fit, and onDraw starts that fit.
	 */
	private float scale;
	/**
	 * Screen position of the board origin; toScreenY subtracts from offsetY, so board y grows
	 * upward.
	 */
	private float offsetX;
	private float offsetY;
	/**
	 * 1-based index of the current atom, 0 for none; setSelection and setCurrentBond keep it
	 * exclusive with currentBond.
	 */
	private int currentAtom;
	private int currentBond;
	/**
	 * One flag per atom at index atom - 1; null means nothing is checked.
	 */
	private boolean[] checked;
	private boolean editable;
	/**
	 * Board layout cached in screen pixels; null makes onDraw rebuild it at the current scale and
	 * offsets.
	 */
	private MoleculeLayout layer;
	/**
	 * Trace drawn over the board; fitToContent includes its bounds.
	 */
	private Molecule overlayData;
	private MoleculeLayout overlayLayer;
	private Molecule secondaryData;
	private MoleculeLayout secondaryLayer;
	private String caption;
	private int[] markedAtoms;
	private int[] markedBonds;
	private StrokeView overlayView;
	/**
	 * Highlight points, handed to the renderer only while an atom is current; targetPoint -1 means
	 * no target.
	 */
	private float[] highlightXs;
	private float[] highlightYs;
	private int highlightStart;
	private int highlightEnd;
	private int targetPoint;
	private DrawActivity activity;

	public BoardView(DrawActivity activity) {
		super(activity);
		this.board = new Molecule();
		this.undoStack = new ArrayList();
		this.redoStack = new ArrayList();
		this.scale = 0.0F;
		this.offsetX = 0.0F;
		this.offsetY = 0.0F;
		this.currentAtom = 0;
		this.currentBond = 0;
		this.checked = null;
		this.editable = false;
		this.layer = null;
		this.overlayData = null;
		this.overlayLayer = null;
		this.secondaryData = null;
		this.secondaryLayer = null;
		this.caption = null;
		this.markedAtoms = null;
		this.markedBonds = null;
		this.overlayView = null;
		this.highlightXs = null;
		this.highlightYs = null;
		this.highlightStart = 0;
		this.highlightEnd = 0;
		this.targetPoint = -1;
		this.activity = activity;
		// A ViewGroup skips onDraw by default, so without this the board would never be painted.
		this.setWillNotDraw(false);
	}

	/**
	 * The next onDraw rebuilds whatever is dropped here. This is needed after any change of scale
	 * or content, while pure pans can translate the layouts instead.
	 */
	private void clearLayers() {
		this.layer = null;
		this.overlayLayer = null;
		this.secondaryLayer = null;
	}

	public final float toScreenX(float x) {
		// Rounded to whole pixels. Example: offsetX 50, scale 20 and x 1.5 give 80.
		return (float)Math.round(this.offsetX + this.scale * x);
	}

	public final float toScreenY(float y) {
		// Screen y grows downward, so board y is subtracted. Example: offsetY 300, scale 20 and y
		// 2 give 260.
		return (float)Math.round(this.offsetY - this.scale * y);
	}

	public final float toBoardX(float x) {
		// Inverse of toScreenX without rounding; it divides by scale, so it only makes sense once
		// scale is set.
		return (x - this.offsetX) / this.scale;
	}

	public final float toBoardY(float y) {
		return (this.offsetY - y) / this.scale;
	}

	public final Molecule getBoard() {
		return this.board;
	}

	public final void panBy(float dx, float dy) {
		if(dx != 0.0F || dy != 0.0F) {
			this.offsetX += dx;
			this.offsetY += dy;
			if(this.layer != null) {
				// Only the offsets change, so the cached layouts are shifted in place instead of
				// being rebuilt.
				this.layer.translate(dx, dy);
			}

			if(this.overlayLayer != null) {
				this.overlayLayer.translate(dx, dy);
			}

			this.invalidate();
		}
	}

	// Zooms by the given factor around the screen point, clamped between a minimum and maximum scale.
	public final void zoomAt(float x, float y, float factor) {
		float newScale = this.scale * factor;
		// With PaintUtils.scale 1 the floor is 10 and the ceiling (target) is 60 pixels per unit.
		float minScale = 0.5F * (PaintUtils.scale * 20.0F);
		float target = PaintUtils.scale * 20.0F * 3.0F;
		// When zooming in, nothing happens at or above the ceiling; otherwise the new scale is
		// capped at it. Example: scale 50 and factor 1.5 give 75, capped to 60.
		if(newScale > this.scale) {
			if(this.scale >= target) {
				return;
			}

			if(!(newScale > target)) {
				target = newScale;
			}
		} else {
			// Below the floor, zooming out may go only as far as the scale that fits the board
			// bounds, padded by 0.1 units, into the view. Example: in a 400x400 view a board 100
			// units wide fits at about 3.99, so 12 times 0.5 stays 6. A board 10 units wide fits
			// at 39.2, so the floor of 10 wins.
			if(newScale < minScale) {
				float minX = this.board.getMinX() - 0.1F;
				float minY = this.board.getMinY() - 0.1F;
				float maxX = this.board.getMaxX() + 0.1F;
				float maxY = this.board.getMaxY() + 0.1F;
				int width = this.getWidth();
				int height = this.getHeight();
				if(width == 0 || height == 0) {
					return;
				}

				target = Math.min(Math.min((float)width / (maxX - minX), (float)height / (maxY - minY)), minScale);
			} else {
				target = minScale;
			}

			if(newScale == target) {
				return;
			}

			if(!(newScale < target)) {
				target = newScale;
			}
		}

		// The board point under (x, y) is read before the scale changes. The offsets are then
		// solved so that the same point stays under (x, y).
		float boardX = this.toBoardX(x);
		float boardY = this.toBoardY(y);
		this.scale = target;
		this.offsetX = x - this.scale * boardX;
		this.offsetY = this.scale * boardY + y;
		this.clearLayers();
		this.invalidate();
	}

	public final void setSelection(int selection) {
		// Current atom and current bond exclude each other, so choosing an atom clears the bond. The view
		// redraws only if either changes.
		if(this.currentAtom != selection || this.currentBond != 0) {
			this.invalidate();
		}

		this.currentAtom = selection;
		this.currentBond = 0;
	}

	public final void restoreState(AtomSelection state) {
		this.applyState(state, true);
	}

	/**
	 * With recordUndo the current state is pushed first, so the change can be undone. undo and
	 * redo pass false because they manage the stacks themselves.
	 */
	public final void applyState(AtomSelection state, boolean recordUndo) {
		if(recordUndo) {
			// An empty board with no history is not recorded, so the first load creates no undo
			// step.
			if(this.undoStack.size() != 0 || this.board != null && this.board.getAtomCount() != 0) {
				this.undoStack.add(this.snapshot());

				// The oldest snapshots are dropped from the front.
				while(this.undoStack.size() > 20) {
					this.undoStack.remove(0);
				}

				// A newly recorded change discards the redo branch.
				this.redoStack.clear();
			}
		}

		// A null source keeps the current board, so a state can change only the selection or
		// flags.
		if(state.source != null) {
			this.board = state.source.copy();
		}

		// A negative currentAtom or currentBond, or null flags, keeps the current value. An empty
		// flags array clears the checks.
		if(state.currentAtom >= 0) {
			this.currentAtom = state.currentAtom;
		}

		if(state.currentBond >= 0) {
			this.currentBond = state.currentBond;
		}

		if(state.flags != null) {
			this.checked = state.flags.length == 0?null:GeometryUtil.copy(state.flags);
		}

		// Brings the flags back to one per atom when the atom count differs.
		if(this.checked != null && this.checked.length != this.board.getAtomCount()) {
			this.checked = GeometryUtil.resize(this.checked, this.board.getAtomCount());
		}

		// editable is taken from the state on every call, unlike the fields above.
		this.editable = state.active;
		// Indexes are 1-based, so a value equal to the count is still valid; larger values fall
		// back to 0.
		if(this.currentAtom > this.board.getAtomCount()) {
			this.currentAtom = 0;
		}

		if(this.currentBond > this.board.getBondCount()) {
			this.currentBond = 0;
		}

		this.clearLayers();
		this.invalidate();
		this.activity.updateSelection();
	}

	public final void setBoard(Molecule board, boolean recordUndo) {
		// Replaces the board without touching undo history, and resets selection, current bond and checks.
		this.board = board;
		this.currentAtom = 0;
		this.currentBond = 0;
		this.checked = null;
		this.editable = true;
		this.clearLayers();
		this.invalidate();
		this.activity.updateSelection();
	}

	public final void setTrace(Molecule trace, int[] first, int[] second) {
		this.overlayData = trace.copy();
		GeometryUtil.sort(first);
		GeometryUtil.sort(second);
		// With atoms on the board, the view is only panned so that each trace atom, as a 0.1-unit
		// circle, stays visible. With an empty board the view is refitted around the trace.
		if(this.board.getAtomCount() != 0) {
			int count = trace.getAtomCount();
			float[] xs = new float[count];
			float[] ys = new float[count];
			float[] radii = new float[count];
			int index = 0;

			while(true) {
				if(index >= count) {
					this.keepInView(xs, ys, radii);
					break;
				}

				xs[index] = trace.getAtomX(index + 1);
				ys[index] = trace.getAtomY(index + 1);
				radii[index] = 0.1F;
				++index;
			}
		} else {
			this.fitToContent();
		}

		this.clearLayers();
		this.invalidate();
	}

	public final void setCaption(String caption) {
		this.caption = caption;
		this.invalidate();
	}

	public final void setEditable(boolean editable) {
		this.editable = editable;
		int index;
		// Switching editing off marks every stored snapshot active. A later undo or redo then
		// turns editing back on through applyState.
		if(!editable) {
			for(index = 0; index < this.undoStack.size(); ++index) {
				((AtomSelection)this.undoStack.get(index)).active = true;
			}

			for(index = 0; index < this.redoStack.size(); ++index) {
				((AtomSelection)this.redoStack.get(index)).active = true;
			}
		}

	}

	public final void setHighlight(float[] xs, float[] ys, int start, int end) {
		this.highlightXs = xs;
		this.highlightYs = ys;
		this.highlightStart = start;
		this.highlightEnd = end;
		this.targetPoint = -1;
		this.invalidate();
	}

	// Pans so that every given board point, with its radius, lies inside the view.
	public final void keepInView(float[] xs, float[] ys, float[] radii) {
		float width = (float)this.getWidth();
		float height = (float)this.getHeight();
		float shiftY = 0.0F;
		float shiftX = 0.0F;

		// Per axis, a point past an edge replaces the shift only if the shift that brings it back
		// is larger. Example:
		// screenX -5 with radius 2 gives shiftX 7, leaving the point's edge at 0.
		for(int index = 0; index < xs.length; ++index) {
			float screenX = this.toScreenX(xs[index]);
			float screenY = this.toScreenY(ys[index]);
			float radius = this.scale * radii[index];
			float overflow = screenX - radius;
			if(overflow < 0.0F && -overflow > Math.abs(shiftX)) {
				shiftX = -overflow;
			}

			overflow = screenX - width + radius;
			if(overflow > 0.0F && overflow > Math.abs(shiftX)) {
				shiftX = -overflow;
			}

			overflow = screenY - radius;
			if(overflow < 0.0F && -overflow > Math.abs(shiftY)) {
				shiftY = -overflow;
			}

			overflow = screenY - height + radius;
			if(overflow > 0.0F && overflow > Math.abs(shiftY)) {
				shiftY = -overflow;
			}
		}

		// Offsets and cached layouts move together, as in panBy.
		if(shiftX != 0.0F || shiftY != 0.0F) {
			this.offsetX += shiftX;
			this.offsetY += shiftY;
			if(this.layer != null) {
				this.layer.translate(shiftX, shiftY);
			}

			if(this.overlayLayer != null) {
				this.overlayLayer.translate(shiftX, shiftY);
			}

			this.invalidate();
		}
	}

	public final void setMarkedAtoms(int[] markedAtoms) {
		this.markedAtoms = markedAtoms;
		this.invalidate();
	}

	// Returns the nearest atom index (positive), bond index (negative) or 0 when nothing is close enough.
	public final int hitTest(float x, float y) {
		// There is no layout before the first draw or after clearLayers, so nothing can be hit.
		if(this.layer == null) {
			return 0;
		} else {
			// Comparing squared distances avoids square roots. Example: PaintUtils.scale 2 gives
			// 50 pixels, compared as 2500.
			float maxDistance = 25.0F * PaintUtils.scale;
			maxDistance *= maxDistance;
			float best = 0.0F;
			int found = 0;

			int index;
			NodeInfo atom;
			for(index = 0; index < this.layer.getAtomCount(); ++index) {
				atom = this.layer.getAtom(index);
				// Layout entries with index 0 are skipped.
				if(atom.index != 0) {
					float dx = x - atom.x;
					float dy = y - atom.y;
					float distance = dx * dx + dy * dy;
					// Only a strictly closer entry wins, so on a tie the earlier atom is kept, and
					// an atom beats a bond.
					if(!(distance > maxDistance) && (found == 0 || distance < best)) {
						found = atom.index;
						best = distance;
					}
				}
			}

			for(index = 0; index < this.layer.getBondCount(); ++index) {
				Bond bond = this.layer.getBond(index);
				if(bond.index != 0) {
					// Bonds are hit at their midpoint; the negated index tells them apart from
					// atoms.
					float dx = (bond.x1 + bond.x2) * 0.5F - x;
					float dy = (bond.y1 + bond.y2) * 0.5F - y;
					float distance = dx * dx + dy * dy;
					if(!(distance > maxDistance) && (found == 0 || distance < best)) {
						found = -bond.index;
						best = distance;
					}
				}
			}

			return found;
		}
	}

	public final void setCurrentBond(int currentBond) {
		// Choosing a current bond clears the atom selection.
		if(this.currentBond != currentBond || this.currentAtom != 0) {
			this.invalidate();
		}

		this.currentBond = currentBond;
		this.currentAtom = 0;
	}

	public final void setMarkedBonds(int[] markedBonds) {
		this.markedBonds = markedBonds;
		this.invalidate();
	}

	public final boolean canUndo() {
		return this.undoStack.size() > 0;
	}

	public final boolean isChecked(int atom) {
		// atom is 1-based; atoms past the end of the flag array read as unchecked.
		return atom > GeometryUtil.safeLength(this.checked)?false:this.checked[atom - 1];
	}

	public final void setTargetPoint(int point) {
		if(this.targetPoint != point) {
			this.targetPoint = point;
			this.invalidate();
		}
	}

	public final boolean canRedo() {
		return this.redoStack.size() > 0;
	}

	public final void undo() {
		// The current state goes onto the redo stack, then the top undo snapshot is applied
		// without recording, and only after that is it popped.
		if(this.undoStack.size() != 0) {
			this.redoStack.add(this.snapshot());
			this.applyState((AtomSelection)this.undoStack.get(this.undoStack.size() - 1), false);
			this.undoStack.remove(this.undoStack.size() - 1);
		}

	}

	public final void redo() {
		// Mirror of undo, moving the current state onto the undo stack.
		if(this.redoStack.size() != 0) {
			this.undoStack.add(this.snapshot());
			this.applyState((AtomSelection)this.redoStack.get(this.redoStack.size() - 1), false);
			this.redoStack.remove(this.redoStack.size() - 1);
		}

	}

	public final boolean isEditable() {
		return this.editable;
	}

	public final void fitToContent() {
		float maxY = 0.0F;
		int width = this.getWidth();
		// The top bubble's height is taken off the usable height.
		int height = this.getHeight() - this.activity.getBubbles().getTopBubbleHeight();
		// Before layout the size is 0 and nothing changes; scale stays 0, so onDraw tries again.
		if(width > 0 && height > 0) {
			float minX;
			float minY;
			float maxX;
			// Bounds come from the board, the trace or both; with neither, every bound is 0.
			if(this.board.getAtomCount() > 0 && this.overlayData == null) {
				minX = this.board.getMinX();
				minY = this.board.getMinY();
				maxX = this.board.getMaxX();
				maxY = this.board.getMaxY();
			} else if(this.board.getAtomCount() == 0 && this.overlayData != null) {
				minX = this.overlayData.getMinX();
				minY = this.overlayData.getMinY();
				maxX = this.overlayData.getMaxX();
				maxY = this.overlayData.getMaxY();
			} else if(this.board.getAtomCount() > 0 && this.overlayData != null) {
				minX = Math.min(this.board.getMinX(), this.overlayData.getMinX());
				minY = Math.min(this.board.getMinY(), this.overlayData.getMinY());
				maxX = Math.max(this.board.getMaxX(), this.overlayData.getMaxX());
				maxY = Math.max(this.board.getMaxY(), this.overlayData.getMaxY());
			} else {
				maxX = 0.0F;
				minY = 0.0F;
				minX = 0.0F;
			}

			// Each span gets 4 units of padding, the scale is capped at 35 times PaintUtils.scale,
			// and the content is centred. Example: in a 400x300 view with bounds x 0..10 and y
			// 0..6, scaleX is 28.57 and scaleY is 30, so the scale is 28.57. offsetX is then 57.1
			// and offsetY 235.7, putting the centre (5, 3) at (200, 150).
			float scaleX = (float)width / (maxX - minX + 4.0F);
			float scaleY = (float)height / (maxY - minY + 4.0F);
			this.scale = Math.min(35.0F * PaintUtils.scale, Math.min(scaleX, scaleY));
			this.offsetX = ((float)width - (maxX + minX) * this.scale) * 0.5F;
			this.offsetY = ((maxY + minY) * this.scale + (float)height) * 0.5F;
			this.clearLayers();
			this.invalidate();
		}
	}

	public final void zoomOut() {
		// The offsets are kept, so the board origin stays fixed on screen while everything else
		// moves relative to it.
		this.scale *= 0.6666667F;
		this.clearLayers();
		this.invalidate();
	}

	public final void zoomIn() {
		this.scale *= 1.5F;
		this.clearLayers();
		this.invalidate();
	}

	public final int getSelection() {
		return this.currentAtom;
	}

	public final int getCurrentBond() {
		return this.currentBond;
	}

	/**
	 * Returns 0 when checked is null.
	 */
	public final int countChecked() {
		int index = 0;
		int count;
		if(this.checked != null) {
			count = 0;

			for(index = count; index < this.checked.length; ++index) {
				if(this.checked[index]) {
					++count;
				}
			}
		} else {
			count = index;
		}

		return count;
	}

	public final void clearChecked() {
		// Redraws only when something was checked.
		if(this.countChecked() != 0) {
			this.checked = null;
			this.invalidate();
		}

	}

	public final void clearTrace() {
		this.overlayData = null;
		this.clearLayers();
		this.invalidate();
	}

	public final void clearHighlight() {
		if(this.highlightXs != null) {
			this.highlightXs = null;
			this.highlightYs = null;
			this.highlightStart = 0;
			this.highlightEnd = 0;
			this.targetPoint = -1;
			this.invalidate();
		}

	}

	public final float[] getHighlightXs() {
		return this.highlightXs;
	}

	public final float[] getHighlightYs() {
		return this.highlightYs;
	}

	public final int getHighlightStart() {
		return this.highlightStart;
	}

	public final int getHighlightEnd() {
		return this.highlightEnd;
	}

	public final int getTargetPoint() {
		return this.targetPoint;
	}

	public final float getScale() {
		return this.scale;
	}

	public final StrokeView getOverlayView() {
		return this.overlayView;
	}

	public final void addOverlay() {
		// Any earlier stroke overlay is removed, so only one stays attached.
		if(this.overlayView != null) {
			this.removeView(this.overlayView);
		}

		this.overlayView = new StrokeView(this.getContext());
		this.addView(this.overlayView);
		// The overlay is laid out at once to the full view size, because onLayout resizes it only
		// on the next pass.
		this.overlayView.layout(0, 0, this.getWidth(), this.getHeight());
	}

	public final void removeOverlay() {
		if(this.overlayView != null) {
			this.removeView(this.overlayView);
			this.overlayView = null;
		}

	}

	// Checks every unchecked atom whose screen position is covered by the overlay strokes.
	public final void checkCoveredAtoms() {
		for(int atom = 1; atom <= this.board.getAtomCount(); ++atom) {
			if(!this.isChecked(atom)) {
				int screenX = Math.round(this.toScreenX(this.board.getAtomX(atom)));
				int screenY = Math.round(this.toScreenY(this.board.getAtomY(atom)));
				// overlayView is read without a check, so addOverlay must have been called first.
				if(this.overlayView.isOpaqueAt(screenX, screenY) && !this.isChecked(atom)) {
					// The flag array is created or resized only when an atom actually becomes
					// checked.
					if(this.checked == null) {
						this.checked = GeometryUtil.filled(false, this.board.getAtomCount());
					}

					if(this.checked.length != this.board.getAtomCount()) {
						this.checked = GeometryUtil.resize(this.checked, this.board.getAtomCount());
					}

					this.checked[atom - 1] = true;
					this.invalidate();
				}
			}
		}

	}

	/**
	 * Captures the board, current atom, current bond, flags and editable state, or returns null
	 * when there is no board.
	 */
	public final AtomSelection snapshot() {
		AtomSelection state = null;
		if(this.board != null) {
			state = new AtomSelection(board.getAtomCount());
			state.source = board.copy();
			state.currentAtom = currentAtom;
			state.currentBond = currentBond;
			state.flags = checked == null ? null : GeometryUtil.copy(checked);
			state.active = editable;
		}
		return state;
	}

	@Override
	public final void onDraw(Canvas canvas) {
		if(this.board != null) {
			// The first draw after the view has a size fits the content.
			if(this.scale == 0.0F) {
				this.fitToContent();
			}

			RenderParams params = RenderParams.createInverted();
			params.pixelsPerUnit = this.scale;
			RenderOptions options = new RenderOptions();
			options.currentAtom = this.currentAtom;
			options.currentBond = this.currentBond;
			options.selected = this.checked;
			// Highlight points reach the renderer only while an atom is current.
			if(this.currentAtom != 0 && GeometryUtil.safeSize(this.highlightXs) > 0) {
				options.highlightAtom = this.currentAtom;
				options.highlightXs = this.highlightXs;
				options.highlightYs = this.highlightYs;
				options.targetPoint = this.targetPoint;
			}

			options.markColor = Palette.markColor;
			options.markedAtoms = this.markedAtoms;
			options.markedBonds = this.markedBonds;
			// The layout is built at the current scale and offsets, then reused until clearLayers
			// drops it.
			if(this.layer == null) {
				Viewport viewport = new Viewport(scale);
				viewport.setOffset(offsetX, offsetY);
				this.layer = new MoleculeLayout(this.board, viewport, params, options);
				this.layer.computeLayout();
			}

			GraphRenderer renderer = new GraphRenderer(this.layer, canvas);
			renderer.setOptions(options);
			renderer.draw();
			// The trace is drawn after the board, so it lies on top, with its own parameters and
			// default options.
			if(this.overlayData != null) {
				RenderParams overlayParams = new RenderParams(38024, 0);
				RenderOptions overlayOptions = new RenderOptions();
				if(this.overlayLayer == null) {
					Viewport overlayViewport = new Viewport(scale);
					overlayViewport.setOffset(offsetX, offsetY);
					this.overlayLayer = new MoleculeLayout(this.overlayData, overlayViewport, overlayParams, overlayOptions);
					this.overlayLayer.computeLayout();
				}

				renderer = new GraphRenderer(this.overlayLayer, canvas);
				renderer.setOptions(overlayOptions);
				renderer.draw();
			}
		}

		if(this.caption != null) {
			Paint paint = PaintUtils.textPaint(PaintUtils.scale * 14.0F, Palette.textColor);
			// Text wraps at the view width minus 10, leaving 5 pixels on each side; the bar is 10
			// pixels taller than the text.
			StaticLayout textLayout = new StaticLayout(this.caption, new TextPaint(paint), this.getWidth() - 10, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
			float largestWidth = 0.0F;
			for(int line = 0; line < textLayout.getLineCount(); line++) {
				largestWidth = Math.max(largestWidth, textLayout.getLineMax(line));
			}

			int barHeight = textLayout.getHeight() + 10;
			canvas.drawRect(0.0F, 0.0F, (float)this.getWidth(), (float)barHeight, PaintUtils.fillPaint(-1065320320));
			// save and restore confine the 5-pixel translate to the caption text.
			canvas.save();
			canvas.translate(5.0F, 5.0F);
			textLayout.draw(canvas);
			canvas.restore();
		}

	}

	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Keeps the stroke overlay covering the whole view.
		if(this.overlayView != null) {
			this.overlayView.layout(0, 0, right - left, bottom - top);
		}

		// The sketcher is told only when size or position changed.
		if(changed) {
			this.activity.getSketcher().onLayoutChanged();
		}

	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		int action = event.getAction();
		// ACTION_CANCEL goes to onCancel. Other actions, such as secondary pointers, return false.
		if(action == MotionEvent.ACTION_DOWN) {
			// Returning true for ACTION_DOWN makes Android deliver the rest of the gesture to this
			// view.
			this.activity.getSketcher().onPress(event);
		} else if(action == MotionEvent.ACTION_MOVE) {
			this.activity.getSketcher().onDrag(event);
		} else if(action == MotionEvent.ACTION_UP) {
			this.activity.getSketcher().onRelease(event);
		} else if(action == MotionEvent.ACTION_CANCEL) {
			this.activity.getSketcher().onCancel(event);
		} else {
			handled = false;
		}

		return handled;
	}
}
