/*
 * Runs the work for one package broadcast on its own thread. An install or replace registers the
 * app with the MAM database and the agent. Which registration steps run depends on whether the app
 * resolves, MDM enrollment, the public-store check and the OS level. A removal notifies the
 * database and the agent for each stored entry of that package. It may also take the app off the
 * VPN allowed list and stop the VPN service. The PACKAGE_BROADCAST shared preferences pass flags
 * between these paths and onAppUninstallCalled: that method sets the uninstaller flag with the
 * pending package and profile, and a removal sets the removed flag and clears the uninstaller
 * flag.
 */
package com.pelvaro.mdx.agent.subsystem.broadcasts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.MDXApplication;
import com.pelvaro.mdx.agent.interfaces.MDXProfileInfo;
import com.pelvaro.mdx.agent.subsystem.MAMDBHelper;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.dao.MobileAppManagement;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppManagementHelper;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;
import com.pelvaro.mdx.lib.PolicyParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class PackageBroadcastHandler extends Thread {

	public static final String 			SHARED_PREF_PACKAGEBROADCAST = "PACKAGE_BROADCAST";

	public static final String 			BROADCAST_PACKAGE_ADDED 	= "PACKAGE_ADDED";
	public static final String 			BROADCAST_PACKAGE_REMOVED 	= "PACKAGE_REMOVED";
	public static final String 			BROADCAST_PACKAGES_LIST  	= "PACKAGES_LIST";
	public static final String 			BROADCAST_PACKAGE_INSTALLER = "PACKAGE_INSTALLER";
    public static final String          BROADCAST_PACKAGE_UPGRADEINSTALLER      = "PACKAGE_UPGRADE";

	private static final String			BROADCAST_PACKAGE_UNINSTALLER = "PACKAGE_UNINSTALLER";
	public static final String			BROADCAST_TOREMOVE_PKGNAME = "PACKAGE_NAME_TOREMOVE";  // Contains the name of the package being removed.
	public static final String			BROADCAST_TOREMOVE_PROFILEID = "PROFILEID_NAME_TOREMOVE";
	
	private static final String 		strPackageAdded   		= "android.intent.action.PACKAGE_ADDED";
	private static final String 		strPackageRemoved 		= "android.intent.action.PACKAGE_REMOVED";
	private static final String 		strPackageReplaced 		= "android.intent.action.PACKAGE_REPLACED";
	
	private static final Logger m_logger = Logger.getLogger(PackageBroadcastHandler.class);
	
	private Context m_appContext;
	private String m_action;
	private String m_packageName;
	private boolean m_extra;

	PackageBroadcastHandler(final Context appContext, final String action, final String packageName, final boolean extra)
	{
		m_appContext = appContext;
		m_action     = action;
		m_packageName = packageName;
		m_extra = extra;
	}
	
	@Override
	public void run()
	{
		// PACKAGE_REPLACED always counts as an install. PACKAGE_ADDED and PACKAGE_REMOVED count
		// only without the REPLACING extra, so the removed/added pair sent during an update is
		// skipped. Every other action does nothing.
		if ((strPackageAdded.equals(m_action) && !m_extra) || strPackageReplaced.equals(m_action)) {
			handlePackageAdded();
		} else {
            if (strPackageRemoved.equals(m_action) && !m_extra) {
                handlePackageRemoved();
            }
        }
	}
	
	/*
	 *  Utility Functions
	 */
	private void handlePackageAdded()
	{
		m_logger.d("handlePackageAdded: " + m_packageName);
		
		// Check for impersonation
		MDXApplication app=MDXAgent.agent.applicationAPIs().getMDXApplication(m_appContext, m_packageName);
		
		MASSAndroidDatabaseHelper databaseHelper = MASSAndroidDatabaseHelper.getHelper(m_appContext);
		SQLiteDatabase database = databaseHelper.getWritableDatabase();

		// A package the agent cannot resolve is only logged. The database was already opened above
		// and is still closed at the end.
		if (app==null)
		{
			m_logger.w("Found impersonating package with different signatures = " + m_packageName);
		} 
		else if (MDXAgent.agent.profileAPIs().isMDMEnrolled(m_appContext)) 
		{
			// Check if this app was pushed by the MDM.
			if (MDXAgent.agent.profileAPIs().isMDMInstallingApp(m_appContext, m_packageName))
			{
				m_logger.i("MDM-Enrolled app installed = " + app);
				// Only MDM-pushed apps get their MDM entries set up before the install-success
				// step. The other branches call onAppInstallSuccess directly.
				MAMDBHelper.setupMDMAppEntriesInDb(m_appContext, database, app);
				
				// Okay now lets send install completed messages
				MAMDBHelper.onAppInstallSuccess(m_appContext, database, app);
				MDXAgent.agent.applicationAPIs().onAppInstalled(m_appContext, app.profileId, m_packageName, app.resourceId);	
			} 
			else 
			{
	       		m_logger.i("Intent Received for package not pushed by MDM. May be ISV/SDK/Mobile link: " + m_packageName);
	       		
		       	MAMDBHelper.onAppInstallSuccess(m_appContext, database, app);
	       		MDXAgent.agent.applicationAPIs().onAppInstalled(m_appContext, app.profileId, m_packageName, app.resourceId);			
			}
		} 
		else if(MDXAgent.agent.applicationAPIs().isPublicStoreApp(m_appContext, m_packageName))
       	{
       		m_logger.i("MAM-Only public store app installed = " + app);
       		
	       	MAMDBHelper.onAppInstallSuccess(m_appContext, database, app);
       		MDXAgent.agent.applicationAPIs().onAppInstalled(m_appContext, app.profileId, m_packageName, app.resourceId);       		
        } 
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
       	{            		
            m_logger.i("MAM-Only pre-ICS app installed = " + app);
            
            SharedPreferences sharedPreferences = m_appContext.getSharedPreferences(SHARED_PREF_PACKAGEBROADCAST, Context.MODE_PRIVATE);
            
            // On pre-ICS devices the install is reported only when the PACKAGE_INSTALLER
            // preference is true. Nothing in this class sets that flag.
            if (sharedPreferences.getBoolean(BROADCAST_PACKAGE_INSTALLER, false))
            {
            	MAMDBHelper.onAppInstallSuccess(m_appContext, database, app);
				MDXAgent.agent.applicationAPIs().onAppInstalled(m_appContext, app.profileId, m_packageName, app.resourceId);
            }                		
       	}
        
        // This runs after every branch, including the unresolved-package case, so the helper
        // opened above is always closed here.
        databaseHelper.close();
		m_logger.d("handlePackageAdded: finished for " + m_packageName);
	}
	
	private void handlePackageRemoved() {

		m_logger.d("handlePackageRemoved: " + m_packageName);
		// Removals seen while the device un-enrolls are ignored before the database is opened, so
		// nothing needs closing here.
		if (MDXAgent.agent.profileAPIs().isMDMUnenrolling())
		{
			m_logger.w("Device is un-enrolling, ignored package removal for " + m_packageName);
			return;
		}

		MASSAndroidDatabaseHelper databaseHelper = MASSAndroidDatabaseHelper.getHelper(m_appContext);
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		MDXProfileInfo profInfo;
		// Profile id of the last removed app that used the VPN
		int vpnAppProfileId = -1;

		// The VPN state is read once before the loop. The stop decision at the end therefore uses
		// the state from before any app was removed from the allowed list.
		boolean vpnConnected = VpnServiceMessenger.instance().isConnected();

		Iterator<String> i = MobileAppManagementHelper.getAllPackageNames(database).iterator();
		while (i.hasNext()) 
		{
			String packageName = i.next();

			// Stored names are trimmed before comparison. Each matching row is handled, so
			// duplicate entries produce repeated uninstall notifications.
			if (m_packageName.equals(packageName.trim())) 
			{
				m_logger.d("Package Removed " + packageName);
				int mamAppProfileIdFromDb = MobileAppManagementHelper.getMamAppProfileIdFromDb(database, packageName);


				// Can no longer obtain the policy from the app itself.  So must look it up in the MAM services
				boolean needToUpdateWhiteList = false;
				String mamAppPolicy = MobileAppManagement.getAppPolicies(m_appContext, packageName);
				if (mamAppPolicy != null) {
					PolicyParser pp = new PolicyParser(mamAppPolicy);
					// The stored policy decides whether the app was tunnelled. In the
					// use-previous-settings mode, NetworkAccess must equal
					// "NetworkAccessTunneled", ignoring case. In any other mode, isVpnEnabled
					// decides. A missing policy leaves the allowed list unchanged.
					if (pp.getMvpnNetworkAccessModeValueFromPolicy() == PolicyParser.MvpnNetworkAccessType.MPVN_ACCESS_USE_PREVIOUS_SETTINGS) {
						String networkAccess = pp.getString("NetworkAccess");
						needToUpdateWhiteList = !TextUtils.isEmpty(networkAccess) && networkAccess.equalsIgnoreCase("NetworkAccessTunneled");
					} else {
						needToUpdateWhiteList = pp.isVpnEnabled();
					}
				}
				if (needToUpdateWhiteList) {
					VpnServiceMessenger.instance().removeAppsFromAllowedList(new ArrayList<String>(Arrays.asList(packageName.trim())));
					// Only the profile of the last tunnelled match is kept, so only that profile's
					// allowed apps are checked after the loop.
					vpnAppProfileId = mamAppProfileIdFromDb;
				}
				
				MAMDBHelper.onAppUninstalled(m_appContext, database, mamAppProfileIdFromDb, packageName);

				MDXAgent.agent.applicationAPIs().onAppUninstalled(mamAppProfileIdFromDb, packageName);

				SharedPreferences sharedPreferences = m_appContext.getSharedPreferences(SHARED_PREF_PACKAGEBROADCAST, Context.MODE_PRIVATE);
				SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
				// The removed flag is set for every match, and a pending uninstaller flag is
				// cleared. Together they record that the uninstall has happened.
				sharedPreferenceEditor.putBoolean(BROADCAST_PACKAGE_REMOVED, true);
				sharedPreferenceEditor.commit();

				if (sharedPreferences.getBoolean(BROADCAST_PACKAGE_UNINSTALLER, false)) 
				{
					sharedPreferenceEditor = sharedPreferences.edit();
					sharedPreferenceEditor.putBoolean(BROADCAST_PACKAGE_UNINSTALLER, false);
					sharedPreferenceEditor.commit();
				}
			}
		}
		
		if (vpnConnected && vpnAppProfileId != -1) {
			boolean noAllowedApps = true;
			
			profInfo = MDXAgent.agent.profileAPIs().getProfileInfo(vpnAppProfileId);
			if (profInfo != null) {
				// If the profile info is null, noAllowedApps stays true and the VPN service is
				// stopped.
				noAllowedApps = MAMDBHelper.getVpnAllowedApps(m_appContext, database, vpnAppProfileId, profInfo.AGAddress).isEmpty();
			}
			//
			// If the list of allowed apps is not empty, keep the VPN service up
			//
			if (noAllowedApps) {
				VpnServiceMessenger.instance().stopVPNService();
			}
		}
		databaseHelper.close();
	}
    /**
     * Records a pending uninstall in the shared preferences: the uninstaller flag, the trimmed
     * package name and the profile id. Commit writes synchronously, so handlePackageRemoved sees
     * the flag when the removal broadcast arrives.
     */
    public static void onAppUninstallCalled(final Context appContext, final String packageName, final int profileId) {
    	
    	SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_PREF_PACKAGEBROADCAST, Context.MODE_PRIVATE);
 		SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
 		sharedPreferenceEditor.putBoolean(BROADCAST_PACKAGE_UNINSTALLER, true);
 		sharedPreferenceEditor.putString(BROADCAST_TOREMOVE_PKGNAME, packageName.trim());
 		sharedPreferenceEditor.putInt(BROADCAST_TOREMOVE_PROFILEID, profileId);
 		sharedPreferenceEditor.commit();
    }
}
