/*
 * Manages device VPN profiles through Samsung Knox policies. configure creates or updates a named
 * VpnPolicy profile, first installing any client PKCS#12 and CA certificates and recording them in
 * a certificate inventory under CERT_SAMSUNG_VPN. refreshCertInventory prunes inventory entries
 * that no profile references, and selectiveWipe deletes every profile. configureVpnContainer
 * builds a KNOX_VPN_PARAMETERS JSON string and stores it, the certificate data and a
 * GenericVpnPolicy in static fields. configureVpnPerAppContainer then binds packages through that
 * stored policy, so it must run after configureVpnContainer. SelectiveWipeGenericRunnable walks
 * profiles saved in shared preferences, coordinating through the same static fields.
 */
package com.tellelin.samsungmdm;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.configuration.AdminUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Vpn {
	static Logger logger = Logger.getLogger("samsungmdm.Vpn");

	/**
	 * Name of the preferences file read by SelectiveWipeGenericRunnable, where each key is a
	 * profile name and its value is the VPN app package passed to getGenericVpnPolicy.
	 */
	static String PREFS_VPN_PROFILE = "prefVpnProfile";

	/**
	 * profilesNames holds the profile the wipe runnable is working on. The runnable sets
	 * profilesDeleted to true and only moves on once something else sets it back to false.
	 */
	static String profilesNames = null;
	static boolean profilesDeleted = false;

	/**
	 * These fields are overwritten on every configureVpnContainer call, so they describe only the
	 * most recent container VPN request.
	 */
	static String objectJson = null;
	static String caCertVpnId = null;
	static String caCertVpn = null;
	static String userCertVpn = null;
	static String userCertVpnId = null;
	static String passUserCertVpn = null;
	static boolean isContainerVpn = false;
	static String packageName = null;
	/**
	 * configureVpnContainer and the wipe runnable replace this policy, and
	 * configureVpnPerAppContainer throws while it is null.
	 */
	static GenericVpnPolicy gm = null;
	static Long refVpn = null;
	static ArrayList<String> packageNamesPerVpns = null;
	
	public static void selectiveWipe(Context context)
			throws Exception {
		// remove all vpn configurations

		VpnPolicy vp = EnterpriseDeviceManager.getInstance(context)
				.getVpnPolicy();
		// A null list returns before the inventory clear, so with no profiles the CERT_SAMSUNG_VPN
		// inventory entries are left as they are.
		String[] vpns = vp.getVpnList();
		// empty list returns null
		if (vpns == null)
			return;
		// Profiles are deleted by name, as returned by getVpnList.
		for (String vpn : vpns) {
			logger.d("removing " + vpn + " VPN");
			vp.deleteProfile(vpn);
		}
		// remove all vpn entries in the inventory
		CertificateInventory.clear(context, CertificateInventoryEntry.CERT_SAMSUNG_VPN);
	}

	/**
	 * Any type other than the three listed throws before any device state changes. Otherwise the
	 * steps are: unlock storage, install certificates, then create or update the profile with the
	 * same name.
	 */
	public static void configure(Context context, String name, String type,
			String server, String username, String password,
			boolean enablePPTPEncryption, String psk,
			boolean enableUserCertAuthentication, String userCert,
			String userCertAlias, String pfxPassword, String caCert)
			throws Exception {

		logger.d("configuring " + name + " VPN");

		if (!type.equals("L2TP_IPSEC")
				&& !type.equals("L2TP_IPSEC_PSK")
				&& !type.equals("PPTP"))
			throw new Exception("Unsupported VPN type: " + type);

		VpnPolicy v = EnterpriseDeviceManager.getInstance(context)
				.getVpnPolicy();

		// types without a client certificate do not need unlocking
		// (nothing to install)
		if (!type.equals("PPTP"))
			Security.unlockCredentialStorage(context);

        // These arrays stay null unless L2TP_IPSEC certificate content arrives in this call; the
        // null test on userCertData in the new-profile branch depends on that.
        byte[] userCertData = null;
        byte[] caCertData = null;

		String caCertAlias = null;

		// if we need to import a cert check consistency of request
		if (type.equals("L2TP_IPSEC")) {
			// The user certificate is taken only when authentication is enabled and the Base64
			// text is non-empty. A decode that yields nothing throws before anything is installed.
			if (enableUserCertAuthentication && userCert != null && userCert.length() > 0) {
				if (userCert != null) {
					userCertData = Base64.decode(userCert);
				} else {
					userCertData = new byte[0];
				}
				if (userCertData == null || userCertData.length == 0) {
					logger.e(userCert);
					throw new Exception("Could not set user certificate for "
							+ name + " VPN");
				}
				// Recording the alias under CERT_SAMSUNG_VPN lets refreshCertInventory remove it
				// later once no profile refers to it.
				Security.installPkcs12(context, userCertAlias, userCertData,
						pfxPassword, CertificateInventoryEntry.CERT_SAMSUNG_VPN);
			}
			if (caCert != null && caCert.length() > 0) {
				if (caCert != null) {
                    caCertData = Base64.decode(caCert);
				} else {
                    caCertData = new byte[0];
				}
				// The CA alias is derived from the user alias, so for example "corp" becomes
				// "VPN_ca_corp".
				caCertAlias = "VPN_ca_" + userCertAlias;
				Security.installCA(context, caCertAlias, caCertData, CertificateInventoryEntry.CERT_SAMSUNG_VPN);
			}
		}


		
		
		
		// delete existing VPN with the same name if its type does not match
		String vpnId = v.getId(name);
		
		// A profile with this name but a different type is deleted and recreated. The inventory
		// refresh runs before deleteProfile, and vpnId is nulled so the creation branch below
		// runs.
		if (vpnId != null && !v.getType(name).equals(type)) {
			// unlock the credential storage if necessary to clean up the
			// certificate inventory when deleting this profile
			if (!v.getType(name).equals("PPTP"))
				Security.unlockCredentialStorage(context);
			// remove refs from inventory
			refreshCertInventory(context);
			// remove Samsung profile
			v.deleteProfile(name);
			// force a new profile
			vpnId = null;
		}
		
		
		if (vpnId == null) {
			// vpvId == null -> no Samsung vpn profile with the specified name
			
			if (enableUserCertAuthentication && userCertAlias != null && userCertData == null
					&& caCertAlias == null) {
				// no certificate content, remove it from the
				// certificate inventory
				CertificateInventory
						.remove(context, new CertificateInventoryEntry(
								CertificateInventoryEntry.CERT_SAMSUNG_VPN,
								userCertAlias, null));
				throw new Exception("Could not create " + name
						+ " VPN. Need certificate content.");
			}
			VpnAdminProfile p = new VpnAdminProfile();
			p.profileName = name;
			p.vpnType = type;
			p.serverName = server;
			p.userName = username;
			p.userPassword = password;
			p.enablePPTPEncryption = enablePPTPEncryption;
			p.ipsecPreSharedKey = psk;
			// The user certificate alias is set only when authentication is enabled, and the CA
			// field gets an empty string when no CA was installed.
			if (enableUserCertAuthentication)
			p.ipsecUserCertificate = userCertAlias;
			
			if (caCertAlias != null)
				p.ipsecCaCertificate = caCertAlias;
			else
				p.ipsecCaCertificate = "";
			
			// Certificates installed above stay in storage and in the inventory when creation
			// fails.
			if (!v.createProfile(p)) {
				throw new Exception("Could not create " + name + " VPN");
			}
		
		} else {
			// vpnId != null -> Samsung vpn profile exists
			// configure the existing profile
			
			v.setServerName(name, server);
			// set psk if needed
			if (type.equals("L2TP_IPSEC_PSK")) {
				// The pre-shared key is updated only for L2TP_IPSEC_PSK profiles.
				if (!v.setIPSecPreSharedKey(name, psk))
					throw new Exception("Could not set psk for " + name + " VPN");
			}
			// set certificates if needed
			if (type.equals("L2TP_IPSEC")) {
				// user certificate needed?
				if (enableUserCertAuthentication && userCertAlias != null) {
					// On failure the alias is dropped from the inventory before throwing, so the
					// inventory does not list a certificate this profile cannot use.
					if (!v.setIPSecUserCertificate(name, userCertAlias)) {
						// unable to set user certificate, remove it from the certificate inventory
						CertificateInventory
								.remove(context,
										new CertificateInventoryEntry(
												CertificateInventoryEntry.CERT_SAMSUNG_VPN,
												userCertAlias, null));
						throw new Exception(
								"Could not set user certificate for " + name
										+ " VPN");
					}
				}
				// ca certificate?
				if (caCertAlias != null) {
					if (!v.setIPSecCaCertificate(name, caCertAlias))
						throw new Exception(
								"Could not set CA certificate for " + name
										+ " VPN");
				}
			}

			// set encryption for PPTP if needed
			if (type.equals("PPTP")) {
				// Encryption is applied to PPTP profiles only.
				if ( ! v.setPPTPEncryptionEnabled(name,
						enablePPTPEncryption))
					throw new Exception("Could not set PPTPEncryption for "
							+ name + " VPN");
			}

			// set user name, and password only if one is given
			if (!v.setUserName(name, username))
				throw new Exception("Could not set user for " + name + " VPN");
			// The user name is always written, even when null or empty, but an empty or null
			// password leaves the stored password unchanged.
			if (password != null && password.length() > 0)
				if (!v.setUserPassword(name, password))
					throw new Exception("Could not set password for " + name
							+ " VPN");
		}
	}

	/**
	 * Requires Knox API level 14 or higher, otherwise it throws. It builds the JSON, saves the
	 * certificate and package data in static fields, and selects the GenericVpnPolicy that later
	 * per-app calls use.
	 */
	public static void configureVpnContainer(Context context, String type,
			String user, String enc, String sharePwd, String splitTunnelType,
			String psk, String pfs, String password, String p1Mode,
			String dhGroup, String name, String mobikeEnabled,
			String userAuthEnabled, String displayName, String routeType,
			String ikeVersion, String identityType, String host,
			String compressionEnabled, List<String> routes,
			ArrayList<String> packageNamesPerVpns, String deadPeerDetect, String ikeLifetime, String ipsecLifetime,
			String authenticationType, String vendorParameters, String knoxParameters,
			String sslAlgorithm, String ikeIntegrityAlgorithm,
			String ikeEncryptionAlgorithm, String ipsecIntegrityAlgorithm,
			String ipsecEncryptionAlgorithm, String identity, String profileIkeLifetime,
			String profileIpsecLifetime, String packageNameVpn, String userCertVpn, String passUserCertVpn, String userCertVpnId, 
			String caCertVpn, String caCertVpnId,Long refVpn, boolean isContainerVpn) throws Exception {
		if (Version.getKnoxAPILevel(context) >= 14) {

			EnterpriseKnoxManager emm = EnterpriseKnoxManager.getInstance(context);

			objectJson = jsonVpnCreator(type, user, enc, sharePwd, splitTunnelType, psk, pfs, password, p1Mode, dhGroup, name, mobikeEnabled, userAuthEnabled, displayName,
					routeType, ikeVersion, identityType, host, compressionEnabled, routes, deadPeerDetect, ikeLifetime, ipsecLifetime, authenticationType, vendorParameters,
					knoxParameters, sslAlgorithm, ikeIntegrityAlgorithm, ikeEncryptionAlgorithm, ipsecIntegrityAlgorithm, ipsecEncryptionAlgorithm, identity,
					profileIkeLifetime, profileIpsecLifetime, packageNameVpn);

			// the json holds credentials, so only its size is logged
			logger.d("objectJson length : " + objectJson.length());
			logger.d("packageNameVpn : " + packageNameVpn);
						
			// The parameters shadow the static fields of the same names, so the class prefix is
			// needed to write the statics.
			Vpn.isContainerVpn = isContainerVpn;
			Vpn.packageName = packageNameVpn;
			Vpn.userCertVpn = userCertVpn;
			Vpn.passUserCertVpn = passUserCertVpn;
			Vpn.caCertVpn = caCertVpn;
			Vpn.caCertVpnId = caCertVpnId;
			Vpn.userCertVpnId = userCertVpnId;
			Vpn.packageNamesPerVpns = packageNamesPerVpns;
			// A container VPN uses the policy for the container id; otherwise user id 0 is used.
			if (isContainerVpn) {
				gm = emm.getGenericVpnPolicy(packageNameVpn, Container.getId(context));
			} else {
				gm = emm.getGenericVpnPolicy(packageNameVpn, 0);
			}
			Vpn.refVpn = refVpn;

		}else{
			throw new Exception("Knox API is < at 2.3");
		}
		
		
		
	}

	// escapes a value placed inside a json string literal
	private static String escapeJson(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Only names, hosts, credentials, identity and routes are escaped and quoted. Values such as
	 * userAuthEnabled, routeType, ikeVersion and the algorithm fields are inserted raw, so callers
	 * must pass valid JSON literals. knoxParameters and vendorParameters become the bodies of
	 * their objects.
	 */
	private static String jsonVpnCreator(String type, String user, String enc, String sharePwd, String splitTunnelType, String psk, String pfs, String password, String p1Mode,
			String dhGroup, String name, String mobikeEnabled, String userAuthEnabled, String displayName, String routeType, String ikeVersion, String identityType, String host,
			String compressionEnabled, List<String> routes, String deadPeerDetect, String ikeLifetime, String ipsecLifetime, String authenticationType, String vendorParameters,
			String knoxParameters, String sslAlgorithm, String ikeIntegrityAlgorithm, String ikeEncryptionAlgorithm, String ipsecIntegrityAlgorithm, String ipsecEncryptionAlgorithm,
			String identity, String profileIkeLifetime, String profileIpsecLifetime, String packageNameVpn) {

		// possible values type_vpn

		// ipsec
		// ssl

		String json = "";
		String ipsec = "";
		String ssl = "";
		String forwardRoutes = "";
		String jsonStart = "{\"KNOX_VPN_PARAMETERS\": {";
		int nbrRoute = 0;


		// profile attribute Json
		jsonStart = jsonStart + "\"profile_attribute\": {\"profileName\":\"" + escapeJson(name) + "\",\"host\":\"" + escapeJson(host) + "\",\"isUserAuthEnabled\":" + userAuthEnabled + ","
				+ "\"vpn_type\":\"" + escapeJson(type) + "\""+",\"vpn_route_type\":" + routeType+"},";

		//split string route
		
		
		
		for (String route : routes) {
			nbrRoute++;
			if (forwardRoutes.equals("")) {
				forwardRoutes = "[";
			}
			if (nbrRoute == routes.size()) {
				forwardRoutes = forwardRoutes + "{\"route\":\"" + escapeJson(route) + "\"}";
			} else {
				forwardRoutes = forwardRoutes + "{\"route\":\"" + escapeJson(route) + "\"},";
			}
		}
		
		if (!forwardRoutes.equals(""))
			forwardRoutes = forwardRoutes + "]";

		

		// Only the exact string "ipsec" selects IPsec, and every other type fills the ssl block.
		// In that branch psk must not be null, and an empty psk leaves out the psk key.
		if (type.equals("ipsec")) {
			ipsec = "\"ipsec\": {";
			ipsec = ipsec + "\"basic\":{\"username\":\"" + escapeJson(user) + "\",\"password\":\"" + escapeJson(password) + "\","+"\"authentication_type\":" + authenticationType;
			if (psk.equals("")) {
				ipsec = ipsec + ",\"ikeVersion\":" + ikeVersion + ",\"dhGroup\":" + dhGroup + ",\"p1Mode\":" + p1Mode + ",\"identity_type\":" + identityType + ",\"identity\":\"" + escapeJson(identity) + "\"" + ",\"splitTunnelType\":" + splitTunnelType;
			} else {
				ipsec = ipsec + ",\"psk\":\"" + escapeJson(psk) + "\",\"ikeVersion\":" + ikeVersion + ",\"dhGroup\":" + dhGroup + ",\"p1Mode\":" + p1Mode + ",\"identity_type\":" + identityType + ",\"identity\":\"" + escapeJson(identity) + "\"" + ",\"splitTunnelType\":" + splitTunnelType;
			}
			// forwardRoutes is added only when routes exist, so an empty list never produces an
			// empty or dangling array.
			if (routes.isEmpty()) {
				ipsec = ipsec + "}";
			} else {
				ipsec = ipsec + ",\"forwardRoutes\":" + forwardRoutes + "}";
			}
			ipsec = ipsec + ",\"advanced\": {\"mobikeEnabled\":" + mobikeEnabled + ",\"pfs\":" + pfs + ",\"ike_lifetime\":" + profileIkeLifetime + ",\"ipsec_lifetime\":" + profileIpsecLifetime + ",\"deadPeerDetect\":" + deadPeerDetect + "}";
			// This closes the algorithms object and the ipsec object, and the trailing comma
			// separates the ssl entry that follows.
			ipsec = ipsec + ",\"algorithms\": {\"ipsec_encryption_algorithm\":" + ipsecEncryptionAlgorithm + ",\"ipsec_integrity_algorithm\":" + ipsecIntegrityAlgorithm + ",\"ike_encryption_algorithm\":" + ikeEncryptionAlgorithm + ",\"ike_integrity_algorithm\":" + ikeIntegrityAlgorithm + "}}";
			ipsec = ipsec + ",";
			// The unused block is written as an empty object, so both the ipsec and ssl keys are
			// always present.
			ssl = "\"ssl\": {}";
		} else {
			ipsec = "\"ipsec\": {},";
			// SSL profiles always get authentication_type 0, whatever authenticationType holds.
			ssl = "\"ssl\": {\"basic\":{\"username\":\"" + escapeJson(user) + "\",\"password\":\"" + escapeJson(password) + "\","+"\"authentication_type\":0"+",\"splitTunnelType\":" + splitTunnelType;
			if (routes.isEmpty()) {
				ssl = ssl + "}";
			} else {
				ssl = ssl + ",\"forwardRoutes\":" + forwardRoutes + "}";
			}
			ssl = ssl + ",\"algorithms\": {\"ssl_algorithm\":" + sslAlgorithm + "}}";
		}
		String knox = "\"knox\": {" + knoxParameters + "}";
		String vendor = "\"vendor\": {" + vendorParameters + "}";
		// The final shape is {"KNOX_VPN_PARAMETERS": {profile_attribute, ipsec, ssl, knox,
		// vendor}}.
		json = jsonStart + ipsec + ssl + "," + knox + "," + vendor + "}}";
		return json;
	}

	/**
	 * Uses the policy stored by configureVpnContainer. An empty app list builds a Response with 0
	 * without calling Knox, and a non-zero addPackagesToVpn result builds one with 1.
	 */
	public static void configureVpnPerAppContainer(Context context, String profileName, ArrayList<String> listAppsPerVpn, Long siteNdx) throws Exception {
		if (Version.getKnoxAPILevel(context) >= 14) {
			logger.d("profile vpn for per app " + profileName);
			
			if (gm != null) {
				if (!listAppsPerVpn.isEmpty()) {
					String[] as = listAppsPerVpn.toArray(new String[listAppsPerVpn.size()]);
					for (String string : as) {
						logger.d("apps " + string);
					}
					int result = gm.addPackagesToVpn(as, profileName);
					logger.d("reslut config vpn per app " + result);
					if (result != 0) {
						new Response(KernelService.shtp,ServicesEnumeration.XML_CONFIG, 1, siteNdx, true);
	
					} else {
						new Response(KernelService.shtp,ServicesEnumeration.XML_CONFIG, 0, siteNdx, true);
					}
				} else {
					new Response(KernelService.shtp,ServicesEnumeration.XML_CONFIG, 0, siteNdx, true);
				}
			} else {
				
				throw new Exception("Vpn Container not configured");
			
			}
		}else{
			throw new Exception("Knox API is < at 2.3");
		}

	}

	/**
	 * Collects the user certificate alias of each current profile, then removes every
	 * CERT_SAMSUNG_VPN inventory entry whose name is not among them. It does nothing when
	 * credential storage is unavailable or the AdminUtil check is true.
	 */
	public static void refreshCertInventory(Context context) {
		VpnPolicy vp = EnterpriseDeviceManager.getInstance(context)
				.getVpnPolicy();
		// for fast lookup
		HashMap<String, String> usedCerts = new HashMap<String, String>();
		
		if (!Security.isCredentialStorageAvailable(context)) {
			logger.d("Credential storage not available.");
			return;
		}

		if (AdminUtil.isAndroidEnterpriseKnoxCapable(context)) {
			logger.d("AE + knox enabled. Cannot fetch vpn list");
			return;
		}
		
		String[] vpns = vp.getVpnList();
		if (vpns != null) {
			for (String p : vpns) {
				// Profiles without a user certificate are skipped, so no null key is looked up.
				String u = vp.getIPSecUserCertificate(p);
				if (u != null) {
					// only add if not null
					usedCerts.put(u, u);
				}
			}
		}
		// check all entries in the certificate inventory if they are still
		// referenced otherwise remove them
		for (CertificateInventoryEntry entry : CertificateInventory.readAll(context, CertificateInventoryEntry.CERT_SAMSUNG_VPN)) {
			// do not remove a certificate that is still referenced by a profile
			if (usedCerts.get(entry.getCertName()) == null)
				CertificateInventory.remove(context, entry);
		}
	}

	// for testing only
	public static void test(Context context) {
		try {
			// Builds a PPTP profile named TEST with encryption enabled and no certificates; any
			// failure is only logged.
			Vpn.configure(context, "TEST", "PPTP", "vpn.site.com", "test",
					"pwd", true, null, false, null, null, null, null);
		} catch (Exception e) {
			logger.e("", e);
		}
	}
	
	
	/**
	 * For each saved profile, it points the shared fields at that profile and waits for
	 * profilesDeleted to turn false before removing the saved entry.
	 */
	public static class SelectiveWipeGenericRunnable implements Runnable {

		private Context context;
		

		public SelectiveWipeGenericRunnable(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			try { 

				EnterpriseKnoxManager emm = EnterpriseKnoxManager.getInstance(context);
				// The preferences come from the KernelService context, not from the context passed
				// to the constructor.
				SharedPreferences  pref = KernelService.getContext().getSharedPreferences(PREFS_VPN_PROFILE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				Set<String> set = pref.getAll().keySet();
				logger.d("Selective Wipe nbrs Profiles "+set.size());
				
				for (String profileName : set) {
					profilesNames = profileName;
					// The stored value is the VPN app package, and its policy is fetched for user
					// id 0.
					gm = emm.getGenericVpnPolicy(((String) pref.getAll().get(profileName)), 0);
					profilesDeleted = true;
					logger.d("Profile name "+profilesNames);
					logger.d("App Vpn Package Name "+((String) pref.getAll().get(profileName)));
					
					// wait until the profile has been deleted
					do {
						// The loop polls once a second and has no timeout, so it waits for as long
						// as profilesDeleted stays true.
						Thread.sleep(1000);
					} while (profilesDeleted);
					
					// Committing after each profile removes finished entries even if a later wait
					// is interrupted.
					editor.remove(profileName);
					editor.commit();
					
				}
				
				
				
			} catch (InterruptedException ex) {
				// An interrupt ends the whole walk, and profiles not yet reached stay in the
				// preferences.
				logger.d("thread wifi disabled interrupted");
			}
		}
	}

	
}
