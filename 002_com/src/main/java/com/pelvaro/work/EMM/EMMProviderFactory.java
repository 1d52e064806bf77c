/*
 * Picks the EMMProvider implementation: the AndroidWork provider when Android Work applies,
 * otherwise the default provider, each taken from its getInstance. The deprecated getEMMType works
 * the flag out itself through EMMUtil.isAWEnabled, while getEmmProvider takes it from a caller
 * that already knows it.
 */
package com.pelvaro.work.EMM;

import android.content.Context;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.log.Logger;

public class EMMProviderFactory {

    private static Logger m_logger = Logger.getLogger(EMMProviderFactory.class);

    /**
     * Use {@link #getEmmProvider(boolean)}
     * */
    @Deprecated
    public static synchronized EMMProvider getEMMType(Context context) {
        // Needs both device support (managed profiles or device owner) and the server-side flag;
        // see EMMUtil.isAWEnabled.
        boolean isAwEnabled = EMMUtil.isAWEnabled(context);
        if (isAwEnabled) {
            m_logger.d("Returning AndroidWork Provider instance");
            return AndroidWorkProvider.getInstance();
        } else {
            m_logger.d("Returning Default Provider instance");
            return DefaultProvider.getInstance();
        }
    }
    /**
     * Unlike getEMMType this is not synchronized and reads no Context; it only logs and returns
     * the chosen instance.
     */
    public static EMMProvider getEmmProvider(boolean isAwEnabled) {
        EMMProvider emmProvider;
        if (isAwEnabled) {
            m_logger.i("getEmmProvider: Returning AndroidWork Provider instance");
            emmProvider = AndroidWorkProvider.getInstance();
        } else {
            m_logger.i("getEmmProvider: Returning Default Provider instance");
            emmProvider = DefaultProvider.getInstance();
        }
        return emmProvider;
    }
}
