/*
 * Opens the share page URL, stored by ShareDialog after a successful upload, in a viewing
 * activity, and does nothing while it is null.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class ViewClickListener implements View.OnClickListener {
    private ShareDialog dialog;

    ViewClickListener(ShareDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View view) {
        if (dialog.shareUrl != null) {
            Uri url = Uri.parse(dialog.shareUrl);
            dialog.getContext().startActivity(new Intent(Intent.ACTION_VIEW, url));
        }
    }
}
