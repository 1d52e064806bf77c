/*
 * Runs a one-time setup after Android work provisioning completes, then starts the next screen.
 * performPostProvisioningOperations launches a coroutine on the main thread.
 * proceedPostProvisioning checks a stored done flag, sets it and requires AFW enrollment, so the
 * sequence runs at most once. postProvisioningOperations moves to the default dispatcher to mark
 * the profile provisioned, enable it in profile-owner mode, block screen capture, grant
 * permissions, apply default restrictions and set COPE affiliation IDs. A device owner then gets
 * DeviceOwnerActivity as its persistent home screen, with admin extras saved to preferences;
 * otherwise LauncherActivity starts with the provisioning extras.
 */
package com.tellelin.configuration

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider
import com.pelvaro.work.EMM.EMMUtil
import com.pelvaro.work.activities.DeviceOwnerActivity
import com.pelvaro.work.common.activities.LauncherActivity
import com.pelvaro.work.common.activities.ProvisioningSuccessActivity
import com.pelvaro.work.log.Logger
import com.pelvaro.work.util.httputilities.UserAgentHelper
import com.tellelin.Util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The context may be a ProvisioningSuccessActivity, which performPostProvisioningOperations
 * finishes once its work is done.
 */
class PostProvisioningCoroutine(private val mContext: Context) {
    private val mDevicePolicyManager: DevicePolicyManager
    private val mSharedPrefs: SharedPreferences

    companion object {

        private val logger = Logger.getLogger("PostProvisioningCoroutine")

        const val PREFS_BUNDLE_EXTRA = "BundleExtra"

        /**
         * The flag is kept in the "EnrollUtil_prefs" file opened in init. Once it is true there,
         * every later instance skips the whole sequence.
         */
        private const val KEY_POST_PROV_DONE = "key_post_prov_done"
    }

    init {
        mDevicePolicyManager = mContext
                .getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        // This file holds only the done flag; admin extras go to the separate PREFS_BUNDLE_EXTRA
        // file.
        mSharedPrefs = mContext.getSharedPreferences("EnrollUtil_prefs", Context.MODE_PRIVATE)
    }

    fun performPostProvisioningOperations(intent: Intent) {
        // A new scope is created on each call and not kept, so the job is not cancelled along with
        // the caller. Main is needed for startActivity and finish; the suspending helpers switch
        // to Default themselves.
        CoroutineScope(Dispatchers.Main).launch {
            if (proceedPostProvisioning()) {
                postProvisioningOperations(intent)
                // Device owner and profile owner need different next screens, so the launch intent
                // is built on one of two paths.
                val launchIntent = if (!EMMUtil.isDeviceOwner(mContext)) {
                    getPostProvisioningLaunchIntent(intent)
                } else {
                    getDeviceOwnerIntent(intent)
                }
                mContext.startActivity(launchIntent)
            }
            // This runs even when proceedPostProvisioning returned false, so a repeated call still
            // closes the success screen.
            if (mContext is ProvisioningSuccessActivity) {
                mContext.finish()
            }
        }
    }

    private fun proceedPostProvisioning(): Boolean {
        if (isPostProvisioningDone()) {
            return false
        }
        // The flag is set before the enrollment check. A device that is not enrolled on the first
        // call is therefore never processed by a later call.
        markPostProvisioningDone()
        if (!EMMUtil.isAFWEnrolled(mContext)) {
            logger.i("Not enrolled in AFW. Not proceeding further")
            return false
        }
        return true
    }

    suspend fun postProvisioningOperations(intent: Intent) {
        withContext(Dispatchers.Default) {
            // The provisioned flag is set first, so it is already recorded when a later step
            // throws.
            AdminUtil.setWorkProfileProvisioned(mContext, true)
            val adminComponentName = AndroidWorkProvider.getComponentName(mContext)
            if (EMMUtil.isProfileOwner(mContext)) {
                logger.i("Profile Owner mode of AFW detected")
                logger.d("Enabling profile in Profile Owner mode")
                // Only profile-owner mode needs this call; a device owner goes straight to the
                // common steps below.
                mDevicePolicyManager.setProfileEnabled(adminComponentName)
            }
            mDevicePolicyManager.setScreenCaptureDisabled(adminComponentName, true)
            grantMandatoryPermissions(mContext, mDevicePolicyManager)

            // Start with disabling the USB debugging and Non market apps install in AFW as default
            applyDefaultSecurityRestrictions(mContext, mDevicePolicyManager, adminComponentName)

            // This leaves only the withContext block. Without extras, affiliation is skipped, but
            // every step above has already run.
            val extras = intent.extras ?: return@withContext

            setupAffiliationForCope(mContext, mDevicePolicyManager, extras)
        }
    }

