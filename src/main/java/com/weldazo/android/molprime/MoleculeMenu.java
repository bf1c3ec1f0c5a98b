/*
 * Builds a grid of action buttons for one molecule, identified by the index given at construction,
 * and sends each press to the matching operation on the home page for that index. The numeric ids
 * registered in the constructor are the same ones the switch in onButtonClick matches, so the two
 * must change together.
 */
package com.weldazo.android.molprime;

import com.weldazo.android.mmdslib.ui.ButtonGridView;

public final class MoleculeMenu extends ButtonGridView {

    private HomePageMol homePage;
    private int moleculeIndex;

    public MoleculeMenu(HomePageMol homePage, int moleculeIndex) {
        super(homePage.getContext(), homePage);
        this.homePage = homePage;
        this.moleculeIndex = moleculeIndex;
        // Three columns lay the seven buttons out in rows of three.
        setMaxColumns(3);
        // The ids are not consecutive (1, 2, 3, 6, 8, 11, 10). Each one reaches onButtonClick as
        // its argument.
        addButtonWithHelp(1, R.drawable.actions_main_edit, "Edit the molecular structure.");
        addButtonWithHelp(2, R.drawable.actions_data_rename, "Change the molecule name.");
        addButtonWithHelp(3, R.drawable.actions_main_delete, "Delete the molecule.");
        addButtonWithHelp(6, R.drawable.actions_main_copy, "Copy molecule to clipboard.");
        addButtonWithHelp(8, R.drawable.actions_interop_email, "Send molecule by email.");
        addButtonWithHelp(11, R.drawable.actions_interop_share_web, "Share structure on the web.");
        addButtonWithHelp(10, R.drawable.actions_main_interop, "Open with another app.");
    }

    @Override
    public final void onButtonClick(int button) {
        switch (button) {
        case 1:
            homePage.editMolecule(moleculeIndex);
            break;
        case 2:
            homePage.renameMolecule(moleculeIndex);
            break;
        case 3:
            homePage.confirmDelete(moleculeIndex);
            break;
        case 8:
            homePage.exportMolecule(moleculeIndex);
            break;
        case 6:
            homePage.copyMolecule(moleculeIndex);
            break;
        case 11:
            homePage.shareOnWeb(moleculeIndex);
            break;
        case 10:
            homePage.openWithExternal(moleculeIndex);
        }
        // Runs after the switch for any id, including one with no case, so the detail closes
        // whether or not an action ran.
        homePage.hideDetail();
    }

}
