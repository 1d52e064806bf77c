/*
 * Runs an Android bound service that an external agent app connects to in order to register and to
 * report when configuration is complete. A registration is accepted only when the named package
 * has an expected name and signing certificate and is the actual binder caller; it is then kept in
 * the static reg. Later commands reach the agent by binding to its service with an
 * MDMAgentServiceConnection that wraps the command, and each bind replaces the single shared
 * mConnection. Whenever registration fails, no registration exists or a completion ID does not
 * match, pending entries in KernelService.messagePool are drained and answered as finished.
 */
package com.tellelin.tdi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.pelvaro.work.log.Logger;
import com.garravel.android.aidl.CommandBase;
import com.garravel.android.aidl.CommandRegister;
import com.garravel.android.aidl.IMDMClientService;
import com.garravel.android.aidl.MDMAgentServiceConnection;
import com.garravel.android.aidl.RegisterRequest;
import com.garravel.android.aidl.ServiceResponse;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.Cert;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.configuration.MDMUtils;
import com.tellelin.configuration.TouchDownActivate;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TdiService extends Service {

	static Logger logger = Logger.getLogger("TdiService");
	/**
	 * XML payload sent to the agent one second after it calls requestConfig.
	 */
	public static String cachedXML;
	/**
	 * XML sent to the agent once configComplete receives the last correlation ID.
	 */
	public static String xmlPolices = null;
	public static String xmlSettings = null;
	
	// Agent must be a known TouchDown package carrying its expected signature
	protected boolean validatePackageName(Context context, String srcPkgName) {
		// Rejects a null name before any PackageManager lookup is attempted.
		if (srcPkgName == null) {
			return false;
		}
		return validatePackage(context, srcPkgName);
	}

	// The service is exported: a registration must come from the package it names (or from this app)
	private boolean isCallingPackage(String pkgName) {
		// Inside a binder transaction this is the uid of the remote caller, not of this process.
		int uid = Binder.getCallingUid();
		// Calls made from this app's own uid are accepted without a package check.
		if (uid == Process.myUid()) {
			return true;
		}
		// Several packages can share one uid, so a match on any of them is enough; the array is
		// null for an unknown uid.
		String[] pkgs = getPackageManager().getPackagesForUid(uid);
		if (pkgs != null) {
			for (String p : pkgs) {
				if (p.equals(pkgName)) {
					return true;
				}
			}
		}
		return false;
	}



	@Override
	public IBinder onBind(Intent intent) {
		logger.d("Received Client service BIND request");
		// Every client that binds receives the same stub instance.
		return mBinder;
	}

	protected static final String PACKAGE_NITRODESK_TOUCHDOWN_1x = "com.nitrodesk.nitroid";
	protected static final String PACKAGE_NITRODESK_TOUCHDOWN_2x = "com.nitrodesk.droid20.nitroid";
	
	/**
	 * Compared as text with Signature.toCharsString(), which renders the certificate bytes as
	 * lowercase hex.
	 */
	protected static final String SIGNATURE_NITRODESK_TOUCHDOWN_1x = "308201e53082014ea00302010202044bfb593f300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3130303532353034353934335a170d3131303532353034353934335a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100b9b49b228fe17344704902ac19d927d59b240f5fc0ca4cd94349ef7e0ec2ffff129fd55661905425bbed9f645937ff648a67199fc6997c1fe7cf8d44bdb935bdd220e98ea6f4cecb314775a18aed495d7774bcc373773d83ac77635d301c725f9556d8e057c385d43bcfa2f4ef78e31d7db21dcc6b427a65ef041e1ff4243eb30203010001300d06092a864886f70d0101050500038181002923559617c392b025c6ad0b8c0737899fb2be7b7f9cc196165ec9a6ac1d05881e62b2e92aaa9fdd89fe72877b2028a03b5597132c1d1d72866a739674df1461883b6ff7196915918576d1c7c6b861d79eb5663715bc7c84789b56145b8df3bd124e593ba905dff153b74d98620f23897863f05faf66bb6cc8384cdcee694085";
	protected static final String SIGNATURE_NITRODESK_TOUCHDOWN_2x = "308201e53082014ea00302010202044bfb593f300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3130303532353034353934335a170d3131303532353034353934335a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100b9b49b228fe17344704902ac19d927d59b240f5fc0ca4cd94349ef7e0ec2ffff129fd55661905425bbed9f645937ff648a67199fc6997c1fe7cf8d44bdb935bdd220e98ea6f4cecb314775a18aed495d7774bcc373773d83ac77635d301c725f9556d8e057c385d43bcfa2f4ef78e31d7db21dcc6b427a65ef041e1ff4243eb30203010001300d06092a864886f70d0101050500038181002923559617c392b025c6ad0b8c0737899fb2be7b7f9cc196165ec9a6ac1d05881e62b2e92aaa9fdd89fe72877b2028a03b5597132c1d1d72866a739674df1461883b6ff7196915918576d1c7c6b861d79eb5663715bc7c84789b56145b8df3bd124e593ba905dff153b74d98620f23897863f05faf66bb6cc8384cdcee694085";
	public static boolean validatePackage(Context context, String sourcePkgName) {
		try {
			// Only the first signature is checked; any exception, such as the package not being
			// installed, ends up returning false.
			String actualSignature = context.getPackageManager()
					.getPackageInfo(sourcePkgName,
							PackageManager.GET_SIGNATURES).signatures[0]
					.toCharsString();

			return validatePackage(sourcePkgName, actualSignature);
		} catch (Exception e) {
		}

		return false;
	}
	private static boolean validatePackage(String sourcePkgName,
			String actualSignature) {
		// Passes only for a matching pair: the first package name with the first signature, or the
		// second package name with the second signature. A known name paired with any other
		// signature text fails both tests.
		if (!sourcePkgName.equals(PACKAGE_NITRODESK_TOUCHDOWN_1x)
				|| !actualSignature.equals(SIGNATURE_NITRODESK_TOUCHDOWN_1x)) {
			
			if (!sourcePkgName.equals(PACKAGE_NITRODESK_TOUCHDOWN_2x)
					|| !actualSignature.equals(SIGNATURE_NITRODESK_TOUCHDOWN_2x)) {

				return false;
			}
		}

		return true;
	}
	
	/**
	 * Drops any previous binding, then binds to the agent's service with a new connection object
	 * that wraps the registration command.
	 */
	public static void sendRegistrationCommand(Context context,
			RegisterRequest reg) {
		if (mConnection != null) {
			try {
				// unbindService throws when the connection is no longer bound; that case is
				// ignored so the new bind still happens.
				context.unbindService(mConnection);
			} catch (Exception e) {
			}

		}
		CommandRegister com = new CommandRegister(reg);
		mConnection = new MDMAgentServiceConnection(com);
		// The action comes from reg.clientName, and the explicit component comes from the agent's
		// package and service class.
		Intent intent = new Intent(reg.clientName);
		intent.setClassName(reg.agentPackageName, reg.agentServiceClassName);
		// BIND_AUTO_CREATE starts the agent's service if it is not already running.
		context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	/**
	 * Set only by a successful doRegister; while it is null, sendCommand has no agent to address.
	 */
	static RegisterRequest reg;
	/**
	 * Only one agent binding is held at a time; each send unbinds the previous one.
	 */
	static MDMAgentServiceConnection mConnection = null;

	public static void sendCommand(Context context, String aXml) {
		if (reg == null) {
			// No registration yet
			logger
			.e("MDM Client not yet connected to agent, need a registration to come in");
			
			// Each pass looks only at the head of the pool, and the pass count n is fixed before
			// the loop starts.
			for (int i=0, n=KernelService. messagePool.size(); i<n; i++) {
				
				// Configuration-type entries are answered through KernelService.shtp with an
				// XML_CONFIG Response before they are removed.
				if (KernelService. messagePool.get(0).intValue() == TouchDownActivate.CONFIGURE 
						|| KernelService. messagePool.get(0).intValue() == TouchDownActivate.POLICES
						|| KernelService. messagePool.get(0).intValue() == TouchDownActivate.SETTINGS) {
					
					new Response(KernelService.shtp,
							ServicesEnumeration.XML_CONFIG, 1,
							TouchDownActivate.reference, 
							true);
					
					logger.d("messagePool remove");
					KernelService. messagePool.remove(0);
					
				} else if (KernelService. messagePool.get(0).intValue() == TouchDownActivate.CORP_WIPE) {
				
					// A pending wipe is marked as done, with a warning, so that whoever waits on
					// touchdownWipedone can proceed.
					logger.w("Failed to remove Touchdown data");
					KernelService.touchdownWipedone = true;
					logger.d("messagePool remove");
					KernelService. messagePool.remove(0);
					
				} else if (KernelService. messagePool.get(0).intValue() == TouchDownActivate.GET_SETTINGS) {
					// A pending settings request is answered with an empty string.
					TouchDownActivate. getSettings = "";
					
					logger.d("messagePool remove");
					KernelService. messagePool.remove(0);
				}
				
			}
			
			// aXml is discarded and is not queued for a later send.
			return;
		}

		if (mConnection != null) {
			try {
				context.unbindService(mConnection);
			} catch (Exception e) {
			}

		}
		// Same bind sequence as sendRegistrationCommand, but the connection wraps the XML as a
		// generic command.
		CommandBase com = new CommandBase(aXml);
		mConnection = new MDMAgentServiceConnection(com);
		Intent intent = new Intent(reg.clientName);
		intent.setClassName(reg.agentPackageName, reg.agentServiceClassName);
		context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Binder entry points that the agent calls; they run on binder threads, not the main thread.
	 */
	private final IMDMClientService.Stub mBinder = new IMDMClientService.Stub() {

		@Override
		public ServiceResponse doRegister(RegisterRequest aRegisterRequest)
		throws RemoteException {
			
			logger.d("Received Registration service call from :"+aRegisterRequest.agentPackageName);
			
			// Both checks are required: the first confirms that the named package is genuine, and
			// the second confirms that the caller really is that package.
			if (validatePackageName(getApplicationContext(),aRegisterRequest.agentPackageName)
					&& isCallingPackage(aRegisterRequest.agentPackageName)) {
				final ServiceResponse res = new ServiceResponse(0,"Registration done");

				// Keep the registration request to be used for later commands
				reg = aRegisterRequest;
				logger.d("Signature validated");

				// An isResponse of 0 means no registration has been sent back yet. The stored
				// request is marked and renamed before it is returned to the agent, so this block
				// runs only once for a given request.
				if (reg.isResponse == 0) {
					reg.isResponse = 1;

					reg.clientName = "MDMTDClient";
					
					sendRegistrationCommand(getApplicationContext(), reg);
				}

				// Right after registering, a get-policies request is sent; sendCommand unbinds the
				// connection made just above before binding its own.
				final String res_xml = MDMUtils.getGetPoliciesXML();
				sendCommand(getApplication().getApplicationContext(), res_xml);
				
				return res;
			}else
			{
				logger.e("Signature validation failed");
				
				// Status 1 tells the agent the check failed, and the pool is then drained exactly
				// as in sendCommand.
				final ServiceResponse res = new ServiceResponse(1,"Signature check failed");
				
				for (int i=0, n=KernelService. messagePool.size(); i<n; i++) {
					
					if (KernelService. messagePool.get(0).intValue() == TouchDownActivate.CONFIGURE 
							|| KernelService. messagePool.get(0).intValue() == TouchDownActivate.POLICES
							|| KernelService. messagePool.get(0).intValue() == TouchDownActivate.SETTINGS) {
						
						new Response(KernelService.shtp,
								ServicesEnumeration.XML_CONFIG, 1,
								TouchDownActivate.reference, 
								true);
						
						logger.d("messagePool remove");
						KernelService. messagePool.remove(0);
						
					} else if (KernelService. messagePool.get(0).intValue() == TouchDownActivate.CORP_WIPE) {
					
						logger.w("Failed to remove Touchdown data");
						KernelService.touchdownWipedone = true;
						logger.d("messagePool remove");
						KernelService. messagePool.remove(0);
						
					} else if (KernelService. messagePool.get(0).intValue() == TouchDownActivate.GET_SETTINGS) {
						TouchDownActivate. getSettings = "";
						
						logger.d("messagePool remove");
						KernelService. messagePool.remove(0);
					}
					
				}
				
				return res;
			}
			 
			
		}

		@Override
		public ServiceResponse configComplete(String correlationID)
				throws RemoteException {
			
			// The response is status 0 whether or not the correlation ID matches.
			final ServiceResponse res = new ServiceResponse(0,"Configuration complete request");
			logger.d("Configuration completed :" + correlationID);
			
			// Only a completion for the last sent correlation ID moves on to policies; any other
			// ID drains the pool.
			if (MDMUtils.lastCorrelationID.equals(correlationID)) {

				logger.d("send command xml polices");

				MessageDigest md=null;
				try {
					// The SHA-1 digest serves as the fingerprint stored in the certificate
					// inventory.
					md = MessageDigest.getInstance("SHA-1");
					byte[] certData = null;

					if(CommandBase.certificat != null) {
						
						// The certificate arrives Base64-encoded; when it is absent the
						// fingerprint is taken over an empty array.
						certData = Base64.decode(CommandBase.certificat);
					} else {
						certData = new byte[0];
					}

					// Any inventory entry with the same certId is removed first, so re-sending a
					// certificate does not leave two entries.
					CertificateInventory.checkCertRemove(getApplication().getApplicationContext(), CommandBase.certId);
					// When the password-protected conversion returns bytes, those bytes are
					// fingerprinted; otherwise the raw decoded certificate is.
					byte[] p12 = Cert.getCertSignEncod(certData,
							CommandBase.certPassword);
					
					if(p12!=null){
						CertificateInventory.add(KernelService.getContext(), new CertificateInventoryEntry(CertificateInventoryEntry.CERT_TOUCHDOWN, CommandBase.certId, Base64
								.encodeBytes(md.digest(p12))));
						
					} else {
						
						CertificateInventory.add(getApplication().getApplicationContext(), new CertificateInventoryEntry(CertificateInventoryEntry.CERT_TOUCHDOWN, CommandBase.certId, Base64.encodeBytes(md.digest(certData))));
						
					}
					
					
					
				} catch (NoSuchAlgorithmException e) {
					
					// Failures are only printed, and the policies are still sent below.
					e.printStackTrace();
				} catch (IOException e) {
					
					e.printStackTrace();
				}


				// Sends the policies and then moves the pool from the configure stage to the
				// policies stage.
				sendCommand(getApplication().getApplicationContext(), xmlPolices);
				
				// Removes only the first CONFIGURE entry; the break matters because remove(i)
				// shifts the later indices.
				for (int i=0; i<KernelService. messagePool.size(); i++)
				{
					if (KernelService. messagePool.get(i).intValue() == TouchDownActivate.CONFIGURE)
					{
						logger.d("messagePool remove");
						KernelService. messagePool.remove(i);
						break;
					}
				}
				
				logger.d("messagePool add");
				// POLICES is appended at the end of the pool, not at the position of the removed
				// entry.
				KernelService. messagePool.add(Integer.valueOf(TouchDownActivate.POLICES));
				
			}else
			{
				// A stale or unknown correlation ID gets the same head-of-pool drain used for a
				// failed registration.
				for (int i=0, n=KernelService. messagePool.size(); i<n; i++) {
					
					if (KernelService. messagePool.get(0).intValue() == TouchDownActivate.CONFIGURE 
							|| KernelService. messagePool.get(0).intValue() == TouchDownActivate.POLICES
							|| KernelService. messagePool.get(0).intValue() == TouchDownActivate.SETTINGS) {
						
						new Response(KernelService.shtp,
								ServicesEnumeration.XML_CONFIG, 1,
								TouchDownActivate.reference, 
								true);
						
						logger.d("messagePool remove");
						KernelService. messagePool.remove(0);
						
					} else if (KernelService. messagePool.get(0).intValue() == TouchDownActivate.CORP_WIPE) {
					
						logger.w("Failed to remove Touchdown data");
						KernelService.touchdownWipedone = true;
						logger.d("messagePool remove");
						KernelService. messagePool.remove(0);
						
					} else if (KernelService. messagePool.get(0).intValue() == TouchDownActivate.GET_SETTINGS) {
						TouchDownActivate. getSettings = "";
						
						logger.d("messagePool remove");
						KernelService. messagePool.remove(0);
					}
					
				}
			}

			return res;
		}

		@Override
		public ServiceResponse requestConfig() throws RemoteException {
			final ServiceResponse res = new ServiceResponse(0,"Request Configuration request");
			logger.d("request Config received.");
			// The send runs on its own thread after one second, so the binder call returns to the
			// agent first; an interruption only makes the send happen sooner.
			Thread td = new Thread() {
				public void run() {
					try {
						sleep(1000);
					} catch (final InterruptedException e) {
					}
					sendCommand(getApplicationContext(), cachedXML);
				}
			};
			td.start();
			return res;
		}

		// Very generic call
		@Override
		public ServiceResponse doCommand(String aXml) throws RemoteException {
			
			return null;
		}

	};

}
