/*
 * Returns the MDM-backed key manager when AG client certificates are enabled, or when workspace is
 * enabled on an MDM-enrolled device; otherwise it returns the KeyChain manager, which prompts the
 * user.
 */
package com.pelvaro.work.certificatehandling.keymanager;

import android.content.Context;

import com.pelvaro.work.common.WorkUtils;

public class KeyManagerFactory
{
    /**
     * Return an instance of a specific X509CtxKeyManager object.
     */
    public static X509CtxKeyManager getKeyManager(Context context)
    {
        return (WorkUtils.isAGClientCertEnabled(context) || (WorkUtils.isWorkspaceEnabled(context) && WorkUtils
                .isMDMEnrolled(context))) ? new X509MDMKeyManager(
                                                                         context) : new X509KeyChainKeyManager(context);
    }
}
