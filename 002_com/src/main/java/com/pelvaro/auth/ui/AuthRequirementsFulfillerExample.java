package com.pelvaro.auth.ui;

import android.net.http.SslError;
import android.webkit.WebView;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirements;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsUtils;
import com.pelvaro.auth.impl.TraceTimer;
import com.pelvaro.auth.impl.Utils;

import java.security.cert.X509Certificate;

/**
 * Implements the generic-forms credential fulfillment logic and the web view fulfillment logic.
 */
public class AuthRequirementsFulfillerExample implements AuthRequirementsFulfiller {
    // -----------------------------------------------------------------------------------------------------------------------------------------------
    // MEMBERS
    // -----------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * The fulfillment parameters.
     */
    protected AuthRequirementsFulfillerParams m_params;

    /**
     * The manager for the auth dialog procedure.
     */
    protected AuthDialogManager m_authDialogManager;
    /**
     * The web view fulfillment exec. Null if the application does not want to show web views.
     */
    protected AuthWebViewManager m_authWebView;


    // -----------------------------------------------------------------------------------------------------------------------------------------------
    // METHODS
    // -----------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Creates a new auth requirements fulfiller impl
     *
     * @param params           The AuthRequirementsFulfillerParams that specify the context and configuration for this fulfiller .
     * @param authDialogManager           The AuthDialogManager  dialog exec.
     * @param webViewManager The AuthWebViewManager  exec. Can be null if the application does not want to support web views.
     */
    public AuthRequirementsFulfillerExample(AuthRequirementsFulfillerParams params, AuthDialogManager authDialogManager, AuthWebViewManager webViewManager) {
        if (params == null) {
            throw new IllegalArgumentException("params");
        }
        if (authDialogManager == null) {
            throw new IllegalArgumentException("AuthDialogManager");
        }
        m_params = params;
        m_authDialogManager = authDialogManager;
        m_authWebView = webViewManager;
    }

    /**
     * Fulfills the requirements, either from the auto-filled credentials or by prompting the user once.
     *
     * @param reqs The requirements to fulfill.
     * @return The credentials that fulfill the requirements.
     */
    public CredentialMap fulfillAuthRequirements(AuthRequirements reqs) throws AuthManException {
        TraceTimer timer = new TraceTimer("AuthRequirementsFulfillerExample.fulfillAuthRequirements");
        GenericFormsRequirement[] allFulfillerRequirements = reqs.getRequirements();
        String cancelButtonTitle = reqs.getCancelButtonText();
        CredentialMap result = null;

        try {
            // Find out if the parameters supplied by the caller are enough to post the form back to the server, don't show UI if so
            CredentialMap filledInTemplateData = getAutoFilledCredentials(allFulfillerRequirements);
            if (!GenericFormsUtils.doesUserNeedToSeeRequirements(allFulfillerRequirements)
                    && GenericFormsUtils.areAutoPostCredentialsReadyToPost(allFulfillerRequirements, filledInTemplateData)) {

                // Submit with the first button, using its id as its value
                GenericFormsRequirement firstButton = GenericFormsUtils.getFirstButton(allFulfillerRequirements);
                if (firstButton != null) {
                    filledInTemplateData.setSingleValue(firstButton.credential.id, firstButton.credential.id);
                }
                result = filledInTemplateData;
            } else {
                // At least one requirement needs to be shown to the user, so raise the dialog.
                GenericFormsUtils.setRequirementsWithReadOnlyValues(allFulfillerRequirements, filledInTemplateData);

                throwIfUIMayNotBeShown();

                // Show the UI
                AuthDialogManager.AuthDialogResponse promptResponse = m_authDialogManager.showDialog(
                        new AuthDialogManager.AuthDialogParams(allFulfillerRequirements, cancelButtonTitle));
                throwOnErrorResponse(promptResponse);

                result = promptResponse.getCredentialMap();
            }
            // If anything throws above it will get rethrown as AuthManException by the catch block.
        } catch (AuthManException amEx) {
            throw amEx;
        } catch (Throwable ex) {
            throw AuthManException.systemError(ex, "fulfillAuthRequirements caught unexpected exception: "
                    + ex.getClass().getCanonicalName() + " : " + ex.getMessage());
        } finally {
            timer.endTimer();
        }
        return result;
    }

    /**
     * Throws an AuthManException for every response type other than a user submit. Does nothing if the user submitted.
     *
     * @param promptResult The response from the AuthDialogManager.
     */
    private void throwOnErrorResponse(AuthDialogManager.AuthDialogResponse promptResult) throws AuthManException {
        switch (promptResult.getResponseType()) {
            case USER_SUBMIT: {
                // This is the non-error case that has the values for the callback.
                break;
            }
            case USER_CANCEL: {
                throw AuthManException.cancelledByUser("The AuthDialogManager indicated explicit user cancellation");
            }
            case TIMEOUT_OCCURRED: {
                throw AuthManException.cancelledByUser("The AuthDialogManager indicated the maximum credential show time was exceeded .");
            }
            case APPLICATION_ERROR_OCCURRED: {
                throw AuthManException.systemError(promptResult.getError(), "The AuthDialogManager indicated an internal error.");
            }
            case DIALOG_CREATION_FAILED: {
                throw AuthManException.systemError(promptResult.getError(), "The AuthDialogManager could not build the UI from the requirements.");
            }
            case DIALOG_CALLBACK_EXCEPTION: {
                throw AuthManException.systemError(promptResult.getError(), "The AuthDialogManager indicated an internal in the runtime display logic.");
            }
            case COULD_NOT_CREATE_ACTIVITY: {
                throw AuthManException.systemError(promptResult.getError(), "The AuthDialogManager indicated the dialog activity could not be raised.");
            }
            default: {
                // Should never happen as long as client dialog provider works
                throw AuthManException.systemError("The AuthDialogManager returned an unknown enum: %s", promptResult.getResponseType().name());
            }
        }
    }

