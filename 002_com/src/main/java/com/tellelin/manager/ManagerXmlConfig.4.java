package com.tellelin.manager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdateInfo;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.AndroidWork.cope.CrossProfileServiceBinding;
import com.pelvaro.work.EMM.AndroidWork.cope.DeviceOwnerService;
import com.pelvaro.work.EMM.AndroidWork.cope.IDeviceOwnerService;
import com.pelvaro.work.EMM.AndroidWork.cope.OnServiceBoundListener;
import com.pelvaro.work.EMM.AndroidWork.cope.ProfileOwnerService;
import com.pelvaro.work.EMM.AndroidWork.cope.ResponseListener;
import com.pelvaro.work.EMM.AndroidWork.pojo.AndroidWorkOsUpdate;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.log.Logger;
import com.google.gson.Gson;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.Util;
import com.tellelin.amazonmdm.Restriction;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.OsUpdate;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the XML configuration data for an agent in the server.
 */

public class ManagerXmlConfig {

	static final Logger logger = Logger.getLogger(ManagerXmlConfig.class.getSimpleName());

	private SHTP shtp;

	private Context ctx;
	/**
	 * Policy names whose device owner application reports its result to the server by itself.
	 */
	private Set<String> doPoliciesWithAsyncResponse;

	/**
	 * Used to apply the OS update policies for AFW users
	 */
	public int applyOsUpdatePolicyForAfw(Long reference, String payload, String efotaPayload) {
		// SystemUpdatePolicy exists only from API 23, so older devices return 6 before any
		// parsing.
		if (!Util.ATLEAST_MARSHMALLOW) {
			logger.i("Device is running OS < M. OS Update policy is not applicable. Sending a failure");
			return 6;
		}

		int status;
		// Always first try if a Samsung E-FOTA policy is applicable
		OsUpdate osUpdate = null;
		// E-FOTA is loaded before the owner checks. A load failure is only logged, so osUpdate can
		// be non-null yet unusable, and isEfotaAPIavailable below decides.
		if (!TextUtils.isEmpty(efotaPayload) && Check.haveSamsungAPI(ctx)) {
			try {
				osUpdate = new OsUpdate(ctx);
				osUpdate.load(efotaPayload);
				osUpdate.getEFOTAPayload();
			} catch (Exception e) {
				logger.e("got exception: ", e);
			}

		}
		if (EMMUtil.isDeviceOwner(ctx)) {
			logger.i("Applying OS Update policy for Device owner installations");
			// When E-FOTA applies, the generic payload is never parsed and the result is 0 or 7.
			if (Check.haveSamsungAPI(ctx) && null != osUpdate && osUpdate.isEfotaAPIavailable()){

				logger.i("This is Samsung E-FOTA for AE platform");
				boolean result = osUpdate.apply();
				AnalyticsHelper.sendCustomEvent("XMLPolicy", "AfwOsUpdate", (result) ? "success: E-FOTA" : "failed");
				status = (result) ? 0 : 7;

				return status;
			}else {

				final Gson gson = new Gson();
				final AndroidWorkOsUpdate osUpdatePojo = gson.fromJson(payload, AndroidWorkOsUpdate.class);
				// 0 is automatic, 1 is windowed and 2 is postpone. Any other value falls back to
				// automatic instead of failing.
				final int policyType = osUpdatePojo.getSystemUpdatePolicy();
				final SystemUpdatePolicy policy;
				SystemUpdatePolicy curPolicy = null;
				// Process OS update restrictions
				switch (policyType) {
				case 0:
					logger.i("Creating automatic OS update policy");
					policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
					break;
				case 1:
					final int startTime = osUpdatePojo.getStartTime();
					final int endTime = osUpdatePojo.getEndTime();
					logger.i("Creating windowed OS update policy between times: " + startTime + " and " + endTime );
					// Start and end are minutes since midnight, 0 to 1439, and the platform throws
					// IllegalArgumentException outside that range. This is before the try below,
					// so it propagates. For example, 120 and 240 give a 02:00 to 04:00 window, and
					// start greater than end wraps past midnight.
					policy = SystemUpdatePolicy.createWindowedInstallPolicy(startTime, endTime);
					break;
				case 2:
					logger.i("Creating postpone OS update install policy");
					policy = SystemUpdatePolicy.createPostponeInstallPolicy();
					break;
				default:
					logger.i("Default: Creating auto install policy");
					policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
					break;
				}

				final DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
				final ComponentName adminComponent = new ComponentName(ctx, AdminFunction.class);
				try {
					curPolicy = dpm.getSystemUpdatePolicy();
					if (null != curPolicy) {
						logger.d("current system update policy is " + curPolicy.getPolicyType());
					}
					// getPendingSystemUpdate exists only from API 26. It is used only for logging
					// and does not affect the status.
					if (Util.ATLEAST_OREO) {
						final SystemUpdateInfo updateInfo = dpm.getPendingSystemUpdate(adminComponent);
						if(null != updateInfo) {
							logger.i("there is pending system update!");
							Long updateTime = updateInfo.getReceivedTime();
							logger.d("Update first available: " + new Date(updateTime));
						}else {
							logger.i("no pending system update found");
						}
					}
					// A caller without device owner rights gets an exception here, which becomes
					// status 1.
					dpm.setSystemUpdatePolicy(adminComponent, policy);
					logger.i("System update policy set to DPM.");
					// Read back after setting so the analytics label reports what the DPM actually
					// holds, which may be null.
					curPolicy = dpm.getSystemUpdatePolicy();
					if (null != curPolicy) {
						logger.d("system update policy is " + curPolicy.getPolicyType() + " after set policy");
					}else {
						logger.d("system update policy is null after set policy");
					}
					status = 0;
				} catch (Exception e) {
					status = 1;
					Logger.e("Got exception while setting system update policy! ", e.getMessage());
				}
				AnalyticsHelper.sendCustomEvent("XMLPolicy", "AfwOsUpdate", (status == 0) ? "success" + ((null == curPolicy) ? ": null" : ": " + getSystemUpdateType(curPolicy.getPolicyType())) : "failed");
			}
		} else {
			// A profile owner cannot set this policy, so it is acknowledged as 0 instead of
			// reported as failed.
			if (EMMUtil.isProfileOwner(ctx)) {
				logger.i("OS Update policy is not applicable for profile owner. Ignoring it and sending success");
				status = 0;
			} else {
				logger.e("OS Update policy should not be pushed for non-AFW enrollments. Sending failure");
				status = 1;
			}
		}
		return status;
	}

