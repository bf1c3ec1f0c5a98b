/*
 * Step-by-step button menu for the sketching activity. Each instance shows one stage of a fixed
 * sequence for its mode and highlights the one button the user must press. Pressing that button
 * either calls the activity's Sketcher to finish a step or replaces the bubble with a new
 * ActionMenu for the next stage; any other button only shows a tooltip. Stage 0 is always the main
 * menu; for later stages the buttons depend on the mode.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.graphics.Bitmap;

import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout.LabelRenderer;
import com.weldazo.android.mmdslib.layout.RenderOptions;
import com.weldazo.android.mmdslib.layout.RenderParams;
import com.weldazo.android.mmdslib.layout2.CandidateGenerator;
import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;
import com.weldazo.android.molprime.R;

/**
 * Composite menu of approved actions.
 */

public final class ActionMenu extends ButtonGridView
{
	/** Activity this menu is linked to. */
	private DrawActivity activity;
	
	/** Current mode (1-2: templates, 3-4: bonds, 5: atoms). */
	private int mode;
	
	/** Current stage of (partial) completion. */
	private int stage;

	/**
	 * Constructs a new Menu object. 
	 * @param activity a (parent) DrawActivity
	 * @param mode mode to show
	 */
	
	public ActionMenu(DrawActivity activity, int mode) {
		// The bubble container passed here is the same one onButtonClick uses to show the next
		// stage's menu.
		super(activity, activity.getBubbles());
		this.activity = activity;
		this.mode = mode;
		stage = 0;
		
		// buildButtons reads mode and stage, so both must be assigned before this call.
		buildButtons();
	}

	/**
	 * Constructs a mode-specific menu. 
	 * @param activity a (parent) DrawActivity
	 * @param mode mode to show
	 * @param stage stage to show
	 */
	
	public ActionMenu(DrawActivity activity, int mode, int stage) {
		super(activity, activity.getBubbles());
		this.activity = activity;
		this.mode = mode;
		this.stage = stage;
		
		buildButtons();
	}

	/**
	 * Constructs a mode-specific menu. 
	 * @param activity a (parent) DrawActivity
	 * @param mode mode to show
	 * @param candidates a set of alternatives
	 */
	
	public ActionMenu(DrawActivity activity, int mode, CandidateGenerator candidates) {
		super(activity, activity.getBubbles());
		this.activity = activity;
		this.mode = mode;
		// Starts directly at stage 3, the template-geometry step with accept, previous and next
		// buttons.
		stage = 3;
		
		buildButtons();
	}
	
	/**
	 * Adds the buttons for the current mode and stage, and highlights the one to press.
	 */
	
