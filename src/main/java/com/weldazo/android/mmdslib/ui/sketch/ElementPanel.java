/*
 * Builds the whole chooser in the constructor. A static block maps each atomic number to a grid
 * cell; the constructor sizes a ButtonLayout from the largest cell and fills it with one
 * transparent ImageButton per element. It then wraps the layout in horizontal and vertical
 * scrolling. Tile clicks go to a HintClickListener holding the atomic number, and the Apply
 * button's ActionClickListener holds this panel. The only state shared with the dialog is
 * symbolField's text, read when a symbol is applied.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout2.PeriodicTable;

/**
 * Element chooser of the atom dialog: a symbol field with an apply button above a periodic table
 * of element tiles. Tapping a tile writes its symbol into the field, and the apply button hands
 * the field's text to the dialog.
 */
final class ElementPanel extends LinearLayout {
	/**
	 * Grid cell of each element, indexed by atomic number: 1-based column and row. The main table
	 * follows PeriodicTable's groups and periods. The lanthanides and actinides, which all store
	 * group 3, go on two rows of their own below, under groups 3 to 17, after a half-row gap;
	 * group 3 of periods 6 and 7 stays empty. Slot 0 is unused.
	 */
	static final float[] tileColumns;
	static final float[] tileRows;

	static {
		// The arrays are indexed by atomic number with slot 0 unused, so this assumes groups and
		// periods are at least as long as symbols.
		int count = PeriodicTable.symbols.length;
		tileColumns = new float[count];
		tileRows = new float[count];
		// Position within each series, for periods 6 and 7.
		int[] seriesCount = new int[8];
		// Ascending atomic numbers make the series counters place La through Lu, and Ac through
		// Lr, left to right in order.
		for(int i = 1; i < count; i++) {
			int group = PeriodicTable.groups[i];
			int period = PeriodicTable.periods[i];
			if(group == 3 && period >= 6) {
				// La is column 3 and Lu column 17; period 6 goes on row 8.5 and period 7 on 9.5.
				tileColumns[i] = 3 + seriesCount[period]++;
				// Adding 2.5 rather than 2 makes the half-row gap, so period 6's series lands on
				// row 8.5 instead of directly after row 7.
				tileRows[i] = period + 2.5F;
			} else {
				// Main-table cells use group and period unchanged; carbon, group 14 and period 2,
				// goes to column 14, row 2.
				tileColumns[i] = group;
				tileRows[i] = period;
			}
		}
	}

	/** Symbol to apply, written by the tiles and editable by hand. */
	EditText symbolField;

	/**
	 * Receives the chosen symbol through applyElement; the panel never reads anything back from
	 * it.
	 */
	private SelectionDialog dialog;

	/**
	 * @param symbol the text the field starts with, such as the current element
	 */
	ElementPanel(Context context, SelectionDialog dialog, String symbol) {
		super(context);
		this.dialog = dialog;
		setOrientation(VERTICAL);

		LinearLayout entryRow = new LinearLayout(context);
		entryRow.setOrientation(HORIZONTAL);
		symbolField = new EditText(context);
		symbolField.setSingleLine(true);
		symbolField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		symbolField.setText(symbol);
		// Zero width with weight 1 lets the field take all the width the Apply button leaves.
		entryRow.addView(symbolField, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
		Button actionButton = new Button(context);
		actionButton.setText("Apply");
		actionButton.setOnClickListener(new ActionClickListener(this));
		entryRow.addView(actionButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(entryRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The table's extent comes from the data, not constants, so the scan picks up the
		// fractional 9.5 row when period 7's series is present.
		float columns = 0.0F;
		float rows = 0.0F;
		for(int i = 1; i < tileColumns.length; i++) {
			columns = Math.max(columns, tileColumns[i]);
			rows = Math.max(rows, tileRows[i]);
		}
		// Cells are wide enough for a two-letter symbol in the tiles' text size; a table wider than
		// the dialog scrolls sideways.
		int margin = PaintUtils.scaled(4);
		int buttonSize = PaintUtils.scaled(40);
		// For 18 columns this is 18 × buttonSize, rounded, plus a margin on each side; the height
		// works the same with rows, e.g. 9.5 button heights.
		int layoutWidth = Math.round(columns * buttonSize) + 2 * margin;
		int layoutHeight = Math.round(rows * buttonSize) + 2 * margin;

		// There is one slot per array index, including slot 0, which the loop below never fills.
		int buttonCount = tileColumns.length;
		ImageButton[] buttons = new ImageButton[buttonCount];
		// ButtonLayout is handed the buttons array while it is still empty; the loop below fills
		// that same array in place.
		ButtonLayout table = new ButtonLayout(this, context, buttonCount, buttonSize, margin, buttonSize, buttons, layoutWidth, layoutHeight);
		for(int i = 1; i < buttonCount; i++) {
			// The tile drawables fill the whole button, so the stock background and padding go.
			buttons[i] = new ImageButton(context);
			buttons[i].setBackgroundColor(Color.TRANSPARENT);
			buttons[i].setPadding(0, 0, 0, 0);
			// The tiles show images rather than text, so the symbol is their only readable label.
			buttons[i].setContentDescription(PeriodicTable.symbols[i]);
			// Each listener keeps the atomic number i, which indexes PeriodicTable.symbols.
			buttons[i].setOnClickListener(new HintClickListener(this, i));
			table.addView(buttons[i]);
		}

		final HorizontalScrollView sideways = new HorizontalScrollView(context);
		sideways.addView(table);
		// A narrow screen shows part of the table: it opens on the column of the starting element
		// (H for a label that is no element), so C, N and O are in view when a carbon is edited.
		int start = Math.max(1, java.util.Arrays.asList(PeriodicTable.symbols).indexOf(symbol));
		// This is the pixel x of the start column's middle; for carbon it is (14 − 0.5) ×
		// buttonSize + margin.
		final int centre = Math.round((tileColumns[start] - 0.5F) * buttonSize) + margin;
		// Posted because the scroll view has no width until it is laid out. HorizontalScrollView
		// clamps out-of-range targets, such as the negative one for hydrogen.
		sideways.post(() -> sideways.scrollTo(centre - sideways.getWidth() / 2, 0));
		ScrollView scroller = new ScrollView(context);
		// Nested in a vertical ScrollView so that a short dialog can still reach the lower series
		// rows.
		scroller.addView(sideways);
		addView(scroller, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Action button handler: hands the text of symbolField to the dialog. */
	void applySymbol() {
		// Passes the raw text unchecked and untrimmed: whatever was typed, or the last tile's
		// symbol.
		dialog.applyElement(symbolField.getText().toString());
	}
}
