package com.pelvaro.work.enrollment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.discover.AutoDiscoveryResult;
import com.pelvaro.work.common.discover.multimode.MultiModeClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enrollment.tasks.GetUserAttributesIntentService;
import com.pelvaro.work.job.SafetyNetAttestJob;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.management.AccountInputData;
import com.pelvaro.work.profile.management.asynctasks.params.AddAccountTaskParams;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.tellelin.android.util.SharedPreferencesUtils;
import com.tellelin.android.util.Utils;
import com.tellelin.enroll.EnrollClient;
import com.tellelin.enroll.MamEnroller;
import com.tellelin.gui.MDMSharedPrefUtils;

import java.net.URL;

/**
 * This class has functionalities that will be common to 
 * the enrollment implementations
 *
 **/
public abstract class AbstractEnrollment implements Enrollment {
	private static final Logger m_logger = Logger.getLogger(AbstractEnrollment.class);
    protected final MultiModeClient multiModeClient;

	public AbstractEnrollment(MultiModeClient multiModeClient) {
        this.multiModeClient = multiModeClient;
    }

	/**
	 * do MAM Account Creation
	 * @param callerActivity the activity calling this function
	 * @param mamURL the URL for MAM, XME or MTD server
	 * @param username the user name if using domain\\username
	 * @throws DeliveryServicesException
	 */
	public void doMAMAccountCreation(UICallbackActivity callerActivity,
			String mamURL, String username) throws DeliveryServicesException {
		m_logger.d("doMAMAccountCreation() called.");
		
		// The gateway client certificate is requested before any account work, so later steps in
		// this login can use it.
		if (WorkUtils.isAGClientCertEnabled(callerActivity)) {
			//Obtain AG user credential (i.e.client cert) at the early stage of login
			TellelinHelper.getAGUserCertificate(callerActivity);
		}

		// A non-zero status marks a shared device. The event label records whether that device is
		// XME-capable ("XME") or not ("MDM").
		if (SharedDevice.getStatus(callerActivity) != 0) {
			AnalyticsHelper.sendCustomEvent("Enrollment",
					"EnrolledSharedDevice",
					WorkUtils.isXMESharedDevicesCapable(callerActivity) ? "XME" : "MDM");
		}
		
		// check if our enrolled account is there.
		boolean isMamAccountConfigured = MAMHelper.isAnyMAMAccountConfigured(callerActivity);
		m_logger.i("doMAMAccountCreation: isMamAccountConfigured=" + isMamAccountConfigured);
		final MamPredicate mamPredicate = new MamPredicate(callerActivity, multiModeClient, m_logger);
		if (mamPredicate.shouldEnrollMam()) {
			if (isMamAccountConfigured) {
				// proceed with account re-enrollment.
				final Intent mamAccountReEnrollIntent = MAMHelper
						.getMAMAccountReEnrollIntent(callerActivity,
								WorkUtils.getAppCURL(callerActivity), mamURL,
								username);
				// The re-enroll screen becomes the root of a fresh task, and the caller is
				// finished right after, so Back cannot return to enrollment.
				mamAccountReEnrollIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				callerActivity.startActivity(mamAccountReEnrollIntent);
				callerActivity.finish();
			} else {
				// With no account yet, the caller serves as both the host activity and the UI
				// callback. It is not finished here, because the add-account task reports back to
				// it.
				startFTUAddAccountTask(callerActivity, callerActivity,
						WorkUtils.getAppCURL(callerActivity), mamURL, username,
						ServerType.MAM_MDM_TYPE);
			}
		} else {
			// we are done here.
			if (isMamAccountConfigured) {
				// delete existing mam account if the admin changed the enroll model mam to mdm!
				MAMHelper.deleteAnyMAMAccountConfigured(callerActivity);
			}
			// each time at the end of enrollment the ADS refresh alarm is set
			EnrollClient.setADSRefreshAlarm(callerActivity);
			// launch worxhome.
			final Intent webstoreLaunchIntent = LaunchIntentClient.getWebStoreLaunchIntent(callerActivity);
			webstoreLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// The stored policy JSON is cleared before the initial MDM values are written.
			SharedPreferencesUtils.PolicyFile
					.setSharedPreferencePolicyJSON(
							callerActivity.getApplicationContext(), null);
			MDMSharedPrefUtils.setInitialValues(callerActivity);
			m_logger.d("going to launch worxhome, go go go");

			// Only start WorxHome while the app is in the foreground.
			if (Utils.isTellelinAppRunningInForeground(
					callerActivity.getPackageName(), callerActivity)) {
				callerActivity.startActivity(webstoreLaunchIntent);
				m_logger.d("Worxhome launched!!  yes yes yes");
			}
			// The caller is finished even when the app is in the background and Worx Home was not
			// launched.
			callerActivity.finish();
		}
	}

	@Override
	public void onMDMComplete(Context context) {
		// Lets launch IntentService to do this directly
		getUserLdapAttributes(context);

		if (WorkUtils.isForcePushRequiredAppsCapable(context.getApplicationContext())) {
			m_logger.i("Setting status on server that MDM enrollment is complete");
			TellelinHelper.setDeviceStatusOnServer("MDM_ENROLL_DONE");
		}

		// If SafetyNet Attestation is enabled, schedule our attestation job
		if (WorkUtils.isSafetyNetAttestEnabled(context)) {
			m_logger.i("Start SafetyNet job with default schedule");
			SafetyNetAttestJob.scheduleJob(24L);
		}
	}

