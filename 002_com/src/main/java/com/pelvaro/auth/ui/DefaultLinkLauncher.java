/*
 * Opens mailto, http and https links from an activity through a system chooser, and ignores any
 * other scheme with a warning. The scheme is checked on a trimmed, lower-cased copy, but the
 * untrimmed original is what gets parsed and launched. Before launching, it logs and returns if no
 * installed app can handle the view intent.
 */
package com.pelvaro.auth.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;

import com.pelvaro.auth.impl.Utils;

public class DefaultLinkLauncher implements LinkLauncher {

    @Override
    public void launchUrl(final Activity activity, final String urlString) throws Exception {
        Utils.amWarn("DefaultLinkLauncher called with URL '%s'", urlString);

        String normalizedUrlString = urlString.trim().toLowerCase();

        if (normalizedUrlString.startsWith("mailto:") == false && normalizedUrlString.startsWith("http://") == false
                && normalizedUrlString.startsWith("https://") == false) {
            Utils.amWarn("The URL string given is not a well formed mailto or HTTP(S) url: '%s'", urlString);
            return;
        }

        String shareMessage = urlString;
        Intent intent = null;

        // Using MailTo class to parse mailto: url parameters
        MailTo parsedUrl = null;
        try {
            parsedUrl = MailTo.parse(urlString);
        } catch(ParseException e) {
            // Not a mailto: URL, the default intent is used below
        }

        if (parsedUrl != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            // For a mailto link the chooser title becomes the first entry of the To list, so
            // "mailto:one,two" gives "one"; other links keep the whole URL as the title.
            shareMessage = (parsedUrl.getTo() != null) ? parsedUrl.getTo().split(",")[0] : "";
        }
        else {  // default intent 
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        }

        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Utils.amWarn("There were no registered packages to manage the URL!");
            return;
        }
        
        activity.startActivity(Intent.createChooser(intent, shareMessage));
    }

}
