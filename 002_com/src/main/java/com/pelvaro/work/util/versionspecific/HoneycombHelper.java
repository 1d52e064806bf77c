package com.pelvaro.work.util.versionspecific;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

/**
 * Papers over methods introduced on newer APIs, so code that references these after checking the run-time API version
 * can still be compiled by earlier versions of the SDK.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombHelper {

    /**
     * Content changed listener interface for the search view.
     *
     */
    public interface SearchViewQueryTextChangeCallback {

        /**
         * Called when the search view text is modified.
         * @param newText the new text
         */
        void onQueryTextChanged(String newText);
    }

    /**
     * Specifies whether the download is recognized by the {@link android.media.MediaScanner} system.
     * @see android.app.DownloadManager.Request#allowScanningByMediaScanner()
     *
     * @param request
     *            the request
     */
    public static void allowScanningByMediaScanner(DownloadManager.Request request) {
        request.allowScanningByMediaScanner();
    }

    /**
     * Sets whether and when a notification is shown for this download.
     *
     * @param request
     *            the request
     * @param flag
     *            the flag
     * @see android.app.DownloadManager.Request#setNotificationVisibility(int)
     */
    public static void setNotificationVisibility(DownloadManager.Request request, int flag) {
        // The flag goes through unchanged and should be one of the DownloadManager.Request
        // VISIBILITY_ constants.
        request.setNotificationVisibility(flag);
    }

    /**
     * Returns the per-app heap limit in megabytes that applies when the app requests a large heap.
     */
    public static int getLargeMemoryClass(ActivityManager mgr) {
        return mgr.getLargeMemoryClass();
    }

    /**
     * Checks whether encryption is enabled or not
     *
     * @return if encryption is enabled returns true else false.
     */
    public static final boolean isEncryptionEnabled(Context context) {
        DevicePolicyManager mDPM = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only ENCRYPTION_STATUS_ACTIVE counts as encrypted. Inactive, activating and unsupported
        // all give false.
        int encryptionstatus = mDPM.getStorageEncryptionStatus();
        boolean encrypted = false;
        // checks if the status is ACTIVE
        if (encryptionstatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
            encrypted = true;
        }
        return encrypted;
    }
}
