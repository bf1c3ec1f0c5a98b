package com.weldazo.android.mmdslib.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.weldazo.android.mmdslib.AppState;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout.Palette;
import com.weldazo.android.molprime.R;

/**
 * About dialog listing the products, with links to their product pages.
 */
public final class AboutDialog extends Dialog {
    /**
     * The four product arrays are parallel: entry i in each belongs to the same product, so they
     * must keep the same order and length.
     */
    private final String[] productNames = {
            "MolPrime", "Lab Solvents", "ChemSpider Mobile", "TB Mobile"
    };

    private final int[] productIcons = {
            R.drawable.appicon_molprime, R.drawable.appicon_labsolvents,
            R.drawable.appicon_chemspider, R.drawable.appicon_tbmobile
    };

    private final String[] productUrls = {
            "http://vendor.example/products.html#molprime",
            "http://vendor.example/products.html#labsolvents",
            "http://vendor.example/products.html#chemspider",
            "http://vendor.example/products.html#tbmobile"
    };

    private final String[] productDescriptions = {
            "A simple interface for drawing and sharing chemical structures.",
            "A directory of common solvents, with physical properties and health, safety and environmental ratings.",
            "Search the ChemSpider database by text or structure. Free access to more than 28 million compounds, provided by the Royal Society of Chemistry.",
            "Peruse a collection of structures known to have activity against tuberculosis."
    };

    private String sponsorName = null, sponsorLink = null;

    private int sponsorLogoRes = 0;

    private LinearLayout contentLayout;

    /**
     * Product this dialog is about. All others are listed in otherProductsRow.
     */
    private int selectedIndex = 0;

    /**
     * Text shown beside the selected product's icon.
     */
    private String title;

    public AboutDialog(Context context, int productListingRes, String title) {
        super(context);
        // A null title falls back to the selected product's description.
        if (title == null) title = productDescriptions[selectedIndex];
        this.title = title;

        // Palette.background passes through PaintUtils.opaqueColor, which flips its alpha byte
        // with an XOR.
        getWindow().setBackgroundDrawable(new ColorDrawable(PaintUtils.opaqueColor(Palette.background)));
        // Window features must be requested before content is set, so this call has to precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScrollView scrollView = new ScrollView(context);
        setContentView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(20, 0, 20, 20);
        scrollView.addView(contentLayout);
    }

    @Override
    protected void onStart() {
        final LinearLayout layout = contentLayout;
        // onStart runs on every showing, so the rows of an earlier showing are removed first.
        layout.removeAllViews();

        RowListView productRow = new RowListView(getContext());
        productRow.addTitle(productNames[selectedIndex]);
        productRow.addLabelValue("Version:", AppState.getVersionName());
        productRow.addLabelValue("Copyright:", "2012-2013 Example Software, Inc.\nAll rights reserved.");
        productRow.addSpacer(PaintUtils.scaled(10));
        // The icon bitmap is decoded from resources again on every showing.
        productRow.addIconText(BitmapFactory.decodeResource(getContext().getResources(), productIcons[selectedIndex]), title);
        productRow.addSpacer(PaintUtils.scaled(10));
        // A null caption makes the button show the URL itself.
        Button homeButton = createLinkButton("http://vendor.example", null);
        Button tutorialButton = new Button(getContext());
        tutorialButton.setText("Sketcher Tutorial");
        tutorialButton.setOnClickListener(new TutorialClickListener(this));
        productRow.addHorizontalViews(null, new View[]{homeButton, tutorialButton}, 0);
        // The sponsor section appears when either the name or the link is non-blank.
        if (GeometryUtil.notBlank(sponsorName) || GeometryUtil.notBlank(sponsorLink)) {
            productRow.addTitle("Sponsor");
            int logoWidth = PaintUtils.scaled(350);
            Bitmap scaledLogo = null;
            Bitmap logo = null;
            if (logo.getWidth() > logoWidth) {
                // The height keeps the aspect ratio: a 700x200 logo at width 350 becomes 350x100.
                scaledLogo = Bitmap.createScaledBitmap(logo, logoWidth, logoWidth * logo.getHeight() / logo.getWidth(), true);
            }
            // A name with a scaled logo becomes an icon row, a name alone becomes a label with the
            // link as its value, and a scaled logo alone becomes an image row.
            if (GeometryUtil.notBlank(sponsorName) && scaledLogo != null) {
                productRow.addIconText(scaledLogo, sponsorName);
            }
            else if (GeometryUtil.notBlank(sponsorName)) {
                productRow.addLabelValue(sponsorName, sponsorLink);
            }
            else if (scaledLogo != null) {
                ImageView logoImageView = new ImageView(getContext());
                logoImageView.setImageBitmap(scaledLogo);
                productRow.addViewRow(null, logoImageView, 0);
            }
            // The link button is added independently of the name and logo choice above.
            if (GeometryUtil.notBlank(sponsorLink)) {
                productRow.addSpacer(PaintUtils.scaled(10));
                Button linkButton = createLinkButton(sponsorLink, null);
                productRow.addViewRow(null, linkButton, 0);
            }
        }
        layout.addView(productRow);

        // Second row for the products other than the selected one; productRow is passed to its
        // constructor.
        RowListView otherProductsRow = new RowListView(getContext(), productRow);
        // productIcons.length bounds the loop, so every other product array needs at least that
        // many entries.
        for (int i = 0; i < productIcons.length; i++) {
            if (i == selectedIndex) continue;
            otherProductsRow.addTitle(productNames[i]);
            Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), productIcons[i]);
            otherProductsRow.addIconText(icon, productDescriptions[i]);
            // The caption is the product name plus "product page" instead of the raw URL.
            Button productButton = createLinkButton(productUrls[i], productNames[i] + " product page");
            otherProductsRow.addViewRow(null, productButton, 1);
        }
        layout.addView(otherProductsRow);
    }

    /**
     * Each button gets its own LinkClickListener holding the URL, so a click opens that URL from
     * this dialog's context.
     */
    private Button createLinkButton(String url, String caption) {
        Button linkButton = new Button(getContext());
        linkButton.setText(caption == null ? url : caption);
        linkButton.setOnClickListener(new LinkClickListener(this, url));
        return linkButton;
    }
}
