/*
 * Starts an upload: disables the Upload button, then sends the molecule's string form as molNative
 * to pile.uploadMolecule asynchronously, with the dialog receiving the response.
 */
package com.weldazo.android.mmdslib.ui;

import android.view.View;

import org.json.JSONObject;

final class UploadClickListener implements View.OnClickListener {
    private ShareDialog dialog;

    UploadClickListener(ShareDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View view) {
        // Disabled first so that a second tap cannot start another request.
        dialog.uploadButton.setEnabled(false);
        try {
            JSONObject inputs = new JSONObject();
            if (dialog.molecule != null) {
                inputs.put("molNative", dialog.molecule.toString());
                dialog.uploader.requestAsync("pile.uploadMolecule", inputs, dialog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
