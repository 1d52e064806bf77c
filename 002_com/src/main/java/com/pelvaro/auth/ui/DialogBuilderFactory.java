package com.pelvaro.auth.ui;

import android.app.Activity;

/** Makes the dialog builder for the activity that hosts the credential dialog. */
public interface DialogBuilderFactory {
    DialogBuilder create(Activity activity);
}
