/*
 * Validates certificate chains with the platform's default trust managers, built fresh from the
 * default trust store on each call. Server chains they reject are handed to the user through the
 * callback's ImportAlertCB, and the checking thread waits on mTrustPromptLock. One of two dialog
 * listeners later sets the answer flags under that lock and wakes the thread. The accepted leaf is
 * remembered in mLastTrustedServerCert, so a later check of the same leaf returns without a
 * prompt. Client checks and getAcceptedIssuers use only the default managers.
 */
package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.Context;
import android.content.DialogInterface;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
 * CustomTrustManager defers to the system trust managers. If a server chain is not
 * trusted by the system, the user is asked whether to trust the server's leaf
 * certificate, and the call blocks until the user answers.
 */
public class CustomTrustManager implements X509TrustManager {
    private static final String ENTITY_NAME = "TrustManager";

    /**
     * Leaf waiting for the user's answer; the positive listener copies it into
     * mLastTrustedServerCert.
     */
    private X509Certificate mPromptServerCert;
    private X509Certificate mLastTrustedServerCert;
    private final Object mTrustPromptLock = new Object();
    /**
     * Written under mTrustPromptLock by the server check and the listeners: mTrustPromptAnswered
     * ends the wait, and mCertTrusted carries the answer.
     */
    private boolean mCertTrusted = false;
    private boolean mTrustPromptAnswered = false;
    private Context mContext;
    private IImportOperationCB mCallback;

    public CustomTrustManager(Context context, IImportOperationCB callback) {
        if (context == null || callback == null) {
            throw new IllegalArgumentException(
                    "Unexpected null args passed to CustomTrustManager");
        }
        mContext = context;
        mCallback = callback;
    }

    /**
     * No prompt on this path; it throws if no default managers can be built or none accepts the
     * chain.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "unexpected CustomTrustManager.checkClientTrusted call.");

        TrustManager[] systemManagers = getSystemTrustManagers();
        if (systemManagers == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "null systemtrustmanagers");
            throw new CertificateException(
                    "could not get the trustmanagers required to validate cert");
        }

        if (!isCertTrusted(systemManagers, chain, authType, false)) {
            throw new CertificateException();
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // The last certificate the user trusted is cached so the user is not
        // prompted for it again.
        if (chain == null || chain.length == 0) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Unexpected null/empty chain");
            throw new CertificateException("null or empty server certificate chain");
        } else if (chain[0].equals(mLastTrustedServerCert)) {
            return;
        }

        TrustManager[] systemManagers = getSystemTrustManagers();

        // A null manager array, from a factory failure, goes straight to the prompt rather than
        // failing the check.
        if (systemManagers != null && isCertTrusted(systemManagers, chain, authType, true)) {
            return;
        }

        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "Server certificate not trusted by system trust manager.");

        mPromptServerCert = chain[0]; // Client only cares about leaf cert
        // Both flags are reset before the alert is shown, so an answer left from an earlier prompt
        // cannot release this wait.
        synchronized (mTrustPromptLock) {
            mTrustPromptAnswered = false;
            mCertTrusted = false;
        }
        mCallback.ImportAlertCB(mContext.getString(2131427603),
                positiveResponseHandler, negativeResponseHandler);

        // Wait for the UI thread to determine whether we trust this server cert.
        while (true) {
            try {
                synchronized (mTrustPromptLock) {
                    while (!mTrustPromptAnswered) {
                        mTrustPromptLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                        "Wait for on user to trust cert has been interrupted",
                        e);
                // Restoring the interrupt flag lets callers further up still see the interruption.
                Thread.currentThread().interrupt();
                throw new CertificateException(
                        "Certificate trust prompt interrupted.");
            }
            if (!mCertTrusted) {
                throw new CertificateException(
                        "Certificate trust prompt not accepted.");
            }
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    "User trusted the server certificate.");
            break;
        }
    }

    private DialogInterface.OnClickListener positiveResponseHandler = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            synchronized (mTrustPromptLock) {
                // Cache this certificate in case we have to examine it more than once
                mLastTrustedServerCert = mPromptServerCert;
                mCertTrusted = true;
                mTrustPromptAnswered = true;
                mTrustPromptLock.notifyAll();
            }
        }
    };

    private DialogInterface.OnClickListener negativeResponseHandler = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            synchronized (mTrustPromptLock) {
                mCertTrusted = false;
                mTrustPromptAnswered = true;
                mTrustPromptLock.notifyAll();
            }
        }
    };

    /**
     * Joins the issuers of every X509 default manager; it returns an empty array when the managers
     * cannot be built.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> acceptedIssuers = new ArrayList<X509Certificate>();

        TrustManager[] systemManagers = getSystemTrustManagers();
        if (systemManagers == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "no trust managers returned, returning empty list");
            return acceptedIssuers.toArray(new X509Certificate[] {});
        }

        for (TrustManager manager : systemManagers) {
            if (manager instanceof X509TrustManager) {
                acceptedIssuers.addAll(Arrays.asList(((X509TrustManager) manager)
                        .getAcceptedIssuers()));
            }
        }

        return acceptedIssuers.toArray(new X509Certificate[] {});
    }

    /**
     * Initialising with a null KeyStore loads the platform default trust store. Either failure
     * returns null, which checkClientTrusted turns into an exception, checkServerTrusted into a
     * prompt, and getAcceptedIssuers into an empty array.
     */
    private TrustManager[] getSystemTrustManagers() {
        TrustManagerFactory trustFactory;
        try {
            trustFactory = TrustManagerFactory.getInstance("X509");
            trustFactory.init((KeyStore) null);
        } catch (NoSuchAlgorithmException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    "No X509 provider on system.", e);
            return null;
        } catch (KeyStoreException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    "Failed to initialize trust factory.", e);
            return null;
        }

        return trustFactory.getTrustManagers();
    }

    // Returns true as soon as one of the given X509 trust managers accepts
    // the chain, false if none does.
    private boolean isCertTrusted(TrustManager[] tm,
            X509Certificate[] chain, String authType, boolean server) {
        for (TrustManager m : tm) {
            if (m instanceof X509TrustManager) {
                try {
                    if (server) {
                        ((X509TrustManager) m).checkServerTrusted(chain,
                                authType);
                    } else {
                        ((X509TrustManager) m).checkClientTrusted(chain,
                                authType);
                    }
                } catch (CertificateException e) {
                    // A rejection by one manager is not final; the next X509 manager is tried.
                    continue;
                }
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Certificate chain trusted by the system trust manager.");
                return true;
            }
        }
        return false;
    }
}
