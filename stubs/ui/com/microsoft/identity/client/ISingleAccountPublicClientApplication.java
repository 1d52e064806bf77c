/*
 * Stand-in for the Azure sign-in library (MSAL), which Maven Central does not serve and which needs
 * an Azure app registration. A plain local sign-in: see PublicClientApplication.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface ISingleAccountPublicClientApplication {

    interface CurrentAccountCallback {
        void onAccountLoaded(IAccount activeAccount);

        void onAccountChanged(IAccount priorAccount, IAccount currentAccount);

        void onError(MsalException exception);
    }

    void getCurrentAccountAsync(CurrentAccountCallback callback);

    void acquireToken(AcquireTokenParameters parameters);
}
