/*
 * A background job for device or profile owner installs that keeps app visibility in line with
 * password compliance. If the password is insufficient and the admin wants apps kept visible, it
 * only posts notification 1661. If the password is insufficient otherwise, it hides launchable
 * apps except this app, settings, the launcher, system UI and enabled keyboards, and records their
 * names through WorkUtils. Once the password is sufficient, it unhides exactly the recorded names,
 * clears the record and cancels the notification. The stored set is the only state shared between
 * hideApps and showApps.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.JobIntentService;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.gui.NPNotification;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AndroidWorkPasswordComplianceIntentService extends JobIntentService {
	
	private Logger logger = Logger.getLogger(getClass().getSimpleName());
	/**
	 * JobIntentService groups work by this ID, so every enqueue for this class uses 90.
	 */
	static final int JOB_ID = 90;
	
    /**
     * Entry point for callers to schedule a compliance check with the given intent.
     */
    public static void enqueueWork(Context context,
	    Intent intent) {
		enqueueWork(context, AndroidWorkPasswordComplianceIntentService.class, JOB_ID, intent);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		logger.d("onhandleWork called for AndroidWorkPasswordComplianceIntentService");
		//First check if it is device owner or profile owner.
    	if (!EMMUtil.isProfileOwner(this) && !EMMUtil.isDeviceOwner(this)){
    		logger.d("Not a Aw installation. Skipping compliance check");
    		return;
    	}

    	logger.i("Installation is Profile Owner or Device Owner");
    	boolean isDevicePasswordSufficient = AndroidWorkProvider.getInstance().isDevicePasswordSufficient(this);
    	boolean shouldShowAppsWhenPasswordIsNotCompliant = WorkUtils.shouldShowAppsWhenPasswordIsNotCompliant(this);
    	
    	DevicePolicyManager dpm = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
    	
    	// This is tested before hiding, so the admin setting turns non-compliance into a
    	// notification only.
    	if(!isDevicePasswordSufficient && shouldShowAppsWhenPasswordIsNotCompliant){
    		logger.w("Active password is not sufficient and admin has requested not to hide apps");
    		//Give a notification asking the user to take action 
    		NPNotification.createNotification(getApplicationContext(), getString(R.string.password_compliance_not_met), getLaunchIntent(getApplicationContext()), 1661, true);
    		return;
    	}
    	
    	if(!isDevicePasswordSufficient) {
	    	logger.w("Active password is not sufficient");
	    	AnalyticsHelper.sendCustomEvent("SecurityPolicy", "HidingAfwAppsForOutOfCompliance");
	    	hideApps(dpm);
    	} else {
	    	logger.i("Active password is sufficient");
	    	showApps(dpm);
    	}
	}

	private void showApps(DevicePolicyManager dpm) {
		logger.i("Showing apps as the device became compliant in Aw mode");
		NPNotification.cancelNotification(getApplicationContext(), 1661);  
		// Only names recorded by hideApps are unhidden; the record is then emptied so the next
		// hide starts afresh.
		Set<String> appsToHide = WorkUtils.getHiddenAppsInAfw(this);
		logger.i("Apps are: " + appsToHide.toString());
		ComponentName adminName = AndroidWorkProvider.getComponentName(this);
		for(String packageName : appsToHide) {
			dpm.setApplicationHidden(adminName, packageName, false);
		}
		WorkUtils.setHiddenAppsInAfw(this, new HashSet<String>());
		return;
	}

	private void hideApps(DevicePolicyManager dpm) {
		//Lets create a notification stating this to the user.
		logger.i("Hiding apps as the device became non-compliant in Aw mode");
		NPNotification.createNotification(getApplicationContext(), getString(R.string.password_compliance_not_met), getLaunchIntent(getApplicationContext()),
				 1661);
		// Starts from the stored set, so names recorded earlier stay in it and are hidden again.
		List<PackageInfo> packageList = this.getPackageManager().getInstalledPackages(0);
		Set<String> packageNameList = WorkUtils.getHiddenAppsInAfw(this);
		ComponentName adminName = AndroidWorkProvider.getComponentName(this);
		
		for(PackageInfo p : packageList){
			
			// Packages that are already hidden are not recorded, so showApps will not unhide them.
			if(dpm.isApplicationHidden(adminName, p.packageName)){
				logger.d("Package is already hidden: " + p.packageName);
				continue;
			}
			
			// Packages with no launch intent are never hidden.
			if(this.getPackageManager().getLaunchIntentForPackage(p.packageName) == null){
				logger.d("Package does not have launch intent: " + p.packageName);
				continue;
			}
			
			if(p.packageName.equalsIgnoreCase(this.getPackageName())){
				logger.d("Ignoring SH from hiding");
				continue;
			}
			
			if(p.packageName.equalsIgnoreCase(querySettingPkgName())){
				logger.d("Ignoring hiding settings app");
				continue;
			}
			
			if(p.packageName.equalsIgnoreCase(queryLauncherPkgName())){
				logger.d("Not hiding launcher app");
				continue;
			}
			// This app, settings, the launcher and system UI are kept visible.
			if(p.packageName.equalsIgnoreCase(querySystemUiPkgName())) {
				logger.d("Not hiding system UI app");
				continue;
			}
			packageNameList.add(p.packageName);
		}
		
		InputMethodManager imeManager = (InputMethodManager) 
				getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
		List<InputMethodInfo> enabledInputMethodList = imeManager.getEnabledInputMethodList();
		
		// Enabled keyboards are removed after collection, which also drops any that were carried
		// over from the stored set.
		for (InputMethodInfo info : enabledInputMethodList) {
			logger.i("Not hiding the keyboard app");
			String packageName = info.getPackageName();
			logger.d("input method names = " + packageName);
			packageNameList.remove(packageName);
		}
		
		//Hide the packages in packageNameList
		logger.i("Apps to hide: " + packageNameList.toString());
		// Saved before hiding so showApps knows what to restore.
		WorkUtils.setHiddenAppsInAfw(this, packageNameList);
		for(String pkg : packageNameList){
			logger.d("Hiding app: " + pkg);
			dpm.setApplicationHidden(adminName, pkg, true);
		}
	}
	
	/*
     * 
     * Method used to query for the resolve package name for android settings.
     */
    private String querySettingPkgName() {
        // Uses the first activity that handles the settings intent, falling back to the stock
        // package name when none resolves.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        String settingPkgName = "com.android.settings"; //Default used when nothing resolves.
        List<ResolveInfo> list = this.getPackageManager().queryIntentActivities(
            intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list == null || list.size() == 0) {
            logger.d("No resolve info found. Returning default");
        } else {
            logger.d("Resolved to a package. Sending that as settings package name");
            ActivityInfo activityInfo = list.get(0).activityInfo;
            settingPkgName = activityInfo.packageName;
        }
        logger.i("Settings package name found is: " + settingPkgName);
        return settingPkgName;
    }

    private String queryLauncherPkgName() {
        // Resolves the current home activity's package; hideApps calls it once per package.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = this.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        String packageName = resolveInfo.activityInfo.packageName;
        logger.d("Launcher name is: " + packageName);
        return packageName;
    }

    private Intent getLaunchIntent(Context context){
    	// The notification starts the activity outside any task, so it opens in a new task,
    	// clearing any existing one.
    	Intent resultIntent = new Intent(context, LauncherActivity.class);
    	resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
    		        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	return resultIntent;

    }

    /**
     * @return the package name of the system UI app
     */
    private String querySystemUiPkgName() {
        // A fixed name rather than a resolved one.
        return "com.android.systemui";
    }
	

}
