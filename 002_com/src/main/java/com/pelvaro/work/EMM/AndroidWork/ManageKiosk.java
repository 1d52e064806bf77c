/*
 * Applies a kiosk allow-list on devices in COSU mode. apply() walks the server's white-listed apps
 * and re-enables those that are system packages. It saves every package id as a set under
 * "AllowedApps" in the "COSUPackages" preferences. Packages whose lock task status parses as true
 * are passed to setLockTaskPackages. Both the saved set and the lock task list are replaced as a
 * whole on each call. Outside COSU mode nothing changes and false is returned.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pelvaro.work.EMM.AndroidWork.pojo.AllowedAppsInKiosk;
import com.pelvaro.work.EMM.AndroidWork.pojo.WhiteListedApp;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.log.Logger;
import com.tellelin.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class handles the Kiosk Policy for the COSU devices
 *
 */

public class ManageKiosk {

    private Context context;

    private DevicePolicyManager dpm;

    private AllowedAppsInKiosk allowedAppsInKiosk;

    private Logger logger = Logger.getLogger(ManageKiosk.class.getSimpleName());

    public ManageKiosk(Context context,AllowedAppsInKiosk allowedAppsInKiosk){
        this.allowedAppsInKiosk = allowedAppsInKiosk;
        this.context = context;
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * To manage Kiosk mode on the COSU Device mode
     */
    public boolean apply(){
        if(!EMMUtil.isCosuMode(context)){
            logger.w("Managing Kiosk mode is not supported for non-COSU modes");
            return false;
        }
        logger.i("Applying Kiosk policy for COSU device");
        ArrayList<String> lockTaskPackages = new ArrayList<>();
        Set<String> allowedApps = new HashSet<>();
        // The system package list is read once before the loop, and each white-listed id is then
        // checked against it.
        List<String> allSystemApps = getSystemApplications();
        List<WhiteListedApp> list = allowedAppsInKiosk.getWhiteListedApps();
        for(WhiteListedApp app:list){
            String packageId = app.getPackageId();
            String lockTaskStatus = app.getLockTaskStatus();
            logger.i(packageId +" is white-listed with lock task status as: "+lockTaskStatus);
            // Only packages found in the system list are re-enabled; other white-listed apps are
            // still allowed but are left as installed.
            if(allSystemApps.contains(packageId)){
                logger.i("Enabling system application: "+packageId);
                dpm.enableSystemApp(AndroidWorkProvider.getComponentName(context),packageId);
            }
            allowedApps.add(packageId);
            // parseBoolean is true only for "true" in any case, so null, "1" or "yes" leave the
            // app allowed but outside lock task mode.
            if(Boolean.parseBoolean(lockTaskStatus)){
                lockTaskPackages.add(packageId);
            }
        }
        logger.i("new Allowed Apps :" + allowedApps);
        saveAllowedApps(allowedApps);
        // The whole lock task list is replaced, so packages missing from this call lose lock task
        // permission, and an empty list clears it.
        setLockTaskPackages(lockTaskPackages);
        return true;
    }

    /**
     *To get the system applications installed on the COSU devices
     */
    private List<String> getSystemApplications(){
        // The Nougat branch uses MATCH_SYSTEM_ONLY and Java streams, both of which need API 24,
        // which this check guarantees.
        if(Util.ATLEAST_NOUGAT){
            return context.getPackageManager().getInstalledApplications(PackageManager.MATCH_SYSTEM_ONLY)
                    .stream()
                    .map(info -> info.packageName)
                    .collect(Collectors.toList());
        }else{
            List<ApplicationInfo> appList = context.getPackageManager().getInstalledApplications(0);
            List<String> systemApps = new ArrayList<String>();
            for (ApplicationInfo info : appList) {
                // The flag test keeps both preinstalled system apps and system apps that have
                // received updates.
                if ((info.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) > 0) {
                    systemApps.add(info.packageName);
                }
            }
            return systemApps;
        }
    }

    /**
     * method to set the lock task packages
     */
    private void setLockTaskPackages(ArrayList<String> list) {
        dpm.setLockTaskPackages(AndroidWorkProvider.getComponentName(context), list.toArray(new String[list.size()]));
    }

    /**
     * save the allowed list of apps
     */
    private void saveAllowedApps(Set<String> list){
        SharedPreferences mSharedPreferences =
                context.getSharedPreferences("COSUPackages", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The previous set is overwritten rather than merged, and apply() writes it to disk
        // asynchronously.
        editor.putStringSet("AllowedApps",list);
        editor.apply();
    }
}
