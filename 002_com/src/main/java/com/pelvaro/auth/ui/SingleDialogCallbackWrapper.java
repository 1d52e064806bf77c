package com.pelvaro.auth.ui;

import com.pelvaro.auth.CredentialMap;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hands on only the first answer of a dialog (submit, cancel or error); later ones, such as the
 * cancel that a dismissal reports after a submit, are dropped.
 */
public class SingleDialogCallbackWrapper implements DialogBuilder.DialogCallback {
    private final DialogBuilder.DialogCallback mCallback;
    private final AtomicBoolean mAnswered = new AtomicBoolean(false);

    public SingleDialogCallbackWrapper(DialogBuilder.DialogCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onCancelClicked() {
        if (mAnswered.compareAndSet(false, true))
            mCallback.onCancelClicked();
    }

    @Override
    public void onFormSubmitted(CredentialMap credentialMap) {
        if (mAnswered.compareAndSet(false, true))
            mCallback.onFormSubmitted(credentialMap);
    }

    @Override
    public void onError(Exception e) {
        if (mAnswered.compareAndSet(false, true))
            mCallback.onError(e);
    }
}
