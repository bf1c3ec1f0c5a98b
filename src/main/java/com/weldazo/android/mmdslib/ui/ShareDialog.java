/*
 * Dialog that uploads a molecule to a sync service and then lets the user open the resulting share
 * page. The constructor lays out a molecule preview, the service host, an explanation, and Upload
 * and View buttons, with View disabled. UploadClickListener sends the request with this dialog as
 * the ResponseCallback. onSuccess builds shareUrl from the service host and the returned
 * identifier and swaps which button is enabled, while onError restores both buttons.
 */
package com.weldazo.android.mmdslib.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

import com.weldazo.android.mmdslib.io.SyncServiceClient;
import com.weldazo.android.mmdslib.io.ResponseCallback;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout.Palette;
import com.weldazo.android.mmdslib.layout2.Molecule;

/**
 * A dialog for sharing the content by posting it to a molecule pile.
 */
public final class ShareDialog extends Dialog implements ResponseCallback {
    /**
     * Package-visible so the click listeners in this package can reach it; molecule, uploader and
     * shareUrl are package-visible for the same reason.
     */
    Button uploadButton;

    private Button viewButton;

    Molecule molecule;

    SyncServiceClient uploader;

    /**
     * Stays null until a response arrives; ViewClickListener does nothing while it is null.
     */
    String shareUrl = null;

    public ShareDialog(Context context, Molecule molecule) {
        super(context);

        this.molecule = molecule;
        uploader = new SyncServiceClient();

        setTitle("Share on Web");

        getWindow().setBackgroundDrawable(new ColorDrawable(PaintUtils.opaqueColor(Palette.background)));

        ScrollView scrollView = new ScrollView(getContext());
        setContentView(scrollView);

        LinearLayout dialogLayout = new LinearLayout(getContext());
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(20, 0, 20, 20);
        scrollView.addView(dialogLayout);

        RowListView moleculeRow = new RowListView(getContext());
        // With a null molecule the preview row is left empty.
        if (this.molecule != null) {
            moleculeRow.addGraphic(this.molecule);
        }
        dialogLayout.addView(moleculeRow);

        RowListView configurationRow = new RowListView(getContext(), moleculeRow);
        configurationRow.addLabelValue("Host:", uploader.getBaseUrl());
        configurationRow.addLabelValue(null, "Uploading your content will generate a publicly accessible URL which can be browsed, shared, tweeted, downloaded " +
                "in multiple formats, or converted into graphics.");

        uploadButton = new Button(getContext());
        uploadButton.setText("Upload");
        uploadButton.setOnClickListener(new UploadClickListener(this));

        viewButton = new Button(getContext());
        viewButton.setText("View");
        // View starts disabled and is enabled only after a response that contains an identifier.
        viewButton.setEnabled(false);
        viewButton.setOnClickListener(new ViewClickListener(this));

        configurationRow.addViews(null, new View[]{uploadButton, viewButton});

        dialogLayout.addView(configurationRow);
    }

    @Override
    public void onError(Exception error) {
        // Re-enables Upload so the user can retry, and keeps View disabled.
        uploadButton.setEnabled(true);
        viewButton.setEnabled(false);
        GeometryUtil.logError("Connection error", error);
        AlertUtil.showMessage(getContext(), "Connection error: " + error.getMessage());
    }

    @Override
    public void onSuccess(JSONObject response) {
        URL url = null;
        try {
            url = new URL(uploader.getBaseUrl());
        }
        catch (MalformedURLException error) {
        }
        String port = url.getPort() >= 0 && url.getPort() != 80 ? ":" + url.getPort() : "";
        shareUrl = "http://" + url.getHost() + port + '/' + "share?";
        // a missing key yields null so that the checks below can detect it
        String moleculeId = response.optString("moleculeID", null);
        String datasheetId = response.optString("datasheetID", null);
        // A molecule identifier takes precedence over a datasheet identifier; with moleculeID 42
        // the URL ends in share?mol=42.
        if (moleculeId != null) {
            shareUrl += "mol=" + moleculeId;
        }
        else if (datasheetId != null) {
            shareUrl += "ds=" + datasheetId;
        }
        else {
            // Without either identifier, both buttons return to their initial state.
            AlertUtil.showMessage(getContext(), "Service did not return an identifier.");
            uploadButton.setEnabled(true);
            viewButton.setEnabled(false);
            return;
        }
        uploadButton.setEnabled(false);
        viewButton.setEnabled(true);
    }

}
