/*
 * Holds one set of device restrictions as public, mostly nullable Boolean fields, and pushes them
 * onto Samsung Knox policy objects obtained from EnterpriseDeviceManager. In apply, all values are
 * read from the preference argument; each setter skips a null field so that device setting stays
 * untouched, and logs a failed policy call through error. Which setters run depends on
 * AdminUtil.isAndroidEnterpriseKnoxCapable and on whether the app is device owner or profile
 * owner; the preference is then handed to RestrictionV3, RestrictionV4, Knox2Restriction and
 * RestrictionV5 under version checks. disableApps reconciles the instance's disabled-app set with
 * the apps Knox currently reports as disabled, and selectiveWipe builds an all-allowing preference
 * and applies it.
 */
package com.tellelin.samsungmdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileHelper;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.monitor.Monitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class Restriction {

	/**
	 * Each Boolean is three-valued: null leaves the device setting alone, true allows and false
	 * blocks. Several fields are never read in this class; apply passes the whole preference on to
	 * the helper classes it calls.
	 */
	public Boolean allowAndroidBrowser;
	public Boolean allowAndroidMarket;
	public Boolean allowBackgroundData;
	public Boolean allowBackup;
	public Boolean allowBluetooth;
	public Boolean allowBluetoothTethering;
	public Boolean allowCamera;
    public Boolean allowCameraState;
	public Boolean allowCellularData;
	public Boolean allowClipboard;
	public Boolean allowFactoryReset;
	public Boolean allowHomeKey;
	public Boolean allowLocation;
	/**
	 * A JSON object rather than a flag; nothing in this class reads it.
	 */
	public JSONObject allowLogo;
	public Boolean allowDexLogoFile;
	public Boolean allowMicrophone;
	public Boolean allowMockLocation;
	public Boolean allowNFC;
	public Boolean allowNonMarketApps;
	public Boolean allowScreenCapture;
	public Boolean allowSdCard;
	public Boolean allowSettingsChanges;
	public Boolean allowTethering;
	public Boolean allowUsbDebugging;
	public Boolean allowUsbMassStorage;
	public Boolean allowUsbMediaPlayer;
	public Boolean allowUsbTethering;
	public Boolean allowVoiceDialer;
	public Boolean allowWiFi;
	public Boolean allowWiFiTethering;
	public Boolean allowYouTube;
	public Boolean allowFaceRecognition;
	/**
	 * Data-call limits are passed as raw numbers. A null, zero or negative value counts as "no
	 * limit" and becomes Long.MAX_VALUE in setDataCallLimitRestriction.
	 */
	public Long limitByDay;
	public Long limitByWeek;
	public Long limitByMonth;
	public Boolean allowRoamingData;
	public Boolean allowRoamingPush;
	public Boolean allowRoamingSync;
	public Boolean allowOTAUpgrade;

	public Boolean allowPowerOff;
	public Boolean allowRoamingVoiceCalls;
	public Boolean allowUsbHostStorage;
	public Boolean allowWifiDirect;
	public Boolean allowIncomingSms;
	public Boolean allowOutgoingSms;
	public Boolean allowIncomingMms;
	public Boolean allowOutgoingMms;
	public Boolean allowOnlySecureConnections;
	public Boolean allowAndroidBeam;
	public Boolean allowAudioRecord;
	public Boolean allowVideoRecord;
	public Boolean allowSBeam;
	public Boolean allowSVoice;
	public Boolean allowClipboardShare;
	public Boolean allowStopSystemApp;
    public Boolean allowMultiUsers;

	public Boolean allowEthernetOnDex;
	public Boolean allowWifiStateChangeAllowed;
	public Boolean allowEnableAuthentication;
	public Boolean allowEnforceAuthForContainer;
	public Boolean allowEnableGoogleApps;
	public Boolean allowEnableODETrustedBootVerificationV2;
	public Boolean allowEnableTimaKeystore;
	public Boolean allowFirmwareRecovery;
	public Boolean allowFastEncryption;
	public Boolean allowEmergencyCallOnly;
	public Boolean allowEnableRebootBanner;
	public Boolean allowEnableAuditLog;
	public Boolean allowMoveFilesToContainer;
	public Boolean allowMoveAppsToContainer;
	public Boolean allowSamsungDex;
	public Boolean allowRevocationCheck;
	public Boolean allowCCModeV2;
	public Boolean allowDevelopmentMode;
    public Boolean allowUseSecureKeypad;
    public Boolean allowEnforceMultifactorAuthentication;
    public Integer allowScreenTimeoutChange;
	public Boolean allowShareList;
	public Boolean allowUserPolicyChanges;
    public Boolean allowDisableApps;
    public Boolean allowUserAddProfiles;
	public Boolean allowDateTimeChangeEnabled;
	/**
	 * The three public sets below are created empty in the constructor and only grow, through the
	 * add methods further down.
	 */
	public Set<String> allowAddShortcutList;
	public Set<String> allowRemoveShortcutList;
	public Set<String> allowAddPackageToDisableList;
	/**
	 * Packages to disable, filled through addAppToDisable. disableApps changes this set in place,
	 * removing entries that are already disabled on the device.
	 */
	private Set<String> disableAppList;

	/**
	 * Prefix for log entries written when a Knox policy call throws SecurityException.
	 */
	public final static String SECURITY_EXCEPTION = "SecurityException: ";

	static Logger logger 	  	= Logger.getLogger("samsungmdm.Restriction");
	/**
	 * Used only to look up the MultiUserManager lazily; apply works on its own client argument
	 * instead.
	 */
	private Context m_context;
	/**
	 * Cached after the first getMultiUserManager call.
	 */
	private MultiUserManager m_multiUserManager;

	/**
		Constructs the initial restriction with the specified context.
		@param context the context
	 */
	public Restriction(Context context) {
        // The sets are allocated up front so the add methods and disableApps never meet a null
        // set.
        disableAppList = new HashSet<String>();
        allowAddShortcutList = new HashSet<String>();
        allowRemoveShortcutList = new HashSet<String>();
        allowAddPackageToDisableList = new HashSet<String>();
		m_context = context;
	}

	/**
		Constructs a restriction with the application context.
	 */
	public Restriction() {
		// Falls back to the context returned by Monitor.getAppContext.
		this(Monitor.getAppContext());
	}

	/** 
	    Returns the multiUser manager implementation instance. 

		@return the multiUser manager implementation instance.
	 */
	public MultiUserManager getMultiUserManager() {
		// The manager is fetched once from the EnterpriseDeviceManager of m_context and reused on
		// later calls.
		if (m_multiUserManager == null) {
			EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(m_context);
			m_multiUserManager = edm.getMultiUserManager();
		}
		return m_multiUserManager;		
	}
	/**
		Context setter.

		@param context 
	 */
	public void setContext(Context context) {
		// Replacing the context does not clear m_multiUserManager, so a manager cached earlier
		// keeps coming from the old context.
		m_context = context;
	}
	
	/**
		Appends a package (application) id to the list of apps to be disabled.

		@param packageId the package id.
	 */
	public void addAppToDisable(String packageId) {
		// Being a set, a package added twice is stored once.
		disableAppList.add(packageId);
	}

	/**
	   This method applies the given restriction using the given client context.
	   @param client - the context instance.
	   @param preference - the restriction object to apply.
	   @param isClearing - not used.
	*/
	public void apply(Context client, Restriction preference, boolean isClearing) {
		// Every value comes from preference, not from this object, unless the two are the same
		// object as in selectiveWipe. isClearing is never read. All policy objects are taken from
		// one EnterpriseDeviceManager for client.
		EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(client);
		RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
		ApplicationPolicy applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();
		PhoneRestrictionPolicy phoneRestrictionPolicy = enterpriseDeviceManager.getPhoneRestrictionPolicy();
		RoamingPolicy roamingPolicy = enterpriseDeviceManager.getRoamingPolicy();
		LocationPolicy locationPolicy = enterpriseDeviceManager.getLocationPolicy();
		NfcPolicy nfcPolicy = enterpriseDeviceManager.getNfcPolicy();
        // These three flags choose which of the groups below run: the first group needs a device
        // that is not Knox-capable, the second needs not Knox-capable or device owner, the third
        // needs device or profile owner.
        boolean isKnoxCapable = AdminUtil.isAndroidEnterpriseKnoxCapable(client);
		boolean isCOSUMode = EMMUtil.isDeviceOwner(client);
        boolean isCOPE = EMMUtil.isProfileOwner(client);
        DevicePolicyManager dpm = (DevicePolicyManager) client.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdminComponent = AndroidWorkProvider.getComponentName(client);
		// These five restrictions are applied on every device, whatever its Knox capability or
		// owner mode.
		setCameraRestriction(preference, restrictionPolicy);
        setScreenCaptureRestriction(preference, restrictionPolicy);
        setNonMarketAppRestriction(preference, restrictionPolicy);
        setUSBMediaPlayerRestriction(preference, restrictionPolicy);
        setUSBDebuggingRestriction(preference, restrictionPolicy);
            // Only here is setSDCardRestriction reached, and always with isKnoxCapable false, so
            // its own Knox check never skips the call.
            if (!isKnoxCapable) {
                setCellularDataRestriction(preference, restrictionPolicy);
                setBackupRestriction(preference, restrictionPolicy);
                setBluetoothRestriction(preference, restrictionPolicy);
                setFactoryResetRestriction(preference, restrictionPolicy);
                setUsbMassStorageRestriction(preference, restrictionPolicy);
                setMicrophoneRestrictions(preference, restrictionPolicy);
                setSDCardRestriction(preference, restrictionPolicy, isKnoxCapable);
                // The disabled-app list is only reconciled on devices that are not Knox-capable;
                // setDisableApps stores the list through WorkUtils before disabling.
                setDisableApps(client, preference, applicationPolicy);
                // setLocationRestriction and the factory reset, Bluetooth and backup setters above
                // have no try block, so an exception from them leaves apply before the later steps
                // run.
                setLocationRestriction(preference, locationPolicy);
                setRoamingDataRestriction(preference, roamingPolicy);
                setWifiRestrictions(preference, restrictionPolicy);
                setAndroidBrowserRestriction(preference, applicationPolicy);
                setAndroidMarketRestriction(preference, applicationPolicy);
                setYouTubeRestriction(preference, applicationPolicy);
                setFaceRecognitionRestriction(preference, applicationPolicy);
            }
        // Also runs on a Knox-capable device when the app is device owner.
        if (!isKnoxCapable || isCOSUMode) {
            setBackgroundDataRestrictions(preference, restrictionPolicy);
            setHomeKeyRestriction(preference,restrictionPolicy);
            setMockLocation(client, preference, restrictionPolicy);
            setSettingsChangeRestriction(preference, restrictionPolicy);
            setDataCallLimitRestriction(preference, phoneRestrictionPolicy);
            setRoamingPushRestriction(preference, roamingPolicy);
            setRoamingSyncRestriction(preference, roamingPolicy);
            setRoamingVoiceCallsRestriction(preference, roamingPolicy);
            setWifiTetheringRestriction(preference, restrictionPolicy);
            setBluetoothTetheringRestriction(preference, restrictionPolicy);
            setUsbTetheringRestriction(preference, restrictionPolicy);
            setNFCRestriction(preference,nfcPolicy);
        }
        // Runs after the first group, so it has the last word: on a non-Knox device owner with
        // allowYouTube false, setYouTubeRestriction disables YouTube and enableYouTube below turns
        // it back on.
        if (isCOSUMode || isCOPE) {
            enableForceStopSystemApps(restrictionPolicy);
            // re-enable YouTube for device or profile owners
            applicationPolicy.enableYouTube();

        }
            // Clipboard and voice dialer are applied on every device, each inside its own try so a
            // failure is only logged.
            try {
                Boolean allowClipboard = preference.allowClipboard;
                if (allowClipboard != null) {
                    if (!restrictionPolicy.setClipboardEnabled(allowClipboard)) {
                        error("allowClipboard", allowClipboard);
                    }
                }
            } catch (Exception e) {
                logger.e("Exception", e);
            }
            try {
                if (preference.allowVoiceDialer != null) {
                    // Compared against true after unboxing; the null case is excluded one line
                    // above.
                    if (preference.allowVoiceDialer.booleanValue() == true) {
                        applicationPolicy.enableVoiceDialer();
                    } else {
                        applicationPolicy.disableVoiceDialer();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("Exception handled", e);
            }
            // Each helper below sits in its own try block, so an exception in one is logged and
            // the next helper still runs. The first three and the last are gated on
            // Version.getSdkVersionInt being at least 14.
            try {
                if (Version.getSdkVersionInt(client) >= 14) {
                    new RestrictionV3().apply(client,restrictionPolicy,roamingPolicy,preference);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("Exception handled", e);
            }

            try {
                if (Version.getSdkVersionInt(client) >= 14) {
                    RestrictionV4.apply(client, restrictionPolicy, enterpriseDeviceManager.getVpnPolicy(), preference);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("Exception handled", e);
            }
            try {
                // Knox2Restriction needs both a Knox API level of at least 14 and an existing
                // container, checked through Container.exists.
                if ((Version.getKnoxAPILevel(client) >= 14) && Container.exists(client)) {
                    new Knox2Restriction().apply(client, preference);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("Exception handled", e);
            }
            try {
                if (Version.getSdkVersionInt(client) >= 14) {
                    // RestrictionV5 also gets the DevicePolicyManager, the admin component and the
                    // Knox-capability flag, so it can set platform user restrictions as well as
                    // Knox ones.
                    new RestrictionV5().apply(enterpriseDeviceManager, client,preference, dpm, deviceAdminComponent, isKnoxCapable);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("Exception handled", e);
            }

    }

	/**
	 * This function sets whether roaming push is allowed.
	 */
	void setRoamingPushRestriction(Restriction preference, RoamingPolicy roamingPolicy) {
		// The boolean returned by setRoamingPush is not checked; the state read back through
		// isRoamingPushEnabled is only logged. A SecurityException is logged and swallowed; other
		// exceptions go to the caller.
		Boolean allowRoamingPush = preference.allowRoamingPush;
		if (allowRoamingPush != null) {
			logger.d("AllowRoamingPush is not null and the value is set to: " + allowRoamingPush);
			try {
				roamingPolicy.setRoamingPush(allowRoamingPush);
				logger.d("AllowRoamingPush restriction was set successfully. Is roaming push allowed? " + roamingPolicy.isRoamingPushEnabled());
			}catch(SecurityException e) {
				logger.e(SECURITY_EXCEPTION, e);
			}
		} else {
			logger.w("AllowRoamingPush is null. ");
		}
	}

	/**
	 * This function sets whether roaming synchronization is allowed.
	 */
	void setRoamingSyncRestriction(Restriction preference, RoamingPolicy roamingPolicy) {
		// Same pattern as roaming push: null is logged as a warning, otherwise set, then the
		// read-back state is logged.
		Boolean allowRoamingSync = preference.allowRoamingSync;
		if (allowRoamingSync != null) {
			logger.d("AllowRoamingSync is not null and the value is set to: " + allowRoamingSync);
			try {
				roamingPolicy.setRoamingSync(allowRoamingSync);
				logger.d("AllowRoamingSync restriction was set successfully. Is roaming sync allowed? " + roamingPolicy.isRoamingSyncEnabled());
			}catch(SecurityException e) {
				logger.e(SECURITY_EXCEPTION, e);
			}
		} else {
			logger.w("AllowRoamingSync is null. ");
		}
	}

	/**
	 * This function sets whether roaming voice is allowed.
	 */
	void setRoamingVoiceCallsRestriction(Restriction preference, RoamingPolicy roamingPolicy) {
		// Same pattern for roaming voice calls; the read-back value shows whether the device
		// actually accepted the change.
		Boolean allowRoamingVoiceCalls = preference.allowRoamingVoiceCalls;
		if (allowRoamingVoiceCalls != null) {
			logger.d("AllowRoamingVoiceCalls is not null and the value is set to: " + allowRoamingVoiceCalls);
			try {
				roamingPolicy.setRoamingVoiceCalls(allowRoamingVoiceCalls);
				logger.d("AllowRoamingVoiceCalls restriction was set successfully. Is roaming voice calls allowed? " + roamingPolicy.isRoamingVoiceCallsEnabled());
			}catch(SecurityException e) {
				logger.e(SECURITY_EXCEPTION, e);
			}
		} else {
			logger.w("AllowRoamingVoiceCalls is null. ");
		}
	}

	/**
	 * This function sets whether roaming data is allowed.
	 */
	void setRoamingDataRestriction(Restriction preference, RoamingPolicy roamingPolicy) {
		// Only reached from the non-Knox group in apply, unlike the other roaming setters.
		Boolean allowRoamingData = preference.allowRoamingData;
		if (allowRoamingData != null) {
			logger.d("AllowRoamingData is not null and the value is set to: " + allowRoamingData);
			try {
				roamingPolicy.setRoamingData(allowRoamingData);
				logger.d("AllowRoamingData restriction was set successfully. Is roaming data allowed? " + roamingPolicy.isRoamingDataEnabled());
			}catch(SecurityException e) {
				logger.e(SECURITY_EXCEPTION, e);
			}
		} else {
			logger.w("AllowRoamingData is null. ");
		}
	}

	/**
	 * This function sets whether Wi-Fi tethering is allowed.
	 */
	void setWifiTetheringRestriction(Restriction preference, RestrictionPolicy restrictionPolicy) {
		// The four tethering and roaming setters above and below catch only SecurityException.
		Boolean allowWiFiTethering = preference.allowWiFiTethering;
		if (allowWiFiTethering != null) {
			logger.d("AllowWiFiTethering is not null and the value is set to: " + allowWiFiTethering);
			try {
				restrictionPolicy.setWifiTethering(allowWiFiTethering);
				logger.d("AllowWiFiTethering restriction was set successfully. Is Wi-Fi tethering allowed? " + restrictionPolicy.isWifiTetheringEnabled());
			}catch(SecurityException e) {
				logger.e(SECURITY_EXCEPTION, e);
			}
		} else {
			logger.w("AllowWiFiTethering is null. ");
		}
	}

	/**
	 * This function sets whether Bluetooth tethering is allowed.
	 */
	void setBluetoothTetheringRestriction(Restriction preference, RestrictionPolicy restrictionPolicy) {
		// Bluetooth tethering is set on its own; allowBluetooth itself is applied by
		// setBluetoothRestriction.
		Boolean allowBluetoothTethering = preference.allowBluetoothTethering;
		if (allowBluetoothTethering != null) {
			logger.d("AllowBluetoothTethering is not null and the value is set to: " + allowBluetoothTethering);
			try {
				restrictionPolicy.setBluetoothTethering(allowBluetoothTethering);
				logger.d("AllowBluetoothTethering restriction was set successfully. Is Bluetooth tethering allowed? "+restrictionPolicy.isBluetoothTetheringEnabled());
			}catch(SecurityException e) {
				logger.e(SECURITY_EXCEPTION, e);
			}
		} else {
			logger.w("AllowBluetoothTethering is null. ");
		}
	}

	/**
	 * This function sets whether USB tethering is allowed.
	 */
	void setUsbTetheringRestriction(Restriction preference, RestrictionPolicy restrictionPolicy) {
		// USB tethering, set and read back the same way.
		Boolean allowUsbTethering = preference.allowUsbTethering ;
		if (allowUsbTethering != null) {
			logger.d("AllowUsbTethering is not null and the value is set to: " + allowUsbTethering);
			try {
				restrictionPolicy.setUsbTethering(allowUsbTethering);
				logger.d("AllowUsbTethering restriction was set successfully. Is USB tethering allowed? " + restrictionPolicy.isUsbTetheringEnabled());
			}catch(SecurityException e) {
				logger.e(SECURITY_EXCEPTION, e);
			}
		} else {
			logger.w("AllowUsbTethering is null. ");
		}
	}

	/**
	 * This function sets whether Android browser is allowed.
	 */
	public void setAndroidBrowserRestriction(Restriction preference, ApplicationPolicy applicationPolicy) {
		// The SecurityException is caught around the whole branch, so a null value only logs a
		// warning and never calls the policy.
		Boolean allowAndroidBrowser = preference.allowAndroidBrowser;
		try {
			if(allowAndroidBrowser != null){
				logger.i("Allow Android browser is not null and the value is set to: " + allowAndroidBrowser);
				if (allowAndroidBrowser == true) {
					applicationPolicy.enableAndroidBrowser();
				} else {
					applicationPolicy.disableAndroidBrowser();
				}
			} else {
				logger.w("Allow Android browser is null.");
			}
		}catch(SecurityException e) {
			logger.e("An exception occurred while setting Android browser restriction", e);
		}
	}
	
	/**
	 * This function sets whether Android market is allowed.
	 */
	public void setAndroidMarketRestriction(Restriction preference, ApplicationPolicy applicationPolicy) {
		// Same enable-or-disable split as the browser setter.
		Boolean allowAndroidMarket = preference.allowAndroidMarket;
		try {
			if(allowAndroidMarket != null){
				logger.i("Allow Android market is not null and the value is set to: " + allowAndroidMarket);
				if (allowAndroidMarket == true) {
					applicationPolicy.enableAndroidMarket();
				} else {
					applicationPolicy.disableAndroidMarket();
				}
			} else {
				logger.w("Allow Android market is null.");
			}
		} catch(SecurityException e) {
			logger.e("An exception occurred while setting Android market restriction", e);
		}
	}

	/**
	 * This function sets whether YouTube is allowed.
	 */
	public void setYouTubeRestriction(Restriction preference, ApplicationPolicy applicationPolicy) {
		// In apply this can be undone by the unconditional enableYouTube for device or profile
		// owners.
		Boolean allowYouTube = preference.allowYouTube;
		try {
			if(allowYouTube != null){
				logger.i("Allow Youtube is not null and the value is set to: " + allowYouTube);
				if (allowYouTube == true) {
					applicationPolicy.enableYouTube();
				} else {
					applicationPolicy.disableYouTube();
				}
			} else {
				logger.w("Allow YouTube is null.");
			}
		} catch(SecurityException e) {
			logger.e("An exception occurred while setting YouTube restriction", e);
		}
	}

	/**
	 * This function sets whether FaceRecognition is allowed.
	 */
	public void setFaceRecognitionRestriction(Restriction preference, ApplicationPolicy applicationPolicy) {
		// Face recognition is controlled by enabling or disabling one fixed system package by name
		// rather than through a dedicated policy call.
		Boolean allowFaceRecognition = preference.allowFaceRecognition;
		try {
			if(allowFaceRecognition != null){
				logger.i("Allow face recognition is not null and the value is set to: " + allowFaceRecognition);
				if (allowFaceRecognition == true) {
					applicationPolicy.setEnableApplication("com.samsung.android.bio.face.service");
				} else {
					applicationPolicy.setDisableApplication("com.samsung.android.bio.face.service");
				}
			} else {
				logger.w("Allow face recognition is null.");
			}
		} catch(SecurityException e) {
			logger.e("An exception occurred while setting face recognition restriction", e);
		}
	}

	/**
	 * Always allows stopping system apps, whatever allowStopSystemApp holds; apply calls it only
	 * for device or profile owners. A false result is logged as a warning and not returned.
	 */
	public void enableForceStopSystemApps(RestrictionPolicy restrictionPolicy) {
        logger.i("Setting the Samsung's restriction to allow force stopping of system apps on the device.");
        boolean result = restrictionPolicy.allowStopSystemApp(true);
        if (result) {
            logger.i("Successfully enabled stopping of system apps. ");
        } else {
            logger.w("Could not set allowStopSystemApp restriction. ");
        }
    }

    /**
     * When allowDisableApps is set, the package set, or null if empty, is stored through WorkUtils
     * before disableApps runs, and the result of disableApps is returned. When it is null, the
     * stored list is cleared and true is returned without touching app states. Any exception
     * yields false.
     */
    boolean setDisableApps(Context client, Restriction preference, ApplicationPolicy applicationPolicy) {
        boolean result = false;
        try {
            Boolean allowDisableApps = preference.allowDisableApps;
            if (allowDisableApps != null) {
                WorkUtils.setDisabledAppsList(client, !preference.disableAppList.isEmpty() ? preference.disableAppList : null);
                result = disableApps(preference, applicationPolicy);
            } else {
                WorkUtils.setDisabledAppsList(client, null);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.e("Exception handled", e);
        }
        return result;
    }

	/**
	 * Returns true when the field is null, the policy result otherwise, and false if the call
	 * throws.
	 */
	boolean setUsbMassStorageRestriction(Restriction preference, RestrictionPolicy restrictionPolicy) {
		boolean result = true;
		try {
			Boolean allowUsbMassStorage = preference.allowUsbMassStorage;
			if (allowUsbMassStorage != null) {
				result = restrictionPolicy.setUsbMediaPlayerAvailability(allowUsbMassStorage);
				if (!result) {
					error("allowUsbMassStorage", allowUsbMassStorage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.e("Exception handled", e);
			result = false;
		}
		return result;
	}

	/**
	 * Worked example: day 100, week null, month 0 gives limitDataPacketUsage true; week and month
	 * become Long.MAX_VALUE, so the call becomes setLimitOfDataCalls(100, MAX, MAX). With all
	 * three at -1, as selectiveWipe sets, every value becomes MAX, the limit is disabled and no
	 * limits are sent. With all three null nothing is called.
	 */
	void setDataCallLimitRestriction(Restriction preference, PhoneRestrictionPolicy phoneRestrictionPolicy) {
		Long limitByDay = preference.limitByDay;
		Long limitByWeek = preference.limitByWeek;
		Long limitByMonth = preference.limitByMonth;
		try {
			boolean limitDataPacketUsage = limitDataPacketUsage(limitByDay, limitByWeek, limitByMonth);
			if (limitDataPacketUsage) {
				if(isRestrictionNullOrNotValid(limitByDay)){
					limitByDay=Long.MAX_VALUE;
				}
				if(isRestrictionNullOrNotValid(limitByWeek)){
					limitByWeek=Long.MAX_VALUE;
				}
				if(isRestrictionNullOrNotValid(limitByMonth)){
					limitByMonth=Long.MAX_VALUE;
				}
				// Each Long is compared with a primitive, so it is unboxed and compared by value.
				// The flag is true when at least one real limit survived.
				boolean isSetDataCallLimit = limitByDay != Long.MAX_VALUE || limitByWeek != Long.MAX_VALUE || limitByMonth != Long.MAX_VALUE;
				// This call both enables and disables the feature, depending on
				// isSetDataCallLimit.
				boolean isDataCallLimitSet = phoneRestrictionPolicy.setDataCallLimitEnabled(isSetDataCallLimit);
				if (!isDataCallLimitSet) {
					logger.w("Failed to enable data call limit");
				} else {
					if(isSetDataCallLimit) {
						boolean isDataCallLimitSetting = phoneRestrictionPolicy.getDataCallLimitEnabled();
						logger.d("Is data call limit enabled? " + isDataCallLimitSetting);
						boolean success = phoneRestrictionPolicy.setLimitOfDataCalls(limitByDay, limitByWeek, limitByMonth);
						if (!success) {
							logger.w("Failed to set limit on network usage. LimitByDay: " + limitByDay + "LimitByWeek: " + limitByWeek + "LimitByMonth: " + limitByMonth);
						}
					}
				}
			}
		} catch(SecurityException e) {
			logger.e(SECURITY_EXCEPTION, e);
		}
	}

	/**
	 * Zero and negative numbers are treated the same as a missing limit.
	 */
	boolean isRestrictionNullOrNotValid(Long restriction){
		return ((restriction == null) || (restriction <= 0));
	}

	/**
	 * A false policy result only logs through error; exceptions are caught and logged.
	 */
	void setWifiRestrictions(Restriction preference, RestrictionPolicy restrictionPolicy) {
		try {
			Boolean allowWiFi = preference.allowWiFi;
			if (allowWiFi != null) {
				if (!restrictionPolicy.allowWiFi(allowWiFi)) {
					error("allowWiFi", allowWiFi);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.e("Exception handled", e);
		}
	}

	/**
	 * Runs for non-Knox devices and for device owners; failures are logged, not returned.
	 */
	void setSettingsChangeRestriction(Restriction preference, RestrictionPolicy restrictionPolicy) {
		try {
			Boolean allowSettingsChanges = preference.allowSettingsChanges;
			if (allowSettingsChanges != null) {
				boolean result = restrictionPolicy.allowSettingsChanges(allowSettingsChanges);
				if (!result) {
					error("allowSettingsChanges", allowSettingsChanges);
				}
			}
		} catch (Exception e) {
			logger.e("Exception handled", e);
		}
	}

	/**
	 * Applied on every device from the first block in apply.
	 */
	void setUSBDebuggingRestriction(Restriction preference, RestrictionPolicy restrictionPolicy) {
		try {
			Boolean allowUsbDebugging = preference.allowUsbDebugging;
			if (allowUsbDebugging != null) {
				boolean result = restrictionPolicy.setUsbDebuggingEnabled(allowUsbDebugging);
				if(!result) { 
					error("allowUsbDebugging", allowUsbDebugging);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.e("Exception handled", e);
		}
	}
	
	boolean setSDCardRestriction(Restriction preference, RestrictionPolicy restrictionPolicy, boolean isKESupportedDevice) {
		boolean	  allowSdCardSettingResults = false;
		try {
			Boolean allowSdCard = preference.allowSdCard;
			if (allowSdCard != null && !isKESupportedDevice) {
				allowSdCardSettingResults = restrictionPolicy.setSdCardState(allowSdCard);
				if (!allowSdCardSettingResults) {
					error("allowSdCard", allowSdCard);
				}
				allowSdCardSettingResults = true;
			}
		} catch (Exception e) {
			logger.e("Exception handled", e);
		}
		return allowSdCardSettingResults;
	}

	/**
	 * Same result rule as the SD card setter: true whenever allowNFCStateChange was called without
	 * throwing, whatever it returned.
	 */
	boolean setNFCRestriction(Restriction preference, NfcPolicy nfcPolicy) {
		boolean	  allowNFCRestrictionResult = false;
		try {
			Boolean allowNFC = preference.allowNFC;
			if (allowNFC != null) {
				allowNFCRestrictionResult = nfcPolicy.allowNFCStateChange(allowNFC);
				if (!allowNFCRestrictionResult) {
					error("allowNFC", allowNFC);
				}
				allowNFCRestrictionResult = true;
			}
		} catch (Exception e) {
			logger.e("Exception handled", e);
		}
		return allowNFCRestrictionResult;
	}

	/**
	 * Unlike the NFC and SD card setters, this returns the policy's own result; null or an
	 * exception gives false.
	 */
	boolean setHomeKeyRestriction(Restriction preference, RestrictionPolicy restrictionPolicy) {
		boolean allowHomeKeyChangeStatusResult = false;
		try {
			Boolean allowHomeKey = preference.allowHomeKey;
			if (allowHomeKey != null) {
				allowHomeKeyChangeStatusResult = restrictionPolicy.setHomeKeyState(allowHomeKey);
				if (!allowHomeKeyChangeStatusResult) {
					error("allowHomeKey", allowHomeKey);
				}
			}
		} catch (Exception e) {
			logger.e("Exception handled", e);
		}
		return allowHomeKeyChangeStatusResult;
	}

	void setMockLocation(Context context, Restriction preference, RestrictionPolicy restrictionPolicy){
		// On Android 9 and later the call is skipped whenever
		// ProfileHelper.shouldShowCredentialPrompt returns true for the context.
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.P && ProfileHelper.shouldShowCredentialPrompt(context)) {
			logger.i("Skipping mockLocation for this OS");
			return;
		}
		try {
			Boolean allowMockLocation = preference.allowMockLocation;
			if (allowMockLocation != null) {
				if (!restrictionPolicy.setMockLocation(allowMockLocation)) {
					error("allowMockLocation", allowMockLocation);
				}
			}
		} catch (Exception e) {
			logger.e("Exception handled", e);
		}
	}

	/**
	 * Applies the same value to every provider reported by the policy. The result reflects only
	 * the last provider: with providers gps and network, a gps failure is logged but a network
	 * success returns true. A null or empty provider list returns false.
	 */
	boolean setLocationRestriction(Restriction preference, LocationPolicy locationPolicy){
		boolean allowLocationRestrictionResult = false;
		Boolean allowLocation = preference.allowLocation;
		if (allowLocation != null) {
			List<String> locationTypes = locationPolicy.getAllLocationProviders();
			if (locationTypes != null) {
				for (String locationType : locationTypes) {
					allowLocationRestrictionResult = locationPolicy.setLocationProviderState(locationType, allowLocation);
					if (!allowLocationRestrictionResult) {
						error("allowLocation " + locationType, allowLocation);
					}
				}
			}
	    }
		return allowLocationRestrictionResult;
	}

	/**
	 * Returns the policy result, or false when the field is null; exceptions are not caught here.
	 */
	boolean setFactoryResetRestriction(Restriction preference, RestrictionPolicy restrictionPolicy){
		boolean allowFactoryReset = false;
		Boolean allowFactoryResetRestriction = preference.allowFactoryReset;
		if (allowFactoryResetRestriction != null) {
			allowFactoryReset = restrictionPolicy.allowFactoryReset(allowFactoryResetRestriction);
			if (!allowFactoryReset) {
				error("allowFactoryReset", allowFactoryResetRestriction);
			}
		}
		return allowFactoryReset;
	}

	/**
	 * Same shape as the factory reset setter, with no catch around the policy call.
	 */
	boolean setBluetoothRestriction(Restriction preference, RestrictionPolicy restrictionPolicy){
		boolean result = false;
		Boolean allowBluetoothRestriction = preference.allowBluetooth;
		if (allowBluetoothRestriction != null) {
			result = restrictionPolicy.allowBluetooth(allowBluetoothRestriction);
			if (!result) {
				error("allowBluetooth", allowBluetoothRestriction);
			}
		}
		return result;
	}

	/**
	 * Returns false both when allowBackup is null and when setBackup fails.
	 */
	boolean setBackupRestriction(Restriction preference, RestrictionPolicy restrictionPolicy){
		boolean allowBackup = false;
		Boolean allowBackupRestriction = preference.allowBackup;
		if(allowBackupRestriction != null){
			allowBackup = restrictionPolicy.setBackup(allowBackupRestriction);
			if(!allowBackup){
				error("allowBackup", allowBackupRestriction);
			}
		}
		return allowBackup;
	}

	/**
	 * Failure is only logged; there is no return value.
	 */
	void setBackgroundDataRestrictions(Restriction preference, RestrictionPolicy restrictionPolicy){
		Boolean allowBackgroundDataRestriction = preference.allowBackgroundData;
		if (allowBackgroundDataRestriction != null) {
			if (!restrictionPolicy.setBackgroundData(allowBackgroundDataRestriction)) {
				error("allowBackgroundData", allowBackgroundDataRestriction);
			}
		}
	}

	/**
	 * The result is the policy's answer, false when the field is null or the call throws, and it
	 * is logged either way.
	 */
	boolean setMicrophoneRestrictions(Restriction preference, RestrictionPolicy restrictionPolicy){
		boolean microPhoneRestrictionStatus = false;
		Boolean allowMicrophone = preference.allowMicrophone;
		try {
			if (allowMicrophone != null) {
				boolean microPhoneAppliedStatus = restrictionPolicy.setMicrophoneState(allowMicrophone);
				if (!microPhoneAppliedStatus) {
					error("allowMicrophone", allowMicrophone);
				}
				microPhoneRestrictionStatus = microPhoneAppliedStatus;
			}
		} catch (Exception e) {
			logger.e("Error setting microphone restriction", e);
		}
		logger.d("Microphone restriction applied ? " + microPhoneRestrictionStatus);
		return microPhoneRestrictionStatus;
	}

	/**
	 * Static helper for platform user restrictions: true adds the named restriction to the admin
	 * component and false clears it. isEnabled is unboxed, so it must not be null. On Android 7.0
	 * and later the restriction is read back from getUserRestrictions and logged.
	 */
	static void updateUserRestrictions(DevicePolicyManager dpm, ComponentName compName, Boolean isEnabled, String restriction ) throws SecurityException {
		if (isEnabled) {
			logger.d("Adding Restriction : " + restriction);
			dpm.addUserRestriction(compName, restriction);
		} else {
			logger.d("Clearing Restriction : " + restriction);
			dpm.clearUserRestriction(compName, restriction);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Bundle userRestrictions = dpm.getUserRestrictions(compName);
			final boolean restricted = userRestrictions.getBoolean(restriction);
			logger.d("Restriction : " + restriction + " applied with value = "+restricted);
		}
	}

	/**
	 * Returns true only when setCellularData succeeded; null, failure or an exception all give
	 * false.
	 */
	boolean setCellularDataRestriction(Restriction preference, RestrictionPolicy restrictionPolicy) {
		boolean cellularDataRestrictionStatus = false;
			Boolean allowCellularData = preference.allowCellularData;
		try {
			logger.d("allow cellular data ? "+ allowCellularData);
			if(allowCellularData != null){
				boolean cellularDataAppliedStatus = restrictionPolicy.setCellularData(allowCellularData);
				if(!cellularDataAppliedStatus) {
					error("allowCellularData", allowCellularData);
				}
				else{
					cellularDataRestrictionStatus = true;
				}
			}
		} catch (Exception e) {
			logger.e("Error setting cellular data restriction", e);
		}
		logger.d("Cellular Data restriction applied ? " + cellularDataRestrictionStatus);
		return cellularDataRestrictionStatus;
	}
	
	/**
	 * Returns the result of setUsbMediaPlayerAvailability, false when the field is null or the
	 * call throws.
	 */
	boolean setUSBMediaPlayerRestriction(Restriction preference, RestrictionPolicy restrictionPolicy)	{
		boolean UMPRestrictionStatus = false;
		try {
			Boolean allowUsbMediaPlayer = preference.allowUsbMediaPlayer;
			if (allowUsbMediaPlayer != null) {
				boolean UMPAppliedStatus = restrictionPolicy.setUsbMediaPlayerAvailability(allowUsbMediaPlayer);
				if (!UMPAppliedStatus) {
					error("allowUsbMediaPlayer", allowUsbMediaPlayer);
				}
				UMPRestrictionStatus = UMPAppliedStatus;
			}
		} catch (Exception e) {
			logger.e("Error setting usb media player restriction", e);
		}
		logger.d("USB Media player restriction applied ? " + UMPRestrictionStatus);
		return UMPRestrictionStatus;
	}
	/**
	 * Returns false when the field is null, unlike the camera and screen capture setters, which
	 * return true in that case.
	 */
	boolean setNonMarketAppRestriction(Restriction preference, RestrictionPolicy restrictionPolicy) {
		boolean result = false;
		try {
			Boolean allowNonMarketApps = preference.allowNonMarketApps;
			logger.d("allow unknown sources ? " + allowNonMarketApps);
			if (allowNonMarketApps != null) {
				result = restrictionPolicy.setAllowNonMarketApps(allowNonMarketApps);
				if (!result){
					error("allowNonMarketApps", allowNonMarketApps);
				}
			}
		} catch (Exception e) {
			logger.e("Error setting unknown sources", e);
		}
		logger.d("set unknown sources enabled ? " + result);
		return result;
	}

	/**
	 * Starts at true, so a null field reports success; only a failed or throwing call gives false.
	 */
	boolean setScreenCaptureRestriction(Restriction preference, RestrictionPolicy restrictionPolicy){
		boolean result = true;
		try {
			Boolean allowScreenCapture = preference.allowScreenCapture;
			logger.d("screen capture enabled ? " + allowScreenCapture);
			if (allowScreenCapture != null) {
				result = restrictionPolicy.setScreenCapture(allowScreenCapture);
				if (!result){
					error("allowScreenCapture", allowScreenCapture);
				}
			}
		} catch (Exception e) {
			logger.e("Error setting screen capture: ", e);
			result = false;
		}
		return result;
	}

	/**
	 * Same result rule as the screen capture setter: true for null, false on a failed or throwing
	 * call.
	 */
	boolean setCameraRestriction(Restriction preference, RestrictionPolicy restrictionPolicy) {
		boolean result = true;
		try {
			Boolean allowCamera = preference.allowCamera;
			logger.d("Camera enabled ? " + allowCamera);
			if (allowCamera != null) {
				result = restrictionPolicy.setCameraState(allowCamera);
				if (!result) {
					error("allowCamera", allowCamera);
				}
			}
		} catch (Exception e) {
			logger.e("Error setting camera restriction ", e);
			result = false;
		}
		return result;
	}

	/**
	*  Applies disabled apps.
	*  @param preference - the restriction object.
	*  @param applicationPolicy - the application policy instance.
	* 	@return true if disable operations succeded. false - otherwise.
	*/
	public static synchronized boolean disableApps(Restriction preference, ApplicationPolicy applicationPolicy) {
		// The count is logged before the null check, so it shows the set size even when nothing is
		// done.
		logger.i("disabling apps, number of apps: " + preference.disableAppList.size());

		if (preference.allowDisableApps == null) {
			return true;
		}

		// Becomes false if re-enabling apps fails or any single disable fails; the remaining steps
		// still run.
		boolean disableResult = true;

		// Passing false asks Knox for the apps in the disabled state, as
		// getDisabledAppsSetBySamsung does too.
		String[] diasbledApplication = applicationPolicy.getApplicationStateList(false);
		if (diasbledApplication != null && diasbledApplication.length > 0){
			// Worked example: device has A and B disabled, the preference wants B and C. B is
			// removed from the wanted set because it is already disabled, A is re-enabled, and the
			// loop below disables only C.
			if(preference.allowDisableApps){
				List<String> appsListToDisable = new ArrayList<String>();
				for(String currApp : diasbledApplication) {
					if(preference.disableAppList.contains(currApp)) {
						//already disabled
						preference.disableAppList.remove(currApp);
					} else {
						appsListToDisable.add(currApp);
					}
				}
				
				//enable previously disabled apps, which doesn't exist on disableAppsList;
				if (appsListToDisable.size() > 0) {
					// Passing true enables the listed apps; a null return is treated as failure.
					if(applicationPolicy.setApplicationStateList(appsListToDisable.toArray(new String[appsListToDisable.size()]), true) == null) {
						logger.e("failed to enable apps!");
						disableResult = false;
					} 
				}
			}
			else {
				// With allowDisableApps false, every currently disabled app is enabled again and
				// nothing is disabled afterwards.
				if(applicationPolicy.setApplicationStateList(diasbledApplication, true) == null) {
					disableResult = false;
					logger.e("failed to enable apps!!");
				}
			}
		}
		// Runs even when no app was disabled before. After this loop the preference's set holds
		// only the packages this call tried to disable.
		if(preference.allowDisableApps){
			for(String currentPkgId: preference.disableAppList) {
				if(!applicationPolicy.setDisableApplication(currentPkgId)) {
					logger.e("failed to disable app: " +  currentPkgId);
					disableResult = false;
				}
			}
		}
		return disableResult;
	}

	/**
	 * Returns the instance's own set, so changes made by the caller affect this object.
	 */
	public Set<String> getDisableAppList() {
		return disableAppList;
	}

	public Set<String> getAllowAddShortcutList() {
		return allowAddShortcutList;
	}

    /**
     * Despite the setter name, this adds one package to the set and keeps earlier entries.
     */
    public void setAllowAddShortcutList(String pckId)
    {
        allowAddShortcutList.add(pckId);
    }
	public void addAllowAddPackageToDisableList(String packageName) {
		allowAddPackageToDisableList.add(packageName);
	}

	/**
	 * Returns the live set that addAllowAddPackageToDisableList fills.
	 */
	public Set<String> getAllowAddPackageToDisableList() {
		return allowAddPackageToDisableList;
	}
    public void addAllowRemoveShortcutList(String pckId)
    {
        allowRemoveShortcutList.add(pckId);
    }

    public Set<String> getAllowRemoveShortcutList() {
        return allowRemoveShortcutList;
    }
	/**
	 * Calls value.toString(), so callers must pass a non-null value; all callers here pass fields
	 * already checked for null.
	 */
	protected static void error(String what, Object value) {
		logger.w("Could not set " + what + " to " + value.toString());
	}

	/**
	 * Gets a fresh ApplicationPolicy for each call and returns its result for this one package,
	 * independent of any Restriction instance.
	 */
	public static boolean disableApp(Context appContext, String pckId){
		EnterpriseDeviceManager enterpriseInstance = EnterpriseDeviceManager.getInstance(appContext);
		ApplicationPolicy applicationPolicy = enterpriseInstance.getApplicationPolicy();
		return applicationPolicy.setDisableApplication(pckId);
	}

	public static Set<String> getDisabledAppsSetBySamsung(Context appContext){
		EnterpriseDeviceManager enterpriseInstance = EnterpriseDeviceManager.getInstance(appContext);
		ApplicationPolicy applicationPolicy = enterpriseInstance.getApplicationPolicy();
		// Turns the disabled-state list into a set; a null array gives an empty set.
		String[] disabledApps = applicationPolicy.getApplicationStateList(false);
		Set<String> disabledAppSet = new HashSet<String>();
		if(disabledApps != null)
		{
			for( String app: disabledApps)
				disabledAppSet.add(app);
		}
		return disabledAppSet;
	}


	/**
	 * it will drop all samsung restrictions
	 */
	public static void  selectiveWipe(Context context) {
		logger.d("Dropping all samsung restrictions");
		// Fields not set below, such as allowDisableApps and the Dex and authentication flags,
		// stay null, so apply leaves those settings untouched.
		Restriction preference = new Restriction(context);

		preference.allowAndroidBrowser = true;
		preference.allowAndroidMarket = true;
		preference.allowBackgroundData = true;
		preference.allowBackup = true;
		preference.allowBluetooth = true;
		preference.allowBluetoothTethering = true;
		preference.allowCamera = true;
		preference.allowCellularData = true;
		preference.allowClipboard = true;
		preference.allowFactoryReset = true;
		preference.allowHomeKey = true;
		preference.allowLocation = true;
		preference.allowMicrophone = true;
		preference.allowMockLocation = true;
		preference.allowNFC = true;
		preference.allowNonMarketApps = true;
		preference.allowScreenCapture = true;
		preference.allowSdCard = true;
		preference.allowSettingsChanges = true;
		preference.allowTethering = true;
		preference.allowUsbDebugging = true;
		preference.allowUsbMassStorage = true;
		preference.allowUsbMediaPlayer = true;
		preference.allowUsbTethering = true;
		preference.allowVoiceDialer = true;
		preference.allowWiFi = true;
		preference.allowWiFiTethering = true;
		preference.allowYouTube = true;
		preference.allowFaceRecognition = true;
		// Negative limits are treated as "no limit", so setDataCallLimitRestriction turns the
		// data-call limit off.
		preference.limitByDay = -1L;
		preference.limitByWeek = -1L;
		preference.limitByMonth = -1L;
		preference.allowRoamingData = true;
		preference.allowRoamingPush = true;
		preference.allowRoamingSync = true;
		preference.allowOTAUpgrade = true;
		preference.allowPowerOff = true;
		preference.allowRoamingVoiceCalls = true;
		preference.allowUsbHostStorage = true;
		preference.allowWifiDirect = true;
		preference.allowOnlySecureConnections = true;
		preference.allowAndroidBeam = true;
		preference.allowAudioRecord = true;
		preference.allowVideoRecord = true;
		preference.allowSBeam = true;
		preference.allowSVoice = true;
		preference.allowClipboardShare = true;
		preference.allowStopSystemApp = true;
        preference.allowMultiUsers = true;

		// The stored disabled-app list is cleared directly, because setDisableApps in apply only
		// runs on devices that are not Knox-capable.
		WorkUtils.setDisabledAppsList(context, null);
        preference.allowEnforceMultifactorAuthentication = false;
		// The new object is both the receiver and the preference, so its own fields are the ones
		// applied.
		preference.apply(context,preference,false);
		logger.d("Done Dropping all samsung restrictions");
	}

	/**
	 * Returns true if any of the three limits is non-null, even when that value is zero or
	 * negative.
	 */
	boolean limitDataPacketUsage(Long limitByDay, Long limitByWeek, Long limitByMonth) {
		if(!(limitByDay==null && limitByWeek==null && limitByMonth==null)){
			return true;
		}
		return false;
	}

}
