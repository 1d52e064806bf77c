package com.pelvaro.work.MAM;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.interfaces.IMDXApplication;
import com.pelvaro.mdx.agent.interfaces.MDXApplication;
import com.pelvaro.mdx.agent.interfaces.MDXApplicationInfo;
import com.pelvaro.mdx.agent.subsystem.MAMDBHelper;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.Constants;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.crashreporting.CrashReportingHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.MobileOfflineKeysHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.AccessGatewayInformation;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.util.versionspecific.ICSHelper;
import com.tellelin.gui.MDMSharedPrefUtils;
import com.tellelin.monitor.Monitor;

import java.io.File;

/**
 * Bridges the MDX agent's application queries to the local application database. Methods that open
 * a database helper close it before returning.
 */
public class MDXApplicationHelper implements IMDXApplication {

    private static final Logger m_logger = Logger.getLogger(MDXApplicationHelper.class);
 
    /**
     * Passes the stored row's fields positionally. Several neighbours share a type, so a swapped
     * pair would still compile; keep this order matched to the MDXApplication constructor.
     */
    public static MDXApplication create(Application app) {
    	
    	return new MDXApplication(app.m_profileId, app.m_fName,
        		app.m_dsResourceId, app.m_MAMAppDownloadUrl,
        		app.m_publicStoreUrl, app.m_mampkgId,
        		app.m_mamPackage, app.m_mampolicies,
        		app.m_mdxcertificatehash, app.m_mdxapplicationtype,
        		app.m_isVPNRequired, app.m_dsIsEnabled,
        		app.m_icon);
        
    }
    
    @Override
    public void onAppUninstalled(int profileId, String package_name) {
        Context c = Monitor.getAppContext();
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(c);
        ApplicationHelper.onApplicationUninstalled(c, db, package_name); 
        MobileOfflineKeysHelper.deleteOfflineKey(db, profileId, package_name);
       // Closed only after both deletions, since they share this helper.
       db.close();
	}
    
    @Override
    public void onAppInstalled(Context appC, int profileId, String package_name, String dsresourceID) {
    	
    	ApplicationHelper.onAppInstalled(appC, profileId, package_name, dsresourceID);
    }
    
	@Override
	public void onAppStateChange(Context c, String mampkgname, MAMAppInfo.AppState newState) {
		m_logger.e("FIXME: onAppStateChange needs implementing");
	}

	
	@Override
	public MDXApplication getMDXApplication(Context context, String mamPackage) {
		return  getMDXApplication(context, mamPackage, null);
	}
 
	
	/**
	 * Returns the first stored row for the package whose certificate hash equals one of the
	 * installed package's signatures, or null when the package manager reports no signatures or no
	 * row qualifies. When resourceId is non-null, a signature match is accepted only if the row's
	 * resource id equals resourceId.
	 */
	@Override
	public MDXApplication getMDXApplication(Context context, String mamPackage, String resourceId) {

		Integer[] certs_wrapper = MAMDBHelper.getCertsFromPM(context.getPackageManager(), mamPackage);
		// Zero is the hash stored for applications that are not MDX wrapped. It is compared with
		// equals because the hashes are boxed.
		Integer nullInteger = Integer.valueOf(0);
		AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);
		
		MDXApplication app = null;
		
