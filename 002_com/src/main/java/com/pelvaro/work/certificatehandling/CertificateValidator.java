/*
 * Asks the user, through a dialog on the UI thread, whether to trust a server certificate chain,
 * and hands the answer back to the calling thread. The prompt method posts a runnable through
 * ActivitiesManager's UI callback. The runnable picks a message from the SSL error and shows an
 * alert with accept, view-certificate and reject buttons. The listener records the choice in
 * m_bAccept and then notifies the waiting background thread. The method returns whatever m_bAccept
 * holds once runOnUiThread returns.
 */
package com.pelvaro.work.certificatehandling;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.net.http.SslError;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

/**
 * Implementation of ValidateCertificateCallback for certificate chain
 * validation.
 * 
 *
 */
public class CertificateValidator implements ValidateCertificateCallback {

	private static final Logger m_logger = Logger
			.getLogger(CertificateValidator.class);

	/**
	 * Key for the X509Certificate
	 */
	public static String X509CERTIFICATE_KEY = "X509Certificate";

	/**
	 * Key for the result receiver
	 */
	public static String RESULT_RECEIVER_KEY = "resutlReceiver";

	/**
	 * Shared between the UI-thread listener and the calling thread. It holds the most recent
	 * answer.
	 */
	private boolean m_bAccept = false;

	/**
	 * Validate the certificate chain by prompting the user for acceptance
	 */
	@Override
	public boolean promptUserForCertificateChainTrust(
			final SslCertificate sslServerCert, final int sslError)
			throws DeliveryServicesException {
		// Reset before each prompt so an answer from an earlier prompt is never returned.
		m_bAccept = false;

		// Without a current activity no dialog can be shown, so the method fails before posting
		// anything.
		if (ActivitiesManager.getInstance().getActivityIfAvailable() == null) {
			m_logger.e("promptUserForCertificateChainTrust can't work because m_handler is null.");
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorUserPromptForCertSelectionFailed);
		} else {
			try {
				ActivitiesManager.getInstance()
						.getUiCallback()
						.runOnUiThread(new IUIActivityThreadRunnable() {

							@Override
							public void run(
									IUIActivityCallback uiActivityCallback,
									final IUIActivityThreadRunnableCallback callback) {
								// The activity is looked up again on the UI thread, since it may
								// no longer be available by the time the runnable runs.
								final Activity activity = ActivitiesManager
										.getInstance()
										.getActivityIfAvailable();
								CustomDialog.CustomDialogListener listener = null;
								String dialogMessage = null;
								// Stays -1 for expired, not-yet-valid and encoding errors, so only
								// those cases pass -1 instead of the accept-button label.
								int baseSSLValidErrorID = -1;

								if (activity != null) {
									Resources resources = activity.getResources();

									// isValidCertificate is true for any error other than the
									// three validity errors. For example, SSL_UNTRUSTED gets the
									// generic untrusted message and the accept label.
									if (CertificateUtility
											.isValidCertificate(sslError)) {
										dialogMessage = resources
												.getString(R.string.certNotTrustedDialogMessage);
										baseSSLValidErrorID = R.string.certNotTrustedPositiveButton;
									} else {
										// The three validity errors each get their own message
										// through getCertErrorDialogMessageID.
										int errorID = getCertErrorDialogMessageID(
												sslError,
												R.string.certNotTrustedDialogMessage);
										dialogMessage = resources
												.getString(errorID);
									}
									listener = new CustomDialog.CustomDialogListener() {
										@Override
										public void onDialogCanceled() {
											// Cancelling the dialog counts as a rejection.
											m_bAccept = false;
											callback.notifyBackgroundThreadOnCompletion();
										}

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												m_bAccept = true;
												callback.notifyBackgroundThreadOnCompletion();
												break;
											case DialogInterface.BUTTON_NEGATIVE:
												m_bAccept = false;
												callback.notifyBackgroundThreadOnCompletion();
												break;
											// Shows the certificate details marked as partially
											// secure. This button does not notify the background
											// thread, so the trust prompt is still waiting for an
											// answer.
											case DialogInterface.BUTTON_NEUTRAL: {
												CertificateUtility
														.showSecurityInfoAlertDialog(
																activity,
																sslServerCert,
																true);
                                                break;
                                            }
                                            default:
                                                break;
										    }
									    }
									};
		Utils.showCustomAlert(activity, resources
												.getString(R.string.certNotTrustedDialogTitle),
										dialogMessage, baseSSLValidErrorID,
												R.string.strViewCert, R.string.certNotTrustedNegativeButton,
										-1, listener, true);
								} else {
									// No activity is left on the UI thread, so the waiting thread
									// is released at once and m_bAccept keeps the false set at the
									// start.
									callback.notifyBackgroundThreadOnCompletion(
											);
								}
							}
						});

			} catch (DeliveryServicesException e) {
				e.printStackTrace();
				m_logger.e("promptUserForCertificateChainTrust failed.");
				// A failure to post the runnable is logged and rethrown with the same status as
				// the no-activity case.
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorUserPromptForCertSelectionFailed);
			}
		}
		return m_bAccept;
	}

	/**
	 * Maps an SSL error code to a message resource; for example, SSL_EXPIRED gives
	 * certExpiredDialogMessage. Any other code returns baseMessageID unchanged.
	 */
	private int getCertErrorDialogMessageID(int sslError, int baseMessageID) {

		if (sslError == SslError.SSL_EXPIRED) {
			return R.string.certExpiredDialogMessage;
		} else if (sslError == SslError.SSL_NOTYETVALID) {
			return R.string.certNoyYetValidDialogMessage;
		} else if (sslError == SslError.SSL_INVALID) {
			return R.string.certEncodingErrorDialogMessage;
		}

		return baseMessageID;
	}
}
