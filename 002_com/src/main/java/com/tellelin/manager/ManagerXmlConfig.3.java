package com.tellelin.manager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import com.pelvaro.work.EMM.AndroidWork.AwAppPermissions;
import com.pelvaro.work.EMM.AndroidWork.AwLocation;
import com.pelvaro.work.EMM.AndroidWork.ManageKiosk;
import com.pelvaro.work.EMM.AndroidWork.pojo.AllowedAppsInKiosk;
import com.pelvaro.work.EMM.AndroidWork.pojo.AppPermissions;
import com.pelvaro.work.EMM.AndroidWork.pojo.location.LocationPolicyParams;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.log.Logger;
import com.google.gson.Gson;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.configuration.DeviceInfo;
import com.tellelin.configuration.KnoxLicenseReceiver;
import com.tellelin.gui.MDMSharedPrefUtils;
import com.tellelin.samsungmdm.License;
import com.tellelin.zebramdm.Profile;
import java.util.List;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Class to process XmlConfigCommand
 */
public class ManagerXmlConfig
{
	static final Logger logger = Logger.getLogger(ManagerXmlConfig.class.getSimpleName());
	/** Context used to get data from*/
	private Context ctx;
	/** Instance used to send messages*/
	private SHTP shtp;

	/**
	 * Apply a Zebra profile document. The result is reported asynchronously by the Zebra listener.
	 * @param xmlConfCom
	 *            command that carried the document
	 * @param reference
	 *            reference send by server
	 * @param document
	 *            Zebra profile document
	 * @throws Exception if the agent is not an active device admin
	 */
	private void processZebra(XmlConfigCommand xmlConfCom, Long reference, Document document) throws Exception {
		// Admin check comes first, so no response is sent when the agent is not an active device
		// admin; the caller sees only the exception.
		DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (!dpm.isAdminActive(new ComponentName(ctx, AdminFunction.class))) {
			throw new Exception("Could not use zebra api (agent is not an admin)");
		}
		if (com.tellelin.zebramdm.Check.haveZebraAPI(ctx)) {
			// The server is answered from the listener callback, not here. The callback replies
			// with function code 1, the command's own reference and the raw listener result as
			// status.
			Profile.process(document, new Profile.Listener() {
				@Override
				public void onResult(int result) {
					Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
							.withFunctionCode(1)
							.withReference(xmlConfCom.getReference())
							.withStatus(result)
							.withPostPacket(true).send();
					// Success means the result equals the ordinal of ERROR_SUCCESS. Any other
					// value is reported to analytics as failed.
					if (Profile.Result.ERROR_SUCCESS.ordinal() == result) {
						AnalyticsHelper.sendCustomEvent("XMLPolicy", "CustomXmlZebra", "Enabled");
					} else {
						AnalyticsHelper.sendCustomEvent("XMLPolicy", "CustomXmlZebra", "failed");
					}
				}

				@Override
				public void onResultXml(String resultXml) {
				}
			});
		} else {
			logger.w("Zebra configuration cannot be set without Zebra MDM access");
			// Status 8 tells the server the device has no Zebra API, and the profile is not
			// applied.
			Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
					.withStatus(8)
					.withReference(reference).send();
			AnalyticsHelper.sendCustomEvent("XMLPolicy", "CustomXmlZebra", "failed");
		}
	}

