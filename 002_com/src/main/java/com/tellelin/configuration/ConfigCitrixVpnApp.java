/*
 * Queues VPN profile requests in a static list, binds to the Citrix VPN app's MDM service, and
 * once connected drains that list on a worker thread, answering each add request with a status
 * response. Callers first enqueue with addProfile, then start this activity; onCreate raises the
 * processing flag and binds. Each profile's XML is cut down to its first VpnProfile element,
 * rewrapped in the namespace root and, for certificate authentication, given a client certificate
 * alias before it is added or updated. The activity finishes itself once the queue is drained or
 * the bind fails.
 */
package com.tellelin.configuration;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelvaro.citrixvpn.IVPNService;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigCitrixVpnApp extends Activity {
	
	protected IVPNService mVpnService;
	
	/**
	 * The namespace root that configCitrixVpn wraps around the single trimmed profile element.
	 */
	private final String XML_START = "<VpnProfiles xmlns=\"http://www.pelvaro.com/CitrixVPN/VpnProfile/v1\">\n";
	private final String XML_END = "\n</VpnProfiles>";
	private final String PROFILE_START = "<VpnProfile>";
	private final String PROFILE_END = "</VpnProfile>";

	private final String CERT_START = "\n<ClientCert type=\"alias\">\n<Value>";
	private final String CERT_END = "</Value>\n</ClientCert>";
	
	/**
	 * Closing tags that mark where the client certificate element can be inserted, tried in the
	 * order password, user name, server address.
	 */
	private final String USER_NAME = "</Username>";
	private final String UNIQUE_KEY = "</Password>";
	private final String SERVER_ADDRESS = "</ServerAddress>";
	
	private final String AUTH_METHOD_BOTH = "Both";
	private final String AUTH_METHOD_CERT = "certificate";
	
	public static final int ACTION_ADD = 1;
	public static final int ACTION_REMOVE_ALL = 2;
	
	/**
	 * Status codes compared against the integers returned by the VPN service's add, update and
	 * remove calls.
	 */
	public static final int RETURN_CODE_SUCCESS = 0;
	public static final int RETURN_CODE_MALFORMED = 1;
	public static final int RETURN_CODE_ALREADY_EXIST = 2;
	public static final int RETURN_CODE_NOT_EXIST = 3;
	public static final int RETURN_CODE_INTERNAL_ERROR = 4;
	
	static final Logger logger = Logger.getLogger("ConfigCitrixVpnApp");
	
	/**
	 * Static so that addProfile and clearProfile can fill or empty it before an activity instance
	 * exists; every access except the isEmpty loop checks is synchronized on the list itself.
	 */
	private static final LinkedList<VpnProfileParams> profileList = new LinkedList<VpnProfileParams>();
	
	/**
	 * Raised when processing starts and lowered on bind failure, on disconnect, and when the
	 * worker ends; isProcessing exposes it.
	 */
	private static AtomicBoolean isProcessingAdd = new AtomicBoolean(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.i("onCreate");
		isProcessingAdd.compareAndSet(false, true);
		bindToCitrixVpn();
	}
	
	private void bindToCitrixVpn() {
		logger.i("binding to Citrix Vpn");		
		Intent intent = new Intent();
		intent.setClassName("com.pelvaro.CitrixVPN",
				"com.pelvaro.citrixvpn.mdm.VPNService");
		// When binding fails, each queued request gets a status 1 response carrying its reference,
		// so no sender is left without an answer.
		if (!bindService(intent, mServiceConnection, Activity.BIND_AUTO_CREATE)) {
			logger.e("Binding to com.pelvaro.citrixvpn.mdm.VPNService failed!");
			isProcessingAdd.compareAndSet(true, false);
			
			while(!profileList.isEmpty()) {
				synchronized (profileList) {
					VpnProfileParams params = profileList.poll();
					Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
						.withReference(params.getRef()).
						withStatus(1).withPostPacket(true).send();
				}
			}
			finish();
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			logger.i("service connected");
			mVpnService = IVPNService.Stub.asInterface(service);	
			
			// process the queued profiles off the main thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					isProcessingAdd.compareAndSet(false, true);
					try {
						// A failed add answers with status 1 and moves on to the next entry; a
						// remove-all request sends no response, and on success also clears the
						// VpnUtil records.
						while(!profileList.isEmpty()) {
							VpnProfileParams params = null;
							synchronized (profileList) {
								params = profileList.poll();
							}
							int action = params.getAction();
							if(action == ACTION_ADD) {
								if(!configCitrixVpn(params)) {
									new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, params.getRef(), true);
									continue;
								}
								logger.i("vpn profile<" + params.getProfileName() + "> added successfully");
								VpnUtil.setCitrixVpnConfigured(ConfigCitrixVpnApp.this, true);
								new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, RETURN_CODE_SUCCESS, params.getRef(), true);
							} 
							else if(action == ACTION_REMOVE_ALL) {
								if(removeAllProfiles()) {
									logger.i("all vpn profiles removed successfully");
									VpnUtil.cleanAll(ConfigCitrixVpnApp.this);
								}
							}
							else {
								logger.w("Invalid action code: " + action);
							}
						}
						isProcessingAdd.compareAndSet(true, false);
						// The finally block runs after this whether or not an exception occurred,
						// so the flag is always lowered and the activity always finishes.
						unbindService(mServiceConnection);
					} 
					catch(Exception e) {
						logger.e("got Exception: " + e);
						e.printStackTrace();
					}
					finally {
						isProcessingAdd.compareAndSet(true, false);
						finish();
					}
				}
				
			}).start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			logger.i("service disconnected");
			isProcessingAdd.compareAndSet(true, false);
		}
		
	};
	
	private boolean configCitrixVpn(VpnProfileParams params) {
		try {
			// Returns false, so the caller answers with status 1, when the XML or profile name is
			// missing, no alias is found for certificate authentication, the service is unbound,
			// the service rejects the profile, or a RemoteException occurs.
			if(params.getXmlString() == null || params.getProfileName() == null) {
				logger.e("invalid profile!!");
				return false;
			}
			
			StringBuilder profile = new StringBuilder(params.getXmlString());
			String policyName = params.getPolicyName();
			String profileName = params.getProfileName();
			String authMethod = params.getAuthMethod();
			String certId = params.getClientCertId();
			
			if(policyName == null) {
				policyName = "unKnown";
			}

			// keep only the first <VpnProfile> element
			int startIndex = profile.indexOf(PROFILE_START);
			// Example: "<x><VpnProfile>a</VpnProfile><VpnProfile>b</VpnProfile>" becomes
			// "<VpnProfile>a</VpnProfile>"; a start tag already at index 0 needs no deletion.
			if(startIndex > 0) {
				profile = profile.delete(0, startIndex);
			}
			int endIndex = profile.indexOf(PROFILE_END);
			if(endIndex > -1) {
				profile = profile.delete(endIndex + PROFILE_END.length(), profile.length());
			}
			
			StringBuilder newProfile = profile.insert(0, XML_START);
			newProfile.append(XML_END);
			
			// "Both" must match exactly, while "certificate" matches in any letter case.
			if(authMethod != null
					&& (authMethod.equals(AUTH_METHOD_BOTH) || authMethod.equalsIgnoreCase(AUTH_METHOD_CERT))
					) {
				String alias = getAlias(certId);
				if(alias == null) {
					return false;
				}
				
				// insert the client cert after the password, user name or server address closing tag
				int insertIndex = newProfile.indexOf(UNIQUE_KEY);
				// 11 is the length of "</Password>" and of "</Username>", and 16 the length of
				// "</ServerAddress>", so the certificate lands right after the matched closing
				// tag.
				int tagLength = 11;
				if(insertIndex < 0) {
					insertIndex = newProfile.indexOf(USER_NAME);
					tagLength = 11;
				}
				if(insertIndex < 0) {
					insertIndex = newProfile.indexOf(SERVER_ADDRESS);
					tagLength = 16;
				}
				
				if(insertIndex > -1) {
					newProfile = newProfile.insert(insertIndex + tagLength, CERT_START.concat(alias).concat(CERT_END));
				}
				else {
					// No known tag was found; the profile is still sent, only without the
					// certificate element.
					logger.d("invalid xml CitrixVpn profile!");
				}
			}

			if(mVpnService == null) {
				return false;
			}

			String newProfileStr = newProfile.toString();
			
			// read the old profile name before putPolicyAndProfile overwrites it
			String oldProfileName = VpnUtil.getProfileByPolicy(ConfigCitrixVpnApp.this, policyName);
			int ret = mVpnService.addProfiles(newProfileStr);
			
			// A profile that already exists is updated instead, and only a failed update makes
			// this method return false.
			if(ret == RETURN_CODE_ALREADY_EXIST) {
				logger.d("profile<" + profileName + "> already exist, now update");
				ret = mVpnService.updateProfiles(newProfileStr);
				if(ret != RETURN_CODE_SUCCESS) {
					logger.d("failed updating profile as VpnService returned " + ret);
					return false;
				}
			}
			else if(ret != RETURN_CODE_SUCCESS) {
				logger.d("failed adding profile<" + profileName + "> as VpnService returned " + ret);
				return false;
			}
			
			VpnUtil.putPolicyAndProfile(ConfigCitrixVpnApp.this, policyName, profileName);

			// if the profile name in the policy changed, remove the old profile
			if(oldProfileName == null) {
				logger.d("newly added policy: " + policyName); 
			}
			else if(!oldProfileName.equals(profileName)) {
				logger.d("profile name got changed in the existing policy<" + policyName + ">, now remove old profile name");
				
				// The removal result is only logged; the add still counts as a success.
				ret = mVpnService.removeProfile(oldProfileName);
				logger.d("remove profile name: " + oldProfileName + " returned: " + ret);
			}
				
		}
		catch(RemoteException e) {
			logger.e("RemoteException happened " + e.toString());
			return false;
		}
		return true;
	}
	
	private String getAlias(String certId) {
		if(certId == null) {
			return null;
		}
		// strip the prefix up to the first underscore
		int index = certId.indexOf("_");
		if(index > -1) {
			certId = certId.substring(index+1);
		}
		String alias = CertificateInventory.readAlias(this, certId);
		if(alias.isEmpty()) {
			logger.d("no cached alias for certId: " + certId);
			return null;
		}
		return alias;
	}

	private boolean removeAllProfiles() {
		try {
		    if(mVpnService == null) {
		        return false;
		    }
			int ret = mVpnService.removeAllProfiles();
			logger.d("removeAllProfiles returned: " + ret);
			// Any code other than RETURN_CODE_SUCCESS, or a missing service, counts as failure,
			// and VpnUtil is then left untouched.
			return ret == RETURN_CODE_SUCCESS ? true : false;
		}
		catch(RemoteException e) {
			logger.d("RemoteException happened " + e.toString());		
			return false;
		}
	}
	
	/**
	 * Queued entries are consumed by the worker started in onServiceConnected, or answered with
	 * status 1 if binding fails.
	 */
	public static void addProfile(VpnProfileParams params) {
		synchronized(profileList) {
			profileList.add(params);
		}
	}
	
	public static boolean isProcessing() {
		return isProcessingAdd.get();
	}
	
	/**
	 * Drops queued requests without sending any response for them.
	 */
	public static void clearProfile() {
		synchronized(profileList) {
			profileList.clear();
		}
	}
}
