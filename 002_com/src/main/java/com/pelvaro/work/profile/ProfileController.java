/*
 * Runs sign-on, account refresh, device management, VPN and resource steps for one stored profile,
 * choosing them from a bitmask of ProfileOperation flags. getInstance keeps one controller per
 * profile ID in a static map, built from the profile read from the database. Each doOperation call
 * first widens the mask in processOperationBits, adding the steps that requested steps depend on.
 * doOperation_internal then calls every step method in a fixed order, and each acts only if its
 * own bits are set. All steps share the controller's ProfileData, and a cancelled execution
 * context ends the run between steps.
 */
package com.pelvaro.work.profile;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.discover.AutoDiscoverClient;
import com.pelvaro.work.common.discover.automation.AutomationProviderFactory;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.tellelin.android.util.Utils;
import com.tellelin.autodiscovery.NetworkDiscoveryException;
import com.tellelin.monitor.Monitor;
import com.tellelin.service.ADSRefreshWakefulService;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

public class ProfileController {
	private static final Logger m_logger = Logger.getLogger(ProfileController.class);

	/**
	 * Controllers keyed by profile row ID, touched only inside the static synchronized methods, so
	 * getInstance hands back the same controller and the same ProfileData until removeController
	 * drops the entry.
	 */
	private static HashMap<Integer, ProfileController> m_controllers = new HashMap<Integer, ProfileController>();
	/**
	 * Read once when the controller is built and never reloaded by getInstance, so every step
	 * below reads and updates this one object.
	 */
	private ProfileData m_profileData;
	/**
	 * Kept from construction; among the steps it is passed only to the branding download.
	 */
	private AndroidDatabaseHelper m_helper;

	/**
	 * Private so that controllers come only from getInstance and stay one per cached profile ID.
	 */
	private ProfileController(ProfileData m_profileData,
			AndroidDatabaseHelper helper) {
		super();
		this.m_profileData = m_profileData;
		this.m_helper = helper;
	}

