/*
 * Keeps the server certificate chain the user accepted as DER-encoded entries keyed by index, plus
 * a length record, in two stores: the secret vault and the direct-boot shared preferences. Writing
 * always fills both stores. Reading uses the preferences while the device is in direct boot and
 * the vault otherwise. The length record tells both the reader and the remover how many indexed
 * entries to walk.
 */
package com.pelvaro.work.certificatehandling;

import android.content.SharedPreferences;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.monitor.Monitor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class CertificateSecretVaultHelper {

	/** Accepted Certificate Chain RECORD */

	public final static String USER_ACCEPTED_SERVER_CERT_CHAIN_PREFIX_KEY = "userAcceptedServerCertKey";
	public final static String USER_ACCEPTED_SERVER_CERT_CHAIN_LENGTH_KEY = "userAcceptedServerCertChainLengthKey";

	public static void addCertChainToSecretVault(X509Certificate[] certs) {

		// toByteArray gives the minimal big-endian two's-complement form, so a chain of 3 is
		// stored as the single byte 0x03 and 200 as 0x00 0xC8; new BigInteger(bytes) decodes it
		// back.
		BigInteger AcceptedServerCertChainLengthObject = BigInteger
				.valueOf(certs.length);
		GenericSecretVault.setValue(Monitor.getAppContext(),
				USER_ACCEPTED_SERVER_CERT_CHAIN_LENGTH_KEY,
				AcceptedServerCertChainLengthObject.toByteArray());
		SharedPreferences mPrefs = Utils.getDirectbootSharedPref();
		Utils.putLargeByte(mPrefs,
				USER_ACCEPTED_SERVER_CERT_CHAIN_LENGTH_KEY,
				AcceptedServerCertChainLengthObject.toByteArray());
		// If a certificate cannot be encoded, it is skipped in both stores but still counted in
		// the length, which leaves a gap at its index.
		for (int i = 0; i < certs.length; i++) {
			try {
				GenericSecretVault.setValue(Monitor.getAppContext(),
						USER_ACCEPTED_SERVER_CERT_CHAIN_PREFIX_KEY + i,
						certs[i].getEncoded());
				Utils.putLargeByte(mPrefs,
						USER_ACCEPTED_SERVER_CERT_CHAIN_PREFIX_KEY + i,
						certs[i].getEncoded());
			} catch (CertificateEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public static X509Certificate[] getCertChainFromSecretVault() {
		SharedPreferences mPrefs = Utils.getDirectbootSharedPref();

		byte[] AcceptedServerCertChainLengthObject = null;
		// The store is chosen by the direct-boot state at call time; a null length means no chain
		// is recorded there, and the method returns null.
		AcceptedServerCertChainLengthObject = (WorkUtils
				.isDirectBoot(Monitor.getAppContext())) ? Utils
				.getLargeByte(
						mPrefs,
						USER_ACCEPTED_SERVER_CERT_CHAIN_LENGTH_KEY, null)
				: GenericSecretVault.getValue(Monitor.getAppContext(),
						USER_ACCEPTED_SERVER_CERT_CHAIN_LENGTH_KEY);
		if (AcceptedServerCertChainLengthObject != null) {

			BigInteger AcceptedServerCertChainLength = new BigInteger(
					AcceptedServerCertChainLengthObject);

			ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>(
					AcceptedServerCertChainLength.intValue());

			X509Certificate[] certs = null;
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				// The loop runs over the recorded length, not over the entries that are actually
				// present.
				for (int i = 0; i < AcceptedServerCertChainLength.intValue(); i++) {
					byte[] encoded = (WorkUtils
							.isDirectBoot(Monitor.getAppContext())) ? Utils
							.getLargeByte(
									mPrefs,
									USER_ACCEPTED_SERVER_CERT_CHAIN_PREFIX_KEY
											+ i, null)
							: GenericSecretVault.getValue(
									Monitor.getAppContext(),
									USER_ACCEPTED_SERVER_CERT_CHAIN_PREFIX_KEY
											+ i);
					// A missing index, such as one left by a failed encode, is skipped, so the
					// returned array can be shorter than the recorded length.
					if (encoded != null) {
						InputStream inStream = new ByteArrayInputStream(
								encoded);
						certificates
								.add((X509Certificate) cf
												.generateCertificate(inStream));
					}
				}

				certs = certificates
						.toArray(new X509Certificate[certificates.size()]);

			} catch (CertificateException e) {
				// If parsing fails, certs stays null, so the caller gets the same null as when
				// nothing is stored.
				e.printStackTrace();
			}

			return certs;

		} else {
			return null;
		}
	}

	/**
	 * Removes the length key from the direct-boot preferences, then works on the vault. The
	 * per-certificate entries are deleted only after the length key itself was deleted.
	 */
	public static void removeCertChainFromSecretVault() {
		SharedPreferences mPrefs = Utils.getDirectbootSharedPref();
		mPrefs.edit().remove(USER_ACCEPTED_SERVER_CERT_CHAIN_LENGTH_KEY).apply();

		// The length is read before it is deleted so the loop still knows how many indexed entries
		// to remove.
		byte[] AcceptedServerCertChainLengthObject = GenericSecretVault
				.getValue(Monitor.getAppContext(),
						USER_ACCEPTED_SERVER_CERT_CHAIN_LENGTH_KEY);
		if (AcceptedServerCertChainLengthObject != null) {
			// If this delete returns false, the per-certificate vault entries are left in place.
			if (GenericSecretVault.deleteItem(Monitor.getAppContext(),
					USER_ACCEPTED_SERVER_CERT_CHAIN_LENGTH_KEY)) {
				BigInteger AcceptedServerCertChainLength = new BigInteger(
						AcceptedServerCertChainLengthObject);

				for (int i = 0; i < AcceptedServerCertChainLength.intValue(); i++) {
					GenericSecretVault.deleteItem(Monitor.getAppContext(),
							USER_ACCEPTED_SERVER_CERT_CHAIN_PREFIX_KEY + i);
				}
			}
		}
	}

}