    /**
     * addPersistentPreferredActivity binds HOME intents to DeviceOwnerActivity, so the plain HOME
     * intent returned here opens that activity.
     */
    suspend fun getDeviceOwnerIntent(intent: Intent): Intent {
        return withContext(Dispatchers.Default) {
            val adminComponentName = AndroidWorkProvider.getComponentName(mContext)
            val extras = intent.extras
            if (extras != null) {
                // The extras are saved before the component changes, so they are stored even if a
                // later call throws.
                saveIntentExtras(mContext, extras)
            }
            logger.i("In DeviceOwner, setting Preferred activity and enable component.")
            val filter = IntentFilter(Intent.ACTION_MAIN)
            filter.addCategory(Intent.CATEGORY_HOME)
            filter.addCategory(Intent.CATEGORY_DEFAULT)

            logger.i("Setting DeviceOwnerActivity as enabled component")

            //Enable device owner activity
            mContext.packageManager.setComponentEnabledSetting(
                    ComponentName(mContext.packageName, DeviceOwnerActivity::class.java.name),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)

            // Device owner activity
            logger.i("Setting DeviceOwnerActivity as preferred activity....")
            mDevicePolicyManager.addPersistentPreferredActivity(adminComponentName, filter,
                    ComponentName(UserAgentHelper.getPackageName(),
                            DeviceOwnerActivity::class.java.name))


            logger.i("In DeviceOwner, returning now.")
            // Return home intent
            val homeIntent = Intent(Intent.ACTION_MAIN)
            homeIntent.addCategory(Intent.CATEGORY_HOME)
            // NEW_TASK is required because mContext may be a non-activity context.
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            homeIntent
        }
    }

    private suspend fun setupAffiliationForCope(ctx: Context, devicePolicyManager: DevicePolicyManager,
                                                extras: Bundle) {
        withContext(Dispatchers.Default) {

            // The cast admits null. A value of another type under this key would throw
            // ClassCastException.
            val adminExtrasBundle = extras.get(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE) as PersistableBundle?

            if (adminExtrasBundle == null) {
                logger.i("Admin Extras are null. Cannot do affiliation")
                return@withContext
            }

            // Only the key's presence counts here: a "copeMode" entry set to false still leads to
            // affiliation.
            if (!adminExtrasBundle.containsKey("copeMode")) {
                logger.d("Not COPE mode. Skipping affiliation")
                return@withContext
            }

            // getString yields null both when the key is absent and when it holds a non-String
            // value.
            val affId = adminExtrasBundle.getString("affiliationId")

            if (affId == null) {
                logger.w("No ID found")
                return@withContext
            }

            logger.i("COPE mode enrollment. Setting up affiliation IDs")
            // setAffiliationIds replaces any earlier set, so exactly this one ID remains.
            val affIds = HashSet<String>()
            affIds.add(affId)
            devicePolicyManager.setAffiliationIds(AndroidWorkProvider.getComponentName(ctx),
                    affIds)
        }
    }

    /**
     * Copies each top-level admin extra into PREFS_BUNDLE_EXTRA according to its runtime type.
     * Values of other types, such as nested bundles or arrays, are skipped without notice.
     */
    private suspend fun saveIntentExtras(context: Context, extras: Bundle) {
        withContext(Dispatchers.Default) {
            val adminExtrasBundle = extras.get(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE) as PersistableBundle?

            if (adminExtrasBundle == null) {
                logger.i("Admin Extras are null. Cannot save")
                return@withContext
            }

            val sharedPreferences = context.getSharedPreferences(
                    PREFS_BUNDLE_EXTRA, Context.MODE_PRIVATE)
            val shaPreferenceEditor = sharedPreferences.edit()
            val keyExtras: Set<String> = adminExtrasBundle.keySet()

            for (key in keyExtras) {
                if (adminExtrasBundle.get(key) == null) {
                    // Putting a null String makes the editor remove the key, so a stale value from
                    // earlier is dropped.
                    shaPreferenceEditor.putString(key, null)
                    continue
                }
                if (adminExtrasBundle.get(key) is String) {
                    val value = adminExtrasBundle.getString(key)
                    shaPreferenceEditor.putString(key, value)
                    continue
                }
                if (adminExtrasBundle.get(key) is Boolean) {
                    saveBooleanExtras(adminExtrasBundle, key, shaPreferenceEditor)
                    continue
                }
                if (adminExtrasBundle.get(key) is Int) {
                    val opsCode = adminExtrasBundle.getInt(key)
                    shaPreferenceEditor.putInt(key, opsCode)
                    continue
                }
                if (adminExtrasBundle.get(key) is Double) {
                    // SharedPreferences has no double type, so precision is lost: 0.1 is stored as
                    // the nearest float, and 1e40 becomes Infinity.
                    shaPreferenceEditor.putFloat(key, adminExtrasBundle.getDouble(key).toFloat())
                    continue
                }
                if (adminExtrasBundle.get(key) is Long) {
                    shaPreferenceEditor.putLong(key, adminExtrasBundle.getLong(key))
                    continue
                }

            }
            logger.i("Saving the extras done.")
            // apply writes to disk asynchronously. markPostProvisioningDone uses commit instead.
            shaPreferenceEditor.apply()

        }
    }

