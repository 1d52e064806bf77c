/*
 * Defines the blocking contract for showing an authentication form. Callers pass requirements and
 * optional cancel text in AuthDialogParams and get back an AuthDialogResponse whose type tells how
 * the dialog ended. Responses can only be built through the static factories. A success carries
 * USER_SUBMIT with the submitted CredentialMap and no error, while a failure carries its type, no
 * map and an optional exception.
 */
package com.pelvaro.auth.ui;

import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

public interface AuthDialogManager {

    /**
     * Encapsulates the parameters to showDialog().
     */
    class AuthDialogParams {
        private final GenericFormsRequirement[] mRequirements;
        private final String mCancelText;

        /**
         * @param requirements GenericFormsRequirements array describing the authentication requirements for this auth
         *                     module
         * @param cancelText Text to show on cancel button <em>optional, can be null/empty</em>
         */
        public AuthDialogParams(final GenericFormsRequirement[] requirements, final String cancelText) {
            // Stores the array as given without copying, so later changes by the caller show
            // through getRequirements.
            mRequirements = requirements;
            mCancelText = cancelText;
        }

        /**
         * Returns the requirements passed to the ctor
         */
        public GenericFormsRequirement[] getRequirements() {
            return mRequirements;
        }

        /**
         * Returns the cancel text passed to the ctor
         */
        public String getCancelText() {
            return mCancelText;
        }
    }

    /**
     * In AuthDialog, USER_SUBMIT comes from createSuccess. The other six are passed to
     * createFailure for a cancel, a timeout, a missing activity, a callback error, a creation
     * error and any other exception.
     */
    enum DialogResponseType {
        USER_SUBMIT,
        USER_CANCEL,
        TIMEOUT_OCCURRED,
        COULD_NOT_CREATE_ACTIVITY,
        DIALOG_CALLBACK_EXCEPTION,
        DIALOG_CREATION_FAILED,
        APPLICATION_ERROR_OCCURRED
    }

    class AuthDialogResponse {
        private final DialogResponseType mResponseType;
        private final CredentialMap mCredentialMap;
        private final Exception mError;

        public DialogResponseType getResponseType() { return mResponseType; }

        public Exception getError() { return mError; }

        public CredentialMap getCredentialMap() { return mCredentialMap; }

        private AuthDialogResponse(DialogResponseType responseType, CredentialMap credentialMap, Exception error) {
            mResponseType = responseType;
            mCredentialMap = credentialMap;
            mError = error;
        }

        /**
         * The map is stored as passed, and the error is always null for a success.
         */
        public static AuthDialogResponse createSuccess(CredentialMap map) {
            return new AuthDialogResponse(DialogResponseType.USER_SUBMIT, map, null);
        }

        public static AuthDialogResponse createFailure(DialogResponseType responseType) {
            return new AuthDialogResponse(responseType, null, null);
        }

        public static AuthDialogResponse createFailure(DialogResponseType responseType, Exception e) {
            return new AuthDialogResponse(responseType, null, e);
        }
    }

    /**
     * Blocks the caller until the dialog yields a response; in AuthDialog, failures are returned
     * as responses rather than thrown.
     */
    AuthDialogResponse showDialog(final AuthDialogParams authDialogParams);

    /**
     * In AuthDialog, cancels any request still waiting, finishes the host activity and dismisses
     * the dialog.
     */
    void dispose();
}