	/**
	 * Apply policy for Keyguard
	 * @param names
	 *            list of names
	 * @param values
	 *            list of values
	 * @throws RemoteException
	 */
	void applyKeyguardPolicy(List<String> names, List<String> values, Long reference) throws RemoteException {
		// Two masks are built: composeAppliedFeatures from the unprefixed names and
		// appliedFeatures from the "disableManaged…" names. Only one of them is applied, depending
		// on profile-owner state.
		int appliedFeatures = 0;
		int composeAppliedFeatures = 0;
		boolean isApplyToCope = false;
		for (int i = 0; i < names.size(); i++) {
			String policyName = names.get(i);
			// Only the exact string "1" enables an entry. "true", "0" or any other value is
			// skipped, and values must be at least as long as names. Duplicate names just OR the
			// same bit again. Unknown names are ignored.
			boolean exempt = values.get(i).equals("1") ? true : false;
			if (!exempt)
				continue;
			switch (policyName) {
				case "disableTrustAgents":
					composeAppliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
					break;
				case "disableFingerprintUnlock":
					composeAppliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;
					break;
				case "disableBiometricAuthentication":
					composeAppliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_BIOMETRICS;
					break;
				case "disableFaceAuthentication":
					composeAppliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FACE;
					break;
				case "disableIrisAuthentication":
					composeAppliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_IRIS;
					break;
				case "disableUnredactedNotifications":
					composeAppliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS;
					break;
				case "disableManagedAllKeyGuardFeatures":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL;
					break;
				case "disableManagedTrustAgents":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
					break;
				case "disableManagedFingerprintUnlock":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;
					break;
				case "disableManagedBiometricAuthentication":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_BIOMETRICS;
					break;
				case "disableManagedFaceAuthentication":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FACE;
					break;
				case "disableManagedIrisAuthentication":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_IRIS;
					break;
				case "disableManagedSecureCamera":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA;
					break;
				case "disableManagedAllNotifications":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS;
					break;
				case "disableManagedUnredactedNotifications":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS;
					break;
				case "applyToCope":
					isApplyToCope = true;
					break;
			}
		}

		DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName componentName = new ComponentName(ctx, AdminFunction.class);
		boolean isApplicableForDevice = isPolicyApplicableForDevice(ctx, isApplyToCope);

		if (isApplicableForDevice) {
			logger.d("Keyguard policy applicable for the device. Applying the policy");
			if (dpm != null) {
				// A profile owner gets the unprefixed set; any other admin gets the "Managed" set.
				// For example, only disableFingerprintUnlock=1 on a non-profile-owner applies 0.
				if (EMMUtil.isProfileOwner(ctx)) {
					dpm.setKeyguardDisabledFeatures(componentName, composeAppliedFeatures);
				} else {
					dpm.setKeyguardDisabledFeatures(componentName, appliedFeatures);
				}
			}

			// Forwarding to the device-owner side needs applyToCope, a non-zero reference and this
			// side not being device owner. Every other case answers success directly.
			if ((isApplyToCope) && (reference != null && reference != 0) && !EMMUtil.isDeviceOwner(ctx)) {
				logger.d("Sending keyguard policy to DO side");
				maybeApplyInDeviceOwnerScopeForCope("androidEnterpriseKeyguardPolicy", names, values, reference);
			}else{
				// Response to server
				Response.build(shtp, ServicesEnumeration.XML_CONFIG)
						.withName("androidEnterpriseKeyguardConfig")
						.withStatus(0)
						.withReference(reference).checkCOPEandSend(ctx);
			}
		}else{
			logger.d("Keyguard policy not applicable for this device as policy is not set for this enrollment mode");
			// A non-applicable policy is still acknowledged with status 0 so the server does not
			// treat it as failed.
			Response.build(shtp, ServicesEnumeration.XML_CONFIG)
					.withName("androidEnterpriseKeyguardConfig")
					.withStatus(0)
					.withReference(reference).send();
		}
	}