	@Override
	public void getUserLdapAttributes(Context context) {
		// If the server type is MDM or MAM+MDM and no LDAP attributes are stored yet,
		// start the service to collect user attributes and store them on the content provider
		if (!((WorkUtils.getServerType(context) == ServerType.MDM_TYPE) ||
                  (WorkUtils.getServerType(context) == ServerType.MAM_MDM_TYPE)) || 
		    !(TextUtils.isEmpty(GenericSecretVault.getStringValue(context, "LDAP_ATTRIBUTES")))) {
			m_logger.i("Not starting user attributes service");
			return;
		}
		m_logger.i(("MDM only mode. Starting GetUserAttributesIntentService to collect user attributes and save to Content provider"));
		GetUserAttributesIntentService.enqueueWork(context, new Intent(context, GetUserAttributesIntentService.class));
	}

	void startFTUAddAccountTask(Activity callerActivity,
			final IUIActivityCallback mamEnrollUIActivity, String endpoint,
			String serverUrl, String username, ServerType serverType) {
		startFTUAddAccountTask(callerActivity, mamEnrollUIActivity, endpoint,
				serverUrl, username, serverType, null);
	}

	void startFTUAddAccountTask(Activity callerActivity,
			IUIActivityCallback mamEnrollUIActivity, String endpoint,
			String serverUrl, String username, ServerType serverType,
			final AsyncTaskEventSinks.UIEventSink uiEventSink) {
		// A name of the form "CORP\alice" becomes domain "CORP" and user "alice". Any other form
		// (no backslash, "A\B\C", or "CORP\" whose trailing empty token is dropped) keeps the
		// whole name. "\alice" gives an empty domain.
		String domainUsername = username;
		String domain = null;
		// extract domain and username
		if (username != null && username.contains("\\")) {
			final String[] tokens = username.split("\\\\");
			if (tokens.length == 2) {
				domainUsername = tokens[1]; // username
				domain = tokens[0]; // domain
			}
		}
		// The domain is never null past this point; an empty string means no domain was given.
		if (domain == null) {
			domain = "";
		}

		AccountInputData inputData = new AccountInputData(null, serverUrl,
				null, // password - entered on the UI
				domainUsername, endpoint, domain, null);
		final MamEnroller mamEnroller = new MamEnroller(mamEnrollUIActivity,
				serverType, callerActivity, uiEventSink);
		// The account is added asynchronously, and its results go to the UI callback and the
		// optional event sink.
		mamEnroller.execute(new AddAccountTaskParams(callerActivity, inputData));
	}
	
	/**
	 * update the file connector configuration
	 * @param context
	 * @param autoDiscoveredResult
	 */
    void updateFileConfigPreferences(Context context, AutoDiscoveryResult autoDiscoveredResult) {
		final URL url = autoDiscoveredResult.getUrl();
		final SharedPreferences.Editor fileConfigEditor = context
			.getSharedPreferences("FileConn",
					 Context.MODE_PRIVATE)
			.edit();

		// Host, port, path and useCert are mirrored into the direct-boot store. The
		// disableDiscovery and usePortSSL flags are written only to "FileConn".
		fileConfigEditor.putBoolean("disableDiscovery", true);
		boolean usePortSSL = "https".equals(url.getProtocol());
		fileConfigEditor.putString("ip", url.getHost());

		final SharedPreferences dbStorePrefs = com.pelvaro.work.common.androidkeystore.crypto.Utils.getDirectbootSharedPref();
		com.pelvaro.work.common.androidkeystore.crypto.Utils.putString(dbStorePrefs, "ip", url.getHost(), true);

		if (url.getPort() != -1) {
			fileConfigEditor.putInt("port", url.getPort());
			com.pelvaro.work.common.androidkeystore.crypto.Utils.putInt(dbStorePrefs, "port", url.getPort(), true);
		}
		//port is not present for https, so we explicitly check for https
		//and copy port as 443.
		else if (usePortSSL) {
			fileConfigEditor.putInt("port", 443);
			com.pelvaro.work.common.androidkeystore.crypto.Utils.putInt(dbStorePrefs, "port", 443, true);
		}

		fileConfigEditor.putBoolean("usePortSSL",
				usePortSSL);
		if (url.getPath()  != null && !TextUtils.isEmpty(url.getPath())) {
			fileConfigEditor.putString("path", url.getPath());
			com.pelvaro.work.common.androidkeystore.crypto.Utils.putlargeString(dbStorePrefs, "path", url.getPath());
		}
		fileConfigEditor.putBoolean("useCert", false);
		// apply() writes in the background, and the direct-boot useCert value is written after it.
		fileConfigEditor.apply();
		com.pelvaro.work.common.androidkeystore.crypto.Utils.putBoolean(dbStorePrefs, "useCert", false, true);
	}

	@Override
	public boolean reset(Context context) throws Exception {
		// Reset is delegated to whichever EMM provider type the factory returns for this context.
		return EMMProviderFactory.getEMMType(context).reset(context);
	}
}
