/*
 * Checks whether the Amazon policy manager accepts calls for this app's admin component, and keeps
 * in private preferences whether admin deactivation should be blocked. canDo probes by blocking
 * deactivation and then reapplying the stored flag, so whatever storeAdminActivationBlocked last
 * saved decides the state the probe leaves behind.
 */
package com.tellelin.amazonmdm;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.policy.AmazonPolicyManager;
import com.pelvaro.work.log.Logger;
import com.tellelin.configuration.AdminFunction;

public class Admin {

	private static Logger logger = Logger.getLogger("amazonmdm.Admin");

	public static boolean canDo(final Context context) {
		try {
			ComponentName me = new ComponentName(context, AdminFunction.class);
			AmazonPolicyManager amapm = AmazonPolicyManager.newInstance(context);
			amapm.setDeactivationBlocked(me, true); // switch on the ability to block the uninstall, still authorized to set false
			// With nothing stored the fetch yields false, so a successful probe then leaves
			// deactivation unblocked.
			amapm.setDeactivationBlocked(me, fetchAdminActivationBlocked(context)); // set it as it was

			return true;
		} 
		catch (Exception e) {
			// Any exception, including one from creating the manager, makes the probe report
			// false.
			logger.w("Amazon MDM cannot be used");
			logger.w(e.getMessage());
			return false;
		}
	}

	/** Preferences for this component */
	public final static String CHECK_PREFS = "amazonMdmcheckPrefs";

	private final static String CHECK_PREF_ADMIN_ACTIVATION_BLOCKED = "adminActivationBlocked";

	public static void storeAdminActivationBlocked(final Context context, boolean activationBlocked) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(CHECK_PREFS, Context.MODE_PRIVATE).edit();
		editor.putBoolean(CHECK_PREF_ADMIN_ACTIVATION_BLOCKED, activationBlocked);
		// commit writes synchronously, so a fetch right after sees the new value.
		editor.commit();
	}

	public static boolean fetchAdminActivationBlocked(final Context context) {
		return context.getSharedPreferences(CHECK_PREFS, Context.MODE_PRIVATE).getBoolean(CHECK_PREF_ADMIN_ACTIVATION_BLOCKED, false);
	}
}