	protected void applySamsungMdmLicensePolicy(String policyName, List<String> names, List<String> values, Long reference)
  throws Exception
{
  logger.i("Applying Samsung MDM license key policy and type is: " + policyName);
  // The last "licenseKey" entry wins. If none is present, an empty key is passed on. Policy names
  // other than the two handled ones do nothing.
  if (policyName.equals("samsungMDMLicenseKey"))
  {
    String licenseKey = "";
    for (int i = 0; i < names.size(); i++) {
      if ((names.get(i)).equals("licenseKey")) {
        licenseKey = values.get(i);
      }
    }
    License.configure(this.shtp, this.ctx, licenseKey, reference);
  }
  else
  {
    if (policyName.equals("knox_platform_key"))
    {
      String KPE_payload = "";
      String key = "";
      logger.i("enter knox_platform_key");
      for (int i = 0; i < names.size(); i++) {
        if ((names.get(i)).equals("KPE_payload"))
        {
          KPE_payload = values.get(i);
          // An invalid JSON payload, or one without kpeLicenseKey, throws JSONException to the
          // caller before any license is configured.
          JSONObject readParams = new JSONObject(KPE_payload);
          key = readParams.getString("kpeLicenseKey");
          if (readParams.has("backwards_compatibility_key"))
          {
            String KPE_MDM_Key = readParams.getString("backwards_compatibility_key");
            // An empty backwards-compatibility key is not stored.
            if (KPE_MDM_Key.length() != 0) {
              KnoxLicenseReceiver.put_backwards_compatibility_key(KPE_MDM_Key);
            }
          }
        }
      }
      License.configure(this.shtp, this.ctx, key, reference);
      AnalyticsHelper.sendCustomEvent("XMLPolicy", "KpeLicenseKeyDeploy");
    }
  }
}

	/**
	 * Apply policy for Android Password
	 * @param names
	 *            list of names
	 * @param values
	 *            list of values
	 * @param reference
	 *            reference send by server
	 * @throws Exception
	 */
	protected void applyAndroidPasswordPolicy(List<String> names, List<String> values, Long reference) throws Exception {
		int passwordPolicyStatus;
		String policyType = getCOPEPolicyTypeForAndroidPasswordPolicy(names, values);

		//Check if Password Policy is suppossed to be applied in COPE mode
		boolean isCOPEEnrolled = EMMUtil.getBindDeviceAdminTargetUsers(ctx).size() > 0;
		if(isCOPEEnrolled){
			logger.d("Device is in COPE mode. Applying the password policy in COPE mode");
			boolean isApplicablePolicy = isPolicyApplicable(ctx, policyType);
			if (isApplicablePolicy) {
				passwordPolicyStatus = EMMProviderFactory.getEMMType(ctx).setPassword(ctx, names, values, logger);
				logger.d6("FTU complete applied password policy ? " + passwordPolicyStatus);
				//Set the status of password policy in cache to check for compliance next time
				if ("3".equals(policyType) && reference != null && reference != 0){
					int statusCode = (passwordPolicyStatus == 0 || passwordPolicyStatus == 2) ? 0 : passwordPolicyStatus;
					Response.getCopeStatusMap().put(reference, statusCode);
				}

				// Type "3" on the non-device-owner side is forwarded without an immediate
				// response; otherwise this side answers itself.
				if ("3".equals(policyType) && !EMMUtil.isDeviceOwner(ctx)) {
					maybeApplyInDeviceOwnerScopeForCopeNoResponse("androidPasswordPolicy", names, values, reference);
				}else{
					sendPasswordPolicyResponse(passwordPolicyStatus, reference);
				}
			} else {
				maybeApplyInDeviceOwnerScopeForCopeNoResponse("androidPasswordPolicy", names, values, reference);
			}
		}else{
			logger.d("Device is not in COPE mode. Applying the password policy in non-COPE mode context");
			passwordPolicyStatus = EMMProviderFactory.getEMMType(ctx).setPassword(ctx, names, values, logger);
			sendPasswordPolicyResponse(passwordPolicyStatus, reference);
		}
	}

	private void sendPasswordPolicyResponse(int passwordPolicyStatus, Long reference){
		// Status 2 is not sent as a password result. Instead, inventory is refreshed, the command
		// is acknowledged with 0, and 2 is saved in preferences.
		if (passwordPolicyStatus != 2) {
			// Response to server
			Response.build(shtp, ServicesEnumeration.XML_CONFIG)
					.withName("androidPasswordPolicy")
					.withStatus(passwordPolicyStatus)
					.withReference(reference).checkCOPEandSend(ctx);

			// Analytics gets 0 for success and 3 for every other non-2 status.
			long customStatusCode = 3L;
			if (passwordPolicyStatus == 0) {
				customStatusCode = 0L;
			}

			AnalyticsHelper.sendCustomEvent("XMLPolicy", "PasswordPolicy", Build.VERSION.CODENAME, customStatusCode);
		} else {
			DeviceInfo deviceInfo = new DeviceInfo(
					(TelephonyManager) ctx
							.getSystemService(Context.TELEPHONY_SERVICE));

			Response.build(shtp, ServicesEnumeration.INVENTORY)
					.withInventoryServiceHandler(deviceInfo.information(ctx, false)).
					withPostPacket(false).checkCOPEandSend(ctx);

			Response.build(shtp, ServicesEnumeration.XML_CONFIG).withStatus(0)
					.withReference(reference).checkCOPEandSend(ctx);

			MDMSharedPrefUtils.setPasswordPolicyStatus(ctx,
					passwordPolicyStatus);
		}
	}

