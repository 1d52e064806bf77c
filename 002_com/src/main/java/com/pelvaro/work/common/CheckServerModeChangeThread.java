package com.pelvaro.work.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.communication.Pwd;

/**
 * Thread to attempt to grab a new server mode from the XMS url
 *
 */
public class CheckServerModeChangeThread extends Thread {

    private static final Logger m_logger = Logger.getLogger(CheckServerModeChangeThread.class);
    private String mAddress;
    private Context mContext;
    private CheckServerModeChangeThreadCallback mCallback;

    /**
     * Called exactly once per run, on this background thread. The argument is null when no
     * enrollment should start.
     */
    public interface CheckServerModeChangeThreadCallback {
        //called with the mam account add Intent if mam enrollment should be started, null if not
        public void onDone(Intent mamEnrollmentIntent);
    }

    /**
     *
     * @param context the context
     * @param xmsUrl the xms url to check the latest server mode from
     * @param callback the callback to retrieve the mam enrollment intent from
     */
    public CheckServerModeChangeThread(Context context, String xmsUrl, CheckServerModeChangeThreadCallback callback) {
        mContext = context;
        mAddress = xmsUrl;
        mCallback = callback;
    }

    /**
     * Load in ZDM attributes from XMS server and report the mam enrollment intent to the callback
     */
    @Override
    public void run() {
        Intent mamEnrollmentIntent = null;
        try {
            //attempt server mode update, if the server mode changes and no mam account is configured, then start mam enrollment
            if (TellelinHelper.loadZDMAttributesFromXMS(mContext, mAddress)) {
                //mam enrollment is finally launched if curl is present
                if (!TextUtils.isEmpty(WorkUtils.getAppCURL(mContext)) && !MAMHelper.isAnyMAMAccountConfigured(mContext)) {
                    // Stored credentials are read only when an enrollment intent is actually going
                    // to be built.
                    String user = GenericSecretVault.getStringValue(mContext, "username");
                    String pwd = Pwd.getPassword();
                    mamEnrollmentIntent = MAMHelper.getMAMAccountAddIntent(mContext, WorkUtils.getAppCURL(mContext), user, pwd);
                }
            }
        } catch (Exception e) {
            // Every exception, including failures in the enrollment lookup, is swallowed, and the
            // callback gets null.
            m_logger.e("Exception during loadZDMAttributesFromXMS()", e);
        } finally {
            // The finally block guarantees the callback. An exception thrown by onDone itself ends
            // this thread.
            mCallback.onDone(mamEnrollmentIntent);
        }
    }
}
