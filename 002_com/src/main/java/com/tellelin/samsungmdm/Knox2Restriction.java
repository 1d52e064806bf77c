/*
 * Pushes the fields of a Restriction config onto a device through the Knox SDK policy objects.
 * apply chooses the device-owner path, which uses the device-wide restriction and certificate
 * policies, or the profile-owner path, which uses the policies of the container whose id
 * Container.getId returns. It then runs the per-setting helpers and finishes with audit log, TIMA
 * keystore, share list and Dex settings. setDexRestrictions keeps the last applied Dex app and
 * shortcut sets in the "FileConfig" SharedPreferences, so a run can undo entries dropped since the
 * previous one. downloadLogo fills the cached logo file that the Dex logo step reads, and
 * selectiveWipe reruns apply with neutral Dex values before deleting the stored keys.
 */
package com.tellelin.samsungmdm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.container.RCPPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.dex.DexManager;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.TimaKeystore;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.tellelin.certificate.Cert;
import com.tellelin.configuration.AdminUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.json.JSONException;

/**
 * A class that can push MDM restrictions for the Samsung Knox platform.
 *
 */

public class Knox2Restriction extends Restriction {

    /**
     * Package names that setGoogleAppRestriction enables or disables together. apply uses the list
     * only on the profile-owner path, and only when AdminUtil reports no Android Enterprise Knox
     * capability. The list is public and mutable, so additions made elsewhere change what gets
     * switched.
     */
    public static List<String> GOOGLEAPPS = new ArrayList<String>() {
        {
            add("com.google.android.gm");
            add("com.google.android.apps.maps");
            add("com.google.android.gms");
            add("com.google.android.gsf");
            add("com.google.android.setupwizard");
            add("com.google.android.gsf.login");
            add("com.google.android.feedback");
            add("com.android.vending");
            add("com.google.android.googlequicksearchbox");
            add("com.google.android.street");
            add("com.google.android.backuptransport");
            add("com.google.android.configupdater");
            add("com.google.android.tts");
            add("com.google.android.partnersetup");
            add("com.android.chrome");
            add("com.google.android.configupdater");
        }
    };

    /**
     * Static and shared by all instances. setEnterpriseDeviceManager can preset it; otherwise
     * setDexRestrictions fills it from EnterpriseDeviceManager.getInstance on first use and keeps
     * it.
     */
    private static EnterpriseDeviceManager enterpriseDeviceManager;

    /**
     * Static like the field above. apply fills it from EnterpriseKnoxManager.getInstance only when
     * nothing was set through setEnterpriseKnoxManager.
     */
    private static EnterpriseKnoxManager ekm;
    /**
     * Source of the second DexManager, used for the logo and screen timeout calls. It is set via
     * setCustomDeviceManager or fetched lazily in setDexRestrictions.
     */
    private static CustomDeviceManager cdm;

    public static void setEnterpriseDeviceManager(EnterpriseDeviceManager edm) {
        enterpriseDeviceManager = edm;
    }

    public static void setEnterpriseKnoxManager(EnterpriseKnoxManager ekm) {
        Knox2Restriction.ekm = ekm;
    }
    public static void setCustomDeviceManager(CustomDeviceManager cdm) {
        Knox2Restriction.cdm = cdm;
    }