	/**
	 * Policy type "1" needs profile owner, "2" needs device owner, and "3" applies on either side.
	 * On a COPE device a null or unknown type is never applicable. Non-AFW and non-COPE devices
	 * accept any type.
	 */
	private boolean isPolicyApplicable(Context ctx, String policyType){
		boolean isAFWEnrolled = EMMUtil.isAFWEnrolled(ctx);
		if(!isAFWEnrolled){
			return true;
		}else{
			boolean isCOPEEnrolled = EMMUtil.getBindDeviceAdminTargetUsers(ctx).size() > 0;
			if(!isCOPEEnrolled){
				return true;
			}else{
				boolean isApplicable = false;
				if(("1".equals(policyType) && EMMUtil.isProfileOwner(ctx)) || ("2".equals(policyType) && EMMUtil.isDeviceOwner(ctx)) || "3".equals(policyType)){
					isApplicable = true;
				}
				return isApplicable;
			}
		}
	}

	/**
	 * Without applyToCope the policy applies to non-AFW devices and to AFW devices with no bind
	 * target users. With applyToCope it applies only to AFW devices that have bind target users.
	 * For an AFW device the two cases never overlap.
	 */
	private boolean isPolicyApplicableForDevice(Context ctx, boolean isApplyToCope){
		if (!isApplyToCope) {
			boolean isApplicableForDevice = false;
			boolean isAFWEnrolled = EMMUtil.isAFWEnrolled(ctx);
			if (!isAFWEnrolled) {
				isApplicableForDevice = true;
			} else {
				// This name holds true when there are zero target users.
				boolean isCOPEEnrolled = EMMUtil.getBindDeviceAdminTargetUsers(ctx).size() == 0;
				if (isCOPEEnrolled) {
					isApplicableForDevice = true;
				}
			}
			return isApplicableForDevice;
		}else{
			boolean isApplicableForDevice = false;
			boolean isAFWEnrolled = EMMUtil.isAFWEnrolled(ctx);
			if (isAFWEnrolled) {
				boolean isCOPEEnrolled = EMMUtil.getBindDeviceAdminTargetUsers(ctx).size() != 0;
				if (isCOPEEnrolled) {
					isApplicableForDevice = true;
				}
			}
			return isApplicableForDevice;
		}
	}

