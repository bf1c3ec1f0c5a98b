package com.weldazo.android.mmdslib.ui.sketch;

import android.os.AsyncTask;

import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.CandidateGenerator;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.ui.ButtonGridView;

/**
 * Asynchronous task creating 'fused' structures with the existing molecule
 * depending on the atom selection. Options include rotations when nothing is
 * selected, addition to a particular atom, addition to a selected bond, or
 * addition to a set of atoms. The results are shown in a template menu.
 */
final class FuseTask extends AsyncTask {

    /**
     * All state is captured on the UI thread when the task is created and is never changed
     * afterwards.
     */
    private final DrawActivity activity;
    private final ButtonGridView panel;
    private final AtomSelection selection;
    private final Molecule molecule;
    private final String label;

    FuseTask(
            DrawActivity activity,
            ButtonGridView panel,
            AtomSelection selection,
            Molecule molecule,
            String label) {

        this.activity = activity;
        this.panel = panel;
        this.selection = selection;
        this.molecule = molecule;
        this.label = label;
    }

    @Override
    protected Object doInBackground(Object... o) {
        // This runs off the UI thread and works on the selection snapshot's source molecule rather
        // than the live board.
        CandidateGenerator generator = new CandidateGenerator(selection.source, molecule, label);
        // selection core fragment specification (if any)
        int[] indices = selection.getAtomIndices();
        // No indices gives rotations and one atom gives attachment at that atom. Two bonded atoms
        // give bond fusion, and anything else, including two unbonded atoms, uses the index set.
        if (GeometryUtil.count(indices) == 0) {
            generator.generateRotations();
        } else if (indices.length == 1) {
            generator.generateForNode(indices[0]);
        } else if (indices.length == 2 && selection.source.bondIndex(indices[0], indices[1]) > 0) {
            generator.generateCandidates(indices[0], indices[1]);
        } else {
            generator.generateFromIndices(indices);
        }
        return generator;
    }

    @Override
    protected void onPostExecute(Object results) {
        // The cast holds because doInBackground always returns a CandidateGenerator.
        CandidateGenerator generator = (CandidateGenerator) results;

        // allow canvas and panel interaction
        activity.setInteractive(true);

        // The panel may be null when no calling panel was given.
        if (panel != null) {
            panel.setEnabled(true);
        }

        // no valid result: display a tooltip
        if (generator.getCandidateCount() == 0) {
            // With zero candidates no TemplateMenu is built, since its constructor reads the
            // selected candidate.
            activity.getBubbles().showTooltip("No viable fused structures available.", true);
        }
        // otherwise show the template menu
        else {
            activity.getBubbles().showBubble(new TemplateMenu(activity, generator));
        }
    }

    /**
     * This runs on the UI thread before doInBackground. Interaction stays off until onPostExecute
     * turns it back on.
     */
    @Override
    protected void onPreExecute() {
        // disable until completed
        activity.setInteractive(false);
        // disable the calling panel while running
        if (panel != null) {
            panel.setEnabled(false);
        }
    }
}
