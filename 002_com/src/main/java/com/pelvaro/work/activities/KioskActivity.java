package com.pelvaro.work.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.UserManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvaro.work.Utils;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.configuration.AdminFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Kiosk launcher. It applies the device-owner user restrictions and lists only the allowed
 * packages that are actually installed.
 */
public class KioskActivity extends Activity {

    private static final Logger logger = Logger.getLogger(KioskActivity.class.getSimpleName());

    /**
     * Preference file that contains all the kiosk packages
     */
    public static final String KIOSK_PREFERENCE_FILE = "COSUPackages";

    /**
     * Kiosk allowed apps key.
     */
    public final static String KIOSK_APPS_KEY = "AllowedApps";

    /**
     * Kiosk packages update event/action
     */
    public static final String ACTION_UPDATE_KIOSK_LIST = "update-kiosk-list";

    public static final String KEY_PACKAGE_ID = "PackageId";

    public static final String KEY_ACTION = "Action";

    public static final String GOOGLE_PLAY_APP = "com.android.vending";

	/**
	 * This is an adapter class which armed with necessary methods to initiate the activity
	 * associated with the kiosk-able app.
	 */
	private class KioskAppsArrayAdapter extends ArrayAdapter<String>
			implements AdapterView.OnItemClickListener {

		public KioskAppsArrayAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ApplicationInfo appInfo;
			try {
				appInfo = mPackageManager.getApplicationInfo(this.getItem(position), 0);
			} catch (PackageManager.NameNotFoundException e) {
				logger.e("Fail to retrieve application info for the entry: " + position, e);
				appInfo = null;
			}
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.kiosk_mode_item, parent, false);
			}
			ImageView pkgIcon = (ImageView) convertView.findViewById(R.id.pkg_icon);
			pkgIcon.setImageDrawable(appInfo != null ? appInfo.loadIcon(mPackageManager) : null);
			TextView pkgName = (TextView) convertView.findViewById(R.id.pkg_name);
			pkgName.setText(appInfo != null ? appInfo.loadLabel(mPackageManager) : this.getItem(position));
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			// Querying the specified package name via a launcher intent
			Intent appIntent = getPackageManager().getLaunchIntentForPackage(this.getItem(position));
			if (appIntent != null) {
				// If there is a launcher activity associated with the package name, we will launch it
                startActivity(appIntent);
			} else {
				Toast.makeText(KioskActivity.this, getString(R.string.noactivityLaunch), Toast.LENGTH_SHORT).show();
			}
		}
	}

    private KioskAppsArrayAdapter kioskAppsArrayAdapter;
    private PackageManager mPackageManager;
    private DevicePolicyManager mDevicePolicyManager;
    private ComponentName mAdminComponentName;

    private List<String> mKioskPackages;

    private List<PackageInfo> allPkgs;

    //Broadcast receiver to get new notifications when kiosk packages changed
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra(KEY_ACTION);
            String pkgName = intent.getStringExtra(KEY_PACKAGE_ID);
            logger.d("Got message: " + pkgName + " to be " + action);

            // The list is rebuilt from the stored set, not from mKioskPackages. Packages that are
            // not in that set are ignored.
            SharedPreferences kioskSettings = getSharedPreferences(
                    KIOSK_PREFERENCE_FILE, Context.MODE_PRIVATE);
            Set<String> allowedApps = kioskSettings.getStringSet(KIOSK_APPS_KEY, new HashSet<String>());
            //Read all the old kiosk packages
            List<String> allowedPkgs =
                    new ArrayList<>(allowedApps);

            if (allowedPkgs.contains(pkgName)) {
                if (action.equals(Intent.ACTION_PACKAGE_ADDED) ||
                        action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    mKioskPackages.clear();
                    mKioskPackages.addAll(allowedPkgs);
                    updateAllowedApps();
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
					logger.d("Removing package from Launcher:"+  pkgName);
                    mKioskPackages.clear();
                    // The removal happens only in memory. The stored set still holds the removed
                    // package.
                    allowedPkgs.remove(pkgName);
                    mKioskPackages.addAll(allowedPkgs);
                    //Update the allowed apps on device.
                    updateAllowedApps();
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.d("Kiosk Activity onCreate()...");
        mAdminComponentName = new ComponentName(
                getApplicationContext(), AdminFunction.class);

        mDevicePolicyManager = (DevicePolicyManager)
                getSystemService(DEVICE_POLICY_SERVICE);
        mPackageManager = getPackageManager();
        mKioskPackages = new ArrayList<String>(); //Empty list

        if (Util.ATLEAST_NOUGAT) {
            allPkgs =
                    mPackageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES);
        } else {
            allPkgs =
                    mPackageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES);
        }

        // Add an adapter to show the applications on the device
        kioskAppsArrayAdapter = new KioskAppsArrayAdapter(this, R.id.pkg_name, mKioskPackages);

        // Setup UI
        setContentView(R.layout.kiosk_launcher);

        // Add applications to the list view
        ListView appDrawer = new ListView(this);
        appDrawer.setAdapter(kioskAppsArrayAdapter);
        appDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                kioskAppsArrayAdapter.onItemClick(parent, view, position, id);
            }
        });
        appDrawer.setDivider(null);
        appDrawer.setDividerHeight(0);
        ((RelativeLayout) findViewById(R.id.kiosk_bg)).addView(appDrawer);
    }

	/**
	 * Makes sure this app and Google Play are in the allowed list of apps,
     * each listed only once.
     */
	private void addDefaultPackages() {
		if (mKioskPackages == null) {
			mKioskPackages = new ArrayList<String>();
		}
		// Removing before adding keeps this app and Google Play listed exactly once, however
		// often the list is refreshed and whether or not the allowed apps already name them.
		mKioskPackages.remove(this.getPackageName());
		mKioskPackages.add(this.getPackageName());
		mKioskPackages.remove(GOOGLE_PLAY_APP);
		mKioskPackages.add(GOOGLE_PLAY_APP);
	}

	/**
	 * Return a list of packages that are present on the device.
	 * @param inputList input list of packages
	 * @return List of packages which are present on the device.
	 */
	private List<String> removeAppsNotPresent(List< String > inputList) {
		// The returned list should be mutable.
		List<String> outputList = new ArrayList<>(inputList);
		for (String packageName : inputList) {
			try {
				mPackageManager.getApplicationInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				logger.w("application is not present : " + packageName);
				outputList.remove(packageName);
			}
		}
		return outputList;
	}

    @Override
    protected void onStart() {
        super.onStart();
        logger.d("onStart() of kiosk activity");

		// Register to receive messages.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(ACTION_UPDATE_KIOSK_LIST));

        logger.d("Kiosk Activity setting default restrictions...");
        setDefaultKioskPolicies();

		String[] newKioskPackages =
				getIntent().getStringArrayExtra("lockTaskPackages");
        // The list is replaced by the packages passed in the intent or, without them, by the
        // stored set, so the adapter no longer shares it.
        if (newKioskPackages != null) {
            mKioskPackages = new ArrayList<>(Arrays.asList(newKioskPackages));
        } else {
            logger.i("Reading previous list of allowed apps.");
            SharedPreferences kioskSettings = getSharedPreferences(
                    KIOSK_PREFERENCE_FILE, Context.MODE_PRIVATE);
            mKioskPackages = new ArrayList<>(kioskSettings.getStringSet(KIOSK_APPS_KEY, new HashSet<String>()));
        }

        // This must run before the list is filtered. Disabled system apps are found only through
        // the MATCH_UNINSTALLED_PACKAGES snapshot taken in onCreate.
        enableSystemApps();
		updateAllowedApps();

    }

    /**
     * Enable the allowed system apps on the device.
     */
    private int enableSystemApps() {
        int enabledSystemPkgsCount = 0;
        for (PackageInfo packageInfo : allPkgs) {
            logger.d6("Kiosk Disabled Packages = " + packageInfo.packageName + " , enabled = " +
                    packageInfo.applicationInfo.enabled + ", system app == " +
                    ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM));
            if (mKioskPackages.contains(packageInfo.packageName)) {
                // Only system packages need enableSystemApp. Other allowed packages are left as
                // they are.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    // If it is a system app, we must have to perform 'enableSystemApp' on it
                    logger.i("System package to be enabled : " + packageInfo.packageName);
                    mDevicePolicyManager.enableSystemApp(mAdminComponentName, packageInfo.packageName);
                    enabledSystemPkgsCount++;
                }
            }
        }
        logger.d("Enabled " + enabledSystemPkgsCount + " system apps");
        return enabledSystemPkgsCount;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.d("onNewIntent() of kiosk activity ");
    }

    /**
     * Refreshes the launcher list with the allowed apps present on the device.
     */
    private void updateAllowedApps() {
		addDefaultPackages();
        logger.d("Kiosk Packages allowed = " + Arrays.asList(mKioskPackages).toString());
		List<String> installedApps = removeAppsNotPresent(mKioskPackages);
        logger.d("Kiosk Packages present on device = " + Arrays.asList(installedApps).toString());
        kioskAppsArrayAdapter.clear();
        kioskAppsArrayAdapter.addAll(installedApps);
        kioskAppsArrayAdapter.notifyDataSetChanged();
    }

    private void setUserRestriction(String restriction, boolean disallow) {
        if (disallow) {
            mDevicePolicyManager.addUserRestriction(mAdminComponentName, restriction);
        } else {
            mDevicePolicyManager.clearUserRestriction(mAdminComponentName, restriction);
        }
    }

    private void setDefaultKioskPolicies() {

        // set user restriction
        setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, true);

        // Factory reset stays blocked unless the customer is non-FedRAMP and the flag status is
        // exactly 2.
        if (Utils.isCustomerNonFedRamp(this)
                && FeatureFlagController.getFlagStatus("afw.cosu.restrictions.factoryreset") == 2) {
            logger.i("setDefaultKioskPolicies(): Breaking out of Factory reset restrictions as FF was enabled for this device.");
            setUserRestriction(UserManager.DISALLOW_FACTORY_RESET, false);
        } else {
            setUserRestriction(UserManager.DISALLOW_FACTORY_RESET, true);
        }

        // set user restriction
        setUserRestriction(UserManager.DISALLOW_ADD_USER, true);

        // set user restriction
        setUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, true);

        // allow volume adjustment
        setUserRestriction(UserManager.DISALLOW_ADJUST_VOLUME, false);

    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.i("onStop called for KioskActivity");

		// Unregister since the activity is about to be closed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	@Override
	public void onBackPressed () {
		// Back is swallowed and super is not called, so the user cannot leave the kiosk screen
		// this way.
		logger.d1("User trying to get out of Kiosk mode.");
	}
}