	// Applies the restrictions in the AFW context when enrolled in AFW, otherwise in the legacy way
	private void applyRestrictionsPolicy(Long reference, ArrayList<String> restrictions, ArrayList<String> restrictionValues, boolean isDynamic, boolean isCopePolicy, String copeModeString) throws Exception {
		if (EMMUtil.isAFWEnrolled(ctx)) {
			logger.i("Applying restrictions in Android for Work context");
			if(isPolicyApplicableForDevice(ctx, isCopePolicy)) {
				logger.d("restriction policy applicable for the device. Proceeding with the applying");
				// In COPE mode 2 the policy goes to the device owner, and no response is sent from
				// this branch.
				if (isCopePolicy && "2".equals(copeModeString)) { // For COPE mode 2, applying all policies only in DO side
					logger.d("Sending restriction policy to DO side");
					maybeApplyInDeviceOwnerScopeForCopeNoResponse("restrictions", restrictions, restrictionValues,
							reference);
				} else {
					applyRestrictionsAE(reference, restrictions, restrictionValues, isDynamic);
				}
			}else {
				logger.d("restriction policy not applicable for this device as policy is not set for this enrollment mode");
				(Response.build(shtp, ServicesEnumeration.XML_CONFIG).withReference(reference)).withStatus(0).send();
			}
		} else {
			logger.i("Apply restrictions for Android (non Android for work cases)");
			restriction(restrictions, restrictionValues, reference);
		}
	}

