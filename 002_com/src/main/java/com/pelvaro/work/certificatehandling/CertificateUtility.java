package com.pelvaro.work.certificatehandling;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.widget.TextView;

import com.pelvaro.auth.exceptions.ServerCertificateException;
import com.pelvaro.sdk.ssl.CitrixSSLException;
import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.pelvaro.work.customviews.CustomDialog;
import com.tellelin.R;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Static helpers for showing certificate details, classifying SSL exceptions and mapping
 * certificate validity to SslError codes.
 */
public class CertificateUtility {
	
	/**
	 * Set security info in the Custom Dialog.
	 * 
	 * @param customDialog
	 *            CustomDialog: The dialog to set the info for.
	 * @param issuedToCommonName
	 *            String: Common Name for issued to.
	 * @param issuedToOrganization
	 *            String: Organization for issued to.
	 * @param issuedToOrganizationalUnit
	 *            String: Organizational Unit for issued to.
	 * @param issuedByCommonName
	 *            String: Common Name for issued by.
	 * @param issuedByOrganization
	 *            String: Organization for issued by.
	 * @param issuedByOrganizationalUnit
	 *            String: Organizational Unit for issued by.
	 * @param issuedOn
	 *            String: Start of the validity period.
	 * @param expiresOn
	 *            String: End of the validity period.
	 * @param isSecure
	 *            boolean: If the cert is fully or partially secure.
	 */
	public static void setSecurityInfoDialog(CustomDialog customDialog,
			String issuedToCommonName, String issuedToOrganization,
			String issuedToOrganizationalUnit, String issuedByCommonName,
			String issuedByOrganization, String issuedByOrganizationalUnit,
			String issuedOn, String expiresOn, boolean isSecure) {
		
		((TextView) customDialog.findViewById(R.id.issuedTo_commonName))
				.setText(issuedToCommonName);
		((TextView) customDialog.findViewById(R.id.issuedTo_organization))
				.setText(issuedToOrganization);
		((TextView) customDialog
				.findViewById(R.id.issuedTo_organizationalUnit))
				.setText(issuedToOrganizationalUnit);

		((TextView) customDialog.findViewById(R.id.issuedBy_commonName))
				.setText(issuedByCommonName);
		((TextView) customDialog.findViewById(R.id.issuedBy_organization))
				.setText(issuedByOrganization);
		((TextView) customDialog
				.findViewById(R.id.issuedBy_organizationalUnit))
				.setText(issuedByOrganizationalUnit);

		((TextView) customDialog.findViewById(R.id.validity_issuedOn))
				.setText(issuedOn);
		((TextView) customDialog.findViewById(R.id.validity_expiresOn))
				.setText(expiresOn);
	}

	/**
	 * Set the certificate information and show the dialog.
	 * <p>
	 * 
	 * @param context
	 *            Must be an Activity context.
	 * @param cert
	 *            The certificate.
	 * @param isPartiallySecure
	 *            True if can't trust the cert and the connection is only
	 *            partially secure, false if the cert is trusted and the
	 *            connection secure.
	 */
	public static void showSecurityInfoAlertDialog(Context context,
			SslCertificate cert, boolean isPartiallySecure) {
		Resources resources = context.getResources();

		CustomDialog customDialog = new CustomDialog(context,
				resources.getString(R.string.strSecurityCert),
				null,
				resources.getString(R.string.strOk),
				null,
				null,
				isPartiallySecure ? R.drawable.ic_dialog_browser_certificate_partially_secure
						: R.drawable.ic_dialog_browser_certificate_secure,
				CustomDialog.CUSTOM_DIALOG_LAYOUT_OPTION.SECURITY_CERT_INFO_LAYOUT, // Use custom layout
				new CustomDialog.CustomDialogListener() {
					// Both callbacks are empty: this dialog only displays information and reports
					// nothing back.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

					@Override
					public void onDialogCanceled() {
					}
				}, false);

		customDialog.show();

		// The text fields are filled after show(), by looking up views in the dialog's
		// security-info layout.
		CertificateInfo certInfo = new CertificateInfo(cert);

		setSecurityInfoDialog(customDialog, certInfo.issuedToCommonName,
				certInfo.issuedToOrganization,
				certInfo.issuedToOrganizationalUnit,
				certInfo.issuedByCommonName, certInfo.issuedByOrganization,
				certInfo.issuedByOrganizationalUnit, certInfo.issuedOn,
				certInfo.expiresOn, isPartiallySecure);
	}
	
