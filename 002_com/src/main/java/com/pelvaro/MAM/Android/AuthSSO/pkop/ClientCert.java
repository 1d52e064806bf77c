package com.pelvaro.MAM.Android.AuthSSO.pkop;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Process-wide singleton that caches one app certificate and one AG certificate. Every method that
 * touches that state is synchronized on the instance, so refresh, revoke and read never
 * interleave.
 */
public class ClientCert {
	private static final String TAG = "MDX-MITM-ClientCert";
	private MDXCertificate mAppCertificate;
	private MDXCertificate mAGCertificate;
	private Context mContext;
	private static ClientCert mClientCert;
	private static boolean testMode = false;
	private static MITMLogger logger = MITMLogger.getLogger();


	private ClientCert(Context context) {
		this.mContext = context;
	}

	synchronized public static ClientCert getInstance(Context context) {
		if (mClientCert == null) {
			// Only the first caller's context is kept. It is reused for every later provider call,
			// whatever context later callers pass.
			mClientCert = new ClientCert(context);
		}
		return mClientCert;
	}

	/**
	 * If a cert is cached and bForceFetch is false, the cached id is revoked and a replacement is
	 * fetched. If bForceFetch is true or nothing is cached, the provider's current cert is fetched
	 * with no revocation.
	 */
	synchronized public MDXCertificate fetchAppCert(boolean bForceFetch) {
		if (bForceFetch == false && mAppCertificate != null) {
			return fetchAppCert(mAppCertificate.getCertificateId());
		} else {
			return fetchAppCert(null);
		}
	}

	synchronized private MDXCertificate fetchAppCert(String certToRevoke) {
		// Refresh the cert
		if (!TextUtils.isEmpty(certToRevoke)) {
			logger.d(TAG, "Revoking App cert");
			// Revoke only when the id matches the cached cert. A different id means the cert was
			// already replaced, so the current one is returned and nothing is revoked twice.
			if (mAppCertificate != null && certToRevoke
					.equals(mAppCertificate.getCertificateId())) {
				// Fetch new cert to replace the revoked one
				logger.d(TAG, "Fetching new App cert");
				// Cleared before fetching, so a failed fetch leaves null cached rather than the
				// cert just revoked.
				mAppCertificate = null;
				MDXCertificate newCert = fetchCert_internal(certToRevoke, false, 0);
				if (newCert != null) {
					mAppCertificate = newCert;
				}
				return newCert;
			} else {
				logger.d(TAG, "Revoking of app cert cancelled. Was trying to revoke an "
						+ "already revoked certificate");
				return mAppCertificate;
			}
		} else {
			logger.d(TAG, "Fetching new App cert");
			mAppCertificate = null;// Should it be set to null?
			MDXCertificate newCert = fetchCert_internal(null, false, 0);
			if (newCert != null) {
				mAppCertificate = newCert;
			}
			return newCert;
		}

	}

	synchronized public MDXCertificate fetchAGCert(boolean bForceFetch) {
		if (bForceFetch == false && mAGCertificate != null) {
			return fetchAGCert(mAGCertificate.getCertificateId());
		} else {
			return fetchAGCert(null);
		}
	}
	


	synchronized public MDXCertificate fetchAGCert(String certToRevoke) {
		// Refresh the cert
		if (!TextUtils.isEmpty(certToRevoke)) {
			logger.d(TAG, "Revoking AG cert");
			if (mAGCertificate != null && certToRevoke
					.equals(mAGCertificate.getCertificateId())) {
				// Fetch new cert to replace the revoked one
				logger.d(TAG, "Fetching new AG cert");
				mAGCertificate = null;
				MDXCertificate newCert = fetchCert_internal(certToRevoke, true, 0);
				if (newCert != null) {
					mAGCertificate = newCert;
					logger.d(TAG, String.format("New cert id = %s", getCertIDToPrint()));
				}
				return newCert;
			} else {
				logger.d(TAG, "Revoking of AG cert cancelled. Was trying to revoke an"
						+ " already revoked certificate");
				return mAGCertificate;
			}
		} else {
			logger.d(TAG, "Fetching new AG cert");
			mAGCertificate = null;
			MDXCertificate newCert = fetchCert_internal(null, true, 0);
			if (newCert != null) {
				mAGCertificate = newCert;
				logger.d(TAG, String.format("New cert id = %s", getCertIDToPrint()));
			}
			return newCert;
		}
	}

