/*
 * A button grid of structure templates with two modes, chosen by whether templates is null. The
 * public constructor lists each store entry of kind 3 or 4 as a button with a thumbnail. Clicking
 * one loads that table and opens a second TemplateActions in a bubble, with one button per
 * non-empty structure row. Clicking a row passes its molecule and abbreviation to
 * TemplateMenu.startFuse.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.datasheet.Table;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout.LabelRenderer;
import com.weldazo.android.mmdslib.layout.RenderOptions;
import com.weldazo.android.mmdslib.layout.RenderParams;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;

public final class TemplateActions extends ButtonGridView {

	private DrawActivity activity;
	private Table templates; // set if holds single table
	
	public static Bitmap renderThumbnail(Table table, int iconSize) {
		// The shift rounds an odd icon size down to even, so the thumbnail can be one pixel
		// smaller than the icon.
		final int halfSize = iconSize >> 1;
		final Bitmap thumbnail = Bitmap.createBitmap(halfSize << 1, halfSize << 1, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(thumbnail);
		int molCol = table.findStructureColumn(1);
		final RenderParams params = RenderParams.createDefault();
		params.pixelsPerUnit = 10f * PaintUtils.scale;
		final RenderOptions opts = new RenderOptions();
		// up to four structures in a 2x2 grid
		for (int row = 0, count = Math.min(4, table.getRowCount()); row < count; row++) {
			Molecule mole = table.getStructure(row, molCol);
			// Rows without atoms leave their grid cell blank.
			if (mole != null && mole.numAtoms() != 0) {
				// Rows 0–3 fill the top-left, top-right, bottom-left and bottom-right cells. The
				// second column and second row start at halfSize + 1, which leaves a one-pixel gap
				// between cells.
				int col = row % 2;
				int rw = row >> 1;
				RectF rect = PaintUtils.rectF(
					col + col * halfSize, rw + rw * halfSize,
					halfSize - 1, halfSize - 1);
				LabelRenderer.drawLayout(mole, params, opts, canvas, rect);
				}
			}
		return thumbnail;
		}
	
	/**
	 * A backslash keeps the next character literally, so "a\|b" gives "a|b", while a trailing
	 * backslash is kept as it is. Unescaped |, { and } are dropped, so "Ph{2}" gives "Ph2".
	 */
	private static String stripLabelMarkup(String text) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i < text.length() - 1) {
				c = text.charAt(++i);
			} else if (c == '|' || c == '{' || c == '}') {
				continue; // skip markup characters
				}
			sb.append(c);
			}
		return sb.toString();
		}
		
	public TemplateActions(DrawActivity activity) {
		super(activity, activity.getBubbles());
		templates = null;
		this.activity = activity;
		Store store = Store.instance;
    	
    	// Each button id is the store entry index, and onButtonClick passes it back to loadTable.
    	for (int i = 0; i < store.getEntryCount(); i++) {
			int kind = store.getKind(i);
			if (kind == 3 || kind == 4) {
				Table table = Store.instance.loadTable(i);
				Bitmap bitmap = renderThumbnail(table, iconSize);
				addButtonItem(i, bitmap, Store.instance.getEntryTitle(i));
				}
			}
		}
		
	/**
	 * Each button id here is the table row index, which onButtonClick uses to fetch that row's
	 * structure.
	 */
	private TemplateActions(DrawActivity activity, Table originator) {
		super(activity, activity.getBubbles());
		this.activity = activity;
		templates = originator;
		
		final int structCol = originator.findStructureColumn(1);
		final int nameCol = originator.indexOfColumn("Name");
		final int abbrevCol = originator.indexOfColumn("Abbrev");
		final int mnemoCol = originator.indexOfColumn("Mnemonic");

    	final RenderParams params = RenderParams.createDefault();
    	params.pixelsPerUnit = 12f * PaintUtils.scale;
    	final RenderOptions opts = new RenderOptions();

		for (int row = 0; row < originator.getRowCount(); row++) {
			Molecule mole = originator.getStructure(row, structCol);
			if (mole != null && mole.numAtoms() != 0) {
				String abbrev = (abbrevCol < 0) ? null : originator.getCellText(row, abbrevCol);
				if (mnemoCol >= 0)
					originator.getCellText(row, mnemoCol);

				// The caption grows from "Template" to "Template: name", then adds " (abbrev)"
				// with markup stripped when the abbreviation is present.
				String itemCaption = "Template";
				if (nameCol >= 0) {
					boolean showName = !originator.isNull(row, nameCol);
					if (showName) itemCaption += ": " + originator.getCellText(row, nameCol);
				}

				if (GeometryUtil.notBlank(abbrev)) {
					itemCaption += " (" + stripLabelMarkup(abbrev) + ")";
				}

				Bitmap bm = LabelRenderer.renderToBitmap(mole, params, opts,
                        iconSize, iconSize);
				addButtonItem(row, bm, itemCaption);
				}
			}
		}
		
	@Override
	public final void onButtonClick(int id) {
		// A null templates means this is the top-level list of tables.
		if (templates == null) { // open the chosen table as a page of its own
			Store store = Store.instance;
			Table table = store.loadTable(id);
				
			BubbleContainer bubble = activity.getBubbles();
			TemplateActions page = new TemplateActions(activity, table);
			bubble.showBubble(page);
		} else {
    		// The columns are looked up again on each click, using the same rules as the
    		// constructor.
    		int structCol = templates.findStructureColumn(1);
    		Molecule mole = templates.getStructure(id, structCol);
    		int abbrevCol = templates.indexOfColumn("Abbrev");
    		String abbrev = ((abbrevCol < 0) ? null : templates.getCellText
					(id, abbrevCol));
    		TemplateMenu.startFuse(activity, this, mole, abbrev);
			
		}
	}
	
}
