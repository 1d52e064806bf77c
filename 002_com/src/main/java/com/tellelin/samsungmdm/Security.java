/*
 * Static helpers over the Knox enterprise device APIs for credential storage, certificates and
 * storage encryption. Both install methods first unlock credential storage, then write the
 * certificate to the keystore under an alias, then record a SHA-1, Base64 hash of it in
 * CertificateInventory. selectiveWipe uses those inventory entries to pick which keystore aliases
 * to delete, then clears the inventory. The encryption helpers take INTERNAL and EXTERNAL as bit
 * flags.
 */
package com.tellelin.samsungmdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.tellelin.Util;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.Cert;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.configuration.AdminFunction;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Security {

	static Logger logger = Logger.getLogger("samsungmdm.Security");

	/**
	 * Performs a selective wipe by clearing all certificates from credential storage.
	 */
	public static void selectiveWipe(Context context) throws Exception {
		CertificateProvisioning cp = EnterpriseDeviceManager.getInstance(context).getCertificateProvisioning();

		// Below SDK 19 the whole credential storage is reset. From 19 on, only certificates
		// matched against the inventory are deleted.
		if (Version.getSdkVersionInt(context) < 19) {
			cp.resetCredentialStorage();
		} else {


			ArrayList<CertificateInventoryEntry> caInstall = CertificateInventory.readAll(context, CertificateInventoryEntry.CERT_INSTALL);
			ArrayList<CertificateInventoryEntry> caWifi = CertificateInventory.readAll(context, CertificateInventoryEntry.CERT_WIFI);
			ArrayList<CertificateInventoryEntry> caVPN = CertificateInventory.readAll(context, CertificateInventoryEntry.CERT_SAMSUNG_VPN);

			// Install and VPN entries are matched against keystore 4 and Wi-Fi entries against
			// keystore 2.
			processDeleteCredential(4, caInstall, cp);
			processDeleteCredential(2, caWifi, cp);
			processDeleteCredential(4, caVPN, cp);

			// Only logs what remains in keystore 4 after deletion.
			List<CertificateInfo> ci3 = cp.getCertificatesFromKeystore(4);
			for (CertificateInfo info3 : ci3) {
				logger.d("credential store by Vpn Apps after delete " + info3.getAlias());
			}
		}

		// Runs in both branches, but only after the keystore work; an exception thrown earlier
		// leaves the inventory as it was.
		CertificateInventory.clear(context, null);
	}

	/**
	 * Compares every certificate in the store with every inventory entry, choosing the matching
	 * rule by the entry's service name. The VPN and Wi-Fi branches delete from fixed keystores 4
	 * and 2, whatever storeName is. Other services match the alias serviceName + "_" + certName,
	 * the same alias pattern the install methods use.
	 */
	private static void processDeleteCredential(int storeName, List<CertificateInventoryEntry> caInstall, CertificateProvisioning cp) throws Exception {
		List<CertificateInfo> ci1 = cp.getCertificatesFromKeystore(storeName);
		for (CertificateInfo info : ci1) {
			logger.d("credential cert store " + storeName + " alias " + info.getAlias());

			for (CertificateInventoryEntry entry : caInstall) {
				if(CertificateInventoryEntry.CERT_SAMSUNG_VPN.equals(entry.getServiceName())) {
					// Example: certName "root" matches the alias "VPN_ca_root" or "root" exactly.
					if (info.getAlias().equals("VPN_ca_" + entry.getCertName())
							|| info.getAlias().equals(entry.getCertName())) {
						logger.d("delete cert CERT_SAMSUNG_VPN");
						cp.deleteCertificateFromKeystore(info, 4);
					}
				} else if(CertificateInventoryEntry.CERT_WIFI.equals(entry.getServiceName())){
					logger.d("delete cert CERT_WIFI " + info.getAlias());
					logger.d("delete cert CERT_WIFI " + entry.getCertNameWifi());
					// Wi-Fi matching is by prefix, so every alias that starts with the entry's
					// Wi-Fi name is deleted.
					if(info.getAlias().startsWith(entry.getCertNameWifi())){
						logger.d("delete cert CERT_WIFI");
						cp.deleteCertificateFromKeystore(info, 2);
					}
				} else {
					if (info.getAlias().equals(entry.getServiceName() + "_" + entry.getCertName())) {
						logger.d("delete cert others");
						cp.deleteCertificateFromKeystore(info, storeName);
					}
				}
			}
		}
	}

	/**
	 * These flags can be combined, so 3 means both internal and external storage.
	 */
	public static final int INTERNAL = 0x1;
	public static final int EXTERNAL = 0x2;

	/**
	 * With both bits set, only the internal state is returned; storage 3 reports internal
	 * encryption. A value with neither bit set returns false.
	 */
	public static boolean isEncrypted(Context context, int storage) {
		DeviceSecurityPolicy dsp = EnterpriseDeviceManager.getInstance(context).getDeviceSecurityPolicy();
		if ((storage & INTERNAL) != 0) {
			return dsp.isInternalStorageEncrypted();
		} else if ((storage & EXTERNAL) != 0) {
			return dsp.isExternalStorageEncrypted();
		}
		return false;
	}

	/**
	 * When enabling, the password quality is raised to at least alphanumeric, and the method
	 * throws before changing any storage policy if the current password does not meet it. The
	 * internal and external flags are handled independently.
	 */
	public static void setEncryption(Context context, int storage, boolean enable) throws Exception {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		DeviceSecurityPolicy dsp = EnterpriseDeviceManager.getInstance(context).getDeviceSecurityPolicy();
		ComponentName cn = new ComponentName(context, AdminFunction.class);

		if (enable) {
			// The quality is only ever raised here; a requirement that is already stricter is left
			// alone.
			if (dpm.getPasswordQuality(null/*any admin component*/) < DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
				dpm.setPasswordQuality(cn, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
			}
			if (!dpm.isActivePasswordSufficient()) {
				throw new Exception("Could not encrypt: password not sufficient");
			}
		}

		if ((storage & INTERNAL) != 0) {
			logger.d("requiring internal encryption " + enable);

			// The requirement is set first, and encryption or decryption is started only when the
			// current state differs from the wanted one.
			dsp.setRequireDeviceEncryption(cn, enable);
			if (enable != dsp.isInternalStorageEncrypted()) {
				logger.d("starting internal " + (enable ? "encryption" : "decryption"));
				dsp.setInternalStorageEncryption(enable);
			} else {
				logger.d("internal storage already " + (enable ? "encrypted" : "decrypted"));
			}
		}
		if ((storage & EXTERNAL) != 0) {
			logger.d("requiring external encryption " + enable);

			dsp.setRequireStorageCardEncryption(cn, enable);
			// External encryption is started only if the state differs and an external SD card is
			// present.
			if ((enable != dsp.isExternalStorageEncrypted()) && Device.hasExternalSdCard(context)) {
				logger.d("starting external " + (enable ? "encryption" : "decryption"));
				dsp.setExternalStorageEncryption(enable);
			} else {
				logger.d("external storage already " + (enable ? "encrypted" : "decrypted"));
			}
		}
	}

	/**
	 * tries to unlock credential storage if it is not already available.
	 *
	 * @throws Exception
	 */
	public static void unlockCredentialStorage(Context context) throws Exception {
		// Status 1 means available, the same test isCredentialStorageAvailable uses. In any other
		// state, it unlocks with the device-derived password and throws if the unlock returns
		// false.
		CertificateProvisioning cp = EnterpriseDeviceManager.getInstance(context).getCertificateProvisioning();
		int status = cp.getCredentialStorageStatus();

		logger.d("Credential Storage status = " + status);
		if (status == 1) {
			return;
		} else {
			if (!cp.unlockCredentialStorage(getCredentialStoragePwd(context))) {
				throw new Exception("Could not unlock credential storage");
			}
		}
	}

	/**
	 * queries if credential storage is available or not.
	 */
	public static boolean isCredentialStorageAvailable(Context context) {
		CertificateProvisioning cp = EnterpriseDeviceManager.getInstance(context).getCertificateProvisioning();
		int status = cp.getCredentialStorageStatus();
		logger.d("Credential Storage status = " + status);

		if (status == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the password from a fixed prefix plus the device's unique ID, so each call on the
	 * same device gives the same value. The SHA-256 digest bytes are turned into a String with the
	 * platform default charset. If hashing fails, the prefixed ID itself is returned.
	 */
	private static String getCredentialStoragePwd(Context context) {
		String uniqueId = "h*$d" + Util.getUniqueId(context);

		String pwd = uniqueId; // use as fall back if anything should go wrong

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte digestedID[] = md.digest(uniqueId.getBytes());
			pwd = new String(digestedID);
		} catch (Exception ignore) {
			logger.e("", ignore);
		}

		return pwd;
	}

	/**
	 * Installs into keystore 5. The alias is serviceName_ident for the Wi-Fi and install services
	 * and plain ident for any other. Example: ident "x_y" under the install service gives alias
	 * "<install>_x_y", and the text after the first underscore, "y", is registered through
	 * addAlias.
	 */
	public static boolean installPkcs12(Context context, String ident, byte[] p12, String pwd, String serviceName) throws Exception {
		CertificateProvisioning cp = EnterpriseDeviceManager.getInstance(context).getCertificateProvisioning();
		unlockCredentialStorage(context);

		// Checked again after unlocking, because the unlock can return without throwing, so a
		// storage that is still unavailable is caught here.
		if (!isCredentialStorageAvailable(context)) {
			throw new Exception("Could not install " + ident + " certificate. Credential storage not available.");
		}

		if (Logger.isDebugEnabled()) {
			logger.d("installing " + ident + " p12, len=" + p12.length + ", pwd len=" + pwd.length());
		}

		String cn = ident;
		if(serviceName.equals(CertificateInventoryEntry.CERT_WIFI) || serviceName.equals(CertificateInventoryEntry.CERT_INSTALL))
			cn = serviceName + "_" + cn;

		boolean result = cp.installCertificateToKeystore("PKCS12", p12, cn, pwd, 5);
		if (!result) {
			logger.e("cert install failed in installCertificateToKeystore()");
			throw new Exception("Could not install " + ident + " certificate");
		}

		CertificateInventory.addAlias(context, ident.contains("_")? ident.substring(ident.indexOf("_")+1): ident, cn);
		addCertToInventory(context, serviceName, ident, p12, pwd);

		logger.i("successfully installed cert");

		return true;
	}

	/**
	 * Uses the same alias rule and keystore 5 as installPkcs12, but with no password and no
	 * addAlias call.
	 */
	public static boolean installCA(Context context, String ident, byte[] ca, String serviceName) throws Exception {
		CertificateProvisioning cp = EnterpriseDeviceManager.getInstance(context).getCertificateProvisioning();

		unlockCredentialStorage(context);

		if (!isCredentialStorageAvailable(context)) {
			// Nothing we can do ...
			throw new Exception("Could not install " + ident + " certificate. Credential storage not available.");
		}

		if (Logger.isDebugEnabled()) {
			logger.d("installing " + ident + " CA, len=" + ca.length);
		}

		String cn = ident;
		if(serviceName.equals(CertificateInventoryEntry.CERT_WIFI) || serviceName.equals(CertificateInventoryEntry.CERT_INSTALL))
			cn = serviceName + "_" + cn;
		boolean result = cp.installCertificateToKeystore("CERT", ca, cn, null, 5);
		if (!result) {
			logger.e("CA install failed in installCertificateToKeystore()");
			throw new Exception("Could not install " + ident + " certificate");
		}

		// The inventory entry is stored under ident, not under the keystore alias cn.
		addCertToInventory(context, serviceName, ident, ca, null);

		logger.i("successfully installed CA");

		return true;
	}

	/**
	 * With a password, the hash is taken over the encoding that Cert.getCertSignEncod returns, and
	 * the method returns false if that is null. Without one, the raw bytes are hashed. It returns
	 * false only in those cases or when SHA-1 is missing.
	 */
	public static boolean addCertToInventory(Context context, String serviceName, String ident, byte [] cert, String passwd){
		String certHash = "";
		try {
			logger.d("serviceName : " + serviceName + " certName : " + ident);
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			if (passwd != null){
				logger.d("pwd != null");
				byte[] encoded = Cert.getCertSignEncod(cert, passwd);
				if (encoded == null) {
					logger.e("error while getCertSignEncod!");
					return false;
				}
				logger.d("signCert " + encoded.length);
				certHash = Base64.encodeBytes(md.digest(encoded));
				CertificateInventory.add(context, new CertificateInventoryEntry(serviceName, ident, certHash));
				return true;
			} else {
				logger.d("pwd == null");
				certHash = Base64.encodeBytes(md.digest(cert));
				CertificateInventory.add(context, new CertificateInventoryEntry(serviceName, ident, certHash));
				return true;
			}
		} catch (NoSuchAlgorithmException e){
			logger.e("", e);
			return false;
		}
	}

	/**
	 * Turns off external encryption, then requires internal encryption, and only logs a failure
	 * from either step.
	 */
	public static void test(Context context) {
		try {
			setEncryption(context, Security.EXTERNAL, false);
			setEncryption(context, Security.INTERNAL, true);
		} catch (Exception e) {
			logger.e("" ,e );
		}
	}

}
