/*
 * Reads VPN profile parameters from the launching intent, binds to the AnyConnect service and,
 * once it connects, imports the XML profile and, when one is supplied, a Base64 PKCS12 client
 * certificate. If the certificate import returns result ordinal 0, a Base64 SHA-1 fingerprint is
 * stored in the certificate inventory under the certificate id. Outcomes are reported by building
 * an XML_CONFIG Response with code 0 for success or 1 for failure, tagged with the request ref,
 * after which the activity finishes. onDestroy deactivates the service connection that configVpn
 * created.
 */
package com.tellelin.configuration;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.service.IConnectionListener;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.Cert;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;

import java.security.MessageDigest;

/**
 * Binds to the AnyConnect service, imports the VPN profile and the optional client certificate,
 * and sends the result as an XML_CONFIG response.
 */
public class ConfigVpnAnyConnect extends Activity {
	/** use for log. */
	static final Logger logger = Logger.getLogger("ConfigVpnAnyConnect");

	/**
	 * Profile XML handed to ImportProfile once the service connects.
	 */
	private String xmlConfigVpn;
	private String clientCertBase64 = null;
	private String clientCertId = null;
	private String clientCertPwd = null;
	/**
	 * Request reference passed into every Response this activity builds.
	 */
	private Long ref;
	private SHTP shtp;
	private Context ctx;
	private String useCert = null;
	/** Intent extra key for the useCert value. */
	public static final String USE_CERT = "useCert";

	/**
	 * Created in configVpn; onDestroy deactivates it only when it was created, which an early
	 * return in onCreate skips.
	 */
	private ServiceConnectionManager mServiceConnMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VpnProfileParams paramVpn = (VpnProfileParams)getIntent().getParcelableExtra("vpnProfileParams");
		// Without parameters the method returns before binding, so no Response is built and finish
		// is not called.
		if (paramVpn == null) {
			logger.e("null VpnProfileParams passed !!");
			return;
		}
		xmlConfigVpn = paramVpn.getXmlString();	
		ref = paramVpn.getRef();
		// shtp and ctx come from KernelService statics; the Responses and the certificate
		// inventory calls use them.
		shtp = KernelService.shtp;
		ctx = KernelService.getContext();
		this.clientCertBase64 = paramVpn.getClientCertBase64();
		this.clientCertId = paramVpn.getClientCertId();
		this.clientCertPwd = paramVpn.getClientCertPwd();
		this.useCert = getIntent().getStringExtra(USE_CERT);
		