	synchronized private MDXCertificate fetchCert_internal
	(String certToRevoke, boolean bAGCert, int nRetries) {
		MDXCertificate newCert = null;
		// Only attempts with nRetries 0 and 1 call the provider. If both attempts yield an expired
		// cert, the third call returns null, and null is the overall result.
		if (nRetries < 2) { //Try fetching max 2 times
			// Refresh the cert
			Bundle b;
			if (!TextUtils.isEmpty(certToRevoke)) {
				b = MDXProvider.revokeCert(mContext, bAGCert, certToRevoke);
				if (b == null) {
					logger.i(TAG, String.format("Revoke failed on cert id = %s, will "
								+ "attempt to get current cert", (certToRevoke != null ? certToRevoke : "null")));
					// If the revoke call returns nothing, fall back to whatever cert the provider
					// currently holds.
					b = MDXProvider.getCert(mContext, bAGCert);
				}
			} else {
				// Getting provider's current cert
				b = MDXProvider.getCert(mContext, bAGCert);
			}
			if (b != null) {
				try {
					newCert = new MDXCertificate(b, mContext);
					// new cert was fetched, need to test it
					if (!newCert.isCertificateChainValid()) {
						// got invalid cert, should try later again
						logger.e(TAG, String.format("Certificate id = %s is not valid",
							getCertIDToPrint()));
						// The invalid cert's own id is passed down, so the next attempt revokes it
						// instead of fetching it again.
						nRetries++;
						newCert = fetchCert_internal(newCert.getCertificateId(),
							bAGCert, nRetries);
					}
				} catch (Exception e) {
					logger.e(TAG, "fetchCert exception caught! ", e);
					// A failure while building the cert retries with the original revoke id, not
					// the new cert's id.
					newCert = fetchCert_internal(certToRevoke, bAGCert, nRetries+1);
				}
			}
		}
		// Applied at every recursion level, so any non-null AG result carries the AG flag.
		if (newCert != null && bAGCert) {
			newCert.setCertTypeAG();
		}
		return newCert;
	}


	synchronized public MDXCertificate getAppCertificate() {
		// In test mode a new disk-backed certificate is returned on every call. It is never
		// cached.
		if (testMode) {
			logger.v(TAG, "debug mode");
			return new MDXCertificate();
		}
		return mAppCertificate;
	}

	synchronized public MDXCertificate getAGCertificate() {
		return mAGCertificate;
	}
	
	private static String getCertID(MDXCertificate cert) {
		String certId = null;
		if (cert != null) {
			certId = cert.getCertificateId();
		}
		
		return certId;
	}

	// Getting cert ID to print from either AG or App cert
	private String getCertIDToPrint() {
		String certIDToPrint = "<blank>";

		// The app cert id is printed only when it equals the AG id, ignoring case. In every other
		// case "<blank>" is logged.
		if (mAGCertificate != null && mAGCertificate.isAGCert()) {
			certIDToPrint = mAGCertificate.getCertificateId();
		} else {
			certIDToPrint = printCertIDForApp();
		}
		return certIDToPrint;
	}

	// If AG cert is not present or App and AG certs don't match then <blank> is returned
	private String printCertIDForApp() {
		//If both App and AG cert are the same, print the underlying AG cert ID
		if (mAGCertificate != null && mAppCertificate != null &&
				mAGCertificate.getCertificateId()
				.equalsIgnoreCase(mAppCertificate.getCertificateId())) {
			// if App cert is same as AG , log the AG cert id
			if (mAGCertificate != null) {
				return mAGCertificate.getCertificateId();
			} else {
				// Since the 2 certIDs are the same, we return <blank> if AG is null
				return "<blank>";
			}
		} else {
			return "<blank>";
		}
	}


	synchronized public boolean clearCert(Context context,
		boolean bAgCert, boolean bCertToRevoke){
		boolean rc = false;
		// On API 14 through 18 only, SslClientCertLookupTableRefl is cleared before the cert is
		// replaced.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ){
			SslClientCertLookupTableRefl.clear();
		}

		MDXCertificate cert = null;
		// rc is set to true only when the certs are different (revoked successfully)
		// It stays false otherwise
		if (bAgCert) {
			cert = getAGCertificate();
		} else {
			cert = getAppCertificate();
		}
		
		
		if (bAgCert) {
			logger.d(TAG, "AG Cert being cleared : " + getCertIDToPrint());
		} else {
			logger.d(TAG, "App Cert being cleared : " + printCertIDForApp());
		}
		// With no cached cert, nothing is fetched and the result stays false.
		if (cert != null) {
			String certToRevoke = null;
			if (bCertToRevoke == true) {
				certToRevoke = getCertID(cert);
			}
			MDXCertificate newCert = null;
			if (bAgCert) {
				newCert = fetchAGCert(certToRevoke);
			} else {
				newCert = fetchAppCert(certToRevoke);
			}
			
			// No revoking of cert intended, change can be considered
			if (TextUtils.isEmpty(certToRevoke)) {
				rc = true;
			} else {
				//Revoking later or meanwhile cert has been updated
				if (newCert != null) {
					//revoked or updated cert
					rc = !certToRevoke.equalsIgnoreCase(newCert.getCertificateId());
				}
			}
			
		}
		return rc;

	}
	
	/**
	 * One-way switch; nothing here turns test mode off.
	 */
	public static void setTestMode() {
		testMode = true;
	}

}
