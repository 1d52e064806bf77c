/*
 * Enrolls the device with an MDM server and returns the outcome as a string map.
 * authenticateMDMServer first calls getRequiredAuthType, which fills the shared host, port, path,
 * token, user and useSSL fields from an invitation URL or a server definition and returns a status
 * followed by credential requirements. It then loops: the fulfiller collects credentials, the
 * server login is checked, and a device certificate is installed unless AndroidWork is enabled.
 * Each rejection re-prompts through the fulfiller with an error message until success, a terminal
 * failure or a null from the fulfiller. getFulfiller exposes the fulfiller only after a successful
 * certificate install.
 */
package com.pelvaro.work.authmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.authcontroller.AuthFulfillFactory;
import com.pelvaro.work.authcontroller.MixedModeAuthRequirementsFulfiller;
import com.pelvaro.work.common.AGUserCertificateClient;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.common.discover.multimode.EnrollmentProfileVerification;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.enrollment.EnrollmentFactory;
import com.pelvaro.work.enrollment.ZdmParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.UserInputData;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.R;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.autodiscovery.NetworkDiscoveryException;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.ServletDef;
import com.tellelin.communication.httpmdm.HttpMdmAvailability;
import com.tellelin.enroll.EnrollUtil;
import com.tellelin.enroll.checklogin.CheckLoginParams;
import com.tellelin.enroll.checklogin.CheckLoginResult;
import com.tellelin.enroll.checklogin.UserStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthManagerMDM {

	private static final Logger m_logger = Logger.getLogger("AuthManagerMDM");

	// Credential Requirements available
	public static final String CREDENTIAL_REQUIREMENTS_USERNAME = "username";
	/**
	 * Requirement tokens double as the keys read back from the fulfiller's credential map.
	 */
	public static final String CREDENTIAL_REQUIREMENTS_UNIQUE_KEY = "password";
	public static final String CREDENTIAL_REQUIREMENTS_OTPPIN = "pin";
	/**
	 * Alias of the OTP PIN requirement, checked when deciding whether two-factor PIN verification
	 * is needed.
	 */
	public static final String PIN = CREDENTIAL_REQUIREMENTS_OTPPIN;

	private final AuthFulfillFactory authFulfillFactory;

	// Data cache for authenticateMDMServer local use
	private String user = "";
	/**
	 * These fields are written by getRequiredAuthType and read by authenticateMDMServer, so they
	 * keep values from earlier calls on the same instance; the defaults apply only where no
	 * invitation parameter or server value replaces them.
	 */
	private String token = "";
	private String host = "";
	private int port = 443;
	private String path = "zdm";
	private boolean useSSL = true;

	/**
	 * Set only after a successful certificate install; stays null on the AndroidWork path and on
	 * every failure.
	 */
	private MixedModeAuthRequirementsFulfiller m_fulfiller = null;

	public AuthManagerMDM(AuthFulfillFactory authFulfillFactory) {
		this.authFulfillFactory = authFulfillFactory;
	}


	/**
	 * Authenticates against the MDM server given by the server definition or the invitation URL.
	 * The returned map holds a "state" entry; null is returned when no credentials are provided.
	 */
	Map<String, String> authenticateMDMServer(ServletDef serv, String invitationUrl, Context ctx, UserInputData uid) {
		Map<String, String> result = new HashMap<String, String>();
		// Error if no server (zdm/XenMobileServer) name and invitaionUrl set.
		if (serv == null && TextUtils.isEmpty(invitationUrl)) {
			result.put("state", "MDMinvalid");
			return result;
		}

		// First entry is the status ("MDMinvalid", "networkDiscoverFail" or "MDMsuccess"), the rest are requirements.
		List<String> authRequirements = getRequiredAuthType(serv, invitationUrl, ctx);
		// Endpoint availability is refreshed for invitation enrollments whatever status the
		// requirement lookup returned.
		if (!TextUtils.isEmpty(invitationUrl)) {
			HttpMdmAvailability avail = new HttpMdmAvailability(ctx);
			avail.updateEndPointAvailabilityForEnrollment();
		}
		if (!authRequirements.get(0).equals("MDMsuccess")) {
			result.put("state", authRequirements.get(0));
			return result;
		}

		// Drops the status entry so the list holds only requirement tokens, e.g.
		// ["MDMsuccess","password","pin"] becomes ["password","pin"].
		authRequirements.remove(0);

		MixedModeAuthRequirementsFulfiller fulfiller = authFulfillFactory.build(ctx);
		fulfiller.onlineAuthStarting();

		// Clean up certificates left from previous enrollments.
		Cert.deleteCerts(ctx);
		if(AGUserCertificateClient.getCertificateId(ctx) !=null){
			AGUserCertificateClient.deleteCertificateId(ctx);
		}
		// A user from the invitation "u" parameter takes precedence; the vault value is used only
		// when the field is still empty.
		if (user.length() == 0) {
			// No user from the invitation URL, load the stored user
			user = GenericSecretVault.getStringValue(ctx, "username");
		}

		try {
			// The saved values hold the previous attempt's secrets so a re-prompt that returns
			// only some keys still reuses the others.
			String savedUser = user;
			String savedPin = "";
			String savedPassword = "";
			String savedCemToken = "";

			Map<String, String> storedCredentials = fulfiller.fulfillMDMAuthRequirements(authRequirements, null, savedUser, uid);

			while (true) {
				if (storedCredentials == null) {
					// A null map from the fulfiller ends the whole call with null instead of a
					// state map.
					return null;
				}

				String password = storedCredentials.get(CREDENTIAL_REQUIREMENTS_UNIQUE_KEY);
				if (password == null) {
					password = savedPassword;
				}
				String pin = storedCredentials.get("passcode");
				if (pin == null) {
					pin = savedPin;
				}
				String userName = storedCredentials.get(CREDENTIAL_REQUIREMENTS_USERNAME);
				if (userName != null) {
					user = userName;
				}

				String cemAuthToken = storedCredentials.get("cemAuthToken");
				if (cemAuthToken == null) {
					cemAuthToken = savedCemToken;
				}

				// PIN verification is needed when a PIN is required and no CEM auth token is present
				boolean isPinVerificationRequired = false;
				if (authRequirements.contains(PIN)) {
					if (TextUtils.isEmpty(cemAuthToken)) {
						isPinVerificationRequired = true;
					}
				}

				CheckLoginResult res = null;
				// The login check runs only when a password is required or a CEM token exists;
				// otherwise res stays null and the flow goes straight to storing the user.
				if (authRequirements.contains(CREDENTIAL_REQUIREMENTS_UNIQUE_KEY)
						|| !TextUtils.isEmpty(cemAuthToken)) {

					res = EnrollUtil.checkLogin(ctx, new CheckLoginParams.Builder()
							.withHost(host)
							.withPort(port)
							.withSsl(true)
							.withCheckCert(DiscoveryManager.getCheckServerCert(ctx))
							.withTenant(path)
							.withUser(user)
							.withPwd(password)
							.withPin(pin)
							.withPinVerificationRequired(isPinVerificationRequired)
							.withTokenType(-1)
							.withCemAuthToken(cemAuthToken)
							.build());
					UserStatus status = res.getUserStatus();
					// Only an authorized user can reach multi-mode profile verification; a failed
					// verification ends with MDMfail and the verification status ordinal in
					// EP_ERROR_CODE.
					if (status == UserStatus.AUTHORIZED) {
						boolean shouldEnrollMultiMode = MultiModeFactory.getMultiModeUtils().shouldEnrollMultiMode();
						if (shouldEnrollMultiMode) {
							EnrollmentProfileVerification epv = new EnrollmentProfileVerification
									(ctx, Logger.getLogger(EnrollmentProfileVerification.class));
							EnrollmentProfileVerification.Status verifStatus = epv.verify();
							if (verifStatus != EnrollmentProfileVerification.Status.SUCCESS) {
								fulfiller.onlineAuthFinished();
								result.put("state", "MDMfail");
								result.put("EP_ERROR_CODE", Integer.toString(verifStatus.ordinal()));
								return result;
							}
						}
					}
					else {
						// Network, device-limit and AE errors re-prompt with the current user
						// pre-filled; any other status re-prompts with a blank username.
						if (status == UserStatus.NETWORK_ERROR || status == UserStatus.SERVER_TIMEOUT) { //web server cannot be accessed from company's network
							m_logger.d("No access to company network messaged displayed. User Status is: " + status.name());
							storedCredentials = fulfiller.fulfillMDMAuthRequirements(authRequirements, ctx.getString(R.string.network_access_error), user, uid);
						}
						else if (status == UserStatus.DEVICE_LIMIT_EXCEEDED) {
							m_logger.d("Device limit per user exceeded.");
							storedCredentials = fulfiller.fulfillMDMAuthRequirements(authRequirements, ctx.getString(R.string.max_device_registration_reached), user, uid);
						}
						else if (status == UserStatus.AE_REQ_NOT_MET) {
							m_logger.d("AE not available message displayed.");
							storedCredentials = fulfiller.fulfillMDMAuthRequirements(authRequirements, ctx.getString(R.string.ae_requirements_not_met), user, uid);
						}
						else {
							storedCredentials = fulfiller.fulfillMDMAuthRequirements(authRequirements, ctx.getString(R.string.incorrect_credentials), "", uid);
						}
						// Remember this attempt's values before looping, so the next iteration can
						// fall back to them.
						savedPin = pin;
						savedPassword = password;
						savedCemToken = cemAuthToken;
						continue;
					}
				}

				// The username is persisted to the vault and direct-boot preferences before the
				// certificate step, so it is already stored if that step later forces a retry.
				GenericSecretVault.setStringValue(ctx, "username", user);
				SharedPreferences shrdpref = Utils.getDirectbootSharedPref();
				Utils.putString(shrdpref, "username", user, true);
				if (EMMUtil.isAWEnabled(ctx)) {
					// AndroidWork mode will not install device certificate from
					// local MDM client or server enrollment
					m_logger.d("AndroidWork mode detected. Skipping cert install");
					// On AndroidWork a PIN mismatch reported by the server re-prompts as incorrect
					// credentials; a match, an ignored result or no login result continues to
					// success.
					if (fulfillSecondFactorAuthenticationIfRequired
							(res, isPinVerificationRequired)) {
						storedCredentials = fulfiller.fulfillMDMAuthRequirements(authRequirements, ctx.getString(R.string.incorrect_credentials), "", uid);
						savedPin = pin;
						savedPassword = password;
						savedCemToken = cemAuthToken;
						continue;
					}
				} else {
					// The token comes from the invitation "t" parameter; the install blocks until
					// it finishes or yields null.
					AuthResultMessage netRes = EnrollmentFactory.getServerEnrollment(ctx).installZdmCert(ctx, new ZdmParameters.Builder()
							.withToken(token)
							.withPass(password)
							.withPin(pin)
							.withBlocking(true)
							.withCemAuthToken(cemAuthToken)
							.build());

					// Only this branch records the fulfiller for getFulfiller.
					if (netRes != null && netRes.isSucceed()) {
						m_logger.i("Successful download of device certificate from XMS");
						m_fulfiller = fulfiller;
					} else {
						// invalid credentials
						if (netRes == null) {
							m_logger.e("Timed out while downloading certificate during MDM authentication");
							storedCredentials = fulfiller.fulfillMDMAuthRequirements(authRequirements, ctx.getString(R.string.network_access_error), user, uid);
						} else if (netRes.getStatuscode() == 500) { // error code 500: network connection error
							m_logger.e("No access to company network msg displayed : StatusCode  500 while MDM authentication");
							storedCredentials = fulfiller.fulfillMDMAuthRequirements(authRequirements, ctx.getString(R.string.network_access_error), user, uid);
						}
						else if (netRes.getStatuscode() == 5) { // status code possible for secure channel policy
							m_logger.e("Security policy does not allow user to connect");
							storedCredentials = fulfiller.fulfillMDMAuthRequirements(authRequirements, ctx.getString(R.string.mdmSecurityPolicyError), "", uid); // don't specifiy user ( require blank username)
						}
						else if(netRes.getStatuscode() == 6){
							m_logger.e("Device registration limit reached.");
							// Status 6 is terminal: the FTU screen is shown only when the context
							// is an Activity, since goBackToFTUWithError casts it, and null is
							// returned either way.
							if(ctx instanceof Activity){
								goBackToFTUWithError(ctx, R.string.max_device_registration_reached, AsyncTaskStatus.StatusErrorMaxDevicesRegistrationReached);
							}
							return null;
						}
						else { // Any other error is treated as incorrect credentials.
							m_logger.i("User entered incorrect credentials");
							storedCredentials = fulfiller.fulfillMDMAuthRequirements(authRequirements, ctx.getString(R.string.incorrect_credentials), "", uid);
						}
						savedPin = pin;
						savedPassword = password;
						savedCemToken = cemAuthToken;
						continue;
					}
				}

				// Reached either after a successful install or on the AndroidWork path without a
				// PIN mismatch.
				fulfiller.onlineAuthFinished();
				if (invitationUrl != null) {
					AnalyticsHelper.sendCustomEvent( "Enrollment", "InvitationUrl" );
					// The host from the invitation is stored as the email domain.
					WorkUtils.setEmailDomain(ctx, host);
				}
				// For CheckLogin
				result.put("password", password);
				// The result carries the credentials and server settings used, with port and
				// useSSL as strings, e.g. port 8443 becomes "8443".
				result.put("user", this.user);
				result.put("pin", pin);
				// For certificate
				result.put("token", token);
				// For later use of this server setting.
				result.put("state", "MDMsuccess");
				result.put("ip", host);
				result.put("path", path);
				result.put("port", Integer.toString(port));
				result.put("usePortSSL", Boolean.toString(useSSL));
				result.put("cemAuthToken", cemAuthToken);

				return result;
			}
		} catch (InterruptedException exc) {
			m_logger.d("Interrupted Exception: " + exc);
		}catch (CertificateException ce) {
			m_logger.d("CertificateException: " + ce);
			result.put("state", "MDMfail");
			// A certificate mismatch returns MDMfail with the SSL mismatch status ordinal;
			// interruption and AuthManException fall through to a plain MDMfail.
			result.put("errorCode", Integer.toString(AsyncTaskStatus.StatusSSLCertificateMismatchError.ordinal()));
			return result;
		}
		catch (AuthManException exc) {
			m_logger.d("AuthManException: " + exc);
		}

		result.put("state", "MDMfail");
		return result;
	}

	/**
	 * Returns true only when PIN verification was required and the server reported "mismatch";
	 * without that requirement or without a login result it returns false, and any other reported
	 * value throws IllegalStateException.
	 */
	private boolean fulfillSecondFactorAuthenticationIfRequired(CheckLoginResult res,
																boolean isPinVerificationRequired){
		m_logger.d("shouldFulfillTwoFactorAuthentication(): Two factor PIN verification required: "
				+ isPinVerificationRequired);

		if(isPinVerificationRequired){
			if (res != null){
				String results = res.getTwoFactorResult();
				m_logger.d("shouldFulfillTwoFactorAuthentication(): Two factor pin verification result: " + results);
				switch (results){
					case "mismatch":
						return true;
					case "match":
					case "ignored":
						return false;
					default:
						throw new IllegalStateException("Unexpected value: " + results);
				}
			}
			else{
				m_logger.w("shouldFulfillTwoFactorAuthentication(): No result, two factor pin skipped.");
				return false;
			}
		}
		return false;
	}

	/**
	 * Posts to the UI thread and restarts the flow in FTUActivity in a cleared task, passing the
	 * resolved message text and the status as extras.
	 */
	private void goBackToFTUWithError(Context context, int errorMsgRes, AsyncTaskStatus errorTaskStatus){
		((Activity) context).runOnUiThread(() -> {
			final Intent intent = new Intent(context, FTUActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("AuthControllerErrorString", context.getResources().getString(errorMsgRes));
			intent.putExtra("AuthControllerErrorCode", errorTaskStatus);
			context.startActivity(intent);
		});
		return;
	}

	/**
	 * Figures out what credential requirements are needed, either from the
	 * invitation URL parameters (separated by "&amp;") or from the server's enrollment modes.
	 *
	 * @param serv  (zdm/XenMobileServer) server definition
	 * @param invitationUrl
	 * @param ctx
	 * @return (standard) List<String>  a list of authentication types required to login to this server
	 */
	private List<String> getRequiredAuthType(ServletDef serv, String invitationUrl, Context ctx) {

		// The returned list always starts with the status at index 0; requirement tokens follow in
		// the order they were found, and a repeated parameter adds its token again.
		List<String> list = new ArrayList<String>();
		SharedPreferences.Editor edit = ctx.getSharedPreferences(
				"FileConn", 0).edit();

		if (invitationUrl != null && invitationUrl.length() > 0) {

			Logger oid = new Logger("OTPInvitationData"); //$NON-NLS-1$
			oid.d("Parsing invitation URL");
			// An http scheme turns useSSL off; it stays at its current value otherwise.
			if(invitationUrl.startsWith("http://")){
				useSSL=false;
			}
			int pidx = invitationUrl.indexOf("enroll?");
			// Parameters are read after the "enroll?" marker and split on "&"; a piece without "="
			// is logged and skipped.
			String[] prms = invitationUrl.substring(pidx + 7).split("[&]"); //$NON-NLS-1$
			try {
				for (String prm : prms) {
					int eqi = prm.indexOf('=');
					if (eqi < 0) {
						oid.w("bad parameter:" + prm); //$NON-NLS-1$
						continue;
					}
					String nam = prm.substring(0, eqi);
					String val = URLDecoder.decode(prm.substring(eqi + 1),
							"UTF-8"); //$NON-NLS-1$
					if (nam.equals("u")) { //$NON-NLS-1$
						this.user = val;
					} else if (nam.equals("t")) { //$NON-NLS-1$
						this.token = val;
					} else if (nam.equals("rpn") && val.equals("1")) { //$NON-NLS-1$
						list.add(CREDENTIAL_REQUIREMENTS_OTPPIN);
					} else if (nam.equals("p")) { //$NON-NLS-1$
						this.path = val;
					} else if (nam.equals("rpw") && val.equals("1")) { //$NON-NLS-1$
						list.add(CREDENTIAL_REQUIREMENTS_UNIQUE_KEY);
					} else if (nam.equals("ru") && val.equals("1")) { //$NON-NLS-1$
						list.add("username");
					} else if (nam.equals("s")) { // Server, host:port//$NON-NLS-1$
						// "s=host1:8443" gives host "host1" and port 8443; with no colon, or a
						// colon at index 0, the whole value is the host and the port is 443. An
						// empty or non-numeric port throws and is caught below as MDMinvalid.
						host = val;
						port = 443;
						int cidx = val.indexOf(':');
						if (cidx > 0) {
							host = val.substring(0, cidx);
							port = Integer.parseInt(val.substring(cidx + 1));
						}
					} else {
						oid.w("unknown parameter " + prm); //$NON-NLS-1$
					}
				}

				// Checked after all parameters, so an "s" parameter anywhere in the URL satisfies
				// it.
				if (host == null || host.length() == 0) {
					oid.w("empty host name in Initation Data");
					list.add(0, "MDMinvalid");
					return list;
				}

			} catch (UnsupportedEncodingException exc) {
				oid.w("UnsupportedEncodingException");
				list.add(0, "MDMinvalid");
				return list;
			} catch (Exception e) {
				oid.w("Exception");
				list.add(0, "MDMinvalid");
				return list;
			}
		}
		else {
			// A negative port in the server definition keeps the field's current value, 443 unless
			// an earlier call changed it.
			if (serv.port > -1) {
				port = serv.port;
			}
			this.host = serv.hostname;
			this.path = serv.instance;
			this.useSSL = serv.useSSL;

			String enrollmentProfilesString;

			try {
				// A discovery failure is reported separately as networkDiscoverFail so the caller
				// can tell it apart from an invalid server.
				enrollmentProfilesString = EnrollUtil.checkDefautEnroll(ctx, host, port, serv.useSSL, path);
			} catch (NetworkDiscoveryException e) {
				list.add(0, "networkDiscoverFail");
				return list;
			} catch (Exception e) {
				list.add(0, "MDMinvalid");
				return list;
			}
			Map<String, Boolean> enrollmentProfileMap = EnrollUtil.parseEnrollModesAndSharedWorkProperties(ctx, enrollmentProfilesString);

			// Store the app controller URL when workspace is enabled.
			if(WorkUtils.isWorkspaceEnabled(ctx))
				WorkUtils.setAppCURL(ctx, "https://" + this.host + ":" +this.port+ "/" + this.path);

			// Null checks stop unboxing a missing flag; an absent or false flag adds no
			// requirement.
			if(enrollmentProfileMap.get("enrollmentPassword")!=null) {
				if(enrollmentProfileMap.get("enrollmentPassword")){
					list.add(CREDENTIAL_REQUIREMENTS_UNIQUE_KEY);
				}
			}

			if(enrollmentProfileMap.get("enrollmentPIN")!=null) {
				if(enrollmentProfileMap.get("enrollmentPIN")){
					list.add(CREDENTIAL_REQUIREMENTS_OTPPIN);
				}
			}

			if(enrollmentProfileMap.get("enrollmentUsername")!=null) {
				if(enrollmentProfileMap.get("enrollmentUsername")){
					list.add("username");
				}
			}

		}

		// Connection settings are persisted only on the success path; every early return above
		// skips both stores.
		edit.putString("ip", this.host);
		edit.putInt("port", this.port);
		edit.putBoolean("usePortSSL", true);
		edit.putString("path", this.path);
		edit.commit();

		SharedPreferences shrdpref = Utils.getDirectbootSharedPref();
		Utils.putString(shrdpref, "ip", this.host, true);
		Utils.putInt(shrdpref, "port", this.port, true);
		Utils.putBoolean(shrdpref, "usePortSSL", true, true);
		Utils.putlargeString(shrdpref, "path", this.path);

		list.add(0, "MDMsuccess");

		return list;
	}

	/**
	 * Returns null until authenticateMDMServer has completed a certificate install on this
	 * instance.
	 */
	public MixedModeAuthRequirementsFulfiller getFulfiller(){
		return m_fulfiller;
	}
}
