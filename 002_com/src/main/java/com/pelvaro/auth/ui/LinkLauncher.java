package com.pelvaro.auth.ui;

import android.app.Activity;

/** Opens a link (http, https or mailto) that a form's text carries. */
public interface LinkLauncher {
    void launchUrl(Activity activity, String urlString) throws Exception;
}