		// Must run last: the service callbacks read the fields assigned above.
		configVpn();
	}

	/**
	 * Releases the binding to the AnyConnect service that configVpn activated.
	 */
	@Override
	protected void onDestroy() {
		if (mServiceConnMgr != null) {
			mServiceConnMgr.Deactivate();
		}
		super.onDestroy();
	}

	/**
	 * Activates the connection to the AnyConnect service. Once connected, registers the connection
	 * listener, imports the profile and the optional PKCS12 client certificate, records the certificate
	 * in the inventory and sends the result response.
	 */
	private void configVpn() {
		ServiceConnectionCB oncb = new ServiceConnectionCB(ctx) {

			@Override
			public void OnServiceConnected(final IVpnService vpnService) {
				// The import work is posted to the UI thread, where finish is also called.
				ConfigVpnAnyConnect.this.runOnUiThread(new Runnable() {
					public void run() {
						try {
							logger.d("OnServiceConnected");
							// If listener registration fails, code 1 is reported and nothing is
							// imported.
							if (!vpnService.RegisterConnectionListener(mConnectionListener)) {
								logger.d("RegisterConnectionListener failed");
								logger.e("Failed to Register with VpnService. Sending a failure response");
								Response response = new Response(shtp, ServicesEnumeration.XML_CONFIG, 1, ref, true);
								finish();
								return;
							}
							String profileToImport = xmlConfigVpn;
							String profileName = "ConfigCitrix";
							boolean success = vpnService.ImportProfile(profileName, profileToImport);
							VpnServiceResult vpnRes = null;
							// The certificate is imported only when the profile import succeeded
							// and the Base64 string is non-empty; otherwise vpnRes stays null.
							if (success && (clientCertBase64 != null) && !clientCertBase64.equals("")) {										
								vpnRes = vpnService.ImportPKCS12WithPassword(Base64.decode(clientCertBase64), clientCertPwd);
								logger.d("VpnServiceResult " + vpnRes.name());
							}

							logger.d("importProfile " + success);

							if(success){
								//Install cert
								if((clientCertBase64 != null) && !clientCertBase64.equals("")){
									logger.i("Configuration has a certificate. Attempting to install it");

									// Only result ordinal 0 counts as an installed certificate;
									// any other result reports code 1 and leaves the inventory
									// unchanged.
									if(vpnRes.ordinal() == 0){
										MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
										// The fingerprint is SHA-1 over the bytes from
										// getCertSignEncod, or over the raw decoded PKCS12 bytes
										// when that returns null, then Base64-encoded.
										byte[] certSignEncod = com.tellelin.certificate.Cert.getCertSignEncod(Base64.decode(clientCertBase64),clientCertPwd);		
										CertificateInventoryEntry cie = null;
										if(certSignEncod != null)
											cie = new CertificateInventoryEntry(CertificateInventoryEntry.CERT_ANYCONNECT,clientCertId,Base64.encodeBytes(sha1Digest.digest(certSignEncod)));
										else
											cie = new CertificateInventoryEntry(CertificateInventoryEntry.CERT_ANYCONNECT,clientCertId,Base64.encodeBytes(sha1Digest.digest(Base64.decode(clientCertBase64))));

										// Runs before add, so any existing inventory entry for
										// this id is checked first.
										CertificateInventory.checkCertRemove(ctx, clientCertId );
										CertificateInventory.add(ctx, cie);
										logger.i("Cert added. Sending successful response");

										Response response = new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, ref, true);

									}

									else{
										Response response = new Response(shtp, ServicesEnumeration.XML_CONFIG, 1, ref, true);
									}
								}
								else{
									logger.i("Certificate not found in config. Nothing more to configure. Sending a success response");
									Response response = new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, ref, true);
								}
							}
							else{
								Response response = new Response(shtp, ServicesEnumeration.XML_CONFIG, 1, ref, true);
							}
							finish();
						}
						catch (Exception e) {
							
							// Any exception in the steps above, such as a RemoteException from the
							// service or a failure in digest lookup or decoding, reports code 1
							// and finishes.
							Response response = new Response(shtp, ServicesEnumeration.XML_CONFIG, 1, ref, true);
							logger.d("Exception " + e);
							finish();
						}
					}

				});
			}
		};
		mServiceConnMgr = new ServiceConnectionManager(oncb);
		// If activation fails the connection callback never runs, so failure has to be reported
		// here.
		if (!mServiceConnMgr.Activate()){

			Response response = new Response(shtp, ServicesEnumeration.XML_CONFIG, 1, ref, true);
			logger.d("ServiceConnMgr.Activate failed. Please make sure that the main AnyConnect APK has been installed.");
			logger.d("Please make sure that the main AnyConnect APK has been installed.");
			finish();
		}
	}

	/**
	 * Only logs the profile names in each connection update; failure is reported only when reading
	 * the names throws RemoteException.
	 */
	private IConnectionListener mConnectionListener = new IConnectionListener.Stub() {

		@Override
		public void ConnectionUpdateCB(final IVpnConnectionList connList)
				throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						for (String vpnProfileName : connList.GetAllNames()){
							logger.d(vpnProfileName);
						}
					} catch (RemoteException e) {
						logger.d("RemoteException " + e);
						Response response = new Response(shtp, ServicesEnumeration.XML_CONFIG, 1, ref, true);
						finish();
					}
				}
			});
		}

	};
}
