package com.pelvaro.work.MAM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.core.app.NotificationCompat;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps process-wide static maps, keyed by app label, of apps waiting for a Worx Home logon and
 * apps needing an upgrade. It posts one grouped notification for each case. Values are
 * elapsed-realtime times of when each app was first added.
 */
public class UserEntropyHelper {

	private static final int WORXHOME_LOGON_NOTIFICATION_ID = 49425;
	private static final int WORXHOME_UPGRADE_NOTIFICATION_ID = 790802;

    private final static Logger m_logger = Logger.getLogger(UserEntropyHelper.class);
    private static HashMap<String, Long> appsRequiringEntropy = new HashMap<String, Long>();
	private static HashMap<String, Long> appsRequiringUpgrade = new HashMap<String, Long>();

	/**
     * Checks whether the given app can run with user entropy enabled. If the entropy vault is not open
     * and the app does not support user entropy, the app state is marked in the bundle and an upgrade
     * notification is shown.
     * <p>
     * If UserEntropy is not enabled as device policy nothing is done.
     *
     * @param context the context
     * @param pkgName package name of the app
     * @param bundle bundle receiving the app state
     * @param policyParser policies of the app
     */
    public static void checkUserEntropySupport(Context context, String pkgName, Bundle bundle, PolicyParser policyParser) {
        // Both encryption policies must read "Disabled" (case-insensitive) to skip the check. A
        // null value from either counts as not disabled.
        if ("Disabled".equalsIgnoreCase(policyParser.getString("PrivateFileEncryptionEnum"))
            && "Disabled".equalsIgnoreCase(policyParser.getString("PublicFileEncryptionEnum")))
        {
            // the MAM app policies indicate the app's data stores are not protected,
            // so the app is excluded from the entropy check
            m_logger.i("Encryption-disabled app running = " + pkgName);
        }
        else
        {
            if (GenericSecretVault.getUserEntropyEnabled(context))
            {
                if (EntropySecretVault.isOpen())
                {
                    m_logger.i("Entropy Vault open for " + pkgName);
                    clearEntropyNotification(context, pkgName);
                    // Emptying the map lets the next locked-vault launch of any app notify again.
                    appsRequiringEntropy.clear();
                }
                else
                {
                    m_logger.i("Entropy Vault not open for " + pkgName);

                    // Only a missing policy triggers the upgrade path. When the policy is present,
                    // nothing is posted from here.
                    if(policyParser.getString("OnlineSessionRequired") == null) {
                        // the app has no OnlineSessionRequired policy, so it does not support user entropy
                        m_logger.e("Application does not support Entropy Vaults = " + pkgName);

                        bundle.putSerializable("AppState", new ApplicationDoesNotSupportUserEntropy());
                        UserEntropyHelper.createNotification(context, pkgName, false);
                    }
                }
            }
        }
    }

