package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.DialogInterface;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;

import java.util.Map;

/**
 * What a URI operation (profile or certificate import, connection create or connect) reports to, and
 * asks of, the one who started it: progress, the end with its result, a question to the user, and the
 * VPN service's listeners it needs.
 */
public interface IImportOperationCB
{
    void ImportStartCB(String message);

    void ImportEndCB(boolean success, String message, Map<String, ?> resultData);

    void ImportAlertCB(String message, DialogInterface.OnClickListener positiveResponseHandler,
                       DialogInterface.OnClickListener negativeResponseHandler);

    void LaunchActivityOrService(Intent intent, boolean isService);

    boolean RegisterCertificateListener(ICertificateListener listener);

    void UnregisterCertificateListener(ICertificateListener listener);

    boolean RegisterPromptHandler(IPromptHandler handler);
}