		if(certs_wrapper==null || certs_wrapper.length==0) {
			m_logger.w("PackageManager returned empty list of signatures for "+mamPackage);
		} else {
			Cursor c = ApplicationHelper.getApplicationByMAMPackageName(db, mamPackage);
			// The app==null test ends the scan once a row is accepted. That includes a zero-hash
			// row, which takes the continue above and so skips the break below. The zero-hash row
			// wins regardless of resourceId or signatures.
			while(c.moveToNext() && app==null) {
				Application a = Application.createFromCursor(db, c);
				if(a==null) continue;

				Integer psk = a.m_mdxcertificatehash;
				
				// A zero certificate hash marks an application that is not MDX wrapped
				if(psk.equals(nullInteger)) {
					m_logger.w("Found install of non-MDX application = " + mamPackage);
					app = create(a);
					continue;
				}
				
				for(Integer hash: certs_wrapper) {
					if(psk.equals(hash)) {
						// A signature match whose resource id differs from resourceId leaves app
						// null. The row is then logged as a mismatch and the scan moves to the
						// next row.
						if(resourceId==null || resourceId.equals(a.m_dsResourceId))
							app = create(a);
						break;
					}
				}
				
				if(app==null) {
					m_logger.w("signature mismatch with " + a.m_dsResourceId);
				} else {
					m_logger.i("signature match with " + a.m_dsResourceId);
					break;
				}
			}
			c.close();
		}
		db.close();
		return app;
	}



    @Override
    public MDXApplicationInfo getMDXApplicationInfo(Context context, int profileId, String package_name, String jdsResourceId, PolicyParser profilePolicyParser) {
        MDXApplicationInfo appInfo = new MDXApplicationInfo();
        
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);
        appInfo.bIsUpgrading = WorkUtils.isManagedAppInstalling(context, package_name);
        appInfo.bIsCrashReportingEnabled = CrashReportingHelper.isCrashReportingEnabled(context);
        appInfo.bIsLoggingEnabled = Logger.isLoggingEnabled(context);
        appInfo.xmSupportEmailAddress = WorkUtils.getXMSupportEmail(context, db, profileId);
        
        ApplicationHelper.getApplicationInfo(appInfo, package_name, db, profileId, jdsResourceId);
        
        if (profilePolicyParser != null) {

            appInfo.bVPNEnabled = ApplicationHelper.isVPNPolicyEnabled(profilePolicyParser, db, profileId);
            appInfo.bHasBackgroundServicesAndSTA = AccountServicesHelper.hasBackgroundServiceAndSTA(db, profileId, profilePolicyParser);
        }
        
        db.close();
        return appInfo;
    }


    /**
     * Returns the name of the profile's network location, or Unknown when the profile is missing
     * or the lookup throws.
     */
    public static String getNetworkLocation(Context context, int profileId, AndroidDatabaseHelper db) {
        String network = NetworkLocationDiscoveryUtil.NetworkLocation.Unknown.name();
        try {
            ProfileData pData = ProfileManager.getProfile(db, profileId);
            if (pData != null) network = pData.getNetworkLocation(context).name();
        } catch (DeliveryServicesException e) {
            e.printStackTrace();
        }

        return network;
    }


    private static boolean isVPNRequired(Context context, AndroidDatabaseHelper db, int profileId, PolicyParser profilePolicyParser) {

        return (profilePolicyParser != null && ApplicationHelper.isVPNPolicyEnabled(profilePolicyParser, db, profileId) && isVpnCapable(db, profileId, profilePolicyParser, context));
    }


    /**
     * return the VPN capable status of the profile's gateway
     *
     * @param db
     *            DB to use
     * @param profileId
     * @param policyParser
     *            policy used to determine AG info
     * @param context
     * @return false if the profile is missing, otherwise the gateway's VPN capability
     *         (true when the gateway is unknown or not authenticated)
     */
    private static boolean isVpnCapable(AndroidDatabaseHelper db, int profileId, PolicyParser policyParser, Context context) {

        // Starts true, so a lookup that throws also reports capable. Only a missing profile, or an
        // authenticated gateway's own flag, can yield false.
        boolean bVpnCapable = true;

        try {

            ProfileData profile = ProfileManager.getProfile(db, profileId);

            if (profile != null) {
                AccessGatewayInformation agInfo = profile.getAGInfo(policyParser.getAuthenticationAGFQDN());

                if (agInfo != null) {

                    if (agInfo.isAuthenticated()) {

                        bVpnCapable = agInfo.isVPNCapable();
                    }
                }
            }
            else {

                bVpnCapable = false;
            }
        }
        catch (DeliveryServicesException e) {

            e.printStackTrace();
        }

        return bVpnCapable;
    }

    @Override
    public String getSharedPrefsSecureBrowsePolicy(Context appC) {
        return MDMSharedPrefUtils.getSharedPrefSecureBrowserPolicy(appC);
    }

    @Override
    public String getAppState(Context appC, int profileId, String package_name, String resourceId) {
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(appC);
        String result;
        
        // A null or empty resource id uses the overload without a resource id; any other value is
        // passed through.
        if(TextUtils.isEmpty(resourceId)){
        	result = ApplicationHelper.getAppListState(db, package_name, profileId);
        }
        else {
        	result = ApplicationHelper.getAppListState(db, package_name, profileId, resourceId);
        }
        db.close();

        return result;
    }

    @Override
	public boolean isPublicStoreApp(Context appC, String packageName) {
		return ApplicationHelper.isPublicStoreApp(appC, packageName);
	}

    @Override
    public void startUpgradeActivity(Activity activity, String packageName, File file) {
    	
        ICSHelper.launchInstaller(activity, file, packageName, Constants.MAM_LAUNCH_INSTALLER_FORUPGRADE);
    }
}
