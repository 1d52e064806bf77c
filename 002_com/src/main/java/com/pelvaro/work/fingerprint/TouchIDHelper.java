/*
 * Decides whether fingerprint sign-in can be offered, and converts the server's fingerprint
 * setting between its string and int forms. canDisplayTouchID first checks the OS release. It then
 * relies on isFingerprintAuthFlow, which combines the stored server flag, the EntropySecretVault
 * state, the offline-auth mode, the shared attempt limit in TouchIdController and
 * isFingerPrintAuthSupported. TouchIdController also calls isFingerPrintAuthSupported before it
 * starts listening. Attempt resets go through this class, so the Marshmallow-only controller is
 * touched only on Marshmallow or later.
 */
package com.pelvaro.work.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.security.EntropySecretVault;
import com.tellelin.Util;

public class TouchIDHelper
{

    private static final Logger logger = Logger.getLogger(TouchIDHelper.class.getSimpleName());
    /**
     * Integer encoding of the server's fingerprint flag. mapTouchIdServeFlag produces it from the
     * string form and isTouchIdServeFlagEnabled reads it back.
     */
    private static final int TOUCHID_SERVE_FLAG_ENABLED = 1;
    private static final int TOUCHID_SERVE_FLAG_DISABLED = 0;

    /**
     * Checks for supported and enabled Touch Id feature.
     *
     * @param doOfflineAuth
     * @return true if Touch Id can be offered
     */
    public static boolean canDisplayTouchID(Context context, final boolean doOfflineAuth)
    {
        // The && short-circuits, so below Marshmallow the flags, the vault and TouchIdController
        // are never consulted.
        return (Util.ATLEAST_MARSHMALLOW) && isFingerprintAuthFlow(context, doOfflineAuth);
    }

    @TargetApi(Build.VERSION_CODES.M)
    static boolean isFingerPrintAuthSupported(Context context)throws SecurityException
    {
        // Each check below returns false at the first unmet requirement, in this order: OS
        // release, fingerprint system feature, fingerprint service, detected hardware, then at
        // least one enrolled finger.
        if (!Util.ATLEAST_MARSHMALLOW)
        {
            logger.i("Current OS version does not support fingerprints");
            return false;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
        {
            logger.e("No fingerprint hardware found");
            return false;
        }
        FingerprintManager fingerprintManager = getFingerprintManager(context);
        if (fingerprintManager == null)
        {
            logger.w("Fingerprint manager not found");
            return false;
        }
        if (!fingerprintManager.isHardwareDetected())
        {
            logger.w("Device does not support fingerprints");
            return false;
        }
        logger.i("Device has touch id hardware support");
        try
        {
            //Fails with a SecurityException when the fingerprint permission is missing.
            boolean hasEnrolledFingerprints = fingerprintManager.hasEnrolledFingerprints();
            logger.i("hasEnrolledFingerprints: " + hasEnrolledFingerprints);
            return hasEnrolledFingerprints;
        }
        catch (SecurityException e)
        {
            logger.i("Device should have at least 1 fingerprint registered");
            return false;
        }
    }

    private static FingerprintManager getFingerprintManager(Context context)
    {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    private static boolean isFingerprintAuthFlow(Context context, boolean doOfflineAuth) throws SecurityException
    {
        // All flags are read up front, so the log line shows every one of them even when the &&
        // chain below stops early.
        boolean isTouchIdServerEnabled = SiteHelper.isTouchIdAuthEnabled(context);
        boolean isVaultOpen = EntropySecretVault.isOpen();
        boolean isUserPreferenceEnabled = isTouchIdServerEnabled;
        boolean isMaxAtteptsReached = TouchIdController.isMaxLimitReached();

        logger.i("TouchId verifying flags :: isOfflineAuth :" + doOfflineAuth + " , isVaultOpen :" + isVaultOpen + " , touchIdServerFlag : " + isTouchIdServerEnabled + " , isMaxAtteptsReached : " + isMaxAtteptsReached);

        // Every term must hold. isFingerPrintAuthSupported runs only once the server flag and the
        // vault check have passed. doOfflineAuth must equal DO_OFFLINE_AUTH, so a caller passing
        // the other mode always gets false.
        return isUserPreferenceEnabled && isVaultOpen && isFingerPrintAuthSupported(context) && (doOfflineAuth == AuthControllerPresenterImpl.DO_OFFLINE_AUTH) && isTouchIdServerEnabled && !isMaxAtteptsReached;
    }


    public static int mapTouchIdServeFlag(String serveFlag)
    {
        // The match ignores case: "TRUE" or "true" gives 1, and any other text such as "yes" or ""
        // gives 0. A null argument throws NullPointerException.
        return serveFlag.equalsIgnoreCase("true") ? TOUCHID_SERVE_FLAG_ENABLED : TOUCHID_SERVE_FLAG_DISABLED;
    }

    public static void resetFingerPrintAttempts()
    {
        // TouchIdController extends an API 23 callback class, so the release check keeps that
        // class from being loaded on older devices.
        if(Util.ATLEAST_MARSHMALLOW) TouchIdController.resetFingerPrintAttempts();
    }

    //Following method reads Touch Id server enable flag.
    public static boolean isTouchIdServeFlagEnabled(int fingerprintFlag)
    {
        // Only 1 counts as enabled; 0 and any other value give false.
        return (fingerprintFlag == TOUCHID_SERVE_FLAG_ENABLED) ? true : false;
    }
}
