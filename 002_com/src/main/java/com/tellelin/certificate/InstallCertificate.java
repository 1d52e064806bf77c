/*
 * Installs certificates into the Android credential store through the system KeyChain installer,
 * one queued request at a time, and reports each outcome as an XML_CONFIG response or, for Wi-Fi
 * certificates, by applying the matching Wi-Fi configuration. onCreate queues the launching intent
 * in the static intentCerts list and either starts the install at once or first shows a password
 * warning dialog. installCertProcessus reads the head of the queue, re-encodes PKCS12 content
 * through getStore and p12CertChangePassword, and starts the installer. onActivityResult records
 * the certificate in the inventory, sends the response, drops the head, and after a short delay
 * starts a fresh instance of this activity for the next queued intent. The static lists, certType
 * and alias are shared by every instance, so each instance relies on the previous one having
 * removed the head it handled.
 */
package com.tellelin.certificate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.security.KeyChain;
import android.view.KeyEvent;

import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.R;
import com.tellelin.android.util.Base64;
import com.tellelin.android.util.Utils;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.configuration.ConfigWifi;
import com.tellelin.configuration.ConfigWifiCertForm;
import com.tellelin.monitor.Monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Activité invisible ayant pour but deplacer un certificat vers le store
 * d'android
 * 
 */
public class InstallCertificate extends Activity {

	static Logger logger = Logger.getLogger("InstallCertificate");
	
	/**
	 * Wi-Fi forms waiting for their certificate install to finish; a form's position plus one is
	 * the request code used for its installer launch.
	 */
	public static ArrayList<ConfigWifiCertForm> cwcfs = new ArrayList<ConfigWifiCertForm>();
	/**
	 * Queue of pending install requests shared across instances; index 0 is always the request
	 * being handled.
	 */
	public static ArrayList<Intent> intentCerts = new ArrayList<Intent>();
	public static String CERTIFICATE = "certificate";
	public static String ID_CERTIFICAT = "alias";
	public static String ID_CERTIFICAT_SAVE = "aliasSave";
	public static String TYPE_CERTIFICAT_SAVE = "typeSave";
	public static String UNIQUE_KEY_CERTIFICAT = "pass";
	public static String WIFI_CERTIFICAT = "wifi";
	public static String WIFI_CERTIFICAT_TYPE = "typeCert";
	public static String CERTIFICAT_REFERENCE_RESPONSE = "ref";
	public static String CERTIFICAT_FINGERPRINT = "fingerprint";
	/**
	 * Request code for installs without a Wi-Fi form; Wi-Fi installs use ref instead.
	 */
	private static int REQUEST_CODE_CERTIF_INSTALL = 5000;
	/**
	 * Delay in milliseconds between finishing this activity and releasing the shared lock and
	 * launching the next request.
	 */
	private static int RELEASE_LOCK_TIMEOUT = 1000;

	private Intent intentCredential;
	private final int PROMPT_CERTIF = 2;
	private byte[] cert = null;
	private String signCert = null;
	private Long ref_res_xml = null;
	/**
	 * Set from the queue head by installCertProcessus and read again in onActivityResult, so both
	 * must run on the same instance.
	 */
	private String certId = "";
	private String certIdSave = null;
	private String typeSave = null;
	/**
	 * Starts empty on each new instance and is only set when the password dialog is built.
	 */
	private String certIdCurrent = "";
	private String pass = "";
	private String m_Alias = null;
	/**
	 * Static so getAlias can fall back to it; filled with the first PKCS12 entry name by
	 * getAliasAndPK.
	 */
	private static String alias= "";
	/**
	 * Static so the static getAlias can tell whether the current request is PKCS12.
	 */
	public static String certType = null;
	private final Context m_context = Monitor.getAppContext();
	/**
	 * Request code of the current Wi-Fi install, equal to cwcfs.size() right after its form was
	 * added.
	 */
	private int ref = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The intent is queued only on a fresh creation, so a recreated activity does not add the
		// same request twice.
		if (savedInstanceState == null && getIntent().hasExtra(CERTIFICATE)) {

			intentCerts.add(getIntent());

		}
		if (getIntent().hasExtra(ID_CERTIFICAT_SAVE)) {
			certIdSave = getIntent().getStringExtra(ID_CERTIFICAT_SAVE);
		}

		if (getIntent().hasExtra(TYPE_CERTIFICAT_SAVE)) {
			typeSave = getIntent().getStringExtra(TYPE_CERTIFICAT_SAVE);
		}