	/**
	 * Profile ID -1 is rejected with StatusProfileNotFound before any lookup. Example: the first
	 * call for ID 3 reads profile 3 through ProfileManager.getProfile and caches the new
	 * controller; a second call for ID 3 returns that same object without reading the database.
	 * The whole method holds the class lock, so two threads asking for the same uncached ID get
	 * one controller between them.
	 */
	public static synchronized ProfileController getInstance(Context context,
			int profileID) throws DeliveryServicesException {
		if (profileID == -1) {
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusProfileNotFound);
		}
		ProfileController controller = null;
		if (m_controllers.containsKey(profileID)) {
			controller = m_controllers.get(profileID);
		} else {
			AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
			ProfileData profileData = ProfileManager.getProfile(helper,
					profileID);
			controller = new ProfileController(profileData, helper);
			m_controllers.put(profileID, controller);
		}
		return controller;
	}

	public ProfileData getProfileData() {
		return m_profileData;
	}

	/**
	 * After this the next getInstance for the ID reads the profile again; a controller a caller
	 * still holds keeps working on its old ProfileData.
	 */
	public static synchronized void removeController(int profileID) {
		m_logger.d("removeController called for profileID : "
				+ String.valueOf(profileID));
		if (m_controllers.containsKey(profileID)) {
			m_controllers.remove(profileID);
		}
	}

	/**
	 * Callers list only the steps they want; processOperationBits adds the dependent ones before
	 * anything runs.
	 */
	public void doOperation(DSClientExecutionContext executionContext,
			long operationsBitmask) throws DeliveryServicesException {
		m_logger.d("doOperation called for : operationsBitmask = "
				+ operationsBitmask + ", profileID ="
				+ m_profileData.getProfileRowId());
		operationsBitmask = processOperationBits(operationsBitmask);
		m_logger.d("doOperation called for : postProcessedOperationBits = "
				+ operationsBitmask + ", profileID ="
				+ m_profileData.getProfileRowId());
		doOperation_internal(executionContext, operationsBitmask);
	}

	/**
	 * Same flow as the raw-mask overload, starting from the preset's m_operationsBitmask.
	 */
	public void doOperation(DSClientExecutionContext executionContext,
			ProfileControllerConstants operations)
			throws DeliveryServicesException {
		m_logger.d("doOperation called for : operationsBitmask = "
				+ operations.toString() + ", profileID ="
				+ m_profileData.getProfileRowId());
		long operationsBitmask = operations.m_operationsBitmask;
		operationsBitmask = processOperationBits(operationsBitmask);
		m_logger.d("doOperation called for : postProcessedOperationBits = "
				+ operationsBitmask + ", profileID ="
				+ m_profileData.getProfileRowId());
		doOperation_internal(executionContext, operationsBitmask);
	}

	/**
	 * Only sets bits, never clears them, and returns the widened mask. Checks run top to bottom,
	 * so later checks see bits added by earlier ones. Example: RefreshResourceList alone (8192)
	 * with an empty primary token gains 16 and 8 (8216); the refresh-account check then adds 4
	 * when workspace is disabled, and the login check adds 1, giving 8221, or staying at 8216 when
	 * workspace is enabled.
	 */
	private long processOperationBits(long operationsBitmask) {
		/*
		 * post processing of the operationsBitmask to ensure relevant /
		 * implicated operations are done
		 */
		if ((operationsBitmask & ProfileOperation.RefreshResourceList) != 0) {
			// TextUtils.isEmpty treats a null token like an empty one; the endpoint and account
			// refreshes added here run earlier in doOperation_internal than the resource list.
			if (TextUtils.isEmpty(m_profileData.m_dsInfo.primaryToken.getToken())) {
				operationsBitmask |= ProfileOperation.RefreshEndpointServiceInformation
						| ProfileOperation.RefreshAccountRecordInformation;
			}
		}
		// Any of these four steps brings InitializeAccountRecordInformation, which only does work
		// while the record is not yet initialized.
		if ((operationsBitmask & ProfileOperation.RegisterOrUpdateDeviceWithMAMServer) != 0
				|| (operationsBitmask & ProfileOperation.InitializeEndpointServiceInformation) != 0
				|| (operationsBitmask & ProfileOperation.MAMStockTake) != 0
				|| (operationsBitmask & ProfileOperation.CheckMDMEnrollmentStatus) != 0) {
			operationsBitmask |= ProfileOperation.InitializeAccountRecordInformation;
		}

		// With the refresh bit set, AG login is added only when workspace is disabled, and the
		// else branch is skipped, so a StartVPNService bit in the same mask does not add login
		// here.
		if ((operationsBitmask & ProfileOperation.RefreshAccountRecordInformation) != 0) {
            if (!WorkUtils.isWorkspaceEnabled(Monitor.getAppContext()))
                operationsBitmask |= ProfileOperation.LoginToAccessGateway;
		} else if (((operationsBitmask & ProfileOperation.InitializeAccountRecordInformation) != 0) && !m_profileData.isAccountRecordInitialized()
                || (operationsBitmask & ProfileOperation.StartVPNService) != 0) {
			// Reached when the initialize bit is set and the record is not initialized, or when
			// StartVPNService is set; the && above binds before the ||.
			operationsBitmask |= ProfileOperation.LoginToAccessGateway;
		}
		// Every AG login, however it got into the mask, brings network location detection with it.
		if ((operationsBitmask & ProfileOperation.LoginToAccessGateway) != 0) {
			operationsBitmask |= ProfileOperation.DetectNetworkLocation;
		}
		// Because LogOff always brings StopVPNService, the VPN step runs its stop branch before
		// checkLogOff unless StartVPNService is also set, which takes precedence there.
		if ((operationsBitmask & ProfileOperation.LogOff) != 0) {
			operationsBitmask |= ProfileOperation.StopVPNService;
		}
		// Runs after the account and login checks, so the RefreshAccountRecordInformation bit
		// added here does not by itself bring LoginToAccessGateway or DetectNetworkLocation.
		if ((operationsBitmask & ProfileOperation.CheckMDMEnrollmentStatus) != 0) {
			if (TextUtils.isEmpty(m_profileData.m_dsInfo.primaryToken.getToken()))
			    operationsBitmask |= ProfileOperation.RefreshEndpointServiceInformation
						| ProfileOperation.RefreshAccountRecordInformation;
		}
		return operationsBitmask;
	}

	/**
	 * Step order is fixed and independent of which bits are set: login comes before the account
	 * and endpoint refreshes, registration before MDM deploy and stock take, VPN stop before
	 * logoff, and the resource list after the refreshes processOperationBits may add for it. A
	 * cancel or a DeliveryServicesException from any step ends the run and skips the rest, and
	 * steps already run are not undone.
	 */
	private void doOperation_internal(DSClientExecutionContext executionContext,
			long operationsBitmask) throws DeliveryServicesException {
		/*
		 * check for cancellation before each operation
		 */
		executionContext.throwIfCancelled();
		getServerInfo(executionContext, operationsBitmask);
		executionContext.throwIfCancelled();
		mamDeviceStateCheckManager(executionContext, operationsBitmask);
		/*
		 * Authenticate with AG
		 */
		executionContext.throwIfCancelled();
		agAuthenticationManager(executionContext, operationsBitmask);
		/*
		 * check the Tiffany store version if needed
		 */
		executionContext.throwIfCancelled();
		checkTiffanyStoreVersion(executionContext, operationsBitmask);
		/*
		 * Refresh or initialize the account record
		 */
		executionContext.throwIfCancelled();
		accountRecordRefreshManager(executionContext, operationsBitmask);
		/*
		 * Refresh or initialize the endpoint service info
		 */
		executionContext.throwIfCancelled();
		endpointServiceInfoRefreshManager(executionContext, operationsBitmask);
		/*
		 * Device register/update
		 */
		executionContext.throwIfCancelled();
		mamDeviceRegisterOrUpdateManager(executionContext, operationsBitmask);
		/*
		 * MDM deploy if the server supports it and the device is MDM enrolled
		 */
		executionContext.throwIfCancelled();
		mdmDeploy(executionContext, operationsBitmask);
		/*
		 * Device de-register
		 */
		executionContext.throwIfCancelled();
		mamDeviceDeRegisterManager(executionContext, operationsBitmask);
		/*
		 * MAM StockTake
		 */
		executionContext.throwIfCancelled();
		mamStockTakeManager(executionContext, operationsBitmask);
		/*
		 * management of VPN service for this profile : start/stop the VPN
		 * service
		 */
		executionContext.throwIfCancelled();
		vpnServiceManager(executionContext, operationsBitmask);
		/*
		 * log off if requested
		 */
		executionContext.throwIfCancelled();
		checkLogOff(executionContext, operationsBitmask);
		/*
		 * Check the MDM enrollment status
		 */
		executionContext.throwIfCancelled();
		mdmDeviceManager(executionContext, operationsBitmask);

		/*
		 * refresh the resource list
		 */
		executionContext.throwIfCancelled();
		resourceListRefreshManager(executionContext, operationsBitmask);
		/*
		 * get the branding info
		 */
		executionContext.throwIfCancelled();
		downloadBrandingInfoManager(executionContext, operationsBitmask);
	}

	/**
	 * The capability check comes before the bit test, so the warning is logged on every run
	 * against such a server, whether MDMDeploy was requested or not.
	 */
	private void mdmDeploy(DSClientExecutionContext executionContext, long oprBitmask) {
		// We can't perform a deploy if the server does not support new required apps
		if (!WorkUtils.isForcePushRequiredAppsCapable(executionContext.getApplicationContext())) {
			m_logger.w("Server does not support new required apps. Not requesting an MDM deploy");
			return;
		}
		if ((oprBitmask & ProfileOperation.MDMDeploy) != 0) {
			if (WorkUtils.isMDMEnrolled(executionContext.getApplicationContext())) {
				m_logger.i("Reconnecting via MDM");
				TellelinHelper.mdmDeploy(executionContext.getApplicationContext());
			} else {
				m_logger.d("Device is not MDM enrolled. Ignoring MDM reconnect");
			}
		}
	}

	/**
	 * Discovery runs only with a network available and a non-empty server URL; otherwise the step
	 * does nothing beyond logging. Certificate and discovery failures, and
	 * DeliveryServicesExceptions other than an SSL certificate mismatch, are logged and swallowed
	 * so later steps still run, while a mismatch is rethrown and ends the whole operation.
	 */
	private void getServerInfo(DSClientExecutionContext executionContext,
			long oprBitmask) throws DeliveryServicesException {
		if ((oprBitmask & ProfileOperation.GetServerInfo) != 0) {
			m_logger.i("Calling getServerInfo");
			final ADSRefreshWakefulService refreshWakefulService = new ADSRefreshWakefulService();
			String serverURLString = refreshWakefulService.getServerURLForADSQuery(executionContext.getApplicationContext());
			m_logger.d(" getServerInfo : Server URL = " + serverURLString);
			boolean shouldClients = false;
			if (Utils.isNetworkAvailable(executionContext.getApplicationContext()) && !TextUtils.isEmpty(serverURLString)) {
				try {
					final AutoDiscoverClient discoverServerClient = new AutoDiscoverClient(MultiModeFactory.buildClient(),
							AutomationProviderFactory.build());
					discoverServerClient.autodiscover(executionContext, serverURLString, shouldClients);
				} catch (CertificateException e) {
					m_logger.e(" getServerInfo : CertificateException ", e);
				} catch (DeliveryServicesException e) {
					m_logger.e(" getServerInfo : DeliveryServicesException ", e);
					if (e.getErrorCode() == AsyncTaskStatus.StatusSSLCertificateMismatchError) {
						throw e;
					}
				} catch (NetworkDiscoveryException e) {
					m_logger.e(" getServerInfo : NetworkDiscoveryException ", e);
				}
			}
			m_logger.i("DoOperation : getServerInfo finished");
		}
	}

	/**
	 * The store route is set to go via the gateway before ProfileHelper.doAuthenticateWithAG is
	 * called.
	 */
	private void agAuthenticationManager(DSClientExecutionContext executionContext, long oprBitmask) throws DeliveryServicesException{
		if ((oprBitmask  & ProfileOperation.LoginToAccessGateway) != 0) {
		    SiteManager.setStoreRouteToFixedViaGateway(); // AG Login
			m_logger.i("DoOperation : agAuthenticationManager");
			ProfileHelper.doAuthenticateWithAG(executionContext, m_profileData);
			m_logger.i("DoOperation : agAuthenticationManager finished");
		}
	}

	private void checkTiffanyStoreVersion(DSClientExecutionContext executionContext, long oprBitmask) throws DeliveryServicesException{
		if ((oprBitmask & ProfileOperation.GetTiffanyStoreVersion) != 0) {
			m_logger.i("DoOperation : checkTiffanyStoreVersion");
			ProfileHelper.checkTiffanyStoreVersion(executionContext, m_profileData);
			m_logger.i("DoOperation : checkTiffanyStoreVersion finished ");
		}
	}

	/**
	 * Refresh/calibrate/initialize the account record if the account doesn't have
	 * one initially
	 * @param executionContext executionContext
	 * @param oprBitmask
	 * @throws DeliveryServicesException
	 */
	private void accountRecordRefreshManager(DSClientExecutionContext executionContext, long oprBitmask) throws DeliveryServicesException {
		// The refresh bit updates the record unconditionally; the initialize bit does so only
		// while isAccountRecordInitialized is false, so repeated initialize requests skip the call
		// once it is set.
		if ((oprBitmask & ProfileOperation.RefreshAccountRecordInformation) != 0) {
			m_logger.i("DoOperation : accountRecordRefreshManager");
			ProfileHelper.updateAccountRecord(executionContext,m_profileData);
			m_logger.i("DoOperation : accountRecordRefreshManager finished");
		} else if (((oprBitmask & ProfileOperation.InitializeAccountRecordInformation) != 0)
				&& !m_profileData.isAccountRecordInitialized()) {
			m_logger.i("DoOperation : accountRecordRefreshManager");
			ProfileHelper.updateAccountRecord(executionContext,m_profileData);
			m_logger.i("DoOperation : accountRecordRefreshManager finished");
		}
	}

	/**
	 * Refresh/initialize the endpoint service info, if it is not
	 * initialized yet
	 * @param executionContext
	 * @param oprBitmask
	 * @throws DeliveryServicesException
	 */
	private void endpointServiceInfoRefreshManager(DSClientExecutionContext executionContext, long oprBitmask) throws DeliveryServicesException {
		// Same refresh-or-initialize rule as the account record; site info is marked complete only
		// after the update returns, so it is not set by this call if the update throws.
		if ((oprBitmask & ProfileOperation.RefreshEndpointServiceInformation) != 0) {
			m_logger.i("DoOperation : endpointServiceInfoRefreshManager");
			ProfileHelper.updateEndPointConfiguration(executionContext,m_profileData);
			SiteManager.setSiteInfoComplete(true);
			m_logger.i("DoOperation : endpointServiceInfoRefreshManager finished");
		} else if (((oprBitmask & ProfileOperation.InitializeEndpointServiceInformation) != 0)
				&& !m_profileData.isEndPointConfigInitialized()) {
			m_logger.i("DoOperation : endpointServiceInfoRefreshManager");
			ProfileHelper.updateEndPointConfiguration(executionContext,m_profileData);
			SiteManager.setSiteInfoComplete(true);
			m_logger.i("DoOperation : endpointServiceInfoRefreshManager finished");
		}

	}

	private void mamDeviceStateCheckManager(DSClientExecutionContext executionContext, long oprBitmask) throws DeliveryServicesException{
		// Runs right after server discovery and before AG login.
		if ((oprBitmask & ProfileOperation.CheckDeviceStatus) != 0) {
			m_logger.i("DoOperation : DeviceCheck");
			ProfileHelper.doDeviceStateCheck(executionContext, m_profileData);
			m_logger.i("DoOperation : DeviceCheck finished");
		}
	}

	private void mamDeviceRegisterOrUpdateManager(DSClientExecutionContext executionContext, long oprBitmask) throws DeliveryServicesException {
		if ((oprBitmask & ProfileOperation.RegisterOrUpdateDeviceWithMAMServer) != 0) {
			m_logger.i("DoOperation : mamDeviceRegisterOrUpdateManager");
			ProfileHelper.deviceManagementBootstrap(executionContext, m_profileData);
			m_logger.i("DoOperation : mamDeviceRegisterOrUpdateManager finished");
		}
	}

	private void mamStockTakeManager(DSClientExecutionContext executionContext, long oprBitmask) throws DeliveryServicesException {
		if ((oprBitmask & ProfileOperation.MAMStockTake) != 0) {
			m_logger.i("DoOperation : mamStockTakeManager");
			ProfileHelper.doStockTake(executionContext, m_profileData);
			m_logger.i("DoOperation : mamStockTakeManager finished");
		}
	}

	private void mamDeviceDeRegisterManager(DSClientExecutionContext executionContext, long oprBitmask)throws DeliveryServicesException {
		if ((oprBitmask & ProfileOperation.DeRegisterDeviceWithMAMServer) != 0) {
			m_logger.i("DoOperation : mamDeviceDeRegisterManager");
			ProfileHelper.deviceManagementDeRegister(executionContext, m_profileData);
			m_logger.i("DoOperation : mamDeviceDeRegisterManager finished");
		}
	}

	private void mdmDeviceManager(DSClientExecutionContext executionContext, long oprBitmask) throws DeliveryServicesException{
		if ((oprBitmask & ProfileOperation.CheckMDMEnrollmentStatus) != 0) {
			m_logger.i("DoOperation : mdmDeviceManager");
			// The enrollment status is requested through the profile's own MDM service client.
			m_profileData.getMDMServiceClient(executionContext).getEnrollmentStatus(executionContext);
			m_logger.i("DoOperation : mdmDeviceManager finished");
		}
	}

	private void vpnServiceManager(DSClientExecutionContext executionContext, long oprBitmask) throws DeliveryServicesException{
		/*
		 * Start the VPN only when the device is not inside the network and
		 * the AG session is authenticated
		 */
		if ((ProfileOperation.StartVPNService & oprBitmask) != 0) {
            // The route is set whenever the start bit is present, even if the conditions below
            // keep the VPN from starting.
            SiteManager.setStoreRouteToFixedViaGateway();
			m_logger.i("DoOperation : vpnServiceManager : start VPN");
			// The VPN starts only off the inside network and with AG info present and
			// authenticated; otherwise the branch just logs. The null check on m_agInfo comes
			// first, so a profile without AG info skips the start instead of failing.
			if (m_profileData.getNetworkLocation(executionContext.getApplicationContext()) != NetworkLocationDiscoveryUtil.NetworkLocation.Inside
					      && m_profileData.m_agInfo!=null && m_profileData.m_agInfo.isAuthenticated()) {
			    // App IDs allowed through the VPN are looked up for this profile and its AG
			    // address and handed to the start call.
			    ArrayList<String> appidList = MDXAgent.getVpnAllowedApps(executionContext.getApplicationContext(), m_profileData.getProfileRowId(),
						m_profileData.m_agInfo.getAccessGatewayAddress());
				ProfileHelper.startVPNService(executionContext, m_profileData, appidList);
			}
			m_logger.i("DoOperation : vpnServiceManager finished");
		} else if ((oprBitmask & ProfileOperation.StopVPNService) != 0) {
		    // Stop is considered only when the start bit is absent, and it runs without any
		    // network-location or authentication check.
		    SiteManager.setStoreRouteToFixedViaGateway();
			m_logger.i("DoOperation : vpnServiceManager : stop VPN");
			ProfileHelper.stopVPNService(executionContext, m_profileData);
			m_logger.i("DoOperation : vpnServiceManager finished");
		}

	}

	private void checkLogOff(DSClientExecutionContext executionContext, long oprBitmask) throws DeliveryServicesException{
		// We should do this after we stop a VPN if we are doing VPN stop +
		// logoff
		if ((oprBitmask & ProfileOperation.LogOff) != 0) {
			m_logger.i("DoOperation : checkLogOff");
			m_profileData.LogOff(executionContext);
			m_logger.i("DoOperation : checkLogOff finished");
		}
	}

	private void resourceListRefreshManager(DSClientExecutionContext executionContext,long oprBitmask) throws DeliveryServicesException{
		if ((oprBitmask & ProfileOperation.RefreshResourceList) != 0) {
			m_logger.i("DoOperation : resourceListRefreshManager");
			ProfileHelper.refreshResourceList(executionContext, m_profileData);
			m_logger.i("DoOperation : resourceListRefreshManager finished");
		}
	}

	private void downloadBrandingInfoManager(DSClientExecutionContext executionContext,long oprBitmask) throws DeliveryServicesException{
		/*
		 * get branding info: this runs last
		 */
		if ((oprBitmask & ProfileOperation.FetchBrandingInfo) != 0) {
			m_logger.i("DoOperation : downloadBrandingInfoManager");
			// The only step that uses the database helper kept by the controller.
			ProfileHelper.downloadBrandingInfo(executionContext, m_profileData, m_helper);
			m_logger.i("DoOperation : downloadBrandingInfoManager finished");
		}
	}

	/**
	 * Each flag is a distinct single bit from 1 to 1<<19, declared out of numeric order, so masks
	 * combine with | and are tested with &. The shifts are int arithmetic widened to long, so a
	 * new flag above 1<<30 needs a 1L shift to stay positive.
	 */
	public static class ProfileOperation {
		public static long DetectNetworkLocation = 1;
		public static long RecalibrateNetworkLocation = 1 << 1;
		public static long LoginToAccessGateway = 1 << 2;
		public static long RefreshAccountRecordInformation = 1 << 3;
		public static long RefreshEndpointServiceInformation = 1 << 4;
		public static long RegisterOrUpdateDeviceWithMAMServer = 1 << 6;
		public static long CheckDeviceStatus = 1 << 5;
		public static long CheckMDMEnrollmentStatus = 1 << 7;
		public static long InitializeAccountRecordInformation = 1 << 9;
		public static long InitializeEndpointServiceInformation = 1 << 10;
		public static long LogOff = 1 << 11;
		public static long StartVPNService = 1 << 8;
		public static long StopVPNService = 1 << 12;
		public static long RefreshResourceList = 1 << 13;
		public static long FetchBrandingInfo = 1 << 14;
		public static long GetServerInfo = 1 << 15;
		public static long GetTiffanyStoreVersion = 1 << 16;
		public static long MAMStockTake = 1 << 18;
		public static long MDMDeploy = 1 << 19;

		public static long DeRegisterDeviceWithMAMServer = 1 << 17;
	}

}