    /**
     * Runs the restriction steps in a fixed order inside one try block. Most helpers catch only
     * SecurityException, so any other exception is logged as a warning here and skips every later
     * step, including the Dex settings at the end.
     */
    public void apply(Context ctx, Restriction cfg) {
        ekm = (ekm != null) ? ekm : EnterpriseKnoxManager.getInstance(ctx);
        try {
            // A non-zero id means a Knox container exists. With id 0 the code proceeds only for a
            // device owner, and the device-owner branch wins when both hold.
            int containerID = Container.getId(ctx);
            logger.i("Container iD = " + containerID);
            if (EMMUtil.isDeviceOwner(ctx) || containerID != 0) {
                boolean bolAndroidEnterprise = AdminUtil.isAndroidEnterpriseKnoxCapable(ctx);
                KnoxContainerManager cfgMgr = null;
                RestrictionPolicy bmgr;
                if (EMMUtil.isDeviceOwner(ctx)) {
                    logger.i("Setting restrictions for the Device Owner");
                    EnterpriseDeviceManager edmCfg = EnterpriseDeviceManager.getInstance(ctx);
                    bmgr = edmCfg.getRestrictionPolicy();
                    // On this path the revocation check goes through ekm's device-wide
                    // CertificatePolicy, while the container path below uses the container's own
                    // CertificatePolicy.
                    setRevocationCheckRestriction(cfg, ekm.getCertificatePolicy());
                } else {
                    logger.i("Setting restrictions for the Profile Owner");
                    cfgMgr = ekm.getKnoxContainerManager(containerID);
                    RCPPolicy rmgr = cfgMgr.getRCPPolicy();
                    ApplicationPolicy amgr = cfgMgr.getApplicationPolicy();
                    ContainerConfigurationPolicy ccpmgr = cfgMgr.getContainerConfigurationPolicy();
                    bmgr = cfgMgr.getRestrictionPolicy();

                    // Google-package and camera restrictions are skipped on Android Enterprise
                    // Knox capable devices; the container settings that follow are applied either
                    // way.
                    if (!bolAndroidEnterprise) {
                        setGoogleAppRestriction(cfg, GOOGLEAPPS, amgr);
                        setCameraRestriction(cfg, bmgr);
                    }
                    setMoveFilesToContainerRestriction(cfg, rmgr);
                    setMoveAppsToContainerRestriction(cfg, rmgr);
                    setRevocationCheckRestriction(cfg, cfgMgr.getCertificatePolicy());
                    setAuthForContainerRestriction(cfg, ccpmgr);
                    setSecureKeyboardRestriction(cfg, ccpmgr);
                    setMFARestriction(cfg, ccpmgr);
                }
                // These steps run on both paths; setShareListRestriction receives whichever
                // RestrictionPolicy the branch above chose.
                setAuditLog(ctx, ekm, cfg.allowEnableAuditLog);
                setTimaKeystore(ctx, ekm, cfg.allowEnableTimaKeystore);
                setShareListRestriction(cfg, bmgr);

                // set dex restriction if it exist

                setDexRestrictions(ctx, cfg);
            } else {
                logger.e("No container found. ");
            }
        } catch (Exception e) {
            logger.w("Exception: " + e);
        }
    }

    /**
     * Keys in the "FileConfig" SharedPreferences. DISABLLED_APP holds the Dex disabled-app set
     * from the last run, and the shortcut keys hold the last add and remove sets. X, Y and
     * FIRST_CONNECT are only removed, in selectiveWipe.
     */
    private static String DISABLLED_APP = "addPackageToDisableListDeX";//for the disabledapp list
    private static String X = "DeXx";
    private static String Y = "DeXy";
    private static String FIRST_CONNECT = "FirstConnectDeX";
    private static String ADD_SHORTCUT_TO_SAMSUNG_DEX = "addShortCutToSamsungDeX";
    private static String REMOVE_SHORTCUT_FROM_SAMSUNG_DEX = "removeShortcutListDeX";

    /**
     * Applies the Dex settings in five sections, each with its own SecurityException catch, so a
     * refused call only skips that section. FileNotFoundException from opening the logo, and any
     * other exception, leave the method and end apply. A null Ethernet or Dex-enable field leaves
     * that setting alone. A null timeout or a non-TRUE logo flag still resets its setting.
     */
    void setDexRestrictions(Context ctx, Restriction cfg) throws JSONException, FileNotFoundException {
        // Returns before touching any manager or preference when the Knox API level is below 23.
        int samsung_version = EnterpriseDeviceManager.getAPILevel();
        if (samsung_version < 23) {
            logger.i("Dex restrictions are not applicable to Knox version < 2.9");
            return;
        }

        // create deX manager root and profile object
        if(enterpriseDeviceManager == null)
            enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(ctx);

        // dexmgr_root handles Ethernet, Dex enable, the disabled-app list and whether the timeout
        // may change. dexmgr_knox handles the loading logo and the timeout value.
        DexManager dexmgr_root = enterpriseDeviceManager.getDexManager();
        if(cdm == null)
            cdm = CustomDeviceManager.getInstance();

        DexManager dexmgr_knox = cdm.getDexManager();


        //set shared_preference
        SharedPreferences set = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        // One editor serves all sections below. The disabled-list section commits synchronously,
        // while the shortcut section uses apply.
        final SharedPreferences.Editor mEditor = set.edit();

        try{
            String samsungVersion = InternalKnoxVersion.getKnoxVersionString(ctx);
            logger.d("The samsung version is:" + samsungVersion);

            // Null leaves the Ethernet-only setting as it is; the readback after the call is only
            // logged.
            Boolean allowEthernet = cfg.allowEthernetOnDex;
            if(allowEthernet != null){
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "DexEthernet",  allowEthernet ? "Enabled": "Disabled");
                dexmgr_root.enforceEthernetOnly(allowEthernet);
                boolean isEthernetOnly = dexmgr_root.isEthernetOnlyEnforced();
                logger.d("ethernet only mode? "+isEthernetOnly);
            }
        }catch (SecurityException e){
            logger.w("SecurityException: "+e);
        }

