/*
 * Runs the profile sync steps against the delivery services. It reads the account record and
 * spreads its settings over the site row, secret vault, app settings and scheduled jobs, then
 * discovers endpoints and repoints the service clients. It registers the device, sends changed
 * device details and acts on the device state, pushes required apps, and handles gateway, VPN and
 * offline PIN changes. The methods are static; most take a DSClientExecutionContext (cancellation
 * flag polled between network calls, custom auth args, UI callback) and a ProfileData holding the
 * site record and service clients. Outcomes that stop the flow or need the user leave as
 * exceptions carrying an AsyncTaskStatus.
 */
package com.pelvaro.work.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.MAM.VPNServiceClient;
import com.pelvaro.work.Result;
import com.pelvaro.work.ServerVersion;
import com.pelvaro.work.Utils;
import com.pelvaro.work.VERSION;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.analytics.AnalyticsUtil;
import com.pelvaro.work.appmanagement.AppDownloadProgressHandler;
import com.pelvaro.work.appmanagement.AppDownloadTracker;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.branding.BrandingHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.DeviceManagementTable;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.OfflinePasswordHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesClient;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountRecord;
import com.pelvaro.work.deliveryservices.branding.BrandingServicesClient;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementServiceClient;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.devicemanagement.DevicePropertiesDto;
import com.pelvaro.work.deliveryservices.devicemanagement.IDeviceCheckClient;
import com.pelvaro.work.deliveryservices.devicemanagement.ProfileNotManagedException;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceRegistrationResult;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckResult;
import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.mdmservice.AppInstallDto;
import com.pelvaro.work.deliveryservices.mdmservice.MDMServiceClient;
import com.pelvaro.work.deliveryservices.mdmservice.MDMServiceError;
import com.pelvaro.work.deliveryservices.mdmservice.results.EnrollmentCheckResult;
import com.pelvaro.work.deliveryservices.storeservice.DSIconsHelper;
import com.pelvaro.work.deliveryservices.storeservice.StoreServiceClient;
import com.pelvaro.work.deliveryservices.storeservice.SubscriptionUpdateDto;
import com.pelvaro.work.deliveryservices.storeservice.results.DSSubscriptionResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.deliveryservices.webstore.AppJsonData;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.OfflinePasswordCreationException;
import com.pelvaro.work.exception.OfflinePasswordException;
import com.pelvaro.work.job.AdsRefreshAlarmJob;
import com.pelvaro.work.job.DeviceCheckinJob;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.offlinepassword.PasswordRuleResultReason;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.profile.persistence.RepositoryFactory;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.util.MutableBoolean;
import com.pelvaro.work.util.UriUtils;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.tellelin.R;
import com.tellelin.monitor.Monitor;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class ProfileHelper {
    private final static Logger m_logger = Logger.getLogger(ProfileHelper.class);
    
    /**
     * Copies the account's first store into the site row and repoints the discovery and web store
     * clients at its host. A null store or profile logs and returns, and a profile without a site
     * changes nothing. When the store name differs from the one saved for the app, the new name is
     * saved and the host is stored after UriUtils.encodeStoreNameIfInUrl. A later call with the
     * same store then finds the names equal and stores the discovery URL as is.
     */
    private static void updateStoreInfo(DSClientExecutionContext executionContext, ProfileData profileData, StoreInfo storeInfo) {

        if (storeInfo == null || profileData == null ) {
            m_logger.d("updateStoreInfo called, but profileData or storeInfo is null!!");
            return;
        }

        m_logger.d("updateStoreInfo called, now updating store info");

        Site site = profileData.getSite();
        if(site != null) {
            site.m_siteName = storeInfo.getName();

            String storeName = WorkUtils.getCurrentStoreName(executionContext.getApplicationContext());
            if (!storeName.equals(site.m_siteName)) {
                WorkUtils.setCurrentStoreName(Monitor.getAppContext(), site.m_siteName);
                site.m_hostName = UriUtils.encodeStoreNameIfInUrl(storeInfo.getDiscoveryUrl().toExternalForm());
            }
            else {
                site.m_hostName = storeInfo.getDiscoveryUrl().toExternalForm();
            }
            // The row is written first, and both clients are then given exactly the host value
            // that was stored.
            site.update();

            profileData.getDiscoveryServicesClient(executionContext).updateServerAddress(site.m_hostName);

            profileData.getWebStoreClient(executionContext).updateServerAddress(site.m_hostName);
        }
    }

    /**
     * Writes discovered service endpoints into the profile's account services record; when the
     * profile has no such record, the endpoints are dropped without any error.
     */
    private static void updateAccountServicesEndpointInformationInDB(ProfileData profileData, DSServiceEndpoints serviceEndpoints) {

        m_logger.d("updateAccountServicesEndpointInformationInDB called");

        SiteServices accountServices = profileData.getAccountServices();

        if (accountServices != null) {
            // Update DB with discovered endpoint information.
            AccountServicesHelper.updateAccountServicesEndpointInformation(accountServices,serviceEndpoints);
        }
    }

    /**
     * Same as the method above but for auth endpoints; both write to the same account services
     * record, so callers can run them one after the other on one profile.
     */
    private static void updateAccountServicesAuthEndpointInformationInDB(ProfileData profileData, DSServiceEndpoints serviceEndpoints) {

        m_logger.d("updateAccountServicesAuthEndpointInformationInDB called");

        SiteServices accountServices = profileData.getAccountServices();

        if (accountServices != null) {
            // Update DB with discovered auth endpoint information.
            AccountServicesHelper.updateAccountServicesAuthEndpointInformation(accountServices,serviceEndpoints);
        }
    }
    
    /**
     * Fetches the account record only to prove the account services call succeeds, with logon
     * disabled in the context's custom auth args (created when absent). The record itself is
     * discarded. The args stay on the context afterwards, so any later call sharing this context
     * also sees allowLogon false. Cancellation is checked before and after the network call.
     */
    public static void checkAccountRecordFetch(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException {
        m_logger.d("updateAccountRecord called");
        executionContext.throwIfCancelled();
        
        //Set the autoLogin option to false
        AuthCustomArgs custArgs = executionContext.getCustomAuthArgs();
        if(custArgs == null) {
        	custArgs = new AuthCustomArgs();
        }                    
        custArgs.setAllowLogon(false);        	
        executionContext.setCustomAuthArgs(custArgs);
        profileData.getAccountServicesClient(executionContext).GetAccountRecord(executionContext);
        executionContext.throwIfCancelled();
    }
    
    /**
     * Site flags are stored as 1 or 0, so a beacon-test-enabled account sets m_beaconTestEnabled
     * to 1. Each of these small setters saves the row at once, so updateAccountRecord causes one
     * row write per setter it calls.
     */
    public static void updateBeaconCheckFlag(AccountInfo accountInfo, ProfileData profileData) {
    	profileData.m_site.m_beaconTestEnabled = accountInfo.isBeaconTestEnabled() ? 1 : 0;    	
    	profileData.m_site.update();
    }
    
	/**
	 * The limit is stored in the secret vault as the bytes of its decimal string, so 5 attempts is
	 * saved as the text "5".
	 */
	public static void updateMaxLogonAttemptsFlag(DSClientExecutionContext executionContext, AccountInfo accountInfo, ProfileData profileData) {		
		GenericSecretVault.setValue(executionContext.getApplicationContext(), "PASSCODE_MAX_ATTEMPTS", Utils.convertStringToBytes(String.valueOf(accountInfo.getMaxLogonAttempts())));
	}
    
    /**
     * The timer is copied as the account returns it; no range or unit check is made here before
     * the row is saved.
     */
    public static void updateOfflineTimer(AccountInfo accountInfo, ProfileData profileData) {
    	profileData.m_site.m_OfflineTimer = accountInfo.getOfflinePasswordTimer();
    	profileData.m_site.update();
    }
    
    public static void updateContainerSelfDestructPeriod(AccountInfo accountInfo, ProfileData profileData) {
    	profileData.m_site.m_containerSelfDestructPeriod = accountInfo.getContainerSelfDestructPeriod();
    	profileData.m_site.update();
    }
    
    public static void updateBlockDNSFromUnmanagedAppInFullVPN(AccountInfo accountInfo, ProfileData profileData) {
    	profileData.m_site.m_blockDnsFromUnmanagedAppInFullVpn = accountInfo.getBlockDNSFromUnmanagedAppInFullVPN();
    	profileData.m_site.update();
    }
    
    /**
     * A positive poll period schedules the device check-in job with that period, for example 3600
     * schedules it with 3600; zero or a negative value cancels any scheduled check-in jobs, so an
     * account that turns polling off also stops jobs already queued.
     */
    public static void updateDeviceCheckinPeriod(AccountInfo accountInfo) {
    	long devicePollPeriod = accountInfo.getDevicePollPeriod();
    	
    	if (devicePollPeriod > 0) {
    	    DeviceCheckinJob.scheduleJob(devicePollPeriod);
    	} else {
    	    DeviceCheckinJob.cancelJobs();
    	}
    }
    
    /**
     * Unlike the site setters around it, this one stores the flag through SiteHelper with the
     * given context rather than on profileData.m_site.
     */
    public static void updateContainerTouchIdAuthEnabled(Context context, AccountInfo accountInfo) {
    	SiteHelper.setTouchIdAuthEnabled(context, accountInfo.getTouchIdAuthEnabled());
    }

	/**
	 * The value comes from the caller, not from the account record; updateAccountRecord passes 1
	 * when workspace is enabled for the app and 0 otherwise.
	 */
	public static void updateMobileAppAggregation(int mobileAppAggregationValue,ProfileData profileData) {
		profileData.m_site.m_mobileAppAggregation = mobileAppAggregationValue;
		profileData.m_site.update();
	}
	
	public static void updateSFaaSStoreURL(AccountInfo accountInfo, ProfileData profileData) {
	    profileData.m_site.m_sfaasStoreURL = accountInfo.getSFaaSStoreURL();
		profileData.m_site.update();
	}
	
	public static void updateAthenaAuthDomain(AccountInfo accountInfo, ProfileData profileData) {		
	    profileData.m_site.m_athenaAuthDomain = accountInfo.getAthenaAuthDomain();
        profileData.m_site.update();        
	}
	
	/**
	 * The duration string is kept in two places, first the site row and then WorkspaceUtility's
	 * own storage, and both receive the same string, including null.
	 */
	public static void updateAthenaTokenDuration(Context context, AccountInfo accountInfo, ProfileData profileData) {
		String athenaTokenDuration = accountInfo.getAthenaTokenDuration();		
        profileData.m_site.m_athenaTokenDuration = athenaTokenDuration;
        profileData.m_site.update();
        WorkspaceUtility workspaceUtility = new WorkspaceUtility();
	    workspaceUtility.saveAthenaTokenDuration(context, athenaTokenDuration);
	}
    
    /**
     * Saves the flag under resetDevicePasswordClientProperty as the bytes of "true" or "false",
     * the form that shouldShowCredentialPrompt later parses back.
     */
    public static void updateResetPasswordFlag(DSClientExecutionContext executionContext, AccountInfo accountInfo) {
    	boolean isResetPasswordEnabled = accountInfo.isResetPasswordEnabled();
    	m_logger.d("isResetPassword set?  " + isResetPasswordEnabled);
    	GenericSecretVault.setValue(executionContext.getApplicationContext(), "resetDevicePasswordClientProperty", Utils.convertStringToBytes(String.valueOf(isResetPasswordEnabled)));
    }
	
    /**
     * Returns true only when both hold: the device is MDM enrolled and the vault property reads as
     * true. A missing property counts as false, because Boolean.parseBoolean returns false for
     * null and for any text other than "true" in any letter case.
     */
    public static boolean shouldShowCredentialPrompt(Context context) {
    	// If server support reset password & Device is MDM enrolled , then only check for Device password.
	boolean resetDevicePasswordClientProperty = Boolean.parseBoolean(GenericSecretVault.getStringValue(context, "resetDevicePasswordClientProperty"));
	
	m_logger.d("server supports reset password : " + resetDevicePasswordClientProperty);
	if ((WorkUtils.isMDMEnrolled(context)) && (resetDevicePasswordClientProperty == true)) {
		m_logger.i("Device is MDM enrolled & server supports reset password ");	
		return true;
	} 
	m_logger.i("Device is either not MDM enrolled  or server does not supports reset password");
	return false;			

    }

    /**
     * Reconciles the site's offline PIN (WorxPin), password caching and user entropy flags with
     * the account record, then saves the server's PIN rules and checks expiry. Cases needing the
     * user throw OfflinePasswordCreationException whose status asks to create a PIN, change one,
     * or enter the existing one. The other cases clear the offline PIN or the cached AD password
     * and re-key the vaults when the entropy flag changes. userInput carries whichever of PIN or
     * password the user gave.
     */
    public static void refreshWorxPinAndEntropyDetails(Context context, AccountInfo accountInfo, ProfileData profileData, SignInActivity.UserInputData userInput) throws DeliveryServicesException {
        
    	boolean oldPasswordCaching = profileData.m_site.isPasswordCachingFlagEnabled();
        boolean oldWorxPin = profileData.m_site.isOfflinePasswordFlagEnabled();		
    	// Each new flag is read from the account for the current shared-device status.
    	boolean newWorxPin = accountInfo.isPinRequired(SharedDevice.getStatus(context));
    	boolean newPasswordCaching = accountInfo.isPasswordSaveAllowed(SharedDevice.getStatus(context));
        
        boolean oldUserEntropyFlag = profileData.m_site.isUserEntropyFlagEnabled();
        boolean newUserEntropyFlag = accountInfo.isUserEntropyEnabled(SharedDevice.getStatus(context));
        
        boolean clearADPassword = false;
        boolean clearOfflinePassword = false;
        boolean userEntropyFlagUpgraded = false;
    	boolean userEntropyFlagDowngraded = false;
    	m_logger.i("updateWorxPinDetails called"); 
        m_logger.i("oldPasswordCaching = "+oldPasswordCaching + " oldWorxPin ="+ oldWorxPin);
        m_logger.i("newPasswordCaching = "+newPasswordCaching + " newWorxPin ="+newWorxPin);
              
        
        // At most one of these can be true; both stay false when the entropy flag is unchanged.
        userEntropyFlagUpgraded = (oldUserEntropyFlag == false && newUserEntropyFlag == true);
        userEntropyFlagDowngraded = (oldUserEntropyFlag == true && newUserEntropyFlag == false);
        
        m_logger.i("oldUserEntropyFlag = "+oldUserEntropyFlag);
        m_logger.i("newUserEntropyFlag = "+newUserEntropyFlag);
        
        // Analytics are told about any change among the three flags before the configuration check
        // below runs, so even a combination that is then ignored is reported.
        if (oldPasswordCaching != newPasswordCaching || oldWorxPin != newWorxPin || oldUserEntropyFlag != newUserEntropyFlag) {
        	
        	AnalyticsUtil.updateEntropySetting(context, newWorxPin, newPasswordCaching, newUserEntropyFlag);
        	
        }
        
        // Caching without a PIN is rejected: the method returns here without clearing, throwing,
        // or saving rules, entropy or expiry. Because of this return, every later branch can rely
        // on newPasswordCaching implying newWorxPin.
        if(newPasswordCaching && !newWorxPin) {
        	m_logger.i("PasswordCaching ="+newPasswordCaching + "and WorxPin ="+newWorxPin +" set in Account record.Invalid server configuration. Ignored the flags. ");
        	return;
        }        
        else if(oldPasswordCaching && oldWorxPin) {
        	if(!newPasswordCaching) {
        		if(newWorxPin) {
        			clearADPassword = true;
    			} 
        		else {
        			clearOfflinePassword = true;
        		}
    		}
                
    		// Whenever the offline PIN is kept, it is checked against the new rules; a PIN that
    		// must change throws before anything is cleared, so a pending clearADPassword is not
    		// applied on that path.
    		if(!clearOfflinePassword) {                    
                boolean shouldChangeWorxPin = shouldChangeWorxPin(profileData, accountInfo, userInput);
                if(shouldChangeWorxPin){
                	//Need to notify the client to change the WorxPin
                	throw new OfflinePasswordCreationException(AsyncTaskStatus.StatusOfflinePasswordChangeRequired, accountInfo.getPasswordRules(), newWorxPin, newPasswordCaching, newUserEntropyFlag);
                }                
        	}  
        }
        else if(oldWorxPin && !oldPasswordCaching) {
        	if(!newWorxPin){
        		clearOfflinePassword = true;
        	}
        	else {
                boolean shouldChangeWorxPin = shouldChangeWorxPin(profileData, accountInfo, userInput);
                if(shouldChangeWorxPin){
                	//The worx pin rules are changed on server. Need to notify the client to change the WorxPin
                	throw new OfflinePasswordCreationException(AsyncTaskStatus.StatusOfflinePasswordChangeRequired, accountInfo.getPasswordRules(), newWorxPin, newPasswordCaching, newUserEntropyFlag);
                }                
        	}
        	if(newPasswordCaching) {
        		//Throw exception to notify client to accept existing worx pin
        		throw new OfflinePasswordCreationException(AsyncTaskStatus.StatusExistingOfflinePasswordPromptNeeded, accountInfo.getPasswordRules(), newWorxPin, newPasswordCaching, newUserEntropyFlag,userInput);                
        	}
        }
        else if(!oldWorxPin && newWorxPin) {
        	throw new OfflinePasswordCreationException(AsyncTaskStatus.StatusOfflinePasswordCreationRequired, accountInfo.getPasswordRules(), newWorxPin, newPasswordCaching, newUserEntropyFlag);
        }
        
        // Clearing the offline PIN also drops its stored rules and saves the new PIN, caching and
        // entropy flags; the user's password and PIN are passed along with the new entropy flag.
        if(clearOfflinePassword) {
        	//Clear offlinepassword rules and offline password hash
        	profileData.getOfflinePasswordRules().clearOfflinePasswordRules();
        	profileData.clearOfflinePassword(userInput.m_password, userInput.m_worxPin, newUserEntropyFlag);
            profileData.updateWorxPinFlags(newWorxPin, newPasswordCaching);            
            profileData.updateUserEntropy(newUserEntropyFlag);            
        }
        
        // Clearing the cached AD password keeps the PIN and saves the new PIN and caching flags;
        // the entropy flag is left to the block below.
        if(clearADPassword) {
        	//Clear ADpassword hash
            profileData.clearADPassword();
            profileData.updateWorxPinFlags(newWorxPin, newPasswordCaching);            
        }    
        
        // The vaults are re-keyed with whichever credential the user supplied. The entropy flag is
        // saved only with a re-key, so without a credential the change is found again on the next
        // call.
        if(userEntropyFlagUpgraded || userEntropyFlagDowngraded) {
        	// For an upgrade a supplied PIN takes priority over a password. With a PIN the flag is
        	// saved before the vaults are re-keyed; with only a password the vaults are re-keyed
        	// first and the flag saved after.
        	if (userEntropyFlagUpgraded) {
				if (userInput.m_worxPin != null || userInput.m_password != null) {
					if (userInput.m_worxPin != null) {
						profileData.updateUserEntropy(newUserEntropyFlag);
						profileData
								.updateVaultsEntropyWithExistingPin(
										profileData.m_site,
										userInput.m_worxPin);
					} else if (userInput.m_password != null) {
						profileData
								.updateVaultsEntropyWithADPassword(
										profileData.m_site,
										userInput.m_password);
						profileData.updateUserEntropy(newUserEntropyFlag);
					}
				}
			}
    	
        	// A downgrade also prefers the PIN over the password, and in both cases saves the flag
        	// only after the vaults have been re-keyed.
        	if (userEntropyFlagDowngraded) {
				if (userInput.m_worxPin != null) {
					profileData
							.downgradeVaultsEntropyWithExistingPin(
									profileData.m_site, userInput.m_worxPin);
					profileData.updateUserEntropy(newUserEntropyFlag);
				} else if (userInput.m_password != null) {
					profileData
							.downgradeVaultsEntropyWithExistingADPassword(
									profileData.m_site, userInput.m_password);
					profileData.updateUserEntropy(newUserEntropyFlag);
				}
			}
		}
        
        // Every path that reaches this point saves the server's rules, including the one that just
        // cleared the offline PIN; the expiry check runs only when SiteHelper reports an offline
        // PIN actually stored.
        profileData.getOfflinePasswordRules().updateOfflinePasswordRules(accountInfo.getPasswordRules());
        if(SiteHelper.isOfflinePasswordActuallySaved(profileData.m_site)){
            profileData.checkOfflinePasswordExpiry();
        }
        
    }
    
    /**
     * Returns true only when the server's PIN rules differ from the stored ones and either no PIN
     * was supplied or the supplied PIN fails the new rules or the PIN history. Unchanged rules
     * give false without looking at the PIN, and a supplied PIN that passes gives false, so the
     * user keeps it.
     */
    private static boolean shouldChangeWorxPin(ProfileData profileData, AccountInfo accountInfo, SignInActivity.UserInputData userInput) {

    	m_logger.i("shouldChangeWorxPin called");
    	
    	boolean hasRulesChanged =  profileData.getOfflinePasswordRules().hasRulesChanged(accountInfo.getPasswordRules());

		if (hasRulesChanged) {
            try {
                m_logger.i("WorxPin rules have changed on the server");
                if(userInput.m_worxPin == null) {
                    return true;
                }
    			// checkPasswordRules reports failure by throwing OfflinePasswordException, which
    			// the catch below turns into true; a normal return means the current PIN is
    			// acceptable.
    			OfflinePasswordHelper.checkPasswordRules(new String(userInput.m_worxPin),SiteHelper.getOfflinePasswordHistory(),accountInfo.getPasswordRules());
    			// We do not want to change WorxPin if the existing WorxPin satisfies the new rules.
                m_logger.i("OldWorxPin satisfies the new changed rules. No need to create a new WorxPin");
    		} catch (OfflinePasswordException e) {
                m_logger.i("OldWorxPin doesn't satisfy the new changed rules. Need to create a new WorxPin");
                return true;
    		}
		}
		return false;
	}

	/**
	 * Downloads the account record and picks the account matching the site's m_serviceRecordId.
	 * Its settings go to logging, server feature flags, store and endpoint data, the site row, the
	 * secret vault, app settings, analytics and the check-in and refresh jobs. A record without a
	 * matching account is only logged, with nothing changed and nothing thrown. A
	 * MalformedURLException becomes a DeliveryServicesException with the matching error code;
	 * steps already applied stay applied.
	 */
	public static void updateAccountRecord(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException {
        m_logger.i("updateAccountRecord called");

        AccountServicesClient accountServicesClient = profileData.getAccountServicesClient(executionContext);
        // The request uses whatever custom auth args the context already carries, including
        // allowLogon false if checkAccountRecordFetch ran on this context earlier.
        AccountRecord accountRec = accountServicesClient.GetAccountRecord(executionContext);
        executionContext.throwIfCancelled();

        String serviceRecordId = profileData.m_site.m_serviceRecordId;
        
        AccountInfo accountInfo = accountRec.getAccount(serviceRecordId);
        
        if(accountInfo!=null) 
        {
            executionContext.throwIfCancelled();
        	
            try {
                Logger.updateFromAccountInfo(executionContext.getApplicationContext(), accountInfo);
          
                updateServerFeatureFlags(accountInfo);
                
                // Only the first store of the account feeds the site name and host name.
                StoreInfo firstStore = accountInfo.getFirstStore();
                updateStoreInfo(executionContext, profileData, firstStore);
                
                DSServiceEndpoints dsEndpoints =  accountInfo.getDeliveryServicesEndpoints();
                
                // Update DB with discovered endpoint information.
                updateAccountServicesEndpointInformationInDB(profileData,dsEndpoints); 
                
                // These setters each save the site row as they go, so an exception from a later
                // step leaves the earlier values saved.
                updateOfflineTimer(accountInfo,profileData);    
                updateBeaconCheckFlag(accountInfo,profileData);
                updateMaxLogonAttemptsFlag(executionContext,accountInfo,profileData);
                updateContainerSelfDestructPeriod(accountInfo,profileData);
                updateBlockDNSFromUnmanagedAppInFullVPN(accountInfo,profileData);
                updateContainerTouchIdAuthEnabled(executionContext.getApplicationContext(),accountInfo);
                updateMobileAppAggregation(WorkUtils.isWorkspaceEnabled(executionContext.getApplicationContext()) ? 1: 0,profileData);
                updateSFaaSStoreURL(accountInfo,profileData);             
                updateAthenaAuthDomain(accountInfo,profileData);
                updateAthenaTokenDuration(executionContext.getApplicationContext(), accountInfo, profileData);
                WorkUtils.setLdapAttributesAndPassToMDX(executionContext.getApplicationContext(), accountInfo.getLdapAttributes());
                WorkUtils.setCredentialStoreEnabled(executionContext.getApplicationContext(), accountInfo.isCredentialStoreEnabled());
	             // Update Metadata XML Properties in database
                AccountServicesHelper.updateClientProperties(profileData.getAccountServices(),accountInfo.getMetaDataProperties());

                // For analytics set screenview i.e. "current screen"
                com.pelvaro.work.analytics.AnalyticsHelper.sendDimension(executionContext.getApplicationContext(), "MyApps");
              
                com.pelvaro.work.analytics.AnalyticsHelper.sendClientPropertiesCustomDimension("MyApps", accountInfo);

                updateDeviceCheckinPeriod(accountInfo);

                // The enrollment check needs a visible activity for its context; with none in the
                // foreground it is skipped and the update goes on. When it does run, a server
                // requiring MDM enrollment on an unenrolled device stops the update here. The
                // refresh interval, refresh job and reset-password flag below are then left
                // unsaved.
                Activity myActivity = executionContext.getUICallback().getVisibleActivity();

                if (myActivity != null) {
                    if (dsEndpoints.isMDMEnrollmentRequired() && !WorkUtils.isMDMEnrolled(myActivity)) {
                        // The server requires MDM enrollment but the device is not enrolled.
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusMDMEnrollmentRequired);
                    }
                } else {
                    m_logger.w("updateAccountRecord - Context is null :: Possibly no visible activity in foreground");
                }

                // The interval is saved with the current time as the last refresh, and the
                // periodic refresh job is rescheduled with the same interval on every record
                // update.
                long adsRefreshInterval = accountInfo.getAdsRefreshInterval();
                m_logger.d("updateAccountRecord - updating ADS Refresh Interval : "+ adsRefreshInterval);
                WorkUtils.setRefreshInterval(executionContext.getApplicationContext(),adsRefreshInterval);
                WorkUtils.setLastRefreshTime(executionContext.getApplicationContext(),System.currentTimeMillis());
                

                AdsRefreshAlarmJob.schedulePeriodicJob(adsRefreshInterval);
                
                // Written last, so any exception from an earlier step leaves the previous
                // reset-password value in the vault.
                updateResetPasswordFlag(executionContext,accountInfo);
               
            } catch (MalformedURLException e) {
                e.printStackTrace();
    			throw new DeliveryServicesException(Result.getErrorCode(e));
            }
        }
        else {
            m_logger.e("Account record was downloaded successfully, but could not find the account having a service record with the given SRID: "+ serviceRecordId);
        }
    }

    /**
     * Hands the account's server feature flags to a newly built server flags repository; nothing
     * is cached in this class.
     */
    static void updateServerFeatureFlags(AccountInfo accountInfo) {
        RepositoryFactory.buildServerFlagsRepository().updateFlags(accountInfo.getServerFeatureFlags());
    }

    /**
     * Reads the service record from discovery. It loads endpoints from the auth endpoint service
     * when the record names one, and always from the main endpoint service, storing both in the
     * account services record. It then repoints the store, new web store and policy clients at the
     * addresses held there. A null or empty auth endpoint URL skips only the auth step.
     */
    public static void updateEndPointConfiguration(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException {
        m_logger.d("updateEndPointConfiguration called");

        ServiceRecord serviceRecord = profileData.getDiscoveryServicesClient(executionContext).getServiceRecord(executionContext);
        executionContext.throwIfCancelled();
        if(!TextUtils.isEmpty(serviceRecord.m_authEndPointServiceUrl)) {
        	String authEndpointserviceUrl = serviceRecord.m_authEndPointServiceUrl;
        	m_logger.d("AuthEndpointserviceUrl = "+authEndpointserviceUrl);
            DSServiceEndpoints dsEndpoints = profileData.getAuthEndPointServiceClient(executionContext, authEndpointserviceUrl).getEndpointServiceInformation(executionContext);
          
            // Update DB with discovered endpoint information
            updateAccountServicesAuthEndpointInformationInDB(profileData,dsEndpoints);    
        }

        // Unlike the auth URL, the main endpoint URL is used without an emptiness check.
        String endPointserviceUrl = serviceRecord.m_endPointServiceUrl;
        m_logger.d("EndpointserviceUrl = "+endPointserviceUrl);
        DSServiceEndpoints dsEndpoints = profileData.getEndPointServiceClient(executionContext, endPointserviceUrl).getEndpointServiceInformation(executionContext);
      
        // Update DB with discovered endpoint information
        updateAccountServicesEndpointInformationInDB(profileData,dsEndpoints);
        
        // update configuration on the service clients used in the current context
        StoreServiceClient storeServiceClient = profileData.getStoreServiceClient(executionContext);
        storeServiceClient.updateServerAddress(profileData.getAccountServices().m_resourceAddress);
        
        profileData.getWebStoreClientNew(executionContext).updateSiteServices(profileData.getAccountServices());
        
        profileData.getPolicyServiceClient(executionContext).updateServerAddress(profileData.getAccountServices().m_policyServiceAddress);
        
        executionContext.throwIfCancelled();
    }

    /**
     * Registers a device against a given device management address with a client built just for
     * this call and returns the server's registration result. A null address makes no call and
     * returns null, so callers must handle a null result. Nothing is saved to the database here.
     */
    public static DSDeviceRegistrationResult deviceManagementBootstrap(DSClientExecutionContext executionContext, String resourceAddress, ISFAuthHandler iSFAuthHandler, HttpRequestParameters dsParams) throws DeliveryServicesException {
       
        DSDeviceRegistrationResult deviceRegResult = null;

    	m_logger.d("updateEndPointConfiguration called");
        if (resourceAddress != null) {
            DeviceManagementServiceClient dmServiceClient = new DeviceManagementServiceClient(resourceAddress, iSFAuthHandler, dsParams);
            executionContext.throwIfCancelled();
            //Call server API to get device id and token.
            deviceRegResult = dmServiceClient.registerDevice(executionContext);
            executionContext.throwIfCancelled();
            m_logger.d("Device registration successful.");
        }
        return deviceRegResult;
    }
    /**
     * For a profile marked for device management, registers the device when no id is stored, and
     * otherwise sends the server only the device details that changed since the stored record.
     * Profiles not marked do nothing, although the client is fetched from the profile before the
     * marking check.
     */
    public static void deviceManagementBootstrap(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException {

        m_logger.d("updateEndPointConfiguration called");
        
        DeviceManagementServiceClient dmServiceClient = profileData.getDeviceManagementClient(executionContext);

    	if (profileData.isProfileMarkedForDeviceManagement()) {
    			// The stored id -1 stands for a device never registered; any other id takes the
    			// update path.
    			if(profileData.getDeviceManagementId() != -1) {
    				// Device is already registered. 
    				// Check if device details are changed. if so update the device on the server.
    				DeviceManagementTable deviceManagementTablerecord = profileData.getDeviceManagementInfo();   			
    				m_logger.d("Device is already registered. Check if we need to update device details.");

    				DevicePropertiesDto deviceProperties = null;
    				boolean fWriteToDB = false;
    				Context context = Monitor.getAppContext();
    				
    				//Mobile identity update
    				if(WorkUtils.isMDMEnrolled(context)) {
    					// The mobile identity is compared only on an MDM-enrolled device and only
    					// when a non-empty identity was stored, so an empty stored identity is
    					// never replaced here.
    					String deviceMobileIdentityExistingRecord = profileData.getDeviceManagementInfo().m_deviceMobileIdentity;
    					String currentDeviceMobileIdentity = WorkUtils.getDeviceId(context);
    					if ((! TextUtils.isEmpty(deviceMobileIdentityExistingRecord) ) && 
    							(! deviceMobileIdentityExistingRecord.equals(currentDeviceMobileIdentity))) {
    						// The seven-argument DTO starts with only the changed identity set and
    						// zero for its two numeric fields; later checks add their fields to
    						// this same object instead of building a new one.
    						deviceProperties = new DevicePropertiesDto(null, null, null, null, currentDeviceMobileIdentity, 0, 0);
    						fWriteToDB = true;
    					}
    				}
    				
    				// Check for OS version change
    				String currentOSVersion = DeviceManagementUtility.getCurrentOSVersion();				
    				// An OS change either starts the partial DTO or adds the version to the one
    				// already started for the identity.
    				if (false == DeviceManagementUtility.isDeviceOSVersionSame(deviceManagementTablerecord.m_deviceOSVersion, currentOSVersion)) {
    					if (deviceProperties == null) {
    						deviceProperties = new DevicePropertiesDto(null, null, null, currentOSVersion, null, 0, 0);
    					} else {
    						deviceProperties.setOSVersion(currentOSVersion);
    					}
    					fWriteToDB = true;
    				}

    				// The version name and code are compared only when the server is newer than
    				// 10.4.4; a different code or name marks the record for writing and makes sure
    				// a DTO exists.
    				if (WorkUtils.isServerVersionGreaterThan("10.4.4", true)) {
						int currentSHVersionCode = com.pelvaro.work.VERSION.getVersionCode();
						String currentSHVersionName = com.pelvaro.work.VERSION.getVersionString();
						if ((currentSHVersionCode != deviceManagementTablerecord.m_SHVersionCode)
								|| (deviceManagementTablerecord.m_SHVersionName.equals(currentSHVersionName) == false)) {
							m_logger.i("Secure Hub version has changed. Need to update it to server");
							if (deviceProperties == null) {
								deviceProperties = new DevicePropertiesDto(null, null, null, null, null, 0, 0);
							}
							fWriteToDB = true;
						}
					}

    				//Rooted Status
    				boolean deviceRootedStatus =  WorkUtils.isRooted(executionContext.getApplicationContext());
    				// Root status is stored as 1 or 0, so a rooted device with a stored 0 compares
    				// 1 != 0 and counts as changed. When no earlier check made a DTO, the
    				// nine-argument constructor copies every field from the stored record, and
    				// only the root status is then overwritten.
    				if((deviceRootedStatus ? 1 : 0) != deviceManagementTablerecord.m_deviceRooted){
    					fWriteToDB = true;
    					if (deviceProperties == null) {
    						deviceProperties = new DevicePropertiesDto(deviceManagementTablerecord.m_deviceName, 
    								deviceManagementTablerecord.m_deviceType, 
    								deviceManagementTablerecord.m_deviceModel, 
    								deviceManagementTablerecord.m_deviceOSVersion,
    								deviceManagementTablerecord.m_deviceMobileIdentity,
    								deviceManagementTablerecord.m_SHVersionName,
    								deviceManagementTablerecord.m_SHVersionCode, 
    								deviceManagementTablerecord.m_deviceHasPasscodePresent, 
    								deviceManagementTablerecord.m_deviceRooted);
    					}
    					deviceProperties.setDeviceRootStatus(deviceRootedStatus);
    				}
    				
    				//Local password present
    				boolean deviceComplaince = WorkUtils.isDeviceSecured(executionContext.getApplicationContext());
    				// Same pattern for the device lock screen: isDeviceSecured true against a
    				// stored 0 is a change, and the new status is set on whichever DTO exists by
    				// now.
    				if((deviceComplaince ? 1 : 0) != deviceManagementTablerecord.m_deviceHasPasscodePresent){
    					fWriteToDB = true;
    					if (deviceProperties == null) {
    						deviceProperties = new DevicePropertiesDto(deviceManagementTablerecord.m_deviceName,
    								deviceManagementTablerecord.m_deviceType, 
    								deviceManagementTablerecord.m_deviceModel, 
    								deviceManagementTablerecord.m_deviceOSVersion,
    								deviceManagementTablerecord.m_deviceMobileIdentity,
    								deviceManagementTablerecord.m_SHVersionName,
    								deviceManagementTablerecord.m_SHVersionCode, deviceManagementTablerecord.m_deviceHasPasscodePresent, deviceManagementTablerecord.m_deviceRooted);
    					}
    					deviceProperties.setDevicePasscodePresenceStatus(deviceComplaince);
    				}
    				
    				//Device Encryption
    				 if ((WorkUtils.isStorageEncryptionActive(executionContext.getApplicationContext()) ? 1 : 0) != deviceManagementTablerecord.getDeviceLocalEncryption ())
    		         {
    		             //device encryption status changed            
    		             fWriteToDB = true;
    		             if (deviceProperties == null)
    		             {
    		                 deviceProperties = new DevicePropertiesDto(deviceManagementTablerecord.m_deviceName,
    		                		 deviceManagementTablerecord.m_deviceType, 
    		                		 deviceManagementTablerecord.m_deviceModel,
    		                		 deviceManagementTablerecord.m_deviceOSVersion, 
    		                		 deviceManagementTablerecord.m_deviceMobileIdentity,
    		             			 deviceManagementTablerecord.m_SHVersionName,
    		             			 deviceManagementTablerecord.m_SHVersionCode, 
    		                		 deviceManagementTablerecord.m_deviceHasPasscodePresent, 
    		                		 deviceManagementTablerecord.m_deviceRooted);
    		             }
    		         	 deviceProperties.setDeviceEncryptionStatus(WorkUtils.isStorageEncryptionActive(executionContext.getApplicationContext()) == true ? 1 : 0);		            		  
    		         }

    				
    				// The server is updated first; the local record changes only after that call
    				// returns and cancellation is checked. A failed or cancelled update leaves the
    				// stored record as it was, so the same differences are found and sent on the
    				// next run. The record takes the OS version read in this call and its
    				// remaining fields from the DTO.
    				if (fWriteToDB) {
    					m_logger.d("Device details have to be updated.");
    					dmServiceClient.updateDevice(executionContext, deviceProperties);
    					executionContext.throwIfCancelled();
    					deviceManagementTablerecord.m_deviceOSVersion = currentOSVersion;
    					deviceManagementTablerecord.m_SHVersionName = deviceProperties.getSHVersionName();
    					deviceManagementTablerecord.m_SHVersionCode = deviceProperties.getSHVersionCode();
    					deviceManagementTablerecord.m_deviceRooted = deviceProperties.getDeviceRootStatus();
    					deviceManagementTablerecord.m_deviceHasPasscodePresent = deviceProperties.getDevicePasscodePresenceStatus();
    					deviceManagementTablerecord.setDeviceLocalEncryption(deviceProperties.getDeviceEncryptionStatus());
    					
    					deviceManagementTablerecord.update();
    				}
    			} else {
        			// new registration
        			executionContext.throwIfCancelled();
        			// The server's id, token and properties from the new registration are handed
        			// to onDeviceRegistrationSuccess on the profile.
        			DSDeviceRegistrationResult result = dmServiceClient.registerDevice(executionContext);
        			executionContext.throwIfCancelled();
        			m_logger.d("Device registration successful.");
        			profileData.onDeviceRegistrationSuccess(executionContext, result.deviceID, result.deviceToken, result.deviceProperties);

    			}
    			
    		}
    		
    }
    
    /**
     * Sends the server a JSON list of the apps recorded as installed for this profile. When
     * isServerMidasOrNewer is false it goes through the older web store client; otherwise through
     * the new client, which also receives the profile.
     */
    public static void doStockTake(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException {
        m_logger.i("do StockTake called");
        final AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(Monitor.getAppContext());
        List<AppJsonData> applications = ApplicationHelper.getAllInstalledApplicationsList(dbHelper,profileData.getProfileRowId());
        String json = AppJsonData.toJsonString(applications);
        if(!WorkUtils.isServerMidasOrNewer())
        {
            profileData.getWebStoreClient(executionContext).doStockUpdate(executionContext, json);
        }
        else
        {
            profileData.getWebStoreClientNew(executionContext).doStockUpdate(executionContext, json, profileData);
        }
        
    }
    
    /**
     * De-registers only a profile marked for device management and only when isTheseusOrNewer is
     * true for the server; otherwise it logs. Nothing local is cleared here.
     */
    public static void deviceManagementDeRegister(DSClientExecutionContext executionContext,
			ProfileData profileData) throws DeliveryServicesException {
    	m_logger.d("deviceManagementDeRegister called");
    	
    	if (profileData.isProfileMarkedForDeviceManagement()) {
			if (ServerVersion.isTheseusOrNewer(executionContext.getApplicationContext())) {
				
				DeviceManagementServiceClient dmServiceClient = profileData.getDeviceManagementClient(executionContext);
				executionContext.throwIfCancelled();
				//Call server API to de-register the device.
				dmServiceClient.deRegisterDevice(executionContext);
				
				m_logger.i("Device de-registration successful.");
			}
			else
			m_logger.i("Device de-registration not called for lower server versions.");
		}							
	}
    /**
     * Asks the server for the device state, by device id when one is stored, else by a hashed
     * device token built for the device management server address. The state is stored in the
     * device management record and then acted on. OK resets the check alarm; Wipe and Lock run
     * their handlers and throw a matching status, with Lock also resetting the alarm; Unknown
     * throws a bad-state status. Unmarked profiles do nothing.
     */
    public static void doDeviceStateCheck(DSClientExecutionContext executionContext,
			ProfileData profileData) throws DeliveryServicesException {
    	m_logger.d("doDeviceStateCheck");
    	
		if (profileData.isProfileMarkedForDeviceManagement()) {
			
			IDeviceCheckClient deviceStatusClient = profileData.getDeviceCheckClient(executionContext);
			executionContext.throwIfCancelled();

			//Call server API to get the device state.
			DSDeviceStateCheckResult dsDeviceStateCheckResult;

			int deviceId = profileData.getDeviceManagementId();
			if (deviceId != -1) {
				dsDeviceStateCheckResult = deviceStatusClient.getDeviceStatusUsingDeviceId(executionContext);
			} else {
				try {

					String deviceTokenHashed = DeviceManagementUtility.getHashedDeviceTokenForDeviceManagement(Monitor.getAppContext(), 
							profileData.getDeviceManagementClient(executionContext).getServerAddress());
					dsDeviceStateCheckResult = deviceStatusClient.getDeviceStatusUsingDeviceToken(executionContext, deviceTokenHashed);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
				}				
			}			
			executionContext.throwIfCancelled();
			DeviceManagementTable deviceManagementTablerecord = profileData.getDeviceManagementInfo();
			// The enum ordinal is stored, so stored numbers depend on the order in which the state
			// constants are declared. The state is saved before it is acted on, so a wipe or lock
			// that then throws still leaves it recorded.
			deviceManagementTablerecord.m_deviceState = dsDeviceStateCheckResult.deviceState.ordinal();	
			deviceManagementTablerecord.update();

			switch(dsDeviceStateCheckResult.deviceState){
			
			case OK:
							
				//Reset device state check alarm.
				WorkUtils.setDeviceCheckAlarm(executionContext.getApplicationContext(), profileData.getProfileRowId());
				break;
			case Wipe:

				// Wipe always ends in an exception, even when the handler finds no managed
				// profile, because the handler only logs that case.
				handleDeviceWipe(executionContext, profileData);
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStatusWiped);
			case Lock:
				handleDeviceLock(executionContext, profileData);
				//Reset device check alarm. once lock command is successfully executed
				WorkUtils.setDeviceCheckAlarm(executionContext.getApplicationContext(), profileData.getProfileRowId());
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStatusLocked);
				
			case Unknown:
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceBadState);
			// Any other state returns normally without resetting the check alarm.
			default:
				break;
			}
		}		
	}

    /**
     * Locks the accounts of this profile through DeviceManagementUtility and logs how many were
     * locked. A profile that is not managed is only logged, so doDeviceStateCheck still resets the
     * alarm and throws the lock status.
     */
    private static void handleDeviceLock(
			DSClientExecutionContext executionContext, ProfileData profileData) {
    	m_logger.d("handleDeviceLock Entry");
		int profileId = profileData.getProfileRowId();
		try {
			ArrayList<String> listAccountids = DeviceManagementUtility.handleDeviceLock(executionContext, profileId);
			m_logger.d("handleDeviceLock - Number of accounts locked: " + listAccountids.size());
		} catch (ProfileNotManagedException e) {
			m_logger.d("handleDeviceLock - Could not find profile details to lock the device"); 
		}
	}

	/**
	 * Wipe counterpart with the same handling: the number of wiped accounts is logged, and
	 * ProfileNotManagedException is logged and swallowed.
	 */
	private static void handleDeviceWipe(
			DSClientExecutionContext executionContext, ProfileData profileData) {
		m_logger.d("handleDeviceWipe Entry");
		int profileId = profileData.getProfileRowId();
		try {
			ArrayList<String> listAccountids = DeviceManagementUtility.handleDeviceWipe(executionContext, profileId);
			m_logger.d("handleDeviceWipe - Number of accounts wiped: " + listAccountids.size());
		} catch (ProfileNotManagedException e) {
			m_logger.d("handleDeviceWipe - Could not find profile details to wipe the device"); 
		}
	}

    /**
     * Each call builds a fresh VPNServiceClient, so no client state carries over between start,
     * restart and stop.
     */
    public static void startVPNService(DSClientExecutionContext executionContext, ProfileData profileData, ArrayList<String> solutionPackageId) throws DeliveryServicesException {
        m_logger.d("startVPNService called");
    	VPNServiceClient vpnServiceClient = new VPNServiceClient();
        vpnServiceClient.startVPNService(executionContext,profileData,solutionPackageId);
    }
    
    /**
     * Same as startVPNService except that enableRestart is called on the new client before it
     * starts.
     */
    public static void restartVPNService(DSClientExecutionContext executionContext, ProfileData profileData, ArrayList<String> solutionPackageId) throws DeliveryServicesException {
        m_logger.d("re-startVPNService called");
        
        VPNServiceClient vpnServiceClient = new VPNServiceClient();
        vpnServiceClient.enableRestart();
        vpnServiceClient.startVPNService(executionContext,profileData,solutionPackageId);   
    }

    /**
     * Stops the VPN only when the messenger reports a connection; otherwise the call does nothing.
     */
    public static void stopVPNService(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException {
        m_logger.d("stopVPNService called");   
        VpnServiceMessenger vpnMessenger = VpnServiceMessenger.instance();
        if(vpnMessenger.isConnected()) {
        	m_logger.d("stopVPNService VPN connected. Stopping VPN Service");
        	VPNServiceClient vpnServiceClient = new VPNServiceClient();
            vpnServiceClient.stopVPNService(executionContext, profileData);
        }
    }

    /**
     * Returns originalUrl unchanged unless isConnectedToAG is true. In that case it asks
     * AuthManagerUtility for a trampoline URL for the active store and returns that instead. isApp
     * only chooses the third argument of generateTrampolineUrl, and a null trampoline URL falls
     * back to the original.
     */
    public static String getWebLaunchURL(DSClientExecutionContext executionContext, String originalUrl, ProfileData profileData, boolean isApp) throws DeliveryServicesException {
        String webUrl = originalUrl;
        m_logger.d("getWebLaunchURL called");        

        if(ProfileHelper.isConnectedToAG(profileData)) {
            executionContext.throwIfCancelled();
            String storeFqdn = com.pelvaro.work.authcontroller.AuthManagerSingleton.getActiveStoreId();
            URL trampolineUrl = null;
            
            if(isApp) {
            	trampolineUrl = com.pelvaro.work.authcontroller.AuthManagerUtility.generateTrampolineUrl(storeFqdn, originalUrl, true, executionContext,true);
            }
            else {
            	trampolineUrl = com.pelvaro.work.authcontroller.AuthManagerUtility.generateTrampolineUrl(storeFqdn, originalUrl, false, executionContext,true);
            }
            if (trampolineUrl != null ) {
                webUrl = trampolineUrl.toExternalForm();
            }
            m_logger.d("trampolineUrl="+webUrl);
        } else {
            m_logger.d("getWebLaunchURL - no need to re-write the URL. use it as is");
        }
        return webUrl;
    }
    
    /**
     * Get access Gateway cookie List
     * @return Cookie List
     */

    public static ArrayList<String> getAGCookieList(int profileid) {
         // Returns a one-element list holding the gateway session cookie of the active store. Null
         // comes back when the profile is not connected through the gateway, when no auth data
         // exists, or when loading the profile throws DeliveryServicesException, so callers must
         // handle null rather than an empty list.
         try {
             ProfileData profileData = ProfileManager.getProfile(AndroidDatabaseHelper.getHelper(Monitor.getAppContext()), profileid);

             if(ProfileHelper.isConnectedToAG(profileData)) {
                 AuthManagerUtility.GatewayAuthData agAuthData = AuthManagerUtility.getAgAuthDataForStore(AuthManagerSingleton.getActiveStoreId(), false, false);
                 if(agAuthData != null) {
                     String cookie = agAuthData.getSessionCookie();
                     ArrayList<String> cookieList = new ArrayList<String>();
                     cookieList.add(cookie);
                     m_logger.d("got AG cookie");
                     return cookieList;
                 }
             }

         } catch (DeliveryServicesException e) {
             e.printStackTrace();
         }
         return  null;
    }


    /**
     * True only when the profile has authenticated gateway info and its network location is
     * anything other than Inside. An authenticated gateway on the inside network counts as not
     * connected; without gateway info the location is not read at all.
     */
    public static boolean isConnectedToAG(ProfileData profileData) {
        boolean isConnectedToAG = false;
        if (profileData.m_agInfo != null && profileData.m_agInfo.isAuthenticated()) {
        	Context appContext = Monitor.getAppContext();
       		NetworkLocationDiscoveryUtil.NetworkLocation networkLocation = profileData.getNetworkLocation(appContext);
       		if ((networkLocation != NetworkLocationDiscoveryUtil.NetworkLocation.Inside)) {
                isConnectedToAG = true;
       		}
        }
        return isConnectedToAG;
    }

    /**
     * Method to get app details from store web service and persist them in database.
     * 
     * @param executionContext
     * @param profileData
     * @throws DeliveryServicesException
     */

    public static void refreshResourceList(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException {
        // Delegates to the profile's startRefreshResourceListThread; no other work happens in this
        // method.
        m_logger.d("refreshResourceList called");

        profileData.startRefreshResourceListThread(executionContext);
    }
    
    /**
     * Fetches branding only when isX1StoreFrontServer is false for the profile, using the account
     * services client's address. For an X1 server, or without that client, resourceAddress stays
     * null and nothing is fetched. A DeliveryServicesException is logged and rethrown unchanged.
     */
    public static void downloadBrandingInfo(DSClientExecutionContext executionContext, ProfileData profileData, AndroidDatabaseHelper dbHelper) throws DeliveryServicesException {
        try {
        	int profileRowId=profileData.getProfileRowId();
        	String resourceAddress = null;
        	
            if(!WorkUtils.isX1StoreFrontServer(profileRowId)){
                m_logger.d("downloadBrandingInfo called for non StoreFront server, profileRowId=" + profileRowId);
                AccountServicesClient accountServicesClient = profileData.getAccountServicesClient(executionContext);

                if (accountServicesClient != null) {
                	resourceAddress = accountServicesClient.getServerAddress();
                }
            }

            if (resourceAddress != null) {
                BrandingServicesClient bsClient = new BrandingServicesClient(resourceAddress, null, null);

                BrandingHelper.updateBrandingInfo(profileData.getProfileRowId(), executionContext, bsClient, dbHelper); 
            }
        }
        catch (DeliveryServicesException e) {
            m_logger.e("Delivery service exception fetching branding info in bitMask");
            e.printStackTrace();
            throw e;
        }
        
    }

    /**
     * Method to update required apps and installing subscribed apps.
     * 
     * @param executionContext
     * @param profileData
     * @throws DeliveryServicesException
     */
    public static void updateApps(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException {
        try {
            // Required apps are handled before the other uninstalled apps; a failure in the first
            // step skips the second, and the exception is rethrown wrapped in a new
            // DeliveryServicesException.
            updateRequiredApps(executionContext, profileData);
            updateInstallingSubscribedApps(executionContext, profileData);

        } catch (DeliveryServicesException e) {
            throw new DeliveryServicesException(e);
        }     
    }
    
    /**
     * Runs the same install, subscribe and icon steps as updateRequiredApps for every app
     * ApplicationHelper reports as not installed, required or not. Without an application context,
     * or on a device that is not MDM enrolled, it logs and returns.
     */
    private static void updateInstallingSubscribedApps(DSClientExecutionContext executionContext,
			ProfileData profileData) throws DeliveryServicesException {
    	m_logger.d("updateNotRequiredApps called");
    	Context context = Monitor.getAppContext();
    	
    	if (context == null || WorkUtils.isMDMEnrolled(context) == false) {
           	m_logger.d("updateNotRequiredApps MDM enrolled: " + WorkUtils.isMDMEnrolled(context));
           	m_logger.d("updateNotRequiredApps AppC token is empty: " + TextUtils.isEmpty(profileData.m_dsInfo.primaryToken.getToken()));
    		return;
    	}
    	executionContext.throwIfCancelled();
    	AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
    	
		List<Application> requiredApps = ApplicationHelper.getNotInstalledApps(dbHelper, profileData.getProfileRowId());
		
		m_logger.d("updateNotRequiredApps - Number of Required apps : " + requiredApps.size());
		
		if (!requiredApps.isEmpty()) {
			updateAppsStatus(context,executionContext, profileData, dbHelper, requiredApps);
		} else {
			m_logger.d("updateNotRequiredApps - No required apps to be installed");
		}
	}
    

    /**
	 * Method to get the required apps not installed yet and invoke appInstall and subscribe for all of them.
	 * 
	 * @param executionContext
	 * @param profileData
	 * @throws DeliveryServicesException
	 */
	public static void updateRequiredApps(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException {
		
		// Takes one of three actions. Uninstalled required apps go through updateAppsStatus.
		// Failing that, if required apps lack icons and the shared-device status is non-zero, only
		// those icons are fetched. Otherwise it only logs. So icons for required apps are not
		// fetched here while any required app is still uninstalled. Returns early without a
		// context or enrollment, like updateInstallingSubscribedApps.
		m_logger.d("updateRequiredApps called");
		
		Context context = Monitor.getAppContext();
		
		if (context == null || WorkUtils.isMDMEnrolled(context) == false) {
        	m_logger.d("updateRequiredApps MDM enrolled: " + WorkUtils.isMDMEnrolled(context));
        	m_logger.d("updateRequiredApps AppC token is empty: " + TextUtils.isEmpty(profileData.m_dsInfo.primaryToken.getToken()));
        	return;
		}
		
		executionContext.throwIfCancelled();
     	
		AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
		int profileId = profileData.getProfileRowId();
		
		List<Application> requiredApps = ApplicationHelper.getNotInstalledRequiredApps(dbHelper, profileId);
        List<Application> appsWithNoIcons = ApplicationHelper.getRequiredAppsWithNoIcons(dbHelper, profileId);
        
		m_logger.i("Number of Required apps : " + requiredApps.size());
		m_logger.i("Number of Required apps with no icons : " + appsWithNoIcons.size());
		if (!requiredApps.isEmpty()) {
		    m_logger.d("There are some required apps not installed yet");
			updateAppsStatus(context,executionContext, profileData, dbHelper, requiredApps);
		} else if (!appsWithNoIcons.isEmpty() && SharedDevice.getStatus(Monitor.getAppContext()) != 0) {
		    m_logger.d("There are some required apps which don't have icons and we are in Shared Device mode.");
		    DSIconsHelper.updateDSIcons(executionContext, profileData.getStoreServiceClient(executionContext), dbHelper, appsWithNoIcons);
		} else {
			m_logger.i("updateRequiredApps - No required apps to be installed");
		}
	}
	
    
    
	/**
	 * Pushes the given apps through the MDM server after asking it about enrollment. Enrollment
	 * required but not done raises StatusMDMEnrollmentRequired; a device neither enrolled nor
	 * required to enroll is only logged. For an enrolled device each app is installed and
	 * subscribed unless force-push is supported, then marked or tracked. Icons for the collected
	 * apps are fetched after the loop.
	 */
	public static void updateAppsStatus(Context context, DSClientExecutionContext executionContext, ProfileData profileData, AndroidDatabaseHelper dbHelper,
			List<Application> requiredApps) throws DeliveryServicesException {
		
		m_logger.d("updateAppsStatus - Number of apps : " + requiredApps.size());
		
		MDMServiceClient mdmClient = profileData.getMDMServiceClient(executionContext);
		executionContext.throwIfCancelled();
		//Check for enrollment state before triggering application push sequence.
		EnrollmentCheckResult enrollmentResult = mdmClient.getEnrollmentStatus(executionContext);
		//if MDM enrollment is required.
		if(enrollmentResult.isDeviceEnrollmentRequired() && (!enrollmentResult.isDeviceEnrolled())){
			throw new DeliveryServicesException(AsyncTaskStatus.StatusMDMEnrollmentRequired);

		} else if (enrollmentResult.isDeviceEnrolled()) {
			
			executionContext.throwIfCancelled();
			
			List<Application> appsWithIcons = new ArrayList<Application>();
			//from list of Installing Apps, lets find out of there is any app which don't have an icon yet!
			
            List<Application> missingIcons = new ArrayList<Application>();
			
			StoreServiceClient dsClient = profileData.getStoreServiceClient(executionContext);

			// Cancellation is checked before each app, so a cancel stops between apps and apps
			// already processed keep their install and subscription state.
			for (Application app : requiredApps) {
			    
			    executionContext.throwIfCancelled();
				try {
				
                    // When isForcePushRequiredAppsCapable is true for the application context, no
                    // install or subscribe call is made and the app goes straight to the marking
                    // step below.
                    if(!WorkUtils.isForcePushRequiredAppsCapable(executionContext.getApplicationContext())) {                   	    
                        mdmClient.appInstall(executionContext, new AppInstallDto(app.m_resourcetype, app.m_dsResourceId));                       

                        executionContext.throwIfCancelled();  
                        String subscriptionStatus = app.m_dSSubscriptionStatus;                  	

                        // Only apps not already subscribed or approved are subscribed, with action
                        // subscribe and mode merge; the new status and id are saved only when the
                        // server returned a subscription response.
                        if (!StoreFrontUtilities.isSubscribedOrApproved(subscriptionStatus)) {

                            DSSubscriptionResult dsSubscriptionResult = dsClient.Subscribe(executionContext, app.m_dsSubscriptionUrl, new SubscriptionUpdateDto(
                                    "subscribe", "merge", null));

                            if (dsSubscriptionResult.subscriptionResponse != null ) {
                                app.m_dSSubscriptionStatus = dsSubscriptionResult.subscriptionResponse.status;
                                app.m_dsSubscriptionId = dsSubscriptionResult.subscriptionResponse.subscriptionId;
                                app.update();
                            }

                            executionContext.throwIfCancelled();  
                        }
                    }
                    m_logger.d("updateAppsStatus - Installed application : " + app.m_fName);
                    
                    // Non-MAM apps are flagged installed and queued for an icon refresh; MAM apps
                    // are queued only when they have no icon yet and may also get download
                    // tracking.
                    if (!app.isMAMApp()) {
                        app.m_isInstalled = true;
                        appsWithIcons.add(app);
                    } else {
                        if(app.m_icon == null) {
                            missingIcons.add(app);
                        }

                        if (WorkUtils.isAppDownloadTrackEnabled(context) && !app.isPublicStoreApp()) {
                            // Track the download of each MAM app that is not a public store app.
                            Activity activity = ActivitiesManager.getInstance().getCurrentActivity();
                            
                            // Tracking needs a current activity to reach the UI thread; without
                            // one the app is neither tracked nor marked as installing.
                            if (activity != null) {
                                final Application theApp = app;
                                // Activity.runOnUiThread posts the runnable when called from
                                // another thread, so the registration and installing flag may be
                                // applied after this loop has moved on.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppDownloadProgressHandler appDownloadProgressHandler = new AppDownloadProgressHandler(theApp);
                                        AppDownloadTracker.registerAppDownloadCallback(appDownloadProgressHandler);
                                        theApp.m_isInstalling = true;
                                        theApp.update();
                                    }
                                });
                            }
                        }

                    }

					// mdmDeploy runs once for each app that got this far without an exception.
					TellelinHelper.mdmDeploy(context);
					
				}catch(DeliveryServicesException e){
					// skip and continue for known MDM error codes, rethrow any other error.
					if (!MDMServiceError.canIgnoreErrorAndContine(e.getErrorCode())) {
						// Rethrowing ends the whole call: later apps are not processed and the
						// icon fetch after the loop does not run. A skipped app is not added to
						// either icon list.
						throw e;
					}
					e.printStackTrace();
				}
			} // end of for loop
			
			// Icons are fetched in two batches, first the non-MAM apps and then the MAM apps
			// lacking icons; an empty list makes no call.
			if (!appsWithIcons.isEmpty()) {
				DSIconsHelper.updateDSIcons(executionContext, profileData.getStoreServiceClient(executionContext), dbHelper, appsWithIcons);
			} 		
            if (!missingIcons.isEmpty()) {
                DSIconsHelper.updateDSIcons(executionContext, profileData.getStoreServiceClient(executionContext), dbHelper, missingIcons);
            }
			
		} else {
			m_logger.d("updateAppsStatus - Device is not enrolled to MDM server. Not pushing required apps");
		}
	}

    /**
     * Switches only when gateway info exists and the new address differs from the current one in
     * host or port. A user authenticated on the current gateway must confirm first, and a refusal
     * throws StatusUserCancelled. The VPN is stopped before the switch. Without gateway info
     * nothing happens.
     */
    public static void switchToGateway(DSClientExecutionContext executionContext, ProfileData profileData,String gatewayAddress) throws DeliveryServicesException {
		if (profileData.m_agInfo != null
				&& !UriUtils.isHostNameAndPortSame(
						profileData.m_agInfo.getAccessGatewayAddress(),
						gatewayAddress)) {
			// Present a prompt only if the user is authenticated
            if(profileData.m_agInfo.isAuthenticated()){
				if (!ProfileHelper.shouldSwitchGateway(executionContext)) {
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusUserCancelled);
				}
			}
            stopVPNService(executionContext, profileData);
			profileData.switchToGateway(executionContext, gatewayAddress);
			

		}
	}
    
    /**
     * Asks the web store client whether the server has a store; nothing is returned, so any
     * outcome reaches the caller only as an exception from doesServerHaveStore.
     */
    public static void checkTiffanyStoreVersion(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException {
        m_logger.d("checkTiffanyStoreVersion() threadId="+Thread.currentThread().getId());
        profileData.getWebStoreClient(executionContext).doesServerHaveStore(executionContext);
    }
    
    /**
     * Authenticates with the gateway only off the inside network, and only when the profile has no
     * gateway info or is not logged on to the preferred gateway named in the context's custom auth
     * args. On the inside network nothing happens.
     */
    public static void doAuthenticateWithAG(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException {
        Context context = executionContext.getApplicationContext();
        if ((profileData.getNetworkLocation(context) != NetworkLocationDiscoveryUtil.NetworkLocation.Inside) 
                && ((profileData.m_agInfo == null) || (! ProfileHelper.isLoggedOnToPrefferedAG(profileData, executionContext)))) {
            profileData.authenticateWithAG(executionContext);
        }        
    }

    /**
     * True when the profile has gateway info and either no preferred gateway name is given (null
     * or empty) or its host and port match the configured gateway address. For example, an empty
     * authAGFqdn makes any configured gateway count as preferred. A null profile logs a warning
     * and gives false.
     */
    public static boolean isConfiguredWithPrefferedAG(ProfileData profileData, String authAGFqdn) {
        
        if(profileData == null){
            m_logger.w("Received null profile data, returning false.");
            return false;
        }
        
        return (profileData.m_agInfo != null
                && (TextUtils.isEmpty(authAGFqdn) || (UriUtils.isHostNameAndPortSame(authAGFqdn, profileData.m_agInfo.getAccessGatewayAddress())))); 
            
    }
    
    /**
     * Logged on means configured as the preferred gateway and authenticated on it; a profile
     * without gateway info gives false.
     */
    public static boolean isLoggedOnToPrefferedAG(ProfileData profileData, String authAGFqdn) {
        return (isConfiguredWithPrefferedAG(profileData, authAGFqdn) && profileData.m_agInfo != null && profileData.m_agInfo.isAuthenticated());
    }

    /**
     * The preferred gateway name comes from the context's custom auth args; without args it is
     * null, so any configured, authenticated gateway qualifies.
     */
    public static boolean isLoggedOnToPrefferedAG(ProfileData profileData, DSClientExecutionContext executionContext) {
        String authAgFqdn = null;
        AuthCustomArgs args = executionContext.getCustomAuthArgs();
        if(args != null){
            authAgFqdn = args.getAuthenticationAGFQDN();
        }
        return isLoggedOnToPrefferedAG(profileData, authAgFqdn);
    }
    
    /**
     * Off the inside network, an authenticated gateway has its logon verified for the active
     * store, and a failure throws StatusErrorAGAccountDiscoveryNotConfigured. An unauthenticated
     * gateway throws StatusAGAuthenticationFailed at once. On the inside network the check is an
     * account record fetch with logon disabled.
     */
    public static void checkIfAuthenticationRequired(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException {
        
        // Without an AG configured, only the account record fetch is checked.
        if (profileData.m_agInfo != null) {
        	Context appContext = executionContext.getApplicationContext();
       		NetworkLocationDiscoveryUtil.NetworkLocation networkLocation = profileData.getNetworkLocation(appContext);
       		if ((networkLocation != NetworkLocationDiscoveryUtil.NetworkLocation.Inside)) {
       			
       			if(profileData.m_agInfo.isAuthenticated()){
       				String authenticationSite = com.pelvaro.work.authcontroller.AuthManagerSingleton.getActiveStoreId();			
       				if (!com.pelvaro.work.authcontroller.AuthManagerUtility.verifyLogonStatusForStore(authenticationSite)) {
       					// it seems that AG thinks we are logged on but the store is not accepting it.
       					m_logger.e("Could not log on to store. Authentication required.");
       					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAGAccountDiscoveryNotConfigured);
       				} else {
       					m_logger.i("Able to Log on to Store. Authentication not required.");
       				}
       			} else {

       				// it seems that we are not logged in via AG.
       				// so just throw an authentication exception.
       				throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationFailed);
       			}
       		}
       		else{
       			checkAccountRecordFetch(executionContext,profileData);
       		}
        }
        else{
        	checkAccountRecordFetch(executionContext,profileData);
        }
    }
    
    /**
     * Shows an OK/Cancel gateway warning on the visible activity through the UI callback and
     * returns true only when the user presses the positive button. Every other outcome throws
     * StatusUserCancelled, so a caller never receives false. The flag is written in the dialog
     * listener and read after runOnUiThread returns.
     */
    public static boolean shouldSwitchGateway(final DSClientExecutionContext executionContext) throws DeliveryServicesException {
		final MutableBoolean bSwitchGateway = new MutableBoolean();

		try {
			executionContext.getUICallback().runOnUiThread(
					new IUIActivityThreadRunnable() {

						@Override
						public void run(IUIActivityCallback uiCallback,
								final IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback runnableCallback) {
       						Activity myActivity = uiCallback
									.getVisibleActivity();
							// With no visible activity no dialog is shown, the flag is left unset,
							// and the method ends by throwing StatusUserCancelled.
							if (myActivity != null) {
								CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {
									@Override
									public void onClick(DialogInterface dialog, int item) {
										// The negative button signals completion without setting
										// the flag, so the method then throws; only the positive
										// button sets it to true.
										if (item == DialogInterface.BUTTON_NEGATIVE) {
									    	runnableCallback.notifyBackgroundThreadOnCompletion();
								        } else if (item == DialogInterface.BUTTON_POSITIVE) {
								        	bSwitchGateway.setValue(true);
								        	runnableCallback.notifyBackgroundThreadOnCompletion();
								        }
									}
									
									@Override
									public void onDialogCanceled() {
									}
								};
			            		
								com.tellelin.android.util.Utils.displayAlertWithOkCancelInAgent(myActivity, 
										myActivity.getString(R.string.gatewaySwitchWarning), dialogListener);
							}
						}
					});
		} catch (DeliveryServicesException e) {
			// A DeliveryServicesException from the UI run is treated as a refusal.
			bSwitchGateway.setValue(false);
		}

		if (!bSwitchGateway.getValue()) {
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusUserCancelled);
		}

		return bSwitchGateway.getValue();
	}
    /**
     * Changes the stored offline PIN after four checks in order: the new value is not empty, it
     * equals the confirmation, the old value validates with expiry ignored, and the new one
     * differs from the old. Each failure throws OfflinePasswordException with
     * StatusOfflinePasswordUpdateFailed and a message naming the reason, so the first failing
     * check decides the message.
     */
    public static void updateOfflinePassword(ProfileData profileData, boolean m_OfflinePasswordRequired,boolean m_passwordAllowedSave, String oldPassword,String newPassword,String confirmPassword, EnumMap<PasswordRules.Rules, String> passwordRules)throws DeliveryServicesException {
        m_logger.d("updateOfflinePassword called : m_OfflinePasswordRequired = "+m_OfflinePasswordRequired +" m_passwordAllowedSave="+m_passwordAllowedSave);
        if(TextUtils.isEmpty(newPassword)) {
            throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strOfflinePasswordCannotbeEmpty));
        }
        else if(!newPassword.equals(confirmPassword)) {
            throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strEnteredPasswordsDoNotMatch));
        }
        else if(!profileData.validateWorxPinWithoutExpiryCheck(oldPassword)){
            throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strOldPasswordDoesNotMatch));
        }
        else if(newPassword.equals(oldPassword)) {
            throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strhistoryError));
        }
        // With rules supplied, the new PIN is checked against them and the history, and only then
        // are the PIN flags and stored rules updated before the change is written. A failing check
        // therefore changes nothing. Without rules, the stored rules are used and the flags stay
        // as they are.
        if(passwordRules != null)
    	{
    		OfflinePasswordHelper.checkPasswordRules(newPassword, SiteHelper.getOfflinePasswordHistory(), passwordRules);
    		profileData.updateWorxPinFlags(m_OfflinePasswordRequired, m_passwordAllowedSave);
    		profileData.getOfflinePasswordRules().updateOfflinePasswordRules(passwordRules);
    		SiteHelper.changeOfflinePassword(profileData.m_site, oldPassword, newPassword,profileData.getOfflinePasswordRules().getOfflinePasswordHistoryLength());
    	}
    	else
    	{
    		// No new rules given: check against the stored rules.
    		profileData.getOfflinePasswordRules().checkPasswordRules(newPassword, SiteHelper.getOfflinePasswordHistory());
    		SiteHelper.changeOfflinePassword(profileData.m_site, oldPassword, newPassword,profileData.getOfflinePasswordRules().getOfflinePasswordHistoryLength());
    	}
        
    }
    
    /**
     * Replaces the offline PIN without needing the old one, for a logged-in profile. It runs the
     * same empty and confirmation checks as updateOfflinePassword, then fails with the
     * login-required reason when the profile is not logged in. A null password is passed on as
     * null rather than as an empty array.
     */
    public static void recreateOfflinePassword(ProfileData profileData,
											   boolean pinEnabled,
											   boolean passwordSaveAllowed,
											   boolean newLevelOfEntropy,
                                               String newWorxPin,
                                               String confirmPassword,
                                               String password,
                                               EnumMap<PasswordRules.Rules, String> passwordRules,
                                               DSClientExecutionContext executionContext)
            throws DeliveryServicesException {
        m_logger.d("recreateOfflinePassword called : worxPinFlagEnabled = " + pinEnabled +
					   ", passwordCachingFlagEnabled=" + passwordSaveAllowed +
					   ", userEntropyChanged=" + newLevelOfEntropy);
		if(TextUtils.isEmpty(newWorxPin)) {
            throw new OfflinePasswordException(
                    AsyncTaskStatus.StatusOfflinePasswordUpdateFailed,
                    new PasswordRuleResultReason(
                            R.string.strOfflinePasswordCannotbeEmpty));
        } else if(!newWorxPin.equals(confirmPassword)) {
            throw new OfflinePasswordException(
                    AsyncTaskStatus.StatusOfflinePasswordUpdateFailed,
                    new PasswordRuleResultReason(
                            R.string.strEnteredPasswordsDoNotMatch));
        } else if (!profileData.isLoggedIn()){
        	throw new OfflinePasswordException(
        			AsyncTaskStatus.StatusOfflinePasswordUpdateFailed,
					new PasswordRuleResultReason(R.string.strOfflinePasswordResetLoginRequired));
        }

    	// Supplied rules are checked first and then saved together with the PIN flags and entropy
    	// flag, so a failing check leaves all of them unchanged. Without rules only the stored
    	// rules are checked and the flags are not updated, though newLevelOfEntropy is still
    	// passed to SiteHelper.recreateOfflinePassword.
    	if(passwordRules != null) {
    		OfflinePasswordHelper.checkPasswordRules(newWorxPin, SiteHelper.getOfflinePasswordHistory(), passwordRules);
    		
    		profileData.updateWorxPinFlags(pinEnabled, passwordSaveAllowed);
    		profileData.updateUserEntropy(newLevelOfEntropy);
    		profileData.getOfflinePasswordRules().updateOfflinePasswordRules(passwordRules);

    		SiteHelper.recreateOfflinePassword(profileData.m_site, newWorxPin, password != null ? password.toCharArray() : null, newLevelOfEntropy, executionContext, profileData.getOfflinePasswordRules().getOfflinePasswordHistoryLength());
        }
        else {
    		profileData.getOfflinePasswordRules().checkPasswordRules(newWorxPin, SiteHelper.getOfflinePasswordHistory());
			SiteHelper.recreateOfflinePassword(profileData.m_site, newWorxPin, password != null ? password.toCharArray() : null, newLevelOfEntropy, executionContext, profileData.getOfflinePasswordRules().getOfflinePasswordHistoryLength());
    	}
    }
}
