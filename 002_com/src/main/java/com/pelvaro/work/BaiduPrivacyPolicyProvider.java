package com.pelvaro.work;

import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

/**
 * Hooks for the Baidu Personal information protection law functionality.
 * This implementation shows no warning and leaves the admin extras untouched.
 */

public class BaiduPrivacyPolicyProvider {

    /**
     * Always returns null, so there is never a warning screen to show.
     */
    public static Intent displayPrivacyWarning(Context aContext) {
        // No privacy warning to display
        return null;
    }

    /**
     * Both hooks are no-ops, so admin extras are neither read nor written.
     */
    public static void extractAdminExtras(Context aContext, PersistableBundle extras) {

    }

    public static void stuffAdminExtras(Context aContext, PersistableBundle extras) {

    }
}