	protected void applyAwLocationPolicy(String profile, List<String> names, List<String> values, Long reference) throws RemoteException {
		//Check if AW policy needs to be applied
		boolean afwEnrolled = EMMUtil.isAFWEnrolled(ctx);
		if(!afwEnrolled){
			logger.i("Received a policy for AE but client is not enrolled in AE. Sending failure");
			// Status 5 marks an Android Enterprise policy sent to a device not enrolled in Android
			// Enterprise.
			Response.build(shtp, ServicesEnumeration.XML_CONFIG).withName("gpsConfig")
					.withStatus(5)
					.withReference(reference).send();
			return;
		}
		LocationPolicyParams locationPolicyParams = new Gson().fromJson(profile, LocationPolicyParams.class);
		boolean isManagedDeviceEnabled = false;
		boolean isManagedProfileEnabled = false;
		boolean isApplyToCope = false;
		try {
			// Any missing nested object throws NullPointerException. Because applyToCope is read
			// last, a missing geofence section also resets it to false.
			isManagedDeviceEnabled = locationPolicyParams.getManagedDeviceInfo().getGeoFenceInfo().isEnableGeoFencing();
			isManagedProfileEnabled = locationPolicyParams.getManagedProfileInfo().getGeoFenceInfo().isEnableGeoFencing();
			isApplyToCope = locationPolicyParams.isApplyToCope();

		}catch (NullPointerException e){
			logger.e("Exception caught while fetching the geo-fence policy status", e);
			isManagedDeviceEnabled = false;
			isManagedProfileEnabled = false;
			isApplyToCope = false;
		}

		// Both geofences enabled gives "3", device only gives "2", profile only gives "1", and
		// neither leaves the type null.
		String policyType = null;
		if(isManagedDeviceEnabled && isManagedProfileEnabled) {
			policyType = "3";
		}else if(isManagedDeviceEnabled) {
			policyType = "2";
		}else if(isManagedProfileEnabled) {
			policyType = "1";
		}

		boolean isApplicableForDevice = isPolicyApplicableForDevice(ctx, isApplyToCope);
		if (isApplicableForDevice) {
			logger.d("Location policy applicable for this device");
			boolean isApplicablePolicy = isPolicyApplicable(ctx, policyType);

			if (isApplicablePolicy) {
				AwLocation awLocation = new AwLocation(ctx, locationPolicyParams);
				boolean policyStatus = awLocation.apply();

				// Type "3" caches the result under a non-zero reference and forwards to the
				// device-owner side instead of answering now.
				if (!"3".equals(policyType)) {
					Response.build(shtp, ServicesEnumeration.XML_CONFIG).withName("gpsConfig")
							.withStatus(policyStatus ? 0 : 1)
							.withReference(reference).send();
				} else {
					if (reference != null && reference != 0){
						Response.getCopeStatusMap().put(reference, policyStatus ? 0 : 1);
					}
					maybeApplyInDeviceOwnerScopeForCope("awLocationPolicy", names, values, reference);
				}
			} else {
				maybeApplyInDeviceOwnerScopeForCope("awLocationPolicy", names, values, reference);
			}
		} else {
			logger.d("Location policy not applicable for this device as policy is not applicable for this enrollment mode");
			Response.build(shtp, ServicesEnumeration.XML_CONFIG).withStatus(0).withReference(reference).send();
		}
	}

	/**
	 * Apply policy for Aw Permissions.
	 * @param appPermJsonStr JSON containing application permissions
	 * @param reference
	 *            reference send by server
	 */
	private void applyAwPermissionsPolicy(String appPermJsonStr, Long reference) {
		AppPermissions appPermissions =  new Gson().fromJson(appPermJsonStr, AppPermissions.class);
		AwAppPermissions awAppPermissions = new AwAppPermissions(ctx, appPermissions);
		boolean policyStatus = awAppPermissions.apply();
		// Status 0 means the permissions were applied and 1 means they were not.
		Response.build(shtp, ServicesEnumeration.XML_CONFIG)
				.withStatus(policyStatus ? 0 : 1)
				.withReference(reference)
				.send();
	}

	/**
	 * Apply policy for Kiosk
	 * @param kioskPolicyStr JSON containing list of launchable apps
	 * @param reference
	 *            reference send by server
	 */
	private void applyKioskPolicy(String kioskPolicyStr, Long reference) {
		AllowedAppsInKiosk allowedAppsInKiosk =  new Gson().fromJson(kioskPolicyStr, AllowedAppsInKiosk.class);
		ManageKiosk manageKiosk = new ManageKiosk(ctx, allowedAppsInKiosk);
		boolean policyStatus = manageKiosk.apply();

		AnalyticsHelper.sendCustomEvent("XMLPolicy", "AfwKiosk",
				policyStatus ? "success" :
						"failed");
		// Kiosk results use the same 0/1 mapping as permissions.
		Response.build(shtp,
			ServicesEnumeration.XML_CONFIG).withStatus(policyStatus ? 0 : 1)
				.withReference(reference)
				.send();
	}

}
