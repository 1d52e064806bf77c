/*
 * Forwards device-owner setup to LauncherActivity and then closes itself. In COPE mode it closes
 * at once and does nothing else. As device owner, it copies every stored preference value into a
 * PersistableBundle and attaches it as the provisioning admin extras. It then passes the launch
 * intent through a CosuActivity helper and starts the launcher in a new task. If neither check
 * holds, onCreate starts nothing and the activity stays open.
 */
package com.pelvaro.work.activities;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.log.Logger;

import java.util.Map;

public class DeviceOwnerActivity extends UICallbackActivity {
    private final static Logger logger = Logger.getLogger(DeviceOwnerActivity.class.getSimpleName());

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.i("DeviceOwner Activity onCreate()...");
        // if cope mode return
        if (EMMUtil.isCopeMode(this)) {
            logger.i("COPE mode. Returning");
            finish();
            return;
        }
        if (EMMUtil.isDeviceOwner(this)) {
        	logger.d("DeviceOwner Activity reading the extras...");
        	SharedPreferences sharedPreferences = getSharedPreferences("BundleExtra", Context.MODE_PRIVATE);
        	// Only String, Integer, Boolean, Double and Long values are copied. Entries of any
        	// other type, such as Float or a string set, are dropped from the bundle.
        	Map<String,?> keys = sharedPreferences.getAll();
        	PersistableBundle adminExtras = new PersistableBundle();
        	for(String key: keys.keySet()) {
        		if(keys.get(key) instanceof String) {
        			adminExtras.putString(key,(String) keys.get(key));
        		} else if(keys.get(key) instanceof Integer) {
        			adminExtras.putInt(key, (Integer) keys.get(key));
        		} else if(keys.get(key) instanceof Boolean) {
        			adminExtras.putBoolean(key, (Boolean) keys.get(key));
        		} else if(keys.get(key) instanceof Double) {
        			adminExtras.putDouble(key, (Double) keys.get(key));
        		}else if(keys.get(key) instanceof Long) {
        			adminExtras.putLong(key, (Long) keys.get(key));
        		}
        	}
        	
        	Bundle extras = getIntent().getExtras();
        	Intent launchIntent = new Intent(this, LauncherActivity.class);
        	// With no incoming extras the intent carries nothing, and the bundle built from
        	// preferences is not attached.
        	if(extras != null) {
        		// An admin extras bundle already on the incoming intent takes precedence. The one
        		// built from preferences only fills the gap when it is absent.
        		if(!extras.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE))
        		{
        			logger.d("Adding bundle extras...");
        			extras.putParcelable(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        		}
				launchIntent.putExtras(extras);
        	}
            logger.i("Setting lock task mode to true");
            // The helper gets a one-element array holding this app's own package name and returns
            // the intent that is then started.
            Intent intent = CosuActivity.setDeviceOwnerPreProvisioningIntentExtras(launchIntent, new String[]{getPackageName()});
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);       
            startActivity(intent);
            // Finishing right after the launch keeps this activity from staying on the back stack.
            finish();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        logger.i("DeviceOwner Activity onResume()...");
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.i("DeviceOwner Activity onPause()...");
    }
}
