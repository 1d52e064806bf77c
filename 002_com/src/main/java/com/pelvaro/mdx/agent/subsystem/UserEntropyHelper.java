/*
 * Coordinates logon and upgrade notifications with the agent's secret-vault state for an app.
 * checkUserEntropySupport reads the app's file-encryption policy and, only when encryption is not
 * fully disabled, asks the current agent whether user entropy is enabled and the entropy vault is
 * open. If both are true, it cancels the logon notification and empties the shared map of apps
 * requiring entropy. createNotification hands both static maps and the two notification ids to the
 * agent, so the maps act as process-wide state shared between these calls and the agent.
 */
package com.pelvaro.mdx.agent.subsystem;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.lib.PolicyParser;

import java.io.Serializable;
import java.util.HashMap;

public class UserEntropyHelper {
	private static final Logger m_logger = Logger.getLogger(UserEntropyHelper.class);

	/**
	 * The same id is used by createNotification and by both cancel paths, so changing it here
	 * keeps the posting and clearing in step.
	 */
	private final static int WORXHOME_LOGON_NOTIFICATION_ID = 49425;
	private final static int WORXHOME_UPGRADE_NOTIFICATION_ID = 790802;

	/**
	 * Static and not synchronized, so both maps live for the whole process and are shared by every
	 * caller.
	 */
	private static HashMap<String, Long> appsRequiringEntropy = new HashMap<String, Long>();
	private static HashMap<String, Long> appsRequiringUpgrade = new HashMap<String, Long>();

	public static class ApplicationDoesNotSupportUserEntropy implements Serializable {
		private static final long serialVersionUID = 1L;
		public static final String message = "This class added to deliberately prevent legacy MDX application from corrupting data";
	}

	public static void checkUserEntropySupport(Context context, String appName, Bundle appExtras, PolicyParser userPolicy) {

		// Only when both policies are "Disabled", case-insensitively, is the vault check skipped.
		// A null or any other value for either key makes equalsIgnoreCase false, for example
		// Private "Disabled" with Public "Enabled", and the entropy path runs.
		if ("Disabled".equalsIgnoreCase(userPolicy.getString("PrivateFileEncryptionEnum"))
				&& "Disabled".equalsIgnoreCase(userPolicy.getString("PublicFileEncryptionEnum"))) {
			m_logger.i("Encryption-disabled app running = " + appName);
		} else {

			// If the current agent is the placeholder MDXInvalidAgent, this returns false after
			// logging an error, so nothing is cancelled or cleared.
			if (MDXAgent.agent.secretVaultAPIs().getUserEntropyEnabled()) {
				if (MDXAgent.agent.secretVaultAPIs().isEntropySercretVaultOpen()) {
					m_logger.i("Entropy Vault open for " + appName);
					m_logger.d("Entropy clearing logon notifications");
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(WORXHOME_LOGON_NOTIFICATION_ID);
					// Cleared only after the notification is cancelled; a vault that is not open
					// leaves the map's entries in place for later notifications.
					appsRequiringEntropy.clear();
				} else {
					m_logger.i("Entropy Vault not open for " + appName);
				}
			}
		}
	}

	/*
	 * Creates the launch notification through the agent, passing the shared maps of apps requiring entropy or upgrade.
	 */
	public static void createNotification(Context context, String appName, boolean launchNewApp) {
		MDXAgent.agent.createLaunchNotification(context, appName, launchNewApp, WORXHOME_LOGON_NOTIFICATION_ID,
				WORXHOME_UPGRADE_NOTIFICATION_ID, appsRequiringEntropy, appsRequiringUpgrade);
	}

	public static void clearLogonNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		m_logger.d("Clear logon notification");
		nm.cancel(WORXHOME_LOGON_NOTIFICATION_ID);
	}

}
