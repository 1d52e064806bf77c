package com.pelvaro.auth.ui;

import android.app.Activity;
import android.app.Dialog;

import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

/**
 * Builds the credential dialog for a form's requirements; the user's answer comes back through
 * the callback.
 */
public interface DialogBuilder {

    interface DialogCallback {
        void onCancelClicked();

        void onFormSubmitted(CredentialMap credentialMap);

        void onError(Exception e);
    }

    Dialog createAuthDialog(Activity activity, GenericFormsRequirement[] requirements, String cancelButtonText,
                            DialogCallback submitCallback) throws Exception;
}
