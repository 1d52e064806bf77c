/*
 * Finds a terms and conditions file and opens it in TermsAndConditionsWebView. get asks EnrollUtil
 * for an end-user terms policy, falls back to general terms, and wraps the file with a base URL in
 * RequiredTermsAndConditions, or else returns EmptyTermsAndConditions.INSTANCE. Both start methods
 * build the viewing intent through getIntent and add their own extras. They then either start the
 * activity directly or, when the app may not start activities from the background, post a
 * notification that holds the intent.
 */
package com.pelvaro.work.authmanager.terms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.common.discover.multimode.utils.ProvisionInfo;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.enroll.EnrollUtil;
import com.tellelin.enroll.TermsAndConditionsWebView;
import com.tellelin.gui.NPNotification;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TermsAndConditionsPolicyFinder {
    private final static Logger LOGGER = Logger.getLogger(TermsAndConditionsPolicyFinder.class);

    public void startTermsAndConditionsMultiMode(Context context,
                                                 RequiredTermsAndConditions termsAndConditions,
                                                 ProvisionInfo provisionInfo, Bundle extra) {

        Intent intent = getIntent(context, termsAndConditions,extra);
        // Adds the multi-mode marker and the ProvisionInfo on top of the common extras from
        // getIntent.
        intent.putExtra("isMultiModeProvisioningTerms", true);
        intent.putExtra("multiModeProvisionInfo", provisionInfo);
        if (Util.ANDROID_Q) {
            // The three tests mirror the platform exemptions to background activity starts: being
            // in the foreground, being device owner, or holding overlay permission. When none of
            // them applies, the user opens the screen from a notification instead.
            if (!Util.isAppOnForeground(context) && !EMMUtil.isDeviceOwner(context) &&
                    !Settings.canDrawOverlays(context)) {
                LOGGER.d("Android Q and app is on background , showing the notification");
                LOGGER.d("Showing notification on Android Q");
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
                // replaces its extras with this call's, so the latest terms data wins.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NPNotification.backgroundActivitystartNotification(contentIntent, 55, context.getString(R.string.Accepttermsandconditions));
            } else {
                LOGGER.d("Starting activity");
                context.startActivity(intent);
            }
        } else {
            LOGGER.d("Starting activity");
            context.startActivity(intent);
        }
    }

    public void startTermsAndConditionsTraditional(Context context,
                                                   RequiredTermsAndConditions termsAndConditions,
                                                   Map<String, String> silentEnrollmentMap,
                                                   Bundle extra) {
        Intent intent = getIntent(context, termsAndConditions,extra);
        // Copied into a HashMap because putExtra takes a Serializable, not a Map; a null map adds
        // no extra.
        if (silentEnrollmentMap != null) {
            intent.putExtra("silentEnrollmentMap",
                    new HashMap<String, String>(silentEnrollmentMap));
        }
        if (Util.ANDROID_Q) {
            if (!Util.isAppOnForeground(context) && !EMMUtil.isDeviceOwner(context) &&
                    !Settings.canDrawOverlays(context)) {
                LOGGER.d("Android Q and app is on background , showing the notification");
                LOGGER.d("Showing notification on Android Q");
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NPNotification.backgroundActivitystartNotification(contentIntent, 55, context.getString(R.string.Accepttermsandconditions));
            } else {
                LOGGER.d("Starting activity");
                context.startActivity(intent);
            }
        } else {
            LOGGER.d("Starting activity");
            context.startActivity(intent);
        }
    }

    private Intent getIntent(Context context,
                             RequiredTermsAndConditions termsAndConditions, Bundle extra) {
        final File file = new File(termsAndConditions.getAbsolutePath());
        final Intent intent;
        // On Nougat and later, a content URI from the FileProvider authority with a read grant
        // stands in for a raw file URI. setFlags replaces any flags, leaving only the grant.
        if (Util.ATLEAST_NOUGAT) {
            intent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(context, "com.tellelin.fileprovider", file));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        }
        // setClass makes the intent explicit, so the ACTION_VIEW data goes to
        // TermsAndConditionsWebView rather than to a viewer chosen by the system.
        intent.setClass(context, TermsAndConditionsWebView.class);
        String baseURL = termsAndConditions.getBaseUrl();
        intent.putExtra("condition", true);
        intent.putExtra("BaseURL", baseURL);
        intent.putExtra("User", termsAndConditions.getUser());
        intent.putExtra("BookPath", termsAndConditions.getPath());
        intent.putExtra("SP", 0);

        // extra must not be null. Only the idpConfiguration parcelable is copied, rewrapped in a
        // new Bundle under the key Bundle; the other entries of extra are not forwarded.
        if (extra.containsKey("idpConfiguration")) {
            Bundle idpConfigurationBundle = new Bundle();
            idpConfigurationBundle.putParcelable("idpConfiguration", extra.getParcelable("idpConfiguration"));
            LOGGER.d("adding IDP Configuration to pass to T&C flow... ");
            intent.putExtra("Bundle", idpConfigurationBundle);
        }

        return intent;
    }

    public TermsAndConditions get(Context context, String host, int port,
                                  boolean useSsl, String deploymentPath, String user)
            throws Exception {
        File file = EnrollUtil.getEndUserTermsPolicy(context, host, port, useSsl,
                deploymentPath, user);
        // End-user terms for this user take priority; general deployment terms, fetched without
        // the user, are the fallback.
        if (file == null) {
            file = EnrollUtil.getTermsAndConditions(context, host, port, useSsl,
                    deploymentPath);
        }
        if (file != null) {
            StringBuilder protocol = new StringBuilder().append("http");
            if (useSsl)
                protocol.append("s");
            protocol.append("://").append(host).append(":").append(port).append(
                    "/").append(deploymentPath);
            return new RequiredTermsAndConditions(protocol.toString(), user,
                    file.getAbsolutePath(), file.getPath());
        }
        return EmptyTermsAndConditions.INSTANCE;
    }
}
