/*
 * Pushes one Restriction configuration onto Samsung Knox device policies. apply is the single
 * entry point: it calls one setter per setting in a fixed order, and the remove flag together with
 * device-owner status decides which groups run. Each setter reads one nullable Boolean from cfg
 * and leaves the policy untouched when it is null, so a partial configuration changes only the
 * settings it names. Most setters catch SecurityException and log it, so a policy the admin may
 * not change does not stop the later ones. setWifiRestriction and setVPNRestriction catch nothing.
 */
package com.tellelin.samsungmdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.pelvaro.work.EMM.EMMUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;

public class RestrictionV5 extends Restriction {
	/**
	 * Prefix for log lines written when Knox refuses a call for lack of permission.
	 */
	public static final String SECURITY_EXCEPTION = "SecurityException: ";

	/**
	 * When remove is true, only settings that can be reverted run: emergency-call, Wi-Fi and VPN
	 * settings are skipped, and the date/time and SMS/MMS settings depend on device-owner status.
	 */
	public void apply(EnterpriseDeviceManager edm, Context context, Restriction cfg,
			DevicePolicyManager dpm, ComponentName deviceAdmin, boolean remove) {

		// Read once so the date/time branch and the phone branch below use the same answer.
		boolean isDeviceOwner = EMMUtil.isDeviceOwner(context);

		setDevelopmentModeRestriction(edm, cfg);

		if (!remove) {
			// if the policy is not removed, set emergency call, wifi and VPN policies
			setEmergencyCallOnly(edm, cfg);
			setWifiRestriction(edm, cfg);
			setVPNRestriction(edm, context, cfg);
		}

		setDateTimeChange(edm, cfg, remove, isDeviceOwner );
		// AdvancedRestrictionPolicy requires Knox API level 14 or higher
		EnterpriseKnoxManager ekm = EnterpriseKnoxManager
				.getInstance(context);
		// getAdvancedRestrictionPolicy is requested only once the Knox API level reaches 14. On
		// lower levels both the ODE trusted boot setting and the CC mode setting are skipped, and
		// only a debug line is logged.
		if(Version.getKnoxAPILevel(context)>=14){
			AdvancedRestrictionPolicy arp = ekm.getAdvancedRestrictionPolicy();
			setODETrustBootVerification(cfg, arp);
			setCCMode(cfg, arp);
		} else{
			logger.d("getAdvancedRestrictionPolicy cannot be called version knox < 2.3");
		}

		setFastEncryption(edm, cfg);
		setFirmwareRecovery(edm, cfg);
		setAllowUserPolicyChange(edm, cfg);

		// Phone restriction policies are applied unless the policy is being removed outside device owner mode
		if (!remove || isDeviceOwner)
		{
			// Example: remove=true on a device that is not device owner skips all four SMS/MMS
			// calls, so the current limits stay as they are.
			PhoneRestrictionPolicy phone = edm.getPhoneRestrictionPolicy();
			setAllowIncomingMMS(cfg, phone);
			setAllowIncomingSMS(cfg, phone);
			setAllowOutgoingMMS(cfg, phone);
			setAllowOutgoingSMS(cfg, phone);
		}

		setRebootBanner(edm, cfg);

	}

	/**
	 * This is the pattern shared by the four SMS/MMS setters. A null value only logs a warning,
	 * and a false return from Knox logs a warning. On success the state is read back from Knox, so
	 * the log shows what the device reports rather than what was requested.
	 */
	void setAllowIncomingSMS(Restriction cfg, PhoneRestrictionPolicy phone) {
		Boolean allowIncomingSMS = cfg.allowIncomingSms;
		if (allowIncomingSMS != null) {
			logger.d("Allow incoming SMS is not null. The value is set to: "
					+ allowIncomingSMS);
			try {
				if (phone.allowIncomingSms(allowIncomingSMS))
					logger.d("Allow incoming SMS restriction was set successfully. Is incoming SMS allowed? "
							+ phone.isIncomingSmsAllowed());
				else
					logger.w("Failed to set allowIncomingSMS restriction. ");
			} catch (SecurityException e) {
				logger.e(SECURITY_EXCEPTION, e);
			}
		} else {
			logger.w("Allow incoming SMS is null");
		}
	}