	protected void applyRestrictionsAE(Long reference, ArrayList<String> restrictions,
			ArrayList<String> restrictionValues, boolean isDynamic) throws Exception {
		DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDPMname = AndroidWorkProvider.getComponentName(ctx);
		
		boolean restrictionAppliedFlag;

		//Apply restriction for AFW side
		restrictionAppliedFlag = AndroidWorkProvider.getInstance().applyRestrictions(ctx, dpm, mDPMname, restrictions, restrictionValues);

		if (Check.isKnoxAPIOnDevice(ctx) && AdminUtil.isKnoxVersionAtLeast3(ctx)) {
			//Apply restrictions for Samsung devices
			com.tellelin.samsungmdm.Restriction restriction = getSamsungRestrictionConfig(restrictions, restrictionValues);

			if (restriction != null) {
				restriction.apply(ctx, restriction, isDynamic);
			}else {
				// A null restriction means the Samsung API check failed inside
				// getSamsungRestrictionConfig.
				if(EMMUtil.isDeviceOwner(ctx)) {
					logger.w("Samsung restrictions cannot be set without Samsung MDM access. Device Owner without ELM key.");
				}
			}
		}

		(Response.build(shtp, ServicesEnumeration.XML_CONFIG).withReference(reference)).withStatus(restrictionAppliedFlag ? 0 : 1).checkCOPEandSend(ctx);
		AnalyticsHelper.sendCustomEvent("XMLPolicy", "AfwRestrictions", "success");
	}

	// Returns true when the policy was handed to the device owner scope,
	// false when not in COPE mode or already in device owner scope
	private boolean maybeApplyInDeviceOwnerScopeForCope(String policy, List<String> values, List<String> settings,
			long reference) throws RemoteException {

		// COPE is detected by having at least one bindable device admin target user.
		if (EMMUtil.getBindDeviceAdminTargetUsers(ctx).size() == 0) {
			logger.i("Not in COPE mode. Skipping service binding");
			return false;
		}

		if (EMMUtil.isDeviceOwner(ctx)) {
			logger.i("We are already in device owner scope");
			return false;
		}

		logger.i("Sending the policy to device owner");
		// Send the policy to DO scope
		final CrossProfileServiceBinding<IDeviceOwnerService> binding = DeviceOwnerService
				.getCrossProfileServiceBindingForDeviceOwner(ctx);
		// For these policies the device owner side sends its own response, so no listener is
		// attached here.
		if (doPoliciesWithAsyncResponse.contains(policy)) {
			binding.establish(new OnServiceBoundListener<IDeviceOwnerService>() {
				@Override
				public void onServiceBound(IDeviceOwnerService service,
						ResponseListener listener) throws RemoteException {
					logger.i("Sending the payload to device owner to apply and response would be async");
					service.applyDevicePolicy(
							ServicesEnumeration.XML_CONFIG.getId(), policy,
							values, settings, reference);
				}
			});
		}else {
			binding.establish(new OnServiceBoundListener<IDeviceOwnerService>() {
				@Override
				public void onServiceBound(IDeviceOwnerService service,
						ResponseListener listener) throws RemoteException {
					logger.i("Service is bound. Sending the payload to device owner to apply");
					final int status = service.applyDevicePolicy(ServicesEnumeration.XML_CONFIG.getId(), policy,
							values, settings, reference);
					// Merges any pending profile owner status into the device owner status, so the
					// server gets a single response for the reference.
					final int statusToSent = ProfileOwnerService.checkAndAddPOstatus(reference, status); // adding the PO status to send it to server via same reference
					// Just to handle PO failure status response if there is any otherwise it won't affect anything
					Response.getCopeStatusMap().remove(reference);
					listener.onResponse(reference, statusToSent);
				}
			}, new ResponseListener() {
				@Override
				public void onResponse(long reference, int status) {
					logger.i("Sending response: " + status + " to server for reference: " + reference);
					(Response.build(shtp, ServicesEnumeration.XML_CONFIG).withReference(reference)).withStatus(status).send();
				}
			});
		}
		// True means binding was requested, not that the policy has been applied yet.
		return true;
	}