	private void buildButtons() {
		// main menu

		if (stage == 0) {
			// Eighteen buttons are added below, so six columns give three rows of six.
			setMaxColumns(6);
			addButtonWithHelp(1, R.drawable.actions_generic_accept, "Save the diagram.");
			addButtonWithHelp(2, R.drawable.actions_generic_reject, "Close without saving.");
			addButtonWithHelp(5, R.drawable.actions_main_undo, "Undo last change.");
			addButtonWithHelp(6, R.drawable.actions_main_redo, "Cancel last undo.");
			addButtonWithHelp(7, R.drawable.actions_main_zoom_fit, "Show whole diagram onscreen.");
			addButtonWithHelp(11, R.drawable.actions_main_edit, "Edit the current atom.");
			addButtonWithHelp(12, R.drawable.actions_main_sel_side, "Select alternate side of current atom or bond.");
			addButtonWithHelp(3, R.drawable.actions_main_sel_all, "Select all atoms.");
			addButtonWithHelp(4, R.drawable.actions_main_delete, "Delete selected atoms and bonds.");
			addButtonWithHelp(8, R.drawable.actions_main_cut, "Copy selection to clipboard, and remove.");
			addButtonWithHelp(9, R.drawable.actions_main_copy, "Copy selection to clipboard.");
			addButtonWithHelp(10, R.drawable.actions_main_paste, "Paste clipboard contents.");
			addButtonResource(13, R.drawable.actions_main_atom, "Open the Atom submenu.", true);
			addButtonResource(14, R.drawable.actions_main_bond, "Open the Bond submenu.", true);
			addButtonResource(15, R.drawable.actions_main_select, "Open the Selection submenu.", true);
			addButtonResource(16, R.drawable.actions_main_move, "Open the Move submenu.", true);
			addButtonResource(17, R.drawable.actions_main_template, "Open the Template submenu.", true);
			addButtonResource(18, R.drawable.actions_main_interop, "Open the Interoperability submenu.", true);
			
			// Highlights the submenu that leads toward the mode's goal: Atom (13) for mode 5, Bond
			// (14) for modes 3 and 4, Template (17) for modes 1 and 2.
			if (mode == 5) {
				startAnimation(13);
			} else if (mode == 3 || mode == 4) {
				startAnimation(14);
			} else if (mode == 1 || mode == 2) {
				startAnimation(17);
			}

		// template selection

		} else if (mode == 1 || mode == 2) {
			if (stage == 1) {
				// Holds the id of the first template button; 0 means none found yet, which no real
				// id can equal because ids are n+1, at least 1.
				int current = 0;

				for (int n = 0; n < Store.instance.getEntryCount(); n++) {
					int kind = Store.instance.getKind(n);

					// Only entries of kind 3 or 4 become buttons, with id n+1; for entry kinds [1,
					// 3, 4] the buttons get ids 2 and 3 and id 2 is highlighted.
					if (kind == 3 || kind == 4) {
						addButtonItem(n+1, TemplateActions.renderThumbnail(Store.instance.loadTable(n), iconSize), Store.instance.getEntryTitle(n));

						if (current == 0) {
							current = n+1;
						}
					}
				}

				// If no entry has kind 3 or 4, current stays 0 and startAnimation(0) is called.
				startAnimation(current);

			} else if (stage == 2) {
				// ring templates

				RenderParams prm = RenderParams.createDefault();
				// Ring thumbnails are drawn at 12 pixels per unit times the display scale.
				prm.pixelsPerUnit = PaintUtils.scale * 12;

				RenderOptions opt = new RenderOptions();

				// ringSizes and aromaticFlags are parallel arrays, so index i gives one ring's
				// size and its aromatic flag.
				for (int i = 0; i < SketchMenu.ringSizes.length; i++) {
					int s = SketchMenu.ringSizes[i];
					boolean a = SketchMenu.aromaticFlags[i];
					Bitmap b = LabelRenderer.renderToBitmap(SketchMenu.buildRingTemplate(s, a, 0), prm, opt, iconSize, iconSize);
					// Ids follow the buttons already in the grid, so on an empty grid the rings
					// get ids 1, 2, 3 and so on, in array order.
					int idx = getButtonCount() + 1;
					addButtonItem(idx, b, "Attach ring to structure.", false);

					// Mode 1 highlights the six-membered non-aromatic ring and mode 2 the
					// five-membered aromatic ring.
					if (mode == 1 && s == 6 && !a) {
						startAnimation(idx);
					} else if (mode == 2 && s == 5 && a) {
						startAnimation(idx);
					}
				}

			} else if (stage >= 3) {
				addButtonWithHelp(1, R.drawable.actions_generic_accept, "Accept the template geometry.");
				addButtonWithHelp(2, R.drawable.actions_template_prev, "Previous template geometry.");
				addButtonWithHelp(3, R.drawable.actions_template_next, "Next template geometry.");
				
				// Mode 1 highlights Accept at once; mode 2 highlights Next at stage 3, which
				// onButtonClick turns into onTemplateNext, and Accept at stage 4.
				if (mode == 1) {
					startAnimation(1);
				} else if (mode == 2) {
					if (stage == 3) {
						startAnimation(3);
					} else {
						startAnimation(1);
					}
				} else {
					return;
				}
			}

		// element selection

		} else if (mode == 5) {
			// Mode 5 shows this element menu at every stage above 0 and highlights N (id 4).
			setMaxColumns(6);
			
			addTextButton(3,  "C",  "Change subject atoms to C.");
			addTextButton(4,  "N",  "Change subject atoms to N.");
			addTextButton(5,  "O",  "Change subject atoms to O.");
			addTextButton(6,  "P",  "Change subject atoms to P.");
			addTextButton(7,  "S",  "Change subject atoms to S.");
			addTextButton(12, "H",  "Change subject atoms to H.");
			addTextButton(8,  "F",  "Change subject atoms to F.");
			addTextButton(9,  "Cl", "Change subject atoms to Cl.");
			addTextButton(10, "Br", "Change subject atoms to Br.");
			addTextButton(11, "I",  "Change subject atoms to I.");

			addButtonWithHelp(1, R.drawable.actions_atom_plus, "Increase the atom charge.");
			addButtonWithHelp(2, R.drawable.actions_atom_minus, "Decrease the atom charge.");
			
			addButtonResource(13, R.drawable.actions_atom_abbrev, "Open list of common labels.", true);
			addButtonResource(14, R.drawable.actions_atom_sblock, "Open list of s-block elements.", true);
			addButtonResource(15, R.drawable.actions_atom_pblock, "Open list of p-block elements.", true);
			addButtonResource(16, R.drawable.actions_atom_dblock, "Open list of d-block elements.", true);
			addButtonResource(17, R.drawable.actions_atom_fblock, "Open list of f-block elements.", true);
			addButtonResource(18, R.drawable.actions_atom_noble, "Open list of noble elements.", true);
			
			if (mode == 5) {
				startAnimation(4);
			}

		// bond geometry menus

		} else if (mode == 3 || mode == 4) {
			// The bond menu has twenty buttons, four rows of five; mode 3 highlights single (2)
			// and mode 4 highlights double (3).
			setMaxColumns(5);
			
			addButtonWithHelp(2, R.drawable.actions_bond_one, "Create or set bonds to single.");
			addButtonWithHelp(3, R.drawable.actions_bond_two, "Create or set bonds to double.");
			addButtonWithHelp(4, R.drawable.actions_bond_three, "Create or set bonds to triple.");
			addButtonWithHelp(5, R.drawable.actions_bond_four, "Create or set bonds to quadruple.");
			addButtonWithHelp(1, R.drawable.actions_bond_zero, "Create or set bonds to zero-order.");

			addButtonWithHelp(6, R.drawable.actions_bond_up, "Create or set bonds to inclined.");
			addButtonWithHelp(7, R.drawable.actions_bond_down, "Create or set bonds to declined.");
			addButtonWithHelp(8, R.drawable.actions_bond_squig, "Create or set bonds to unknown stereochemistry.");

			addButtonWithHelp(19, R.drawable.actions_bond_add_two, "Add two new bonds to the subject atom.");
			addButtonWithHelp(20, R.drawable.actions_bond_insert, "Insert a methylene into the subject bond.");

			addButtonWithHelp(9, R.drawable.actions_bond_linear, "Apply linear geometry.");
			addButtonWithHelp(10, R.drawable.actions_bond_trigonal, "Apply trigonal geometry.");
			addButtonWithHelp(11, R.drawable.actions_bond_tetra1, "Apply tetrahedral geometry #1.");
			addButtonWithHelp(12, R.drawable.actions_bond_tetra2, "Apply tetrahedral geometry #2.");
			addButtonWithHelp(18, R.drawable.actions_bond_switch, "Cycle through likely bond geometries.");
			addButtonWithHelp(13, R.drawable.actions_bond_sq_plan, "Apply square planar geometry.");
			addButtonWithHelp(14, R.drawable.actions_bond_octa1, "Apply octahedral geometry #1.");
			addButtonWithHelp(15, R.drawable.actions_bond_octa2, "Apply octahedral geometry #2.");

			addButtonWithHelp(16, R.drawable.actions_bond_connect, "Connect selected atoms, by proximity.");
			addButtonWithHelp(17, R.drawable.actions_bond_disconnect, "Disconnect selected atoms.");

			
			if (mode == 3) {
				startAnimation(2);
			} else if (mode == 4) {
				startAnimation(3);
			}
		}
	}
	
