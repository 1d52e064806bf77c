/*
 * Builds the fixture that the offline PIN tests share. It runs in order: the device id, both
 * secret vaults, a site flagged as needing an offline password, that profile's password rules, and
 * finally the PIN itself.
 */
package com.pelvaro.work.activities;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.start.DeviceVaults;

import java.util.EnumMap;

/** The offline PIN tests' account: the device's vaults and a store account whose numeric PIN of six digits is set. */
final class OfflinePinAccount {
    private OfflinePinAccount() {
    }

    /** Returns the account's profile; the test deletes it with SiteHelper.deleteProfile. */
    static ProfileData create(Application app, String pin) throws Exception {
        DeviceVaults.setDeviceId(app);
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(app);
        // Both vault creations must succeed before a PIN is kept; a false result fails the calling
        // test here.
        assertTrue(GenericSecretVault.create(app));
        assertTrue(EntropySecretVault.create(app));
        Site site = new Site(helper);
        site.m_siteName = "Store";
        site.m_hostName = "http://127.0.0.1:1/Citrix/Roaming/Accounts";
        // Setting 1 flags the site as requiring an offline password.
        site.m_OfflinePasswordRequired = 1;
        // site.create returns the new row id as a long, which is cast to int for the profile
        // lookup.
        ProfileData profile = ProfileManager.getProfile(helper, (int) site.create());
        EnumMap<PasswordRules.Rules, String> rules = new EnumMap<>(PasswordRules.Rules.class);
        rules.put(PasswordRules.Rules.PASSCODE_TYPE, "Numeric");
        rules.put(PasswordRules.Rules.PASSCODE_MIN_LENGTH, "6");
        rules.put(PasswordRules.Rules.PASSCODE_STRENGTH, "Low");
        // The numeric, six-digit, low-strength rules are written to the profile before the PIN is
        // set on the next line.
        profile.getOfflinePasswordRules().updateOfflinePasswordRules(rules);
        // Sets the given PIN on the profile's site object, the same m_site that the tests later
        // validate against.
        SiteHelper.recreateOfflinePassword(profile.m_site, pin, null, false, new DSClientExecutionContext(null, app), 5);
        return profile;
    }
}
