package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.weldazo.android.mmdslib.io.MolfileWriter;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.layout.LabelRenderer;
import com.weldazo.android.mmdslib.layout.RenderParams;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stores files in the public 'Downloads' or 'Pictures' folder and attaches
 * them to an email message.
 */
public final class ShareHelper {

    private Context context;
    private Intent intent;
    private ArrayList attachments = new ArrayList();

    public ShareHelper(Context context) {
        this.context = context;
        // ACTION_SEND_MULTIPLE lets EXTRA_STREAM carry a list of attachment URIs.
        intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    }

    /**
     * Sends out an email via installed user mail agent, optionally with
     * attachments.
     */
    public void send() {
        // The stream extra is added only when at least one attachment was saved.
        if (attachments.size() > 0) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        }
        // The chooser lets the user pick which installed app sends the message.
        context.startActivity(Intent.createChooser(intent, "Send mail..."));
    }

    /** Sets a human-readable subject line of the message. */
    public void setSubject(String subject) {
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    /**
     * Saves the specified molecule to a text file and attaches the file to the
     * message.
     */
    public void attachTextFile(String fileName, Molecule molecule) {
        // The file goes into the public Downloads folder under the given name; FileWriter replaces
        // an existing file of that name.
        File attachment = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + "/" + fileName);
        try {
            FileWriter fw = new FileWriter(attachment);
            GeometryUtil.writeMolecule(fw, molecule);
        } catch (IOException e) {
            GeometryUtil.logError("Attachment failed", e);
            // On a write error the file is not attached and the message is sent without it; the
            // error is only logged.
            return;
        }
        // Attachments are sent in the order they were added.
        attachments.add(Uri.fromFile(attachment));
    }

    /**
     * Saves the specified molecule to a PNG image and attaches the file to the
     * message.
     */
    public void attachImage(String fileName, Molecule molecule, RenderParams state) {
        int[] size = LabelRenderer.getSize(molecule, state, null);
        // The bitmap is rendered at the size LabelRenderer reports for this molecule and state.
        Bitmap image = LabelRenderer.renderToBitmap(molecule, state, null, size[0], size[1]);
        File attachment = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + "/" + fileName);
        try {
            FileOutputStream imageOut = new FileOutputStream(attachment);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
            imageOut.close();
        } catch (IOException e) {
            GeometryUtil.logError("Attachment failed", e);
            return;
        }
        attachments.add(Uri.fromFile(attachment));
    }

    /**
     * Saves the specified molecule with the given title to a file and attaches
     * the file to the message.
     */
    public void attachDocument(String fileName, Molecule molecule, String title) {
        File attachment = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + "/" + fileName);
        MolfileWriter writer;
        try {
            FileWriter fw = new FileWriter(attachment);
            writer = new MolfileWriter(fw, molecule);
            writer.setHeader(title);
            writer.write();
            fw.close();
        } catch (IOException e) {
            GeometryUtil.logError("Attachment failed", e);
            return;
        }
        attachments.add(Uri.fromFile(attachment));
    }

    /** Sets up the plain text body of the message. */
    public void setBody(String text) {
        // The MIME type is set only here, so an intent without a body carries no type.
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_TEXT, text);
    }
}
