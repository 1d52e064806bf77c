/*
 * Signs the user in to Azure AD to register the device. onCreate starts an MSALClientTask for the
 * profile row. When that task succeeds, it hands back the single-account client; the current
 * account then loads asynchronously while an interactive token request starts at once. A returned
 * token goes to AADTokenValidateTokenTask with the same row id. Validation results and the earlier
 * errors all end in one shared AADDeviceRegisterDialogue, flagged true for success or false for
 * failure. Any cancellation finishes the activity.
 */
package com.pelvaro.work.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.enrollment.results.MSALResult;
import com.pelvaro.work.enrollment.tasks.AADTokenValidateTokenTask;
import com.pelvaro.work.enrollment.tasks.MSALClientTask;
import com.pelvaro.work.enrollment.tasks.MSALClientTaskSupport;
import com.pelvaro.work.log.Logger;
import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.claims.ClaimsRequest;
import com.microsoft.identity.client.exception.MsalException;

import java.util.Arrays;
import java.util.Locale;

public class MSALActivity extends UICallbackActivity {

    private static final Logger logger = Logger.getLogger(MSALActivity.class);
    /* Azure AD v2 Configs */
    private ISingleAccountPublicClientApplication singleAccountApp;
    /**
     * Filled when the current account loads and replaced by the account of a successful token
     * result; it can still be null when validation reports back, hence the null checks there.
     */
    private IAccount account;
    private MSALClientTaskSupport msalClientTaskSupport;
    /**
     * Row id read from the launching intent, 0 when the intent or extra is absent; both tasks
     * receive it as a string.
     */
    private int profileRowId;
    private static final String SCOPE = "user.read";
    /**
     * One dialogue instance serves both outcomes; the tag it is shown under is what onCreate looks
     * for after recreation.
     */
    private AADDeviceRegisterDialogue dialogue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.d("OnCreate()");
        Intent intent = getIntent();
        if (intent != null) {
            profileRowId = intent.getIntExtra("profileRowId", 0);
        }
        msalClientTaskSupport = new MSALClientTaskSupport();
        dialogue = new AADDeviceRegisterDialogue();
        // A recreated screen whose outcome dialogue was restored has registered already.
        if (getSupportFragmentManager().findFragmentByTag("AAD device registration dialogue") == null) {
            invokeMSALClientTask(MSALActivity.this, MSALActivity.this, msalClientTaskSupport);
        }

    }

    public void invokeMSALClientTask(IUIActivityCallback uiActivityCallback, Context context, MSALClientTaskSupport msalClientTaskSupport) {
        MSALClientTask task = new MSALClientTask(uiActivityCallback, context, msalClientTaskSupport, new MSALClientTask.MSALTaskCallbacks() {
            @Override
            public void onSuccess(ISingleAccountPublicClientApplication application) {
                logger.d("MSALClientTask - On Success: received the mSingleAccountApp object");
                // registerUser does not wait for getCurrentAccountAsync, so account may be set
                // later by either the account callback or the token callback.
                loadAccount(application);
                registerUser();
            }

            @Override
            public void onFailure(MSALResult result) {
                logger.e("Exception occurred while getting the Single Account app", result.getException());
                displayError(result.getException());
            }

            @Override
            public void onCancelled() {
                logger.d("Cancelled the MSAL activity");
                onCancel();
            }
        });
        // The client task gets the row id as its only parameter, for example "0" when the extra
        // was missing.
        String[] params = {String.valueOf(profileRowId)};
        task.execute(params);
    }

    private void loadAccount(ISingleAccountPublicClientApplication singleAccountApp) {
        this.singleAccountApp = singleAccountApp;
        singleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(IAccount activeAccount) {
                account = activeAccount;
            }

            @Override
            public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
                if (priorAccount != null && currentAccount != null) {
                    logger.d(String.format(Locale.ENGLISH, "User has changed the account: priorAccount: %s, current account: %s", priorAccount.getUsername(), currentAccount.getUsername()));
                }

            }

            @Override
            public void onError(MsalException exception) {
                displayError(exception);
            }
        });
    }

    public void registerUser() {
        // Asks for the token interactively from this activity, with the scopes from getScopes and
        // a claims request marking the deviceid claim of the access token as essential; the
        // outcome arrives in getAuthInteractiveCallback.
        AcquireTokenParameters parameters = new AcquireTokenParameters.Builder()
                .startAuthorizationFromActivity(MSALActivity.this)
                .withScopes(Arrays.asList(getScopes()))
                .withClaims(ClaimsRequest.getClaimsRequestFromJsonString("{\"access_token\":{\"deviceid\":{\"essential\":true}}}"))
                .withCallback(getAuthInteractiveCallback())
                .build();
        singleAccountApp.acquireToken(parameters);
    }

    private String[] getScopes() {
        // Lower-cases SCOPE and splits it on spaces, so "user.read" yields the one-element array
        // [user.read].
        return SCOPE.toLowerCase().split(" ");
    }

    /**
     * Callback used in for AcquireToken calls.
     */
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {

            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                logger.d("getAuthInteractiveCallback onSuccess");
                account = authenticationResult.getAccount();
                String aadAccessToken = authenticationResult.getAccessToken();
                // An empty token only changes the log line; it is still passed on to validation.
                if (aadAccessToken.length() != 0) {
                    logger.i("Successfully received the AAD access token for the user " + account.getUsername());
                } else {
                    logger.i("Received empty token " + account.getUsername());
                }
                validateToken(aadAccessToken);
            }

            @Override
            public void onError(MsalException exception) {
                logger.e("Failed to get the AAD access token : " + exception.toString());
                displayError(exception);
            }

            @Override
            public void onCancel() {
                logger.d("User cancelled login.");
                // The qualified call reaches the activity's own onCancel, which finishes it,
                // instead of recursing into this callback method.
                MSALActivity.this.onCancel();
            }
        };
    }


    private void displayError(final Exception exception) {
        logger.e("error: " + exception.getMessage());
        // The exception is only logged; every error path ends in the failure dialogue.
        failed();
    }

    public void validateToken(String aadAccessToken) {
        AADTokenValidateTokenTask task = new AADTokenValidateTokenTask(MSALActivity.this, MSALActivity.this, msalClientTaskSupport, new AADTokenValidateTokenTask.Callback() {
            @Override
            public void onSuccess() {
                if(account != null) {
                    logger.d("Token validation is succeeded for the user" + account.getUsername());
                }
                success();
            }

            @Override
            public void onFailure() {
                if(account != null) {
                    logger.e("Token validation is failed for the user" + account.getUsername());
                } else {
                    logger.e("Token validation is failed");
                }
                failed();
            }

            @Override
            public void onCancelled() {
                onCancel();
            }
        });
        // Validation receives the row id first and the access token second.
        String[] params = {String.valueOf(profileRowId), aadAccessToken};
        task.execute(params);
    }

    void success() {
        // Setting the flag before show selects the success outcome the dialogue presents.
        dialogue.setFlag(true);
        dialogue.show(getSupportFragmentManager(),"AAD device registration dialogue");
    }

    void failed() {
        dialogue.setFlag(false);
        dialogue.show(getSupportFragmentManager(),"AAD device registration dialogue");
    }

    private void onCancel() {
        // Finishing ends the flow with no dialogue, for any of the cancellation callbacks.
        finish();
    }
}
