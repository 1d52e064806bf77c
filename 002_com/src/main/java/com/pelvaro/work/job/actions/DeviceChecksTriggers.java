package com.pelvaro.work.job.actions;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvaro.work.MAM.PolicyCheck;
import com.pelvaro.work.Utils;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.tellelin.configuration.AdminFunction;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceChecksTriggers {

    private static Logger logger = Logger.getLogger(DeviceChecksTriggers.class.getSimpleName());
    public static String TRIGGER_STATE_PREF = "Triggers";
    public static String KEY_TRIGGER_ADMIN_ENABLED = "AdminEnabled";
    public static String KEY_TRIGGER_UNIQUE_KEY_SUFFICIENT = "PasswordSufficient";
    public static String KEY_TRIGGER_DEVICE_ROOTED = "DeviceRooted";
    public static String KEY_TRIGGER_DEVICE_ENCRYPTED = "DeviceEncrypted";
    public static String KEY_TRIGGER_LAST_SENT_INVENTORY_HASH = "OldInventoryHash";
    public static String KEY_TRIGGER_NEW_INVENTORY_HASH = "NewInventoryHash";



        /**
         * Methods for checking whether a device has been compromised
         */


    public boolean checkTriggers(Context context) {
                            /*
                         * Method which checks for all the security triggers -
                         * Rooted ?
                         * Device Admin enabled ?
                         * Unique key sufficient ?
                         * Device encrypted ?
                         * Software Inventory changed ?
                         */
        logger.d("Checking for triggers");
        boolean adminDisabled = false;
        boolean isPasswordNotSufficient = false;
        boolean isUnencrypted = false;
        boolean softwareInventoryChanged;

        boolean deviceRooted = checkRoot(context);
        logger.d("Rooted ? " + deviceRooted);
        boolean securityIssue = deviceRooted;
        if(!"MAM".equals(WorkUtils.getServerMode(context)) &&
                !"LEGACY_MAM".equals(WorkUtils.getServerMode(context)))
            {
            adminDisabled = !checkIfDeviceAdmin(context);
            logger.d("Device Admin disabled ? " + adminDisabled);
            isPasswordNotSufficient = !checkIfPasswordIsSufficient(context);
            logger.d("is Password quality \"not\" sufficient ? " + isPasswordNotSufficient);
            isUnencrypted = !checkIfDeviceIsEncrypted(context);
            logger.d("is device \"not\" encrypted ? " + isUnencrypted);
            securityIssue = securityIssue | adminDisabled | isPasswordNotSufficient | isUnencrypted;

            try {
                softwareInventoryChanged = checkSoftwareInvetoryChanged(context);
                logger.d("is software inventory changed ? " + softwareInventoryChanged);
                securityIssue = securityIssue | softwareInventoryChanged;
            } catch (NoSuchAlgorithmException e) {
            }

        }

        logger.d("Does device meets the criteria ? " + securityIssue);
        return securityIssue;
    }

    /**
     * Method to check if Storage Encryption is enabled on the device
     * @param context The context of the caller
     * @return Boolean indicating if the storage is encrypted.True for encrypted.
     */
    private boolean checkIfDeviceIsEncrypted(Context context) {
        logger.i("Attempting to check if device is encrypted");
        return WorkUtils.isStorageEncryptionActive(context);
    }

    /**
     * Method to check if more complex unlock key set by the user
     * @param context The context of the caller
     * @return Boolean indicating if password quality is sufficient
     *          True for sufficient password quality
     */
    private boolean checkIfPasswordIsSufficient(Context context) {
        logger.i("Attempting to check if password quality is good");
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isSufficient = false;
        try {
            isSufficient = devicePolicyManager.isActivePasswordSufficient();
        } catch (SecurityException securityException){
        }
        return isSufficient;
    }

    /**
     * Method to check if Device Admin is enabled
     * @param context The context of the caller
     * @return Boolean indicating if Device Admin is enabled
     *          True for Device Admin being active
     */
    private boolean checkIfDeviceAdmin(Context context) {
        logger.i("Attempting to check if Device Admin is enabled");
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(context, AdminFunction.class);
        boolean isDeviceAdminActive = false;
        try {
            isDeviceAdminActive = devicePolicyManager.isAdminActive(deviceAdmin);
        } catch (SecurityException securityException){
        }
        return isDeviceAdminActive;
    }

    /**
     * Method to check if the Device is rooted using com.pelvaro.work.MAM.PolicyCheck
     * @param context The context of the caller
     * @return Boolean indicating if Device is rooted
     *          True for Device being rooted
     */
    private boolean checkRoot(Context context) {
        logger.d("Checking for Root");
        return PolicyCheck.isRooted(context);
    }


    /**
     * Checking software inventory
     * It may be packagename changed or versionname changed or versionno changed
     */
    public boolean checkSoftwareInvetoryChanged(Context context) throws NoSuchAlgorithmException {

        List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

        //Sorting the List based on Package name so that the order doesn't change the hash
        Collections.sort(packInfos, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo o1, PackageInfo o2) {

                if(o1.packageName == null) return -1;
                if(o2.packageName == null) return 1;
                return o1.packageName.compareTo(o2.packageName);
            }
        });

        StringBuilder stringBuilder = new StringBuilder();
        for(PackageInfo packageInfo: packInfos) {
            stringBuilder.append(packageInfo.packageName);
            stringBuilder.append(packageInfo.versionName);
            stringBuilder.append(packageInfo.versionCode);
        }

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] allSoftwaresHash = digest.digest(stringBuilder.toString().getBytes());

        //Comparing with the last inventory sent
        SharedPreferences triggerSP = context.getSharedPreferences(TRIGGER_STATE_PREF, Context.MODE_PRIVATE);
        if(!triggerSP.contains(KEY_TRIGGER_LAST_SENT_INVENTORY_HASH)) {

            //First time inventory computing, so return true and store (this will cause inventory to be sent first time)
            triggerSP.edit().putString(KEY_TRIGGER_LAST_SENT_INVENTORY_HASH, new String(allSoftwaresHash)).apply();
            logger.d("computing the inventory first time ");
            return true;
        }

        String oldInventoryLastSent = triggerSP.getString(KEY_TRIGGER_LAST_SENT_INVENTORY_HASH, "");

        //Persist the new inventory
        triggerSP.edit().putString(KEY_TRIGGER_NEW_INVENTORY_HASH, new String(allSoftwaresHash)).apply();

        boolean result = !oldInventoryLastSent.equals(Utils.convertBytesToString(allSoftwaresHash));
        logger.d("Did the inventory change? " + result);
        return result;
    }
}
