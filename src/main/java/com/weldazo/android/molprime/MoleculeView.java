package com.weldazo.android.molprime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.weldazo.android.mmdslib.datasheet.Table;
import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout.LabelRenderer;
import com.weldazo.android.mmdslib.layout.RenderOptions;
import com.weldazo.android.mmdslib.layout.RenderParams;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.ui.PressableView;

/**
 * Grid item for one table row, showing its structure as the icon and its name as the label.
 */
public final class MoleculeView extends PressableView {

    private Molecule molecule;
    private int moleculeIndex, moleculeColumn, nameColumn;

    public MoleculeView(Context context, Table table, int moleculeIndex) {
        super(context);
        // The row index is kept so getRowIndex can report which row this view stands for.
        this.moleculeIndex = moleculeIndex;
        moleculeColumn = table.indexOfColumn("Molecule");
        nameColumn = table.indexOfColumn("Name");
        molecule = table.getStructure(moleculeIndex, moleculeColumn);
        text = table.getCellText(moleculeIndex, nameColumn);
    }

    @Override
    protected final Bitmap createIcon(int width, int height) {
        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(icon);
        RenderParams params = RenderParams.createInverted();
        // Scaling by PaintUtils.scale keeps pixelsPerUnit proportional to screen density rather than
        // fixed pixels.
        params.pixelsPerUnit = 10.0F * PaintUtils.scale;
        // draw the structure with a 3-pixel margin on each side
        LabelRenderer.drawLayout(molecule, params, new RenderOptions(), iconCanvas, new RectF(3, 3, width - 3, height - 3));
        return icon;
    }

    /**
     * Returns the table row index given at construction.
     */
    public final int getRowIndex() {
        return moleculeIndex;
    }

}