    /**
     * Adds the app and posts or refreshes either the logon notification (entropy supported) or the
     * upgrade notification (not supported). An app already in appsRequiringEntropy is not notified
     * again until that map is cleared. An unknown package name changes nothing.
     */
    public static void createNotification(Context context, String pkgName, boolean bIsUserEntropySupportedByApp)
    {
        try {
			PackageManager ppm = context.getPackageManager();
			
            ApplicationInfo appInfo = ppm.getApplicationInfo(pkgName, 0);
			String appName = (String) ppm.getApplicationLabel(appInfo);
			
			// Falls back to the package name so the map key and the notification line always have
			// a value.
			if(appName == null)
				appName = pkgName;
			
			// If an app that needed an upgrade was upgraded and it now supports user entropy
			// then clear the notification, at least for it.  If there are any others still
			// hanging around, the notification will still exist but with a different app name
			if (appsRequiringUpgrade.containsKey(appName) && bIsUserEntropySupportedByApp) {
					clearUpgradeNotification(context, appName);
			}
						
			// if it's not already in the list, put it there and notify
			if (!appsRequiringEntropy.containsKey(appName)) {
				
				long clock = SystemClock.elapsedRealtime();
			   	// Added before the notification is built, so this app is included in the listed
			   	// lines and the count.
			   	appsRequiringEntropy.put(appName, clock);
			   	
				// This is the launch intent of this app itself, not of pkgName, so tapping opens
				// Worx Home for logon. If there is none, the app stays recorded but nothing is
				// shown.
				Intent intentAct = ppm.getLaunchIntentForPackage(context.getPackageName());
				if (intentAct != null) {
	                // Create the intent to trigger logon of Worx Home.
					Intent logonIntent = new Intent();
					logonIntent.setComponent(intentAct.getComponent());
					logonIntent.setAction(Intent.ACTION_MAIN);
					logonIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					logonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					int statusIconId = R.drawable.stat_tellelin;
					String titleText, tickerText, notificationText, summaryText;
					String countText;
				 	int defaults = 0;
				 	int notifyId = WORXHOME_LOGON_NOTIFICATION_ID;
				 	
					if (appsRequiringEntropy.size() == 1) {
						defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;   // alert only if there are no other entropy notifications out there.
					}
					
					if (bIsUserEntropySupportedByApp)
					{
						titleText = context.getString(R.string.mam_logon_required_title);
					    tickerText = String.format(context.getString(R.string.mam_logon_required_ticker), appName);
					    notificationText = String.format(context.getString(R.string.mam_logon_required_message), appName);
					    summaryText = context.getString(R.string.mam_logon_required_summary);
					    // The count covers all apps waiting for logon, e.g. 3 after three distinct
					    // apps were recorded.
					    countText = String.valueOf(appsRequiringEntropy.size());
					} else {
						notifyId = WORXHOME_UPGRADE_NOTIFICATION_ID;
						titleText = context.getString(R.string.mam_upgrade_required_title);
					    tickerText = String.format(context.getString(R.string.mam_upgrade_required_ticker), appName);
					    notificationText = String.format(context.getString(R.string.mam_upgrade_required_message), appName);
					    summaryText = context.getString(R.string.mam_upgrade_required_summary);
					    // Upgrade notifications always sound and vibrate.
					    defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
					    
					    // If this is the first for this app, put it into the upgrade list
						if (!appsRequiringUpgrade.containsKey(appName)) {
								appsRequiringUpgrade.put(appName, clock);
						}
					    // Read after this app is added above, so the count includes it.
					    countText = String.valueOf(appsRequiringUpgrade.size());
					}

					// Using notifyId as the request code keeps the logon and upgrade
					// PendingIntents separate. FLAG_UPDATE_CURRENT refreshes an existing one
					// instead of creating another.
					PendingIntent logonPendingIntent = PendingIntent.getActivity(context, notifyId,
							logonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					if (logonPendingIntent != null)
					{
						NotificationCompat.InboxStyle notificationStyle =  new NotificationCompat.InboxStyle();
			 			notificationStyle.setBigContentTitle(titleText);
			 			notificationStyle.setSummaryText(summaryText);
			 			// Lines list every app in appsRequiringEntropy sorted by label, also on
			 			// the upgrade notification.
			 			SortedSet<String> sortedList = new TreeSet<String>(appsRequiringEntropy.keySet());
			 			for (String appListName : sortedList) {
			 				notificationStyle.addLine(appListName);
			 			}

			 			Notification notification = new NotificationCompat.Builder(context)
			 				.setContentTitle(titleText)
							.setContentText(notificationText)
							.setContentInfo(countText)
							.setSmallIcon(statusIconId)
							.setColor(context.getResources().getColor(R.color.notification_icon_bg_color))
							.setTicker(tickerText)
							.setStyle(notificationStyle)
							.setVibrate(new long[]{2L})
							.setDefaults(defaults)
							.setContentIntent(logonPendingIntent).build();

						NotificationManager mNMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

						// The fixed id replaces any earlier notification of the same kind instead
						// of adding another.
						mNMgr.notify(notifyId, notification);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException nnfe) {}

    }
	
	public static void clearEntropyNotification(Context context, String pkgName){
		// Clears every app, not only pkgName, and cancels the single shared logon notification.
		appsRequiringEntropy.clear();
		m_logger.d("Entropy clearing logon notification");
	    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(WORXHOME_LOGON_NOTIFICATION_ID);
	}

	private static void clearUpgradeNotification(Context context, String appName) {
		// The upgrade notification is canceled only when no app still needs an upgrade. Until then
		// it stays unchanged.
		appsRequiringUpgrade.remove(appName);
		// we don't want to update this one, we want to wait til they're all cleared.
		if (appsRequiringUpgrade.size() == 0) {
		    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(WORXHOME_UPGRADE_NOTIFICATION_ID);
		}		
	}

    /**
     * This class added to deliberately prevent legacy MDX application from corrupting data
     */
    public static class ApplicationDoesNotSupportUserEntropy implements Serializable {
        public static final String message = "This class added to deliberately prevent legacy MDX application from corrupting data";
        private static final long serialVersionUID = 1L;
    }
}
