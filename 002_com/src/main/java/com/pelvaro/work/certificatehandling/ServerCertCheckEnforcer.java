/*
 * Decides whether the user may accept a server certificate that failed trust checks, and shows a
 * dialog telling the user that accepting it is not allowed. The decision uses flags read from
 * DiscoveryManager in init. They are read once at construction and read again only on the next
 * query after reset. The alert posts a runnable to the UI thread through ActivitiesManager. The
 * waiting side is released through notifyBackgroundThreadOnCompletion when the user presses OK,
 * cancels the dialog, or no activity is available on the UI thread.
 */
package com.pelvaro.work.certificatehandling;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.http.SslCertificate;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.monitor.Monitor;

public class ServerCertCheckEnforcer
{
	private static final Logger m_logger = Logger.getLogger(ServerCertCheckEnforcer.class); 
	/**
	 * Cleared by reset; while false, the next isUntrustedServerCertAcceptAllowed call reads all
	 * flags again through init.
	 */
	private boolean mbInitialised;
	private boolean mbStrictServerCertCheckEnforced;
	private boolean mbAGStrictServerCertCheckEnforced;
	private boolean mbAutoDiscoverNetworkErrorOccured;
	private boolean mbAutoDiscoverErrorOccured;
	private boolean mbCertPinningEnforced;
	
	public ServerCertCheckEnforcer()
	{
		mbInitialised = false;
		mbStrictServerCertCheckEnforced = false;
		mbAGStrictServerCertCheckEnforced = false;
		mbAutoDiscoverNetworkErrorOccured = false;
		mbAutoDiscoverErrorOccured = false;
		mbCertPinningEnforced = false;
		
		init();
	}
	
	/**
	 * Keeps the old flag values in place; they are replaced only when
	 * isUntrustedServerCertAcceptAllowed next runs init.
	 */
	public void reset()
	{
		mbInitialised = false;
	}
	
	private void init()
	{
		Context appContext = Monitor.getAppContext();
		
		mbInitialised = true;
        mbStrictServerCertCheckEnforced = DiscoveryManager.getCheckServerCert(appContext);
        mbAGStrictServerCertCheckEnforced = DiscoveryManager.getAGCheckServerCert(appContext);
        mbAutoDiscoverNetworkErrorOccured = DiscoveryManager.getAutoDiscoveryNetworkExceptionOccurred(appContext);
        mbAutoDiscoverErrorOccured = DiscoveryManager.getDiscoveryExceptionOccured(appContext);
        mbCertPinningEnforced = DiscoveryManager.getCertificatePinned(appContext);
	}
	
	/**
	 * Checks in order: pinning, then network discovery error, then other discovery error (AG
	 * flag), else the regular strict flag. Example: no pinning, no network error, a discovery
	 * error, and the AG flag false gives true; with the AG flag true it gives false.
	 */
	public boolean isUntrustedServerCertAcceptAllowed() throws DeliveryServicesException
	{
		boolean rc = false;
		
		if (!mbInitialised)
			init();
		
		// Check if the initialisation is done or not.
		if (!mbInitialised)
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAlertingUserAboutCertCheckFailed);
		
		// Never allow accepting an untrusted certificate while certificate pinning is enforced.
		if (mbCertPinningEnforced)
			return rc;
		
		// Never allow accepting an untrusted certificate after an auto discovery network error.
		if (mbAutoDiscoverNetworkErrorOccured)
			return rc;
		
		if (mbAutoDiscoverNetworkErrorOccured || mbAutoDiscoverErrorOccured)
		{
			// A non-network auto discovery error happened, so the AG server check cert flag is used.
			if (!mbAutoDiscoverNetworkErrorOccured && mbAutoDiscoverErrorOccured)
			{
				// Reached only for a non-network discovery error, so the AG flag alone decides the
				// result.
				rc = !mbAGStrictServerCertCheckEnforced;
			}
			return rc;
		}
		else 
		{
			// allow to accept untrusted server certificate only if strict server (regular XML) certificate check flag is not enforced
			// and pinning is not enforced for this certificate.
			rc = !mbStrictServerCertCheckEnforced; 
		}
		
		return rc;
	}
	
	/**
	 * Throws at once if no activity is available when called. Otherwise the dialog is built later
	 * on the UI thread, and the call does not wait for the user.
	 */
	public void alertUserAboutServerCertCheckPolicy(final SslCertificate sslServerCert) throws DeliveryServicesException
	{
		final Activity currentActivity = ActivitiesManager.getInstance().getActivityIfAvailable(); 
		if (currentActivity == null)
		{
			m_logger.e("alertUserAboutServerCertCheckPolicy can't work because m_handler is null.");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAlertingUserAboutCertCheckFailed);
		}
		
		try
		{
			ActivitiesManager.getInstance().getUiCallback().runOnUiThread(new IUIActivityThreadRunnable() {

				@Override
				public void run(IUIActivityCallback uiCallback, final IUIActivityThreadRunnableCallback callback) 
				{
					// Fetched again on the UI thread because the activity seen by the caller may
					// have gone by the time the runnable runs.
					final Activity activity = ActivitiesManager.getInstance().getActivityIfAvailable();
					if (activity != null)
					{
						final Resources resources = activity.getResources();
				        CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {

				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                switch (which) 
				                {
				                    case DialogInterface.BUTTON_POSITIVE:
				                        // OK is one of only two ways the dialog releases the
				                        // waiting background thread; the other is cancelling it.
				                        callback.notifyBackgroundThreadOnCompletion();
				                        break;

				                    // View certificate opens the certificate details but does not
				                    // signal completion, so only OK or cancel ends the wait.
				                    case DialogInterface.BUTTON_NEUTRAL:
				                    	final Activity currentActivity = ActivitiesManager.getInstance().getActivityIfAvailable();
				                    	CertificateUtility.showSecurityInfoAlertDialog(currentActivity, sslServerCert, true);
				                    	break;
				                }
				            }

							@Override
							public void onDialogCanceled() 
							{
								callback.notifyBackgroundThreadOnCompletion();
							}
				        };

				        // OK is wired as the positive button and View certificate as the neutral
				        // one, matching the cases handled in onClick; -1 fills the unused button
				        // slots.
				        Utils.showCustomAlert(activity, resources.getString(R.string.certNotTrustedDialogTitle), resources.getString(R.string.certAcceptNotAllowedDialogMessage), R.string.strOk, R.string.strViewCert, -1, -1, dialogListener, false);
					}
					else
						callback.notifyBackgroundThreadOnCompletion();	
				}});
		}
		catch(DeliveryServicesException ex)
		{
			ex.printStackTrace();
			m_logger.e("alertUserAboutServerCertCheckPolicy failed.");
			// Any failure to post the runnable is reported to the caller with the same status as
			// when no activity is available.
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAlertingUserAboutCertCheckFailed);
		}
	}
	
}
