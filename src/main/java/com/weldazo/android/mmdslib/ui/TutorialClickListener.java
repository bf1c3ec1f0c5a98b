/*
 * Reopens the tutorial. It clears the stored finishedTutorial preference and writes it with the
 * synchronous commit, then starts DrawActivity from the about dialog's context with the Sketcher
 * class name under the sketcher extra.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.weldazo.android.mmdslib.AppState;
import com.weldazo.android.mmdslib.ui.sketch.DrawActivity;
import com.weldazo.android.mmdslib.ui.sketch.Sketcher;

final class TutorialClickListener implements View.OnClickListener {
    private AboutDialog dialog;

    TutorialClickListener(AboutDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View view) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("finishedTutorial", false);
        editor.commit();
        Intent startTutorial = new Intent(dialog.getContext(), DrawActivity.class);
        startTutorial.putExtra("sketcher", Sketcher.class.getName());
        dialog.getContext().startActivity(startTutorial);
    }
}
