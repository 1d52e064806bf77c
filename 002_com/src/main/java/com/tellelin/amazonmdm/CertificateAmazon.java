/*
 * Installs CA, user and server certificates, received as Base64 text, through the Amazon policy
 * manager and records each in the certificate inventory. For each selected kind that has data,
 * install decodes it, writes it to a fixed file in the app's data directory, calls
 * SHTP.Sleep(5000), and passes the path to addPolicyCertAmazon. That method sets a
 * POLICY_CERTIFICATE policy, deletes the file and calls addCertToInventory, which stores a SHA-1
 * fingerprint under the read service name. Each kind reuses one file name, so its write and
 * install finish before that file is written again.
 */
package com.tellelin.amazonmdm;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyMetadata;
import com.pelvaro.work.log.Logger;
import com.tellelin.Util;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.Cert;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminFunction;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CertificateAmazon {

	static Logger logger = Logger.getLogger("amazonmdm.Certificate");

	/**
	 * The three flags pick one branch. If no flag is set, or a single flag is set and its data is
	 * null, nothing is installed. An exception from decoding, writing or setting the policy leaves
	 * install at once, so certificates later in the branch are skipped.
	 */
	public static void install(Context context, String userCertName, String caCertName, String servCertName, String userCertData, String caCertData, String servCertData, String userCertPassword, String servCertPassword, String readService, boolean isCa, boolean isCert, boolean isServ) throws Exception
	{
		logger.d("useCa "+isCa+" useCert "+isCert+" useServ "+isServ);

		byte[] byteCert;
		// Only the CA is selected; it goes in with no password, so its inventory fingerprint is
		// taken from the decoded bytes as they are.
		if (isCa == true && isCert == false && isServ == false && caCertData != null)
		{
			logger.d("cert CA");
			byteCert = Base64.decode(caCertData);
			// Environment.getDataDirectory() is /data on Android, so this path is
			// /data/data/<package>/caCert.crt.
			certFileCreate(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(context)+"/caCert.crt", byteCert);
			SHTP.Sleep(5000);
			// The alias joins service, kind and name: readService "vpn" with caCertName "root"
			// gives "vpn_caInstall_root", while the inventory gets the bare name "root".
			addPolicyCertAmazon(context, readService+"_caInstall"+"_"+caCertName, caCertName,  null, 
					Environment.getDataDirectory().getAbsolutePath() +"/data/"+Util.getPackageName(context)+"/caCert.crt", readService, byteCert);
		}
		else if (isCert == true && isCa == false && isServ == false && userCertData != null)
		{
			logger.d("cert User");
			byteCert = Base64.decode(userCertData);
			certFileCreate(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(context)+"/userCert.p12", byteCert);
			SHTP.Sleep(5000);		
			addPolicyCertAmazon(context, readService+"_certInstall"+"_"+userCertName, userCertName,  userCertPassword, 
					Environment.getDataDirectory().getAbsolutePath() +"/data/"+Util.getPackageName(context)+"/userCert.p12", readService, byteCert);
		}
		else if (isCert == true && isCa == true && isServ == false)
		{
			// With both flags, the CA is installed before the user certificate, and each one is
			// skipped on its own if its data is null.
			logger.d("cert User and CA");
			if (caCertData != null)
			{
				byteCert = Base64.decode(caCertData);
				certFileCreate(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(context)+"/caCert.crt", byteCert);
				SHTP.Sleep(5000);
				addPolicyCertAmazon(context, readService+"_caInstall"+"_"+caCertName, caCertName,  null, 
						Environment.getDataDirectory().getAbsolutePath() +"/data/"+Util.getPackageName(context)+"/caCert.crt", readService, byteCert);
			}
			if (userCertData != null)
			{
				byteCert = Base64.decode(userCertData);
				certFileCreate(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(context)+"/userCert.p12", byteCert);
				SHTP.Sleep(5000);		
				addPolicyCertAmazon(context, readService+"_certInstall"+"_"+userCertName, userCertName,  userCertPassword, 
						Environment.getDataDirectory().getAbsolutePath() +"/data/"+Util.getPackageName(context)+"/userCert.p12", readService, byteCert);
			}
		}
		else if (isCert == false && isCa == false && isServ == true && servCertData != null)
		{
			logger.d("cert serv");
			byteCert = Base64.decode(servCertData);
			certFileCreate(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(context)+"/servCert.p12", byteCert);
			SHTP.Sleep(5000);		
			addPolicyCertAmazon(context, readService+"_servInstall"+"_"+servCertName, servCertName,  servCertPassword, 
					Environment.getDataDirectory().getAbsolutePath() +"/data/"+Util.getPackageName(context)+"/servCert.p12", readService, byteCert);
		}
		else if (isCert == false && isCa == true && isServ == true)
		{
			logger.d("cert serv and cert ca");
			if (caCertData != null)
			{
				byteCert = Base64.decode(caCertData);
				certFileCreate(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(context)+"/caCert.crt", byteCert);
				SHTP.Sleep(5000);
				addPolicyCertAmazon(context, readService+"_caInstall"+"_"+caCertName, caCertName,  null, 
						Environment.getDataDirectory().getAbsolutePath() +"/data/"+Util.getPackageName(context)+"/caCert.crt", readService, byteCert);
			}
			if (servCertData != null)
			{
				byteCert = Base64.decode(servCertData);
				certFileCreate(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(context)+"/servCert.p12", byteCert);
				SHTP.Sleep(5000);		
				addPolicyCertAmazon(context, readService+"_servInstall"+"_"+servCertName, servCertName,  servCertPassword, 
						Environment.getDataDirectory().getAbsolutePath() +"/data/"+Util.getPackageName(context)+"/servCert.p12", readService, byteCert);
			}
		}
		else if (isCert == true && isCa == false && isServ == true)
		{
			logger.d("cert serv and cert user");
			if (userCertData != null)
			{
				byteCert = Base64.decode(userCertData);
				certFileCreate(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(context)+"/userCert.p12", byteCert);
				SHTP.Sleep(5000);		
				addPolicyCertAmazon(context, readService+"_certInstall"+"_"+userCertName, userCertName,  userCertPassword, 
						Environment.getDataDirectory().getAbsolutePath() +"/data/"+Util.getPackageName(context)+"/userCert.p12", readService, byteCert);
			}

			if (servCertData != null)
			{
				byteCert = Base64.decode(servCertData);
				certFileCreate(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(context)+"/servCert.p12", byteCert);
				SHTP.Sleep(5000);		
				addPolicyCertAmazon(context, readService+"_servInstall"+"_"+servCertName, servCertName,  servCertPassword, 
						Environment.getDataDirectory().getAbsolutePath() +"/data/"+Util.getPackageName(context)+"/servCert.p12", readService, byteCert);
			}
		}
		else if (isCert == true && isCa == true && isServ == true)
		{
			// With all three flags the order is user, then server, then CA last, unlike the
			// two-kind branches where the CA goes first.
			logger.d("cert serv and cert user and cert serv");
			if (userCertData != null)
			{
				byteCert = Base64.decode(userCertData);
				certFileCreate(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(context)+"/userCert.p12", byteCert);
				SHTP.Sleep(5000);		
				addPolicyCertAmazon(context, readService+"_certInstall"+"_"+userCertName, userCertName,  userCertPassword, 
						Environment.getDataDirectory().getAbsolutePath() +"/data/"+Util.getPackageName(context)+"/userCert.p12", readService, byteCert);
			}

			if (servCertData != null)
			{
				byteCert = Base64.decode(servCertData);
				certFileCreate(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(context)+"/servCert.p12", byteCert);
				SHTP.Sleep(5000);		
				addPolicyCertAmazon(context, readService+"_servInstall"+"_"+servCertName, servCertName,  servCertPassword, 
						Environment.getDataDirectory().getAbsolutePath() +"/data/"+Util.getPackageName(context)+"/servCert.p12", readService, byteCert);
			}

			if (caCertData != null)
			{
				byteCert = Base64.decode(caCertData);
				certFileCreate(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(context)+"/caCert.crt", byteCert);
				SHTP.Sleep(5000);
				addPolicyCertAmazon(context, readService+"_caInstall"+"_"+caCertName, caCertName,  null, 
						Environment.getDataDirectory().getAbsolutePath() +"/data/"+Util.getPackageName(context)+"/caCert.crt", readService, byteCert);
			}
		}
	}

	/**
	 * The file is opened without append, so an earlier file of the same name is truncated and
	 * replaced.
	 */
	private static void certFileCreate(final String pathToFile, byte []data) throws Exception
	{	
		File file = new File(pathToFile);
		// written by this app
		FileOutputStream os = new FileOutputStream(file, false);	
		try {
		// The buffer is sized to the data, so empty data gives a size of zero, which
		// BufferedOutputStream rejects with IllegalArgumentException after the file has already
		// been truncated.
		BufferedOutputStream out = new BufferedOutputStream(os, data.length);
		for(int i=0; i<data.length; i++) {	out.write(data[i]); }
		out.flush();
		out.close();
		} finally {
			// Runs even when a write fails, so the file handle is released before the exception
			// leaves the method.
			os.close();
		}

		// readable by other apps so the policy service can load it
		file.setReadable(true, false);
		
		// Only logs whether the file exists; a missing file does not stop the install.
		logger.d("Cert create ? "+file.exists());
	}


	/**
	 * certName is the alias given to the policy and certId the name stored in the inventory;
	 * signCert is the decoded file content used for the fingerprint.
	 */
	private static void addPolicyCertAmazon(Context context, String certName, String certId, String certPassword, String certUri, String readService, byte[] signCert)
	{
		// Create component name
		logger.d("Cert name "+certName);
		logger.d("Cert url "+certUri);
		logger.d("Cert read service "+readService);
		// The policy is set on behalf of the AdminFunction component, the same one Admin.canDo
		// probes.
		ComponentName me = new ComponentName(context, AdminFunction.class);
		// grab a AmazonPolicyManager instance
		AmazonPolicyManager amapm = AmazonPolicyManager.newInstance(context);

		Bundle certs = new Bundle();
		// The CA branch passes null, so its bundle carries only the alias and path keys.
		if (certPassword != null)
			certs.putString("scepPassword", certPassword);
		certs.putString("cert.alias", certName);
		certs.putString("cert.path", certUri);

		try {
			// If setPolicy throws, the finally block still removes the file, the exception
			// propagates and no inventory entry is added.
			amapm.setPolicy(me, Policy.newPolicy("POLICY_CERTIFICATE").addMetadata(PolicyMetadata.newMetadata().addValue("INSTALL_CERT", certs)));
		} finally {
			// the policy service has loaded the file by now: no copy of the key is left readable
			new File(certUri).delete();
		}

		// Reached only after setPolicy returned, so the inventory lists only certificates the
		// manager accepted without an exception.
		addCertToInventory(context, readService, certId, signCert, certPassword);

		// Debug output only: lists every stored entry of type CERT_AMAZON_VPN, whatever call added
		// it.
		for (CertificateInventoryEntry c : CertificateInventory.readAll(context, CertificateInventoryEntry.CERT_AMAZON_VPN))
		{
			logger.d("signature "+c.getCertSignature());
			logger.d("id "+c.getCertName());
			logger.d("service "+c.getServiceName());
		}

		// Reads the inventory a second time just to log how many entries it holds.
		logger.d("size certificate CERT_AMAZON_VPN "+CertificateInventory.readAll(context, CertificateInventoryEntry.CERT_AMAZON_VPN).size());
	}


	/**
	 * With a password, the bytes are first passed to Cert.getCertSignEncod and its result is
	 * hashed; without one, the bytes are hashed as given. Either way the stored fingerprint is the
	 * Base64 text of a 20-byte SHA-1 digest.
	 */
	private static void addCertToInventory(Context context, String readService, String certName, byte[] signCert, String certPassword)
	{
		logger.d("addCertToInventory");

		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digestKey;

			if (certPassword != null)
			{
				logger.d("pwd != null");
				signCert = Cert.getCertSignEncod(signCert, certPassword);
				// A null result means no entry is written for this certificate, though the policy
				// was already set.
				if (signCert == null)
				{
					logger.e("No signing certificate found in PKCS#12 for " + certName);
					return;
				}

				logger.d("signCert"+signCert.length);
				logger.d("serviceName : "+readService+" certName : "+certName);

				digestKey = md.digest(signCert);

				CertificateInventory.add(context, new CertificateInventoryEntry(readService, certName, Base64.encodeBytes(digestKey)));
			}
			else 
			{
				logger.d("pwd == null");
				// The CA branch comes here, so a CA fingerprint covers the whole decoded file.
				digestKey = md.digest(signCert);

				CertificateInventory.add(context, new CertificateInventoryEntry(readService, certName, Base64.encodeBytes(digestKey)));
			}
		}
		catch (NoSuchAlgorithmException e) 
		{
			// If SHA-1 is unavailable the entry is not added and the failure is only logged;
			// install carries on.
			logger.e("NoSuchAlgorithmException", e);
		}
	}
}