	// Returns true when the policy was handed to the device owner scope without waiting for a response,
	// false when not in COPE mode or already in device owner scope
	private boolean maybeApplyInDeviceOwnerScopeForCopeNoResponse(String policy, List<String> values, List<String> settings,
			long reference) throws RemoteException {

		if (EMMUtil.getBindDeviceAdminTargetUsers(ctx).size() == 0) {
			logger.i("Not in COPE mode. Skipping service binding");
			return false;
		}

		if (EMMUtil.isDeviceOwner(ctx)) {
			logger.i("We are already in device owner scope");
			return false;
		}
		logger.i("Sending the policy to device owner");
		// Send the policy to DO scope
		final CrossProfileServiceBinding<IDeviceOwnerService> binding = DeviceOwnerService
				.getCrossProfileServiceBindingForDeviceOwner(ctx);

		binding.establish(new OnServiceBoundListener<IDeviceOwnerService>() {
			@Override
			public void onServiceBound(IDeviceOwnerService service,
					ResponseListener listener) throws RemoteException {
				logger.i("Sending the payload to device owner to apply and response would be async");
				service.applyDevicePolicy(
						ServicesEnumeration.XML_CONFIG.getId(), policy,
						values, settings, reference);
			}
		});
		return true;
	}

	private com.tellelin.samsungmdm.Restriction getSamsungRestrictionConfig(ArrayList<String> restrictions,
			ArrayList<String> restrictionValues) throws Exception {
		com.tellelin.samsungmdm.Restriction samsungRestriction = null;
		if (Check.haveSamsungAPI(ctx)) {
			samsungRestriction = new com.tellelin.samsungmdm.Restriction(ctx);
			Class<? extends com.tellelin.samsungmdm.Restriction> restClass = samsungRestriction.getClass();
			// Names and values are parallel lists, so restrictionValues must be at least as long
			// as restrictions.
			for (int i = 0; i < restrictions.size(); i++) { // Do the override in a new restriction object.
				try {
					String restrictionName = restrictions.get(i);
					// These three keys match by prefix, so suffixed names reach the list setters
					// instead of reflection.
					if (restrictionName.startsWith("allowAddShortcutList")) {
						logger.i(restrictionName);
						samsungRestriction.setAllowAddShortcutList(restrictionValues.get(i));
					}else if (restrictionName.startsWith("allowRemoveShortcutList")) {
						samsungRestriction.addAllowRemoveShortcutList(restrictionValues.get(i));
					}else if (restrictionName.startsWith("allowAddPackageToDisableList")) {
						samsungRestriction.addAllowAddPackageToDisableList(restrictionValues.get(i));
					}else{
						// Other names are matched by reflection against fields declared directly
						// on the Samsung restriction class. Unknown names are logged and skipped,
						// and found names starting with neither "allow" nor "limit" are silently
						// ignored.
						Field field = restClass.getDeclaredField(restrictionName);
						if (restrictionName.startsWith("allow")) {
							if (restrictionName.equals("allowLogo")) {
								field.set(samsungRestriction, new JSONObject(restrictionValues.get(i)));
							} else if (restrictionName.equals("allowScreenTimeoutChange")) {
								field.set(samsungRestriction, Integer.parseInt(restrictionValues.get(i)));
							} else {
								// Any nonzero number enables a plain allow flag, so "2" counts as
								// true. A non-numeric value throws NumberFormatException, which is
								// not caught here and aborts the whole build.
								field.set(samsungRestriction, Integer.parseInt(restrictionValues.get(i)) != 0);
							}
						} else if (restrictionName.startsWith("limit")) {
							// Long.decode accepts hex and octal as well as decimal, so "0x1F"
							// gives 31 and "010" gives 8, not 10.
							field.set(samsungRestriction, Long.decode(restrictionValues.get(i)));
						}
					}
				} catch (NoSuchFieldException ex) {
					logger.w("unknown restriction " + restrictions.get(i));
				}catch (JSONException exc){
					logger.e("JSON Exception while preparing Samsung restriction config");
					throw exc;
				}catch (IllegalAccessException exc){
					logger.e("IllegalAccessException while preparing Samsung restriction config");
					throw exc;
				}
			}
		}
		return samsungRestriction;
	}