	/**
	 * Callback performs button selection.
	 * @param id a button item selected
	 */
	
	@Override
	public final void onButtonClick(int id) {
		// The cast needs the activity's sketcher to be a Sketcher; any other type throws
		// ClassCastException.
		BubbleContainer bubbles = activity.getBubbles();
		Sketcher sketcher = (Sketcher) activity.getSketcher();
		
		// Only the highlighted button's id is accepted; any other press shows this tooltip and
		// leaves the menu as it is.
		if (id != getPendingId()) {
			bubbles.showTooltip("Press the green-highlighted button.", true);
			return;

		} else if (mode == 5 && stage == 1) {
			// Mode and stage pairs that end a step hand control to the sketcher and do not open
			// another menu here.
			sketcher.onAtomTapped();

		} else if (mode == 3 && stage == 1) {
			sketcher.onBondChosen();

		} else if (mode == 4 && stage == 1) {
			sketcher.onBondChosen();

		} else if (mode == 1 && stage == 2) {
			sketcher.onRingChosen();

		} else if (mode == 2 && stage == 2) {
			sketcher.onRingChosen();

		} else if (mode == 1 && stage == 3) {
			sketcher.onTemplateAccepted();

		} else if (mode == 2 && stage == 3) {
			sketcher.onTemplateNext();

		} else if (mode == 2 && stage == 4) {
			sketcher.onTemplateAccepted();
			
		} else {
			// Every other pair advances in the same mode, e.g. mode 3 at stage 0 pressing Bond
			// (14) opens the bond menu at stage 1.
			bubbles.showBubble(new ActionMenu(activity, mode, stage + 1));
			return;
		}
	}
}
