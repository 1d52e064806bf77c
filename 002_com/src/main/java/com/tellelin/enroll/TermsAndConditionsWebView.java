/*
 * Renders every page of the PDF in the intent's data into its own screen-wide bitmap and stacks
 * the bitmaps in a scroll view, with a fixed button row beneath. Each button tap hands its answer
 * and the BaseURL and User extras to a new TermsAndConditionsResponseThread, and this activity is
 * that thread's listener. The activity finishes only in onResponseSent, so a failed send leaves it
 * open for another tap. On an accept, the intent's extras decide which provisioning call resumes.
 */
package com.tellelin.enroll;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.pelvaro.work.authmanager.ProvisionClientImpl;
import com.pelvaro.work.common.discover.multimode.utils.ProvisionInfo;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.android.listener.TAndCAcceptanceResponseListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the server's terms and conditions (the PDF in the intent's data) with Accept and Decline.
 * The answer goes to the server (TermsAndConditionsResponseThread); once it is taken, an accept
 * records the acceptance and carries on with the provisioning the terms interrupted (multi-mode
 * or legacy), and a decline goes back to first-time use.
 */
public class TermsAndConditionsWebView extends Activity implements TAndCAcceptanceResponseListener {
    private static final Logger logger = Logger.getLogger("TermsAndConditionsWebView");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The column stays empty when the intent has no data or the PDF cannot be read, and then
        // only the buttons show.
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        pages.setBackgroundColor(Color.WHITE);
        renderPages(getIntent().getData(), pages);

        Button accept = new Button(this);
        accept.setText(R.string.terms_accept);
        // Each tap starts its own send thread.
        accept.setOnClickListener(v -> answer(true));
        Button decline = new Button(this);
        decline.setText(R.string.terms_decline);
        decline.setOnClickListener(v -> answer(false));
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(decline);
        buttons.addView(accept);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(pages);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the scroll view all the height the button row leaves,
        // so the buttons stay on screen below a long document.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(buttons);
        setContentView(root);
    }

    private void renderPages(Uri pdf, LinearLayout pages) {
        if (pdf == null) {
            return;
        }
        // try-with-resources closes the renderer before the descriptor. Any failure, such as a
        // missing file or a damaged PDF, is only logged, and the pages already added stay.
        try (ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(pdf, "r");
             PdfRenderer renderer = new PdfRenderer(fd)) {
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Scales each page to the screen width, keeping its aspect ratio: a 612x792
                    // page on a 1080-pixel screen gives 1080*792/612 = 1397 after integer
                    // division. The max(1, ...) calls keep a zero page width from dividing by zero
                    // and keep the height from reaching 0, which createBitmap rejects.
                    int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // A new ARGB bitmap is transparent, so it is painted white before the page is
                    // drawn onto it.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView view = new ImageView(this);
                    view.setImageBitmap(bitmap);
                    pages.addView(view);
                }
            }
        } catch (Exception e) {
            logger.e("cannot show the terms " + pdf, e);
        }
    }

    private void answer(boolean accepted) {
        new TermsAndConditionsResponseThread(accepted, this,
                getIntent().getStringExtra("BaseURL"), getIntent().getStringExtra("User")).execute();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponseSent(boolean accept, String clientID) {
        // The decline path stores no acceptance status before it starts re-enrollment.
        if (!accept) {
            EnrollClient.startReEnrollment(this);
            finish();
            return;
        }
        // The acceptance is stored before provisioning resumes, so the provisioning calls below
        // run with it already set.
        EnrollUtil.setTANDCAcceptanceStatus(true, this);
        Intent in = getIntent();
        ProvisionClientImpl provisionClient = new ProvisionClientImpl();
        if (in.getBooleanExtra("isMultiModeProvisioningTerms", false)) {
            ProvisionInfo provisionInfo = in.getParcelableExtra("multiModeProvisionInfo");
            provisionClient.provisionMultiMode(this, provisionInfo);
        } else {
            // If the extra is present, it must be a HashMap of strings for this unchecked cast. A
            // missing map or bundle is replaced by an empty one, so provisionLegacy never receives
            // null.
            Map<String, String> map = (HashMap<String, String>) in.getSerializableExtra("silentEnrollmentMap");
            Bundle configBundle = in.getBundleExtra("Bundle");
            provisionClient.provisionLegacy(this, map != null ? map : new HashMap<String, String>(),
                    configBundle != null ? configBundle : new Bundle());
        }
        finish();
    }

    @Override
    public void onResponseFailed(boolean accept) {
        logger.w("the answer to the terms could not be sent; the user may try again");
        // The accept flag is not used here; the same toast shows for both answers.
        Toast.makeText(this, R.string.network_access_error, Toast.LENGTH_LONG).show();
    }
}
