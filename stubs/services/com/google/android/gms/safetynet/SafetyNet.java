/*
 * Stand-in for Play services SafetyNet (com.google.android.gms.safetynet), whose attestation needs
 * the Play services app and Google's attestation server, which a host here does not have. It
 * answers as a device that is not attested: see SafetyNetClient.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