		boolean testIdCertificate = false;
		logger.d("onCreate " + intentCerts.size());
		// Because certIdCurrent is still empty on a new instance, this only matches a queued
		// request whose alias extra is an empty string.
		for (Intent intent : intentCerts) {
			logger.d("onCreate ID_CERTIFICAT "
					+ intent.getStringExtra(ID_CERTIFICAT));
			logger.d("onCreate certIdCurrent " + certIdCurrent);
			if (intent.getStringExtra(ID_CERTIFICAT).equals(certIdCurrent)) {

				testIdCertificate = true;

			}
		}

		if (testIdCertificate == false) {

			logger.d("showDialog " + testIdCertificate);
			// A head with a password extra gets the warning dialog first and installs after the
			// positive button; any other head installs at once.
			if (!intentCerts.isEmpty()) {
				if (!intentCerts.get(0).hasExtra(UNIQUE_KEY_CERTIFICAT)) {
					installCertProcessus();
				} else {
					if(!intentCerts.isEmpty()){
					showDialog(PROMPT_CERTIF);
					}
				}
			}

		}
		// Set even when nothing is started here; onActivityResult clears it once the queue is
		// empty.
		KernelService.responseCertifInstall = true;
	}

	/**
	 * Installe les certificats qui se trouve dans le resource. Cette methode
	 * verifier si le certificat ya pas un mot de passe .
	 */
	private synchronized void installCertProcessus() {
		logger.d("installCertProcessus ");

		// Finishing here also ends the back-key path, which calls this method after the queue may
		// have been emptied.
		if (intentCerts == null || intentCerts.isEmpty()) {
			logger.w("Certificate Intent is null or empty. Finishing Activity.");
			finish();
			return;
		}

		intentCredential = KeyChain.createInstallIntent();

		certType = intentCerts.get(0).getStringExtra(WIFI_CERTIFICAT_TYPE);

		pass = intentCerts.get(0).getStringExtra(UNIQUE_KEY_CERTIFICAT);
		certId = intentCerts.get(0).getStringExtra(ID_CERTIFICAT);

		// A password extra marks PKCS12 content that is opened with that password and re-encoded
		// before it is given to the installer as PKCS12; anything else is passed through unchanged
		// as CERT.
		if (intentCerts.get(0).hasExtra(UNIQUE_KEY_CERTIFICAT)) {

			/* Recuperer le certificat en Byte[] */
			cert = intentCerts.get(0).getByteArrayExtra(CERTIFICATE);
			/* Changement du password */
			pass = intentCerts.get(0).getStringExtra(UNIQUE_KEY_CERTIFICAT);
			KeyStore ks = getStore(cert, pass);
			// getStore has already sent a failure response; -1 matches neither request code, so
			// onActivityResult only dequeues this request and moves on.
			if (ks == null) {
				onActivityResult(-1, RESULT_CANCELED, null);
				return;
			}
			cert = p12CertChangePassword(ks);
			intentCredential.putExtra("PKCS12", cert);

		} else {
			cert = intentCerts.get(0).getByteArrayExtra(CERTIFICATE);
			intentCredential.putExtra("CERT", cert);
			signCert = intentCerts.get(0).getStringExtra(
					CERTIFICAT_FINGERPRINT);
			logger.d("cert " + cert.length);
		}
		logger.d("certId " + certId);
		if (intentCerts.get(0).hasExtra(WIFI_CERTIFICAT)) {
			logger.d("wifi certificate");
			// The certificate name given to the installer is the Wi-Fi inventory prefix joined to
			// the certificate id with an underscore.
			intentCredential.putExtra("name", CertificateInventoryEntry.CERT_WIFI + "_" + certId);
			ConfigWifiCertForm cwcf = (ConfigWifiCertForm) intentCerts.get(0)
					.getSerializableExtra(WIFI_CERTIFICAT);
			cwcf.setTypeCert(certType);
			cwcfs.add(cwcf);
			// Example: with two forms already waiting, adding this one makes ref 3, and
			// onActivityResult later reads the form at index 2.
			ref = cwcfs.size();
			startActivityForResult(intentCredential, ref);
		} else {

			logger.d("certificate without payload");
			m_Alias = CertificateInventoryEntry.CERT_INSTALL + "_" + certId;
			intentCredential.putExtra("name", m_Alias);
			// Defaults to 0 when the request carries no response reference.
			ref_res_xml = intentCerts.get(0).getLongExtra(
					CERTIFICAT_REFERENCE_RESPONSE, 0);
			
			startActivityForResult(intentCredential, REQUEST_CODE_CERTIF_INSTALL);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		logger.d("onActivityResult for " + requestCode);
		// Computed before the form is removed below, so the next-intent extras still reflect the
		// form just handled.
		boolean cAandPKCS12 = false;
		if (!cwcfs.isEmpty()) {
			if (cwcfs.size()>=ref && ref>0 && cwcfs.get(ref - 1).isCAandPKCS12()) {

				cAandPKCS12 = true;
				
			}
		}
		// Non-Wi-Fi installs answer on the XML_CONFIG channel with status 0 on success and 1 on
		// failure, using the request's response reference.
		if (requestCode==REQUEST_CODE_CERTIF_INSTALL) {

			if (resultCode == RESULT_OK) {
				logger.d("certificat without pload response ok");
				CertificateInventoryEntry certInvEntry = new CertificateInventoryEntry(CertificateInventoryEntry.CERT_INSTALL, certId,
						signCert);

				// Any earlier inventory record for this id is removed before the new one is added,
				// so the id is not listed twice.
				CertificateInventory.checkCertRemove(InstallCertificate.this,
						certId);
				CertificateInventory.add(InstallCertificate.this,
						certInvEntry);
				if (m_Alias !=null)  { // Donload of a certificate
							String tempCertId = null;
							// Everything up to and including the first underscore is dropped, so
							// an id "A_B_C" is stored as alias key "B_C".
							if (certId.contains("_")){
								tempCertId = certId.substring(certId.indexOf("_") + 1);
							} else {
								tempCertId = certId;
							}								
							CertificateInventory.addAlias(InstallCertificate.this, tempCertId, m_Alias);
				}

				Response.build(KernelService.shtp,
						ServicesEnumeration.XML_CONFIG).withStatus(0)
						.withReference(ref_res_xml).withPostPacket(true)
						.checkCOPEandSend(m_context);

			} else {
				logger.d("certificat without pload response echec");
				Response.build(KernelService.shtp,
						ServicesEnumeration.XML_CONFIG).withStatus(1)
						.withReference(ref_res_xml).withPostPacket(true)
						.checkCOPEandSend(m_context);

			}
		}
		// A Wi-Fi form whose isCAandPKCS12 flag is not set is configured right away; when the flag
		// is set, configuration waits until a second install brings a saved id.
		if (requestCode == ref) {

			if (resultCode == RESULT_OK) {
				logger.d("certificat wifi response ok for " + requestCode);
				CertificateInventoryEntry certInvEntry = new CertificateInventoryEntry(CertificateInventoryEntry.CERT_WIFI, certId,
						signCert);

				CertificateInventory.checkCertRemove(InstallCertificate.this,
						certId);
				CertificateInventory.add(InstallCertificate.this, certInvEntry);
				if ((ref-1) >= 0 && (ref-1) < cwcfs.size()) {
					
					if(cAandPKCS12==false){
						// The id goes into the ninth argument for a PKCS12 certificate and into
						// the last argument otherwise, with an empty string in the other slot.
						if (certType.equals("PKCS12")) {
							ConfigWifi.authentificationEncryption(
									cwcfs.get(ref - 1).getSsid(),
									cwcfs.get(ref - 1).getClesWifi(),
									cwcfs.get(ref - 1).getValeurWifi(), true,
									cwcfs.get(ref - 1).isUpdate(),
									cwcfs.get(ref - 1).isDesactiveWifi(),
									cwcfs.get(ref - 1).getHashXmlWifi(),
									cwcfs.get(ref - 1).getRef(), certId,
									cwcfs.get(ref - 1).getTypeCert(), alias, "");
						} else {
							ConfigWifi.authentificationEncryption(
									cwcfs.get(ref - 1).getSsid(),
									cwcfs.get(ref - 1).getClesWifi(),
									cwcfs.get(ref - 1).getValeurWifi(), true,
									cwcfs.get(ref - 1).isUpdate(),
									cwcfs.get(ref - 1).isDesactiveWifi(),
									cwcfs.get(ref - 1).getHashXmlWifi(),
									cwcfs.get(ref - 1).getRef(), "",
									cwcfs.get(ref - 1).getTypeCert(), alias, certId);
						}
						cwcfs.remove(ref - 1);
					}else{
						// For a paired install the PKCS12 id always goes into the ninth argument
						// and the other id into the last; with no saved id the form is only
						// removed.
						if (certIdSave!=null) {
							if (typeSave.equals("PKCS12")) {
								ConfigWifi.authentificationEncryption(
										cwcfs.get(ref - 1).getSsid(),
										cwcfs.get(ref - 1).getClesWifi(),
										cwcfs.get(ref - 1).getValeurWifi(),
										true, cwcfs.get(ref - 1).isUpdate(),
										cwcfs.get(ref - 1).isDesactiveWifi(),
										cwcfs.get(ref - 1).getHashXmlWifi(),
										cwcfs.get(ref - 1).getRef(),
										certIdSave,
										cwcfs.get(ref - 1).getTypeCert(), alias, certId);
							} else {
								ConfigWifi.authentificationEncryption(
										cwcfs.get(ref - 1).getSsid(),
										cwcfs.get(ref - 1).getClesWifi(),
										cwcfs.get(ref - 1).getValeurWifi(),
										true, cwcfs.get(ref - 1).isUpdate(),
										cwcfs.get(ref - 1).isDesactiveWifi(),
										cwcfs.get(ref - 1).getHashXmlWifi(),
										cwcfs.get(ref - 1).getRef(), certId,
										cwcfs.get(ref - 1).getTypeCert(), alias, certIdSave);
							}
						}
						cwcfs.remove(ref - 1);
					}
				}

			} else {
				logger.d("certificat wifi response failed");

				// A failed Wi-Fi install is reported with status 1 under the form's own reference,
				// not ref_res_xml.
				if ((ref-1) >= 0 && (ref-1) < cwcfs.size()) {
					Response
					.build(KernelService.shtp,
							ServicesEnumeration.XML_CONFIG)
							.withStatus(1)
							.withReference(cwcfs.get(ref - 1).getRef())
							.withPostPacket(true).checkCOPEandSend(m_context);

					cwcfs.remove(ref - 1);
				}

			}
		}

		Intent nextIntent = null;
		if (!intentCerts.isEmpty()) {
			// The head is dropped only now, after all branches above have read data derived from
			// it.
			intentCerts.remove(0);
		}

		logger.d("intentCerts.remove size " + intentCerts.size());
		if (!intentCerts.isEmpty()) {
			nextIntent = new Intent(this, InstallCertificate.class);
			// Passing the current id and type lets the next instance complete the pair in its own
			// onActivityResult.
			if (cAandPKCS12) {

				nextIntent.putExtra(ID_CERTIFICAT_SAVE, certId);
				nextIntent.putExtra(TYPE_CERTIFICAT_SAVE, certType);

			}
		}else {
			KernelService.responseCertifInstall = false;
		}
		finish();

		final Intent finalIntent = nextIntent;
		// The lock release and next launch run after the delay on this activity's looper, even
		// though finish has already been called.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				TellelinHelper
				.returnSharedActivityLock();

				// The queue is checked again when the delay ends, since it may have changed in the
				// meantime.
				if (!intentCerts.isEmpty()) {

					if (finalIntent != null) {
						logger.i("Launching credential installer activity");
						startActivity(finalIntent);

					} else {
						logger.w("The credential installer activity intent is null, not launching it.");
					}
				}

			}
		}, RELEASE_LOCK_TIMEOUT);

	}

	/**
	 * Takes the first entry name of the store as alias and keeps a Base64 SHA-1 digest of that
	 * entry's encoded certificate in signCert; any failure sends a status 1 response.
	 */
	private void getAliasAndPK(KeyStore p12) {
		logger.d("getAliasAndPK");
		try {
			if (p12!=null) {
				if (p12.aliases()!=null) {
					List<String> aliases = Collections.list(p12.aliases());
					if (!aliases.isEmpty()) {
						alias = aliases.get(0);
					}
				}
			
			}
			MessageDigest md5 = java.security.MessageDigest
					.getInstance("SHA-1");
			signCert = Base64.encodeBytes(md5.digest(p12.getCertificate(alias).getEncoded()));
		} catch (Exception e) {
			Response.build(KernelService.shtp,
					ServicesEnumeration.XML_CONFIG).withStatus(1)
					.withReference(ref_res_xml).withPostPacket(true)
					.checkCOPEandSend(m_context);
			logger.e("getAlias", e);
		}
	}

	/**
	 * Finds the Android CA store alias of an installed certificate: for PKCS12 it matches any
	 * certificate of the chain found in the given bytes, otherwise the exact encoded bytes, and
	 * the first matching alias wins.
	 */
	public static String getAlias(byte[] cert) {
		logger.d("getAlias");
		try {			
			boolean returnValue = false;
			KeyStore ks = KeyStore.getInstance("AndroidCAStore");
			ks.load(null, null);
			boolean b = false;
			Certificate[] cs = null;
			Enumeration<String> aliases = ks.aliases();
			
			if("PKCS12".equals(certType)){
				// The PKCS12 bytes are opened with an empty password; when several entries have
				// chains, the last one read is kept.
				KeyStore p12 = KeyStore.getInstance("PKCS12");
				ByteArrayInputStream fis= new ByteArrayInputStream(cert);
				p12.load(fis, "".toCharArray());
				Enumeration<String> aliases2 = p12.aliases();
		        while (aliases2.hasMoreElements())
		        {
		            String alias = aliases2.nextElement();
		            if (p12.getCertificateChain(alias) != null)
		                cs = p12.getCertificateChain(alias);
		        }
				fis.close();
			}
			while (aliases.hasMoreElements()) {
				String strAlias = aliases.nextElement();
				if("PKCS12".equals(certType)){
					for (int i=0; i<cs.length; i++){
						if (Arrays.equals(ks.getCertificate(strAlias).getEncoded(), cs[i].getEncoded())){
							returnValue = true;
							b = returnValue;							
							logger.d("true " + strAlias);
							return strAlias;
						}
						logger.d("false");
					}
				}else{
				// Non-PKCS12 input must equal a CA store entry's DER encoding byte for byte to
				// match.
				returnValue = Arrays.equals(ks.getCertificate(strAlias).getEncoded(), cert);
				}
				b = returnValue;
				logger.d("return value "+b);
				if (b) {
					return strAlias;
				}
				
			}
		} catch (Exception e) {
			
			logger.e("getAlias", e);
		}
		// With no match or after an error, the alias saved by getAliasAndPK is returned, or a
		// fixed default name when none was saved.
		if(alias.equals("")) return "CertifTellelinDefautName";
		return alias;
	}

	/**
	 * Opens raw PKCS12 bytes with the given password; a null password is passed as null, and on
	 * failure a status 1 response is sent and null is returned.
	 */
	private KeyStore getStore(byte[] cert, String key) {
		logger.d("getStore");
		KeyStore store = null;

		try {
			store = KeyStore.getInstance("PKCS12");
			ByteArrayInputStream fis = new ByteArrayInputStream(cert);
			store.load(fis, key == null ? null : key.toCharArray());
			fis.close();
		} catch (Exception e) {
			Response.build(KernelService.shtp,
					ServicesEnumeration.XML_CONFIG).withStatus(1)
					.withReference(ref_res_xml).withPostPacket(true)
					.checkCOPEandSend(m_context);
			logger.e("getStore", e);
			return null;
		}

		return store;
	}

	/**
	 * Writes the opened store back to bytes under a new password after filling alias and signCert;
	 * on failure a status 1 response is sent and null is returned.
	 */
	private byte[] p12CertChangePassword(KeyStore p12) {
		logger.d("p12CertChangePassword");
		byte[] bs = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			/* get Alias and private key */
			getAliasAndPK(p12);
			String mac = "1234";
			// store the key and certificate chain into the output stream
			p12.store(baos, mac.toCharArray());
			// flush, close and return the byte array of the PKCS #12 KeyStore
			baos.flush();
			baos.close();
			bs = (byte[]) baos.toByteArray();

		} catch (Exception e) {
			Response.build(KernelService.shtp,
					ServicesEnumeration.XML_CONFIG).withStatus(1)
					.withReference(ref_res_xml).withPostPacket(true)
					.checkCOPEandSend(m_context);
			logger.e("p12CertChangePassword", e);
		}

		return bs;

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		logger.d("onCreateDialog");
		switch (id) {
		case PROMPT_CERTIF:
			// Recording the head's id here lets onCreate tell whether that request is already
			// being prompted.
			certIdCurrent = intentCerts.get(0).getStringExtra(ID_CERTIFICAT);
			logger.d("Dialog " + certIdCurrent);
			
			CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {

				@Override
				public void onDialogCanceled() {

				}

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button starts the install; canceling the dialog leaves the
					// request queued.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						installCertProcessus();
					}
					
				}
				
			};
			
			Dialog dialog = Utils
					.getCustomAlert(
							this,
							getString(R.string.security),
							getString(R.string.pass_keystore_warning),
							R.string.strOk,
							-1,
							-1,
							R.drawable.list_melveren_authentication,
							dialogListener,
							false);
			return dialog;
		default:
			return null;
		} 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		logger.d("onKeyDown");
		// Back discards every waiting Wi-Fi form and starts installing the queue head again;
		// returning false leaves the key event unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			logger.d("DIALOGUE BACK CERTIFICATE");
			if (!cwcfs.isEmpty()) {
				cwcfs.clear();
			}
			installCertProcessus();
			
		}
		return false;
	}

}
