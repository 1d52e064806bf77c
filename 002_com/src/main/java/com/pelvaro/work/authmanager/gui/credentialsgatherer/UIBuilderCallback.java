package com.pelvaro.work.authmanager.gui.credentialsgatherer;

import java.util.HashMap;

/**
 * The answer of a credentials dialog built by UIBuilder: the typed values by field on the
 * positive button, or a cancel.
 */
public interface UIBuilderCallback {
    void onPositiveButton(HashMap<String, String> results);

    void onCancel();
}