        //set logo restrictions
        try{
            Boolean allowLogoFile = cfg.allowDexLogoFile;
            // Only TRUE installs a logo; null and FALSE both take the clearing branch below.
            if (allowLogoFile != null && allowLogoFile) {
                logger.d("starting...");
                // Downloads only when allowLogo has a non-empty "url". The download result is not
                // checked, and a non-200 response leaves the previous logo.png in place, so the
                // existence check below then uploads that older file.
                if (cfg.allowLogo != null && cfg.allowLogo.get("url") != null && cfg.allowLogo.get("url").toString().length() != 0) {
                    logger.d("find the url:" + cfg.allowLogo.get("url").toString());
                    downloadLogo(ctx, cfg.allowLogo.get("url").toString());
                }
                // The same path that downloadLogo writes to.
                String filePath = ctx.getFilesDir().getPath() + "/" + "MyDownLoad/" + "logo.png";
                File myFile = new File(filePath);
                if (myFile.exists()) {
                    logger.d("File exists");
                    ParcelFileDescriptor mParcelFileDescriptor = null;
                    // open throws FileNotFoundException if the file is gone after the exists
                    // check. It is not caught in this method, so it skips the remaining Dex
                    // sections.
                    mParcelFileDescriptor = ParcelFileDescriptor.open(myFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    if (mParcelFileDescriptor != null) {
                        try {
                            // The descriptor is closed in the finally block whatever
                            // setLoadingLogo returns or throws; its int result is only logged.
                            int imageresult = dexmgr_knox.setLoadingLogo(mParcelFileDescriptor);
                            logger.d("uploading logo image:" + imageresult);
                        } finally {
                            try {
                                mParcelFileDescriptor.close();
                            } catch (IOException e) {
                                logger.w("IOException: " + e);
                            }
                        }
                    }
                } else {
                    logger.d("File does not exist");
                }
            } else {
                logger.d("remove logo:");
                // Clears the device logo and deletes the cached file, so a later enabled run has
                // nothing to upload until a download succeeds.
                dexmgr_knox.clearLoadingLogo();
                String filePath = ctx.getFilesDir().getPath() + "/" + "MyDownLoad/" + "logo.png";
                File myFile = new File(filePath);
                if (myFile.exists()) {
                    logger.d("will delete logo");
                    myFile.delete();
                }

            }

        }catch (SecurityException e){
            e.printStackTrace();
            logger.w("SecurityException: ", e);
        }

        // set the dex enable disable
        try{
            Boolean allowDex = cfg.allowSamsungDex;
            if(allowDex != null){
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "EnableDex",  allowDex ? "Enabled": "Disabled");
                // The flag is inverted because the call takes a disabled state: allowSamsungDex
                // TRUE becomes setDexDisabled(false). Null leaves Dex as it is.
                dexmgr_root.setDexDisabled(!allowDex);
                boolean isDexdisabled = dexmgr_root.isDexDisabled();
                logger.d("is Dex disabled:" + isDexdisabled);

            }
        }catch (SecurityException e){
            logger.w("SecurityException: "+e);
        }

        //set the disabled apps in Dex