    private suspend fun saveBooleanExtras(adminExtrasBundle: PersistableBundle, key: String,
                                          editor: SharedPreferences.Editor) {

        // PersistableBundle has held booleans only since API 22. Below that a boolean arrives as a
        // String, and toBoolean is true only for "true" in any letter case, so "1" is saved as
        // false.
        if (Util.ATLEAST_LOLLIPOP_MR1) {
            editor.putBoolean(key, adminExtrasBundle.getBoolean(key))
        } else {
            val value = adminExtrasBundle.getString(key)
            editor.putBoolean(key, value.toBoolean())
        }
    }

    private suspend fun applyDefaultSecurityRestrictions(context: Context,
                                                         mDevicePolicyManager: DevicePolicyManager, adminComponentName: ComponentName) {
        withContext(Dispatchers.Default) {
            // Names and values are parallel lists matched by position, so both lists must keep the
            // same order and length.
            val defaultRestrictions = ArrayList<String>()
            defaultRestrictions.add("allowUsbDebuggingWork")
            defaultRestrictions.add("allowNonMarketAppsInstallWork")

            val restrictionValues = ArrayList<String>()
            //value 0 indicates false, 1 indicates true
            restrictionValues.add("0")
            restrictionValues.add("0")
            AndroidWorkProvider.getInstance().applyRestrictions(context, mDevicePolicyManager, adminComponentName, defaultRestrictions, restrictionValues)

        }
    }

    private suspend fun grantMandatoryPermissions(context: Context, devicePolicyManager: DevicePolicyManager) {
        withContext(Dispatchers.Default) {
            // Runtime permission grants through the admin API exist only from API 23, so older
            // devices skip this step.
            if (!Util.ATLEAST_MARSHMALLOW)
                return@withContext

            // The GRANTED state also keeps the user from revoking each of these four permissions
            // for this package.
            devicePolicyManager.setPermissionGrantState(AndroidWorkProvider.getComponentName(context),
                    context.packageName, Manifest.permission.READ_PHONE_STATE,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            devicePolicyManager.setPermissionGrantState(AndroidWorkProvider.getComponentName(context),
                    context.packageName, Manifest.permission.READ_EXTERNAL_STORAGE,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            devicePolicyManager.setPermissionGrantState(AndroidWorkProvider.getComponentName(context),
                    context.packageName, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            devicePolicyManager.setPermissionGrantState(AndroidWorkProvider.getComponentName(context),
                    context.packageName, Manifest.permission.GET_ACCOUNTS,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
        }
    }

    /**
     * Only profile-owner flows reach this method, through getPostProvisioningLaunchIntent.
     */
    private suspend fun grantLocationPermissionIfGrantedOnPersonalSide(context: Context, devicePolicyManager: DevicePolicyManager, extras: Bundle) {
        withContext(Dispatchers.Default) {
            if (!Util.ATLEAST_MARSHMALLOW)
                return@withContext

            val adminExtrasBundle = extras.get(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE) as PersistableBundle?

            if (adminExtrasBundle == null) {
                return@withContext
            }

            // getInt returns 0 for a missing key, so an absent "LocationPermission" also grants
            // location, while 1 grants nothing.
            val locationPreference = adminExtrasBundle.getInt("LocationPermission")
            if (locationPreference == 0) {
                //Grant location permission
                devicePolicyManager.setPermissionGrantState(AndroidWorkProvider.getComponentName(context),
                        context.packageName, Manifest.permission.ACCESS_FINE_LOCATION,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            }
        }
    }

    /**
     * The location grant runs before the extras are copied onto the LauncherActivity intent.
     * Without extras, the intent starts with no extras and no grant.
     */
    suspend fun getPostProvisioningLaunchIntent(intent: Intent): Intent? {
        return withContext(Dispatchers.Default) {
            logger.d("Fetching the launch intent")
            val launchIntent = Intent(mContext, LauncherActivity::class.java)

            val extras = intent.extras
            if (extras != null) {
                logger.d("Extras is not null, granting permissions")
                grantLocationPermissionIfGrantedOnPersonalSide(mContext, mDevicePolicyManager, extras)
                launchIntent.putExtras(extras)
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            logger.i("Launching intent : $launchIntent")
            Logger.d("Build version", Build.VERSION.RELEASE)
            return@withContext launchIntent
        }
    }

    private fun markPostProvisioningDone() {
        logger.d("Marking post provisioning done")
        // commit writes synchronously, so the flag is on disk before any provisioning step runs
        // and stays set even if one of them throws.
        mSharedPrefs.edit().putBoolean(KEY_POST_PROV_DONE, true).commit()
    }

    private fun isPostProvisioningDone(): Boolean {
        logger.d("In isPostProvisioningDone")
        // The default of false makes the first run on a fresh install proceed.
        return mSharedPrefs.getBoolean(KEY_POST_PROV_DONE, false)
    }
}