	void setAllowOutgoingMMS(Restriction cfg, PhoneRestrictionPolicy phone) {
		Boolean allowOutgoingMMS = cfg.allowOutgoingMms;
		if (allowOutgoingMMS != null) {
			logger.d("Allow outgoing MMS is not null. The value is set to: "
					+ allowOutgoingMMS);
			try {
				if (phone.allowOutgoingMms(allowOutgoingMMS))
					logger.d("Allow outgoing MMS restriction was set successfully. Is outgoing MMS allowed? "
							+ phone.isOutgoingMmsAllowed());
				else
					logger.w("Failed to set allowOutgoingMMS restriction. ");
			} catch (SecurityException e) {
				logger.e(SECURITY_EXCEPTION, e);
			}
		} else {
			logger.w("Allow outgoing MMS is null");
		}
	}

	void setAllowOutgoingSMS(Restriction cfg, PhoneRestrictionPolicy phone) {
		Boolean allowOutgoingSmS = cfg.allowOutgoingSms;
		if (allowOutgoingSmS != null) {
			logger.d("Allow outgoing SMS is not null. The value is set to: "
					+ allowOutgoingSmS);
			try {
				if (phone.allowOutgoingSms(allowOutgoingSmS))
					logger.d("Allow outgoing SMS restriction was set successfully. Is outgoing SMS allowed? "
							+ phone.isOutgoingSmsAllowed());
				else
					logger.w("Failed to set allowOutgoingSMS restriction. ");
			} catch (SecurityException e) {
				logger.e(SECURITY_EXCEPTION, e);
			}
		} else {
			logger.w("Allow outgoing SMS is null");
		}
	}

	void setAllowIncomingMMS(Restriction cfg, PhoneRestrictionPolicy phone) {
		Boolean allowIncomingMMS = cfg.allowIncomingMms;
		if (allowIncomingMMS != null) {
			logger.d("Allow incoming MMS is not null. The value is set to: "
					+ allowIncomingMMS);
			try {
				if (phone.allowIncomingMms(allowIncomingMMS))
					logger.d("Allow incoming MMS restriction was set successfully. Is incoming MMS allowed? "
							+ phone.isIncomingMmsAllowed());
				else
					logger.w("Failed to set allowIncomingMMS restriction. ");
			} catch (SecurityException e) {
				logger.e(SECURITY_EXCEPTION, e);
			}
		} else {
			logger.w("Allow incoming MMS is null");
		}
	}

	void setDateTimeChange(EnterpriseDeviceManager edm, Restriction cfg, boolean remove, boolean isDeviceOwner){
		try
		{
			Boolean config = cfg.allowDateTimeChangeEnabled;

			// Applies when the value is set and either this is not a removal, or it is a removal
			// by the device owner on an SDK below Android P. Example: remove=true, device owner,
			// SDK_INT 27 applies the value. The same case on SDK_INT 28, or any removal without
			// device owner, skips it.
			if(config != null && !(remove && ( (!isDeviceOwner)  || ( isDeviceOwner && (Build.VERSION.SDK_INT>= Build.VERSION_CODES.P)))) ) {
				boolean res = edm.getDateTimePolicy().setDateTimeChangeEnabled(config);
				logger.d("cfg.allowDateTimeChangeEnable " + res );
			}
		} catch(Exception e)
		{
			// Any exception is logged and swallowed, not just SecurityException, so apply goes on
			// with the remaining policies.
			logger.e("Exception handled", e);
		}
	}

	void setRebootBanner(EnterpriseDeviceManager edm, Restriction cfg)
	{
		try
		{
			Boolean config = cfg.allowEnableRebootBanner;

			if(config != null)
			{
				boolean res = edm.getBootBanner().enableRebootBanner(config);
				logger.d("cfg.allowEnableRebootBanner " + res );
			}
		}catch(Exception e)
		{
			logger.e("Exception handled", e);
		}
	}

	void setAllowUserPolicyChange(EnterpriseDeviceManager edm, Restriction cfg){
		try{
			Boolean action = cfg.allowUserPolicyChanges;

			if(action!= null){
				// The user-policy-change setting is sent through the Wi-Fi policy object.
				boolean res = edm.getWifiPolicy().setAllowUserPolicyChanges(action);
				logger.d("cfg.allowUserPolicyChanges " + res);
			}
		}catch(Exception e){
			logger.e("Exception handled", e);
		}
	}

