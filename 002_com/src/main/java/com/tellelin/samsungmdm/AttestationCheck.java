/*
 * Binds to the Knox attestation service, asks it to attest a nonce, and records the outcome that
 * later arrives through setResult. startAttestation calls init, which drops any earlier binding,
 * binds, and polls until the connection callback fills mService. setResult saves whether
 * attestation is supported in both the normal and direct-boot preferences, unbinds, and, outside
 * test mode, sends a SECURITY response carrying the result code. All state is static, so a new
 * startAttestation replaces the previous binding.
 */
package com.tellelin.samsungmdm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.IAttestation;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.android.util.Base64;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;

public class AttestationCheck {
	static final Logger logger = Logger.getLogger("samsungmdm.AttestationCheck");

	private static final String ATTESTATION_SP = "AttestationSharedPref";
	private static final String SHARED_PREF_CAN_DO = "canDo";
	private static final int RESULT_ERROR_DEVICE_NOT_SUPPORTED = -3;
	private static IAttestation mService = null;
	private static ServiceConnection mServiceConnection = null;
	private static Context ctx = null;
	/**
	 * While true, no Response is sent on success or failure; startAttestation sets it from
	 * hasAlarmManager.
	 */
	private static boolean testMode = true;
	/**
	 * Starting at the unsupported code makes canDo read the stored flag until setResult records a
	 * real outcome in this process.
	 */
	private static int lastErrorCode = RESULT_ERROR_DEVICE_NOT_SUPPORTED;


	private static boolean init(Context ctx_) {
		// Unbinds a connection left by an earlier call so a repeated start does not keep two
		// bindings.
		exit();
		ctx = ctx_;
		mService = null;
		logger.d("Init");

		Intent it = new Intent("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE");

		mServiceConnection = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
				logger.d("Binding - Service disconnected");
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IAttestation.Stub.asInterface(service);
				logger.d("Binding is done - Service connected");
			}
		};

		if (!ctx.bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE)) {
			logger.w("Binding - Failed");
			return false;
		}

		// Wait up to about 5 seconds for the service to connect
		for (int i = 0 ; i < 50 ; i++) {
			// mService is set only by onServiceConnected, so 50 polls of 100 ms give the bind
			// about 5 seconds before init gives up.
			if (mService != null) {
				logger.d("Binding - OK");
				return true;
			}
			else {
				SHTP.Sleep(100);
			}
		}

		logger.w("Binding - No service object");
		return false;
	}

	private static void exit() {
		if (mServiceConnection != null) {
			ctx.unbindService(mServiceConnection);
			mServiceConnection = null;
			mService = null;
		}
	}

	public static boolean canDo(Context ctx) {
		// Any recorded code other than -3, even a failure, shows the service answered, so support
		// is assumed.
		if (lastErrorCode != RESULT_ERROR_DEVICE_NOT_SUPPORTED)
			return true;

		if (WorkUtils.isDirectBoot(ctx))
			return candoDirectBoot();
		else {
			SharedPreferences attestationSharedPref = ctx.getSharedPreferences(
					ATTESTATION_SP, Context.MODE_PRIVATE);
			return attestationSharedPref.getBoolean(SHARED_PREF_CAN_DO, false);
		}
	}

	public static boolean candoDirectBoot() {
		SharedPreferences directbootSP = Utils.getDirectbootSharedPref();
		return Utils.getBoolean(directbootSP, SHARED_PREF_CAN_DO, false, true);
	}

	public static void startAttestation(Context ctx, String nonce, boolean hasAlarmManager) {
		// hasAlarmManager false means test mode, where results are only logged.
		testMode = !hasAlarmManager;

		boolean invoked = false;
		try {
			if (init(ctx)) {
				logger.d("Starting");
				mService.startAttestation_nonce(nonce);
				invoked = true;
			}
		} catch (Exception e) {
			logger.w(e.getMessage());
		}

		// Reached when binding failed, timed out or the call threw; code 1 is reported to SECURITY
		// unless in test mode.
		if (!invoked) {
			exit();
			logger.w("Cannot bind to attestation service");
			if (!testMode)
				new Response(KernelService.shtp, ServicesEnumeration.SECURITY, 1, 17, true, "");
		}
	}

	/**
	 * ctx is only assigned by init, so this must run after startAttestation has been called in this process.
	 * Both stores get the same flag, so canDo gives the same answer during and after direct boot.
	 */
	public static void setResult(int errorCode, byte[] signature, String errorMessage) {
		SharedPreferences attestationSharedPref = ctx.getSharedPreferences(
				ATTESTATION_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor storeEditor = attestationSharedPref.edit();
		// For example, errorCode 0 or -1 stores true; only -3 stores false.
		storeEditor.putBoolean(SHARED_PREF_CAN_DO, errorCode != RESULT_ERROR_DEVICE_NOT_SUPPORTED);
		storeEditor.apply();

		SharedPreferences directbootSP = Utils.getDirectbootSharedPref();
		Utils.putBoolean(directbootSP, SHARED_PREF_CAN_DO, errorCode != RESULT_ERROR_DEVICE_NOT_SUPPORTED, true);

		lastErrorCode = errorCode;
		// The result has arrived, so the binding made by init is released here.
		exit();

		if (errorCode == 0) {
			logger.d("Attestation success");
			// The signature goes out Base64 encoded, or as an empty string when null.
			if (!testMode)
				new Response(KernelService.shtp, ServicesEnumeration.SECURITY, 0 /* ok */, 17, true, signature == null ? "" : Base64.encodeBytes(signature));

		} else {
			String response = "Attestation returned " + errorCode;
			// The message is appended only when present, giving for example "Attestation returned
			// -1 (reason)".
			if (errorMessage != null && !errorMessage.isEmpty())
				response += " (" + errorMessage + ")";

			logger.w(response);
			if (!testMode)
				new Response(KernelService.shtp, ServicesEnumeration.SECURITY, errorCode, 17, true, "");
		}
	}

}