	private void applyOsUpdatePolicy(Long reference, ArrayList<String> settings, ArrayList<String> values, boolean afwEnrolled)
			throws RemoteException {
		logger.d("Parsing OS Update policy payload");
		String payload = "";
		String efotaPayload = "";
		for (int i = 0; i < settings.size(); i++) {
			final String name = settings.get(i);

			switch (name) {
			case "payload":
				// Duplicate setting names overwrite, so the last occurrence wins.
				payload = values.get(i);
				break;
			case "efotaPayload":
				efotaPayload = values.get(i);
				break;
			case "allowOTAUpgrade":
				if (Check.haveSamsungAPI(ctx)) { // only for samsung devices
					// This is applied while parsing, before routing, so it takes effect even when
					// the policy is then forwarded or fails. Only "1" allows, and any other value
					// disallows.
					setOTAUpgradeRestriction("1".equals(values.get(i)), afwEnrolled);
				} else {
					logger.i("OTA upgrade restriction is not applicable for non-Samsung device. ");
				}
				break;
			default:
				break;
			}
		}
		
		// The AFW marker is searched in the values list, not the settings list. If the policy is
		// forwarded to the device owner, no response is sent from here.
		if (values.contains("osUpdate#afw")) {
			if (!maybeApplyInDeviceOwnerScopeForCope("osUpdate", settings, values, reference)) {
				int status = applyOsUpdatePolicyForAfw(reference, payload, efotaPayload);
				(Response.build(shtp, ServicesEnumeration.XML_CONFIG).withReference(reference)).withStatus(
						status).send();			
			}
			return;
		}
		// Non-AFW enrollments need the Samsung API, otherwise status 6 is sent.
		if (!Check.haveSamsungAPI(ctx)) {
			logger.i("Samsung API does not exist so returning a failure for OS Update policy");
			(Response.build(shtp, ServicesEnumeration.XML_CONFIG).withStatus(6).withReference(reference)).send();
			return;
		}

		OsUpdate osUpdate = new OsUpdate(ctx);
		boolean result = false;
		try {
			// The legacy Samsung path uses only payload, and efotaPayload is ignored. Any
			// exception yields false and status 7.
			result = osUpdate.apply(payload);
		} catch (Exception e) {
			logger.e("Exception occurred parsing the policy payload: ", e);
		}
		logger.i("Sending response to E-FOTA policy as: " + result);
		(Response.build(shtp, ServicesEnumeration.XML_CONFIG).withStatus(result ? 0 : 7)
				.withReference(reference)).send();
	}

	void setOTAUpgradeRestriction(boolean allow, boolean afwEnrolled) {
		// The OTA restriction is only applied when afwEnrolled is true. Otherwise it is only
		// logged.
		if(afwEnrolled) {
			try {
				RestrictionPolicy restrictionPolicy = EnterpriseDeviceManager.getInstance(ctx).getRestrictionPolicy();

				if (restrictionPolicy.allowOTAUpgrade(allow)) {
					logger.d("Is over-the-air upgrade enabled? " + restrictionPolicy.isOTAUpgradeAllowed());
				} else {
					logger.w("Failed to set allowOTAUpgrade restriction.");
				}
			} catch (Exception ce) {
				logger.e("Exception handled", ce);
			}
		}else {
			logger.i("Not applying allowOTAUpgrade restriction. Over the air upgrade policy is only supported on device owner mode.");
		}
	}


}