	/**
	 * Returns false when the setting is absent or Knox rejects it, and true only when Knox reports
	 * success; the other boolean setters below follow the same rule.
	 */
	boolean setEmergencyCallOnly(EnterpriseDeviceManager edm, Restriction cfg)
	{
		Boolean config = cfg.allowEmergencyCallOnly;
		boolean res = false;
		if (config != null)
		{
			try
			{
				PhoneRestrictionPolicy phone = edm.getPhoneRestrictionPolicy();
				res = phone.setEmergencyCallOnly(config);
				logger.d("setEmergencyCallOnly " + res);
			}catch ( SecurityException e)
			{
				logger.e(SECURITY_EXCEPTION, e);
			}
		}
		return res;
	}

	boolean setFirmwareRecovery(EnterpriseDeviceManager edm, Restriction cfg)
	{
		Boolean config = cfg.allowFirmwareRecovery;
		boolean res = false;
		if (config != null)
		{
			try
			{
				res = edm.getRestrictionPolicy().allowFirmwareRecovery(config);
				logger.d("allowFirmwareRecovery " + res);
			}catch ( SecurityException e)
			{
				logger.e(SECURITY_EXCEPTION, e);
			}
		}
		return res;
	}

	boolean setFastEncryption(EnterpriseDeviceManager edm, Restriction cfg)
	{
		Boolean config = cfg.allowFastEncryption;
		boolean res = false;
		if (config != null)
		{
			try
			{
				res = edm.getRestrictionPolicy().allowFastEncryption(config);
				logger.d("allowFastEncryption " + res);
			}catch ( SecurityException e)
			{
				logger.e(SECURITY_EXCEPTION, e);
			}
		}
		return res;
	}


	boolean setCCMode(Restriction cfg, AdvancedRestrictionPolicy arp)
	{
		Boolean config = cfg.allowCCModeV2;
		boolean res = false;
		if (config != null)
		{
			try
			{
				res = arp.setCCMode(config);
				logger.d("allowCCModeV2 " + res);
			}catch(SecurityException se)
			{
				// Only the exception text is logged here, without its stack trace.
				logger.e(SECURITY_EXCEPTION+se);
			}
		}
		return res;
	}

	boolean setODETrustBootVerification(Restriction cfg, AdvancedRestrictionPolicy arp)
	{
		Boolean config = cfg.allowEnableODETrustedBootVerificationV2;
		boolean res = false;
		if (config != null)
		{
			try
			{
				res = arp.enableODETrustedBootVerification(config);
				logger.d("allowEnableODETrustedBootVerificationV2 " + res);
			}catch(SecurityException se)
			{
				logger.e(SECURITY_EXCEPTION+se);
			}
		}
		return res;
	}


	boolean setDevelopmentModeRestriction(EnterpriseDeviceManager edm, Restriction cfg)
	{
		boolean res = false;
		try
		{
			Boolean config = cfg.allowDevelopmentMode;
			if (config != null)
			{
				res = edm.getRestrictionPolicy().allowDeveloperMode(config);
			}
		} catch (SecurityException e)
		{
			logger.e(SECURITY_EXCEPTION, e);
		}
		// Logged even when the value is null, in which case res stays false.
		logger.d("Development Mode restriction set " + res);
		return res;
	}

	boolean setWifiRestriction(EnterpriseDeviceManager edm, Restriction cfg)
	{
		boolean res = false;
		Boolean config = cfg.allowWifiStateChangeAllowed;
		if (config != null)
		{
			// There is no catch here, so a SecurityException from the Wi-Fi policy propagates out
			// of apply and stops the remaining steps.
			res = edm.getWifiPolicy().setWifiStateChangeAllowed(config);
			if (!res)
				error("allowWifiStateChangeAllowed", config);
		}
		logger.d("cfg.allowWifiStateChangeAllowed " + res);
		return res;
	}

	boolean setVPNRestriction(EnterpriseDeviceManager edm, Context context,
							  Restriction cfg)
	{
		boolean res = false;
		Boolean config = cfg.allowUserAddProfiles;
		if (config != null)
		{
			// Below version 14 the VPN call is not made, and the setting counts as applied by
			// returning true.
			if( Version.getSdkVersionInt(context)>= 14 )
			{
				res = edm.getVpnPolicy().allowUserAddProfiles(config);
				if (!res)
					error("allowUserAddProfiles", config);
			}else{
				logger.i("Device does not have required VPN restrictions.");
				res = true;
			}
		}
		logger.d("cfg.allowUserAddProfiles " + res);
		return res;
	}

}