    public void onlineAuthStarting() {
    }

    public void onlineAuthSucceeded(String appMgmtBasePath, String nativeOtpResponse) {
    }

    public void onlineAuthFailed(AuthManException error) {
    }

    public void onlineAuthFinished() {
        if (m_authDialogManager != null) {
            m_authDialogManager.dispose();
        }
    }

    protected CredentialMap getAutoFilledCredentials(GenericFormsRequirement[] requirements) {
        CredentialMap filledInTemplateData = new CredentialMap();

        // Auto-fill is not implemented, so the returned map stays empty.
        GenericFormsRequirement userRequirement = GenericFormsUtils.getFirstUserNameRequirement(requirements);
        if (userRequirement != null) {
            if (userRequirement.m_AutoFulfill) {

            }
        }

        GenericFormsRequirement passwordRequirement = GenericFormsUtils.getFirstPasswordRequirement(requirements);
        if (passwordRequirement != null) {
            if (passwordRequirement.m_AutoFulfill) {

            }
        }
        return filledInTemplateData;
    }

    /**
     * Does nothing, no password is kept by this class.
     */
    public void erasePassword() {
    }

    /**
     * Uses the web view manager to authenticate against the given URL.
     *
     * @param startUrlString   Starting URL to authenticate against.
     * @param postData         URL encoded single line form data value to post to the startUrlString.
     * @param cancelButtonText Cancel button text.
     * @return The auth data returned by the web view on success.
     */
    public String fulfillWebViewRequirement(String startUrlString, String postData, String cancelButtonText) throws AuthManException {
        if (m_authWebView != null) {
            AMUrl startUrl = new AMUrl(startUrlString);
            Utils.amLog("authenticateUsingWebView starts for URL %s", startUrl.toDebugString());

            // Untrusted server certificates are rejected.
            AuthWebViewManager.WebViewSslFailureCallback sslFailureCallback = new AuthWebViewManager.WebViewSslFailureCallback() {
                @Override
                public boolean onReceivedSslError(WebView view, SslError error, X509Certificate cert) {
                    return false;
                }
            };

            AuthWebViewManager.WebViewResponse response = m_authWebView.authenticate(sslFailureCallback, startUrl, postData,
                    cancelButtonText);
            if ((response != null) && (response.result != null)) {
                Utils.amLog("authenticateUsingWebView got result %s", response.result);
                AuthManException failure;
                switch (response.result) {
                    case SUCCESS: {
                        if (response.authData != null) {
                            return response.authData;
                        }
                        failure = AuthManException.systemError("The returned WebViewCredentialResult had a null authData value.");
                        break;
                    }
                    case CANCELLED: {
                        failure = AuthManException.cancelledByUser("The WebViewCredentialResult indicated the user explicitly cancelled.");
                        break;
                    }
                    case HTTP_REQUEST_FAILURE: {
                        failure = AuthManException.protocolError("The WebViewResponseType indicated an HTTP request failure.");
                        break;
                    }
                    case SSL_TRUST_FAILURE: {
                        failure = AuthManException.cancelledByUser("The WebViewResponseType indicated SSL trust to a server failed.");
                        break;
                    }
                    case CLIENT_CERTIFICATE_REQUESTED: {
                        failure = AuthManException.primaryAuthError(PrimaryAuthException.ErrorCode.Other);
                        break;
                    }
                    case APPLICATION_ERROR_OCCURRED: {
                        Exception error = response.exception;
                        failure = AuthManException.systemError(error, "fulfillWebViewRequirement  caught unexpected exception: "
                                + error.getClass().getCanonicalName() + " : " + error.getMessage());
                        break;
                    }
                    case JAVA_SCRIPT_CLOSED_WINDOW: {
                        failure = AuthManException.protocolError("The WebViewResponseType indicated the web view tried to close.");
                        break;
                    }
                    case TIMEOUT_OCCURRED: {
                        failure = AuthManException.cancelledByUser("The WebViewResponseType indicated the maximum authentication time was exceeded.");
                        break;
                    }
                    default: {
                        Utils.amLog("authenticateUsingWebView was given unhandled result code!");
                        failure = AuthManException.systemError("Unhandled WebViewCredentialResultValue enum: " + response.result);
                        break;
                    }
                }
                failure.addInfo("WebViewCredentialResult error code was %s", response.result);
                failure.addInfo("During webview authentication to '%s' with postData(%s)", startUrl.toDebugString(), (postData != null));
                throw failure;
            } else {
                throw AuthManException.systemError("The GenericFormsWebViewCredential returned null or had a null result code.");
            }
        } else {
            throw AuthManException.systemError("The WebViewRequirementFulfiller is null so Web View credentials are not supported.");
        }
    }

    protected void throwIfUIMayNotBeShown() throws AuthManException {
        if (!m_params.getAllowUI()) {
            throw AuthManException.interactionNotAllowed();
        }
    }
}
