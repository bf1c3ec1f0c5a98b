/*
 * Click listener that opens its fixed URL with an ACTION_VIEW intent, parsing it at each click and
 * starting it from the about dialog's context.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class LinkClickListener implements View.OnClickListener {
    private AboutDialog dialog;
    private final String url;

    LinkClickListener(AboutDialog dialog, String url) {
        this.dialog = dialog;
        this.url = url;
    }

    public void onClick(View view) {
        Uri link = Uri.parse(url);
        dialog.getContext().startActivity(new Intent(Intent.ACTION_VIEW, link));
    }
}
