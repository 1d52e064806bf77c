/*
 * Stand-in for the Azure sign-in library (MSAL), which Maven Central does not serve and which needs
 * an Azure app registration. A plain local sign-in: see PublicClientApplication.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