	/**
	 * True for SSL and certificate exceptions, and for two wrapped shapes: an IOException whose
	 * direct cause is a CertificateException, or a ServerCertificateException wrapping such an
	 * IOException. Null gives false. Only immediate causes are inspected, never deeper chains.
	 */
	public static boolean isKnownSSLException(Exception e) {
		if(e == null) {
			return false;
		}
		
		if(e instanceof SSLException || e instanceof SSLProtocolException || e instanceof CitrixSSLException || e instanceof CertificateException) {
			return true;
		}
		
		if(e instanceof IOException) {
			Throwable cause = e.getCause();
			if(cause != null && cause instanceof CertificateException) {
				return true;
			}
		}
		
		if(e instanceof ServerCertificateException) {
			Throwable cause = e.getCause();
			if(cause != null && cause instanceof IOException) {
				cause = cause.getCause();
				if(cause != null && cause instanceof CertificateException) {
					return true;
				}
			}
		}
		
		return false;
 	}
	
	/**
	 * True for user rejection or host-name mismatch, either thrown directly or as the immediate
	 * cause. Also true for a ServerCertificateException wrapping an IOException caused by any
	 * CertificateException. Null gives false.
	 */
	public static boolean isCtxCertificateCheckException(Exception e) {
		
		if(e == null) {
			return false;
		}
		
		if(e instanceof CertificateRejectedByUserException || e.getCause() instanceof CertificateRejectedByUserException
				|| e instanceof CertificateHostNameMismatchException || e.getCause() instanceof CertificateHostNameMismatchException) {
			return true;
		}
		
		if(e instanceof CitrixSSLException) {
			Throwable cause = e.getCause();
			if(cause != null && (cause instanceof CertificateHostNameMismatchException || cause instanceof CertificateRejectedByUserException)) {
				return true;
			}
		}
		
		if(e instanceof ServerCertificateException) {
			Throwable cause = e.getCause();
			if(cause != null && cause instanceof IOException) {
				cause = cause.getCause();
				if(cause != null && cause instanceof CertificateException) {
					return true;
				}
			}
		} else if (e.getCause() != null && e.getCause() instanceof CertificateMismatchException) {
			return true;		
		}
		
		return false;
	}
	
	/**
	 * Validate the certificate chain. Return an error if any of the certs is expired, not
	 * yet valid or can't be encoded. If several certs fail, the error of the last one is returned.
	 * 
	 * @param certs Array of X509 certs.
	 * 
	 * @return 	int: 
	 * 			SslError.SSL_EXPIRED if a cert in the chain is expired.
	 * 			SslError.SSL_NOTYETVALID if a cert in the chain is not yet valid.
	 * 			SslError.SSL_INVALID if a cert in the chain can't be encoded.
	 * 			SslError.SSL_UNTRUSTED - Otherwise.
	 */
	public static int getSSLError(X509Certificate[] certs) {
		// Return SslError.SSL_UNTRUSTED as the baseline
		int err = SslError.SSL_UNTRUSTED;

		// Validate each certificate
		for (X509Certificate cert : certs) {
			// Checked against the current time. An expired certificate that also fails to encode
			// reports SSL_EXPIRED, because checkValidity throws first. An empty array yields
			// SSL_UNTRUSTED.
			try {
				cert.checkValidity();
				cert.getEncoded();
			} catch (CertificateExpiredException e) {
				err = SslError.SSL_EXPIRED;
			} catch (CertificateNotYetValidException e) {
				err = SslError.SSL_NOTYETVALID;
			} catch (CertificateEncodingException e) {
				err = SslError.SSL_INVALID;
			}
		}

		return err;
	}
	
	/**
	 * Remove all user accepted certificates from the in-memory cache and the persistent store.
	 */
	public static void clearCachedCerts() {

		// Clear the cache map from in memory.
		try {
			// The cache is reached through a newly built trust manager. If that construction
			// throws, the in-memory cache is left as is, but the persistent store below is still
			// cleared.
			new AcceptUserSelectedCertsFtuTrustManager()
					.getUserAcceptedCertsCache().clear();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		// clear from the persistent store
		CertificateSecretVaultHelper.removeCertChainFromSecretVault();
	}
	
	/**
	 * Only expired, not-yet-valid and invalid count as invalid. SSL_UNTRUSTED and every other code
	 * return true, which keeps such certificates eligible for user acceptance.
	 */
	public static boolean isValidCertificate(int sslError) {
		if (sslError == SslError.SSL_EXPIRED
				|| sslError == SslError.SSL_NOTYETVALID || sslError == SslError.SSL_INVALID) {
			return false;
		}
		return true;
	}
}