        try{
            // Syncs the device's disabled list against the set stored from the previous run, not
            // against the device itself. With stored {a,b} and new {b,c}, a is removed, c is added
            // and b is left alone. The set from cfg is dereferenced directly, so it must be
            // non-null.
            Set<String> disabledPackgeList = cfg.getAllowAddPackageToDisableList();
            logger.d("disable app in dex : "+disabledPackgeList.toString());
            // Null on a first run or after an empty list was saved. In that case nothing is
            // removed and every new package is added.
            Set<String> disabled_list  = set.getStringSet(DISABLLED_APP,null);
            if(disabled_list != null){
                for(String packageName:disabled_list){
                    if(!disabledPackgeList.contains(packageName)){
                        int removeStatus = dexmgr_root.removePackageFromDisableList(packageName);
                        logger.d("the result of remove disable app:"+removeStatus);
                    }
                }

            }

            for(String packageName :disabledPackgeList){
                if(disabled_list == null || !disabled_list.contains(packageName)){
                    int isStatus = dexmgr_root.addPackageToDisableList(packageName);
                    logger.d("the result of disable app:"+isStatus);
                }
            }

            // The new set replaces the stored one. An empty set stores null, which
            // SharedPreferences treats as removing the key, so the next run again reads null.
            if(disabledPackgeList.size() > 0){
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "DexApps", "Disabled");
                mEditor.putStringSet(DISABLLED_APP,disabledPackgeList);
                mEditor.commit();
            }else{
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "DexApps", "Enabled");
                mEditor.putStringSet(DISABLLED_APP,null);
                mEditor.commit();

            }

            // Read back only for the log; its contents are not compared with cfg.
            List<?> getDisabledPackageList = dexmgr_root.getPackagesFromDisableList();
            logger.d("the size of disable package list:"+getDisabledPackageList.size());
        }catch (SecurityException e){
            logger.w("SecurityException: "+e);
        }

        /*
            set shortcuts on dex through SamsungDexReceiver
        */

        try{

            logger.d("adding shortcut to dex");
            // No shortcut is created or removed on the device here. This section only fills
            // SamsungDexReceiver's static remove-once list and stores the sets in preferences.
            Set<String> NewRemoveOneTimePackageName = cfg.getAllowRemoveShortcutList();
            Set<String> NewAddOneTimePackageName = cfg.getAllowAddShortcutList();

            //the shortcuts already added to the dex, saved in shared preference
            Set<String> AddpackageName = set.getStringSet(ADD_SHORTCUT_TO_SAMSUNG_DEX,new HashSet<>());

            //hard code way of delete onetime icon
            SamsungDexReceiver.clearRemoveOnce();

            // Any shortcut stored as added on an earlier run that cfg no longer lists is queued
            // for one-time removal. The queue was emptied just above, so it holds only this run's
            // entries.
            for(String name:AddpackageName){
                if(!NewAddOneTimePackageName.contains(name)){
                    SamsungDexReceiver.addRemoveOncePackage(name);
                }
            }

            // This is the add set minus the remove set. With previous adds {a,b}, new adds {b,c,d}
            // and removes {d}, both a and d are queued for removal and toInstallPackage becomes
            // {b,c}.
            Set<String> toInstallPackage = new HashSet<>();
            //get the ADDPackage
            for(String name:NewAddOneTimePackageName){
                if(NewRemoveOneTimePackageName.contains(name)){
                    continue;
                }else{
                    toInstallPackage.add(name);
                }

            }

            //get the Remove one time package name
            for(String name:NewRemoveOneTimePackageName){
                // Every package in the remove list is queued, whether or not it was ever added.
                SamsungDexReceiver.addRemoveOncePackage(name);

            }

            // save in the shared preference
            mEditor.putStringSet(ADD_SHORTCUT_TO_SAMSUNG_DEX,toInstallPackage);
            // The stored add set is toInstallPackage rather than the raw add list, so a package
            // listed in both add and remove is not counted as previously added on the next run.
            mEditor.putStringSet(REMOVE_SHORTCUT_FROM_SAMSUNG_DEX,NewRemoveOneTimePackageName);

            mEditor.putStringSet(REMOVE_SHORTCUT_FROM_SAMSUNG_DEX,NewRemoveOneTimePackageName);
            // The flag key is the add key with "flag" appended, and it is set true on each run
            // that gets this far. apply writes asynchronously, unlike the commit calls in the
            // disabled-list section.
            mEditor.putBoolean(ADD_SHORTCUT_TO_SAMSUNG_DEX+"flag",true);
            mEditor.apply();

            // when receive the seamless install, firstly check this receciver is null or not,to make sure not null and the mapping is the
            // correct name,we reload the map every time we add and remove shortcut
            SamsungDexReceiver.setPackageMap(getPackageMap(ctx));

            // Reloads the receiver's empty-slot queue and used-position map from the strings last
            // saved in preferences; getString yields null when they were never saved.
            SamsungDexReceiver.setEmptySpace(set.getString(SamsungDexReceiver.EMPTY_SPACE,null));
            SamsungDexReceiver.setUsedPosition(set.getString(SamsungDexReceiver.USED_PACKAGE_POSOTION,null), set.getString(SamsungDexReceiver.USED_PACKAGE_NAME,null));
            Queue<?> emptySpace = SamsungDexReceiver.getEmptySpace();
            HashMap<?,?> usedPosition = SamsungDexReceiver.getusedPosition();
            ArrayList<?> removeOnce = SamsungDexReceiver.getRemoveOnce();

            logger.d("The size of emptyspace:"+emptySpace.size()+"  The size of usedPosition:"+usedPosition+" the size od removeOnce:"+removeOnce.size());

            logger.d("The size of removeshortlist:"+NewRemoveOneTimePackageName.size());
            logger.d("The size of addshortcutList:"+toInstallPackage.size());
            // Passes the same editor that was already applied above, so anything saveEmptyPosition
            // writes through it needs a further commit or apply to persist.
            SamsungDexReceiver.saveEmptyPosition(mEditor);

        }catch (SecurityException e){
            logger.w("SecurityException: "+e);
        }

        //set the screen timeout on the Dex
        try{
            Integer adminsettimeout = cfg.allowScreenTimeoutChange;
            logger.d("setting dex screen timeout to " + adminsettimeout);
            // Null and 0 both lock the timeout: changes are disallowed and no value is sent. Any
            // other value unlocks changes and passes the number on; for example, 300 leads to
            // allowScreenTimeoutChange(true) followed by setScreenTimeout(300).
            if( adminsettimeout == null || adminsettimeout == 0){
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "DexScreenTimeout", "Disabled");
                /*
                 * turn off the screen timeout which is on dex manager object
                 */
                dexmgr_root.allowScreenTimeoutChange(false);

            }else{
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "DexScreenTimeout", "Enabled");
                dexmgr_root.allowScreenTimeoutChange(true);
                int setstatus = dexmgr_knox.setScreenTimeout(adminsettimeout);
                logger.d("setting the timeout:"+setstatus);

            }

        }catch (SecurityException e){
            logger.w("SecurityException: "+e);
        }



    }


    /**
     * Returns true only when a value was given and the readback from
     * isMultifactorAuthenticationEnforced matches it. Null makes no call and returns false.
     */
    boolean setMFARestriction(Restriction cfg, ContainerConfigurationPolicy ccpmgr) {
        boolean isSUCCEED = false;
        try {
            Boolean mfa = cfg.allowEnforceMultifactorAuthentication;
            logger.d("allowEnforceMultifactorAuthentication " + mfa);
            if (mfa != null) {
                ccpmgr.enforceMultifactorAuthentication(mfa);
                if (ccpmgr.isMultifactorAuthenticationEnforced() == mfa.booleanValue()) {
                    isSUCCEED = true;
                }
            }
        } catch (SecurityException e) {
            logger.e("SecurityException: ", e);
        }
        logger.i("Setting MFA for container returned " + isSUCCEED);
        return isSUCCEED;
    }

    /**
     * Returns the policy's own result. It is false both for a null setting and for a refused call,
     * so callers cannot tell the two apart.
     */
    boolean setSecureKeyboardRestriction(Restriction cfg, ContainerConfigurationPolicy ccpmgr) {
        boolean setsecure = false;
        try {
            Boolean secureKeyboard = cfg.allowUseSecureKeypad;
            if (secureKeyboard != null) {
                setsecure = ccpmgr.setUseSecureKeypad(secureKeyboard);
                logger.d("cfg.allowUseSecureKeypad " + setsecure);
            }
        } catch (SecurityException e) {
            logger.e("SecurityException: ", e);
        }
        return setsecure;
    }

    /**
     * Same pattern as setSecureKeyboardRestriction: null skips the call and yields false.
     */
    boolean setAuthForContainerRestriction(Restriction cfg, ContainerConfigurationPolicy ccpmgr) {
        boolean isSUCCEED = false;
        try {
            Boolean enforceAuthForContainer = cfg.allowEnforceAuthForContainer;
            if (enforceAuthForContainer != null) {
                isSUCCEED = ccpmgr.setEnforceAuthForContainer(enforceAuthForContainer);
                logger.d("allowEnforceAuthForContainer " + isSUCCEED);
            }
        } catch (SecurityException e) {
            logger.e("SecurityException: ", e);
        }
        return isSUCCEED;
    }

    /**
     * Unlike the neighbouring helpers, this catches every Exception, so no failure here can abort
     * apply's remaining steps.
     */
    boolean setMoveFilesToContainerRestriction(Restriction cfg, RCPPolicy rmgr) {
        boolean isSUCCEED = false;
        try {
            Boolean allowCopyPolicy = cfg.allowMoveFilesToContainer;
            if (allowCopyPolicy != null) {
                isSUCCEED = rmgr.allowMoveFilesToContainer(allowCopyPolicy);
                logger.d("cfg.allowMoveFilesToContainer " + isSUCCEED);
            }
        } catch (Exception e) {
            logger.e("Exception handled", e);
        }
        return isSUCCEED;
    }

    boolean setMoveAppsToContainerRestriction(Restriction cfg, RCPPolicy rmgr) {
        boolean isSucceed = false;
        try {
            Boolean moveToContianer = cfg.allowMoveAppsToContainer;
            if (moveToContianer != null) {
                isSucceed = rmgr.allowMoveAppsToContainer(moveToContianer);
                logger.d("cfg.allowMoveAppsToContainer " + isSucceed);
            }
        } catch (SecurityException e) {
            logger.e("SecurityException: ", e);
        }
        return isSucceed;
    }

    /**
     * The result of enableRevocationCheck is overwritten at once. Success means the readback for
     * "*" equals the requested value, which also holds when the setting already matched.
     */
    boolean setRevocationCheckRestriction(Restriction cfg, CertificatePolicy cfgMgr) {
        boolean isSucceed = false;
        Boolean allowRevocation = cfg.allowRevocationCheck;
        if (allowRevocation != null) {
            try {
                logger.d("allowRevocationCheck is not null and it's value is set to: " + allowRevocation );

                isSucceed = cfgMgr.enableRevocationCheck("*", allowRevocation);
                isSucceed = cfgMgr.isRevocationCheckEnabled("*") == allowRevocation;
                logger.d("Is Revocation Check enabled? " + cfgMgr.isRevocationCheckEnabled("*"));
            } catch (SecurityException e) {
                logger.e("SecurityException: ", e);
            }
        }
        return isSucceed;

    }

    /**
     * Null makes no call and returns false; otherwise the policy's result is returned as is.
     */
    boolean setShareListRestriction(Restriction cfg, RestrictionPolicy bmgr) {
        boolean isSUCCEED = false;
        try {
            Boolean shareList = cfg.allowShareList;
            if (shareList != null) {
                isSUCCEED = bmgr.allowShareList(shareList);
                logger.d("allowShareList " + isSUCCEED);
            }
        } catch (SecurityException e) {
            logger.e("SecurityException: ", e);
        }
        return isSUCCEED;
    }

    /**
     * A change that fails with a requested value is also reported through error, with the field
     * name and value. A null request is neither applied nor reported.
     */
    @Override
    boolean setCameraRestriction(Restriction cfg, RestrictionPolicy bmgr) {
        Boolean cameraState = cfg.allowCameraState;
        boolean cameraChangeSuccess = false;

        try {
            if (cameraState != null) {
                logger.d("Setting Camera enabled ? " + cameraState);

                cameraChangeSuccess = bmgr.setCameraState(cameraState);
            }
            logger.d("cfg.allowCameraState " + cameraChangeSuccess);
        } catch (SecurityException e) {
            logger.e("SecurityException: ", e);
        }

        if (!cameraChangeSuccess && cameraState != null) {
            error("allowCameraState", cameraState);
        }
        return cameraChangeSuccess;
    }

    /**
     * A null setting leaves the packages alone and returns false. Otherwise each package is
     * enabled or disabled in turn, but isSUCCEED keeps only the result for the last package;
     * earlier failures are only logged.
     */
    boolean setGoogleAppRestriction(Restriction cfg, List<String> googleApps, ApplicationPolicy amgr) {
        Boolean enableGoogleApps = cfg.allowEnableGoogleApps;
        logger.d("Allow Google Apps " + enableGoogleApps);
        boolean isSUCCEED = false;
        if (enableGoogleApps != null) {
            try {
                logger.d("cfg.allowEnableGooleApps " + enableGoogleApps);
                boolean appResult = false;
                if (!enableGoogleApps) {
                    for (String app : googleApps) {
                        appResult = amgr.setDisableApplication(app);
                        logger.d("Disabling app : " + app + (appResult ? " successful" : " failed"));
                    }
                } else {
                    for (String app : googleApps) {
                        appResult = amgr.setEnableApplication(app);
                        logger.d("Enabling app : " + app + (appResult ? " successful" : " failed"));
                    }
                }
                isSUCCEED = appResult;
            } catch (SecurityException e) {
                logger.e("SecurityException: ", e);
            }
        }
        return isSUCCEED;
    }

    /**
     * The policy object is fetched before the null check, so it is requested even when enable is
     * null. The return value is the enable or disable call's result; isAuditLogEnabled is read
     * only for the log.
     */
    boolean setAuditLog(Context ctx, EnterpriseKnoxManager ekm, Boolean enable) {
        boolean isSUCCEED = false;
        AuditLog auditLogPolicy = ekm.getAuditLogPolicy();

        try {
            if (enable != null) {
                logger.d("AuditLogPolicy is not null and the value is set to: " + enable );

                if (enable) {
                    isSUCCEED = auditLogPolicy.enableAuditLog();
                    logger.d("API enableAuditLog was invoked and the result is: " + isSUCCEED);
                } else {
                    isSUCCEED = auditLogPolicy.disableAuditLog();
                    logger.d("API disableAuditLog was invoked and the result is: " + isSUCCEED);
                }
                logger.d("Audit Log  enabled ? " + auditLogPolicy.isAuditLogEnabled());
            }
        } catch (SecurityException e) {
            logger.e("SecurityException: ", e);
        }
        return isSUCCEED;
    }

    /**
     * Passes enable straight through for both directions; null makes no call and returns false.
     */
    boolean setTimaKeystore(Context ctx, EnterpriseKnoxManager ekm, Boolean enable) {
        TimaKeystore timaKeystorePolicy = ekm.getTimaKeystorePolicy();

        boolean isSUCCEED = false;
        try {
            logger.d("Setting TIMA Keystore to " + enable );

            if (null != enable) {
                isSUCCEED = timaKeystorePolicy.enableTimaKeystore(enable);
                logger.d("Is TIMA Keystore enabled? " + timaKeystorePolicy.isTimaKeystoreEnabled());
            }
        } catch (SecurityException e) {
            logger.e("SecurityException: ", e);
        }
        return isSUCCEED;
    }
    /**
     * Fetches url using the first trust manager from Cert and writes the body to
     * MyDownLoad/logo.png under the app's files directory. A non-200 status returns false and
     * leaves any earlier logo file untouched. Any exception also returns false. Both streams are
     * closed in finally, including after the successful return.
     */
    static boolean downloadLogo(Context ctx, String url) {

        MDMNetworkServiceClient client = new MDMNetworkServiceClient();
        HttpRequestParameters params = new HttpRequestParameters();
        params.setTrustManager(Cert.getTrustManager()[0]);
        client.setHttpRequestParams(params);
        OutputStream filewrite = null;
        InputStream is = null;
        try {
            HttpResponse response = client.get(url);
            int returnCode = response.getStatusLine().getStatusCode();
            if (200 != returnCode) {
                logger.w("Pdf download: HttpStatus not ok. "+returnCode);
                logger.w("could not download "+url);
                logger.w("return code: " + returnCode);
                return false;
            }
            is = response.getEntity().getContent();
            String dir_path = ctx.getFilesDir().getPath() + "/" + "MyDownLoad/";
            logger.i("The file path:" + dir_path);
            File logoDir = new File(dir_path);
            // mkdir creates one level only; its parent is the app's files directory.
            if (!logoDir.exists()) {
                logoDir.mkdir();
            }
            String file_path = dir_path + "logo.png";
            File new_file = new File(file_path);
            // The old logo is deleted before writing, so any later failure leaves no file.
            if (new_file.exists()) {
                new_file.delete();
            }

            // Copies in 1024-byte chunks. read returns -1 at the end of the stream, and each write
            // uses the count just read, so a short last chunk is not padded.
            byte[] buf = new byte[1024];

            //write to local;
            filewrite = new FileOutputStream(file_path);
            int ch = -1;
            while ((ch = is.read(buf)) != -1) {
                filewrite.write(buf, 0, ch);
            }
            logger.i("download-finish");
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            // filewrite is set only after the old file was deleted and writing began, so a failure
            // in the request or status handling deletes nothing and the previous logo stays on
            // disk.
            if (filewrite != null) {
                new File(ctx.getFilesDir().getPath() + "/" + "MyDownLoad/" + "logo.png").delete();
            }
            return false;
        } finally {
            if (filewrite != null) {
                try {
                    filewrite.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //get the map of package and the ComponentName

    public static HashMap<String,ComponentName> getPackageMap(Context ctx){

        // Maps each installed package that has a launch intent to that intent's component.
        // Packages without one are skipped, and a failing put only logs and moves on. The map is
        // rebuilt from scratch on each call.
        logger.i("enter get package map");

        HashMap<String,ComponentName> map = new HashMap<>();
        PackageManager localPackageManager = ctx.getPackageManager();
        List<ApplicationInfo>  list = localPackageManager.getInstalledApplications(0x80);
        for(ApplicationInfo app:list){
            Intent appintent = localPackageManager.getLaunchIntentForPackage(app.packageName);
            if(appintent==null){
                continue;
            }

            try{
                map.put(app.packageName,appintent.getComponent());

            }catch (Exception e){
                logger.w(app.packageName+" do not have component");
                continue;
            }


        }

        return map;
    }

    /**
     * Undoes the Dex settings by running apply with a fresh Restriction set to neutral values:
     * Ethernet-only off, Dex enabled, logo cleared and its file deleted, timeout locked, and empty
     * app and shortcut lists. When apply reaches setDexRestrictions, the empty lists remove every
     * stored disabled app and queue every stored shortcut for removal. They also store null for
     * DISABLLED_APP, so that key is not removed below.
     */
    public static void selectiveWipe(Context ctx) {
        Restriction r = new Restriction(ctx);
        Knox2Restriction k2r = new Knox2Restriction();

        r.allowEthernetOnDex = false;
        r.allowSamsungDex = true;
        r.allowLogo = null;
        r.allowDexLogoFile = false;
        r.allowScreenTimeoutChange = 0;
        r.allowAddPackageToDisableList.clear();
        r.allowAddShortcutList.clear();
        r.allowRemoveShortcutList.clear();

        k2r.apply(ctx, r);

        // Runs after apply, so the keys that setDexRestrictions just wrote are removed too; commit
        // writes the removal synchronously.
        SharedPreferences sp = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = sp.edit();
        mEditor.remove(ADD_SHORTCUT_TO_SAMSUNG_DEX);
        mEditor.remove(REMOVE_SHORTCUT_FROM_SAMSUNG_DEX);
        mEditor.remove(FIRST_CONNECT);
        mEditor.remove(SamsungDexReceiver.EMPTY_SPACE);
        mEditor.remove(SamsungDexReceiver.USED_PACKAGE_NAME);
        mEditor.remove(SamsungDexReceiver.USED_PACKAGE_POSOTION);
        mEditor.remove(X);
        mEditor.remove(Y);
        mEditor.commit();

        logger.d("Done Dropping all samsung knox restrictions");

    }
}
