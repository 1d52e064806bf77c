package com.tellelin.certificate;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsFtuTrustManager;
import com.pelvaro.work.certificatehandling.pinning.PinnedCertificateCheckTrustManager;
import com.pelvaro.work.common.ClientCertificate;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.DeviceEntropy;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.securityutils.SecretKeySecurity;
import com.melveren.npcommon.strongid.StrongIdGenerator;
import com.tellelin.Util;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.monitor.Monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class Cert {
    public static Context context;
    private static Logger logger = new Logger("Cert");

    private static X509Certificate[] clientCert = null;
    private static X509Certificate oldClientCert = null;

    private static PrivateKey key = null;
    static PrivateKey candidateKey = null;
    private static PrivateKey oldKey = null;
    
    public static PrivateKey getClientCertPrivateKey() { 
    	return key;
    }
    
    public static X509Certificate getClientCert() { 
    	if (clientCert != null) { 
    		return clientCert[0];
    	}
    	
    	return null;
    }
    
    public static PrivateKey getOldPrivateKey() { 
    	return oldKey;
    }
    public static X509Certificate getOldClientCert() { 
    	return oldClientCert;
    }
    private static KeyManager[] km = null;
    
    private static X509TrustManager[] tm = null;
    
    private static SecureRandom sr = null;
    
    private static final String CLIENT_ALIAS = "ew";
    private static final String AG_CLIENT_ALIAS = "ag";
    private static String PDA_STORE = null;
    private static String ZSA_STORE = null;
    private static String SP_STORE = null;
    private static String AG_STORE = null;
    
    private static MessageDigest digest = null;
    
    private static String imei = null;
    
    private static String serverName = null;
    
    public static boolean externalCA = false;
    
    private static X509KeyManager[] agkm = null;
    
    private static PrivateKey agKey = null;
    private static X509Certificate[] agClientCert = null;
    
    
    private static final String SHARED_PREF_KEY_IMEI_KS = "IMEI_KS";

    public static void setPaths(Context context) { 
        String basePath = context.getFilesDir().getParent();

        if ( null == Cert.PDA_STORE) {
        	Cert.PDA_STORE = basePath + "/pda.jks";
        }
        if ( null == Cert.ZSA_STORE) {
        	Cert.ZSA_STORE = basePath + "/zsa.p12"; 
        }
        if ( null == Cert.SP_STORE) {
        	Cert.SP_STORE = basePath + "/sp.p12"; 
        }
        if ( null == Cert.AG_STORE) { 
        	Cert.AG_STORE = basePath + "/ag.p12";
        }
        // Copy only if the work profile has been provisioned
        /**
         * Copy the certificates from the files directory to its parent directory
         */
        if (AdminUtil.isWorkProfileProvisioned(context)){
            logger.i("AFW work profile provisioned");
            String oldBasePath = context.getFilesDir().getPath();
            logger.i("will call copyFilesFromOldPathToNewPath: oldBasePath: " + oldBasePath + "; basePath: " + basePath);
            copyFilesFromOldPathToNewPath(oldBasePath, basePath);
        }

    }
    private static void copyFilesFromOldPathToNewPath(String oldBasePath, String basePath){
        logger.d("copyFilesFromOldPathToNewPath");
            copyFile(new File(oldBasePath+"/pda.jks"), new File(basePath+"/pda.jks"));
            copyFile(new File(oldBasePath+"/zsa.p12"), new File(basePath+"/zsa.p12"));
            copyFile(new File(oldBasePath+"/sp.p12"), new File(basePath+"/sp.p12"));
            copyFile(new File(oldBasePath+"/ag.p12"), new File(basePath+"/ag.p12"));

    }

    private static boolean copyFile(File oldlocation, File newlocation){
        try{
            if(oldlocation.exists()){
                if(!newlocation.exists()){ //copy if not exists
                    newlocation.createNewFile();
                    FileChannel src = null;
                    FileChannel dst = null;
                    try {
                        src = new FileInputStream(oldlocation).getChannel();
                        dst = new FileOutputStream(newlocation).getChannel();
                        if (dst != null && src != null){
                            dst.transferFrom(src, 0, src.size());
                        }
                    } finally {
                        try {
                            if (src != null) {
                                src.close();
                            }
                        } finally {
                            if (dst != null) {
                                dst.close();
                            }
                        }
                    }
                }
            }else{
                return false;
            }
        }catch(IOException e){
            logger.d("IOException: "+e.toString());
            return false;
        }
        return true;
    }
    
    public static byte[] getCSR(String strongId,String cn) {
        logger.d("getCSR");
        try {
            KeyPairGenerator keyPair = KeyPairGenerator.getInstance("RSA");
            keyPair.initialize(2048);
            KeyPair pair = keyPair.genKeyPair();
            
            X500Principal principal = new X500Principal("CN=" + cn);
            DERSet attributes = null;
            if(StrongIdGenerator.validateStrongId(strongId)) {
                logger.d("strongId is valid");
                DERGeneralString dgs = new DERGeneralString(strongId);
                Vector oidSet = new Vector();
                Vector valueSet = new Vector();
                oidSet.add(new ASN1ObjectIdentifier("2.16.840.1.113730.1.13"));
                valueSet.add(new X509Extension(false, new DEROctetString(dgs)));
                X509Extensions exts = new X509Extensions(oidSet, valueSet);
                Attribute attr = new Attribute(new ASN1ObjectIdentifier("1.2.840.113549.1.9.14"), new DERSet(exts));
                attributes = new DERSet(attr);
            }
            
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest("SHA512withRSA", principal, pair.getPublic(), attributes , pair.getPrivate());

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PEMWriter  pemWriter = new PEMWriter(new OutputStreamWriter(bout, "US-ASCII"));
            pemWriter.writeObject(csr);
            pemWriter.flush();
            candidateKey = pair.getPrivate();
            return bout.toByteArray();
        }
        catch (Exception e)
        {
            logger.e("", e);
            return null;
        }
    }
    
    public static boolean haveCerts(Context context) { 
    	if (WorkUtils.isDirectBoot(context)){
    		return haveDirectBootCert(context);
    	}
    	setPaths(context);
        File f = new File(PDA_STORE);
        if (f.exists() == false)
            return false;
        return true;
    }
    // check Cert on Direct Boot
    public static boolean haveDirectBootCert(Context context) { 
        File f =new File(getDirectBootCertPath(context));
        if (f.exists() == false)
        	
            return false;
           
        return true;
    }
    
    public static void deleteCerts(Context context) {
    	logger.d("deleteCerts");
    	setPaths(context);
    	clientCert = null;
    	File f1 = new File(PDA_STORE);
        f1.delete();
        deleteAGClientCert(context);
    }
    
    public static boolean setClientCertificate(Context context, String s) {
    	boolean ret = true;
    	try {
	    	setPaths(context);
	    	PEMReader pm = new PEMReader(new StringReader(s));
	        Object obj = pm.readObject();
	
	        X509Certificate[] certChain = {(X509Certificate)obj};
	
	        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
	        store.load(null, null);
	        store.setKeyEntry(CLIENT_ALIAS, candidateKey, getPassword("k", context, -1), certChain);
	
	        FileOutputStream fos = new FileOutputStream(PDA_STORE);
	        store.store(fos, getPassword("c", context, -1));
	        fos.flush();
	        fos.close();

	        if (Util.ATLEAST_NOUGAT) {
				copyCertDirectBoot(context);
			}
	        
	        key = candidateKey;
	        saveIMEIforCert(context);
	        ret = true;
    	}
    	catch (Exception e) {
            logger.e("", e);
            ret = false;
        }
        return ret;
    }
	/**
	 * Copies pda.jks to the device protected storage so it can be read in direct boot.
	 */

	public static void copyCertDirectBoot(Context context){
    	if (PDA_STORE == null) {
			Context ctx = Monitor.getAppContext();
			setPaths(ctx);
		} 
    	File oldFile = new File(PDA_STORE);
    	File newFile = new File(Cert.getDirectBootCertPath(Monitor.getAppContext()));
    	copyFile(oldFile, newFile);
	}
	private static String getDirectBootCertPath(Context context){
		// get the Direct boot context and create Directbootpath for cert
    	Context DBContext = Monitor.getAppContext().createDeviceProtectedStorageContext();
		String basePath = DBContext.getFilesDir().getParent();
		Logger.d("####Path ",basePath);
		String pdaFileName = basePath +"/pda.jks";
		return pdaFileName;

	}
    
    static boolean setClientCertificateByOldPass(Context context, X509Certificate cert ) {
    	boolean ret = true;
    	try {
	    	setPaths(context);
	
	        X509Certificate[] certChain = {cert};
	
	        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
	        //using the old SHA1 password 
	        store.load(null, null);
	        store.setKeyEntry(CLIENT_ALIAS, candidateKey, getSHA1Password("k", context, 0), certChain);
	
	        FileOutputStream fos = new FileOutputStream(PDA_STORE);
	        //using the old SHA1 password 
	        store.store(fos, getSHA1Password("c", context, 0));
	        fos.flush();
	        fos.close();

	        key = candidateKey;
	        ret = true;
    	}
    	catch (Exception e) {
            logger.e("", e);
            ret = false;
        }
        return ret;
    }
    
    public static boolean getCertificates(Context context) {
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            
            if (WorkUtils.isDirectBoot(context)){
            	PDA_STORE = getDirectBootCertPath(context);
            }else{
            	if (PDA_STORE == null) {
					setPaths(context);
				}
            }
           
            FileInputStream fis = new FileInputStream(PDA_STORE);
            try {
                loadKeystore(context, store, fis);
            } finally {
                fis.close();
            }
            
            if (clientCert == null) {
                clientCert = new X509Certificate[1];
            }
            clientCert[0] = (X509Certificate)store.getCertificate(CLIENT_ALIAS);
          
            loadPrivateKey(context, store);
            saveIMEIforCert(context);
        }
        catch (IOException ie) {
            logger.e("getCertificates: got exception: " + ie.getMessage() + ", now try to use the old password to get the cert.");
            //try with the old password
            return getCertificatesByOldPass(context);
        }
        catch (Exception e) {
            logger.e("", e);
            key = null;
            clientCert = null;
            return false;
        }
        return true;
    }
    
    static boolean getCertificatesByOldPass(Context context) {
    	logger.i("get cert by old pass");
    	try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            
            if (PDA_STORE == null) {
				setPaths(context);
			}
            FileInputStream fis = new FileInputStream(PDA_STORE);
            try {
                loadKeystoreBySHA1(context, store, fis);
            } finally {
                fis.close();
            }
            
            if (clientCert == null) {
                clientCert = new X509Certificate[1];
            }
            clientCert[0] = (X509Certificate)store.getCertificate(CLIENT_ALIAS);
            key = loadPrivateKeyBySHA1(context, store);
            //reset the migration status since it is using old SHA1 hash
            logger.d("this is still using old SHA1 pass, reset the migration status");
            WorkUtils.setShaMigrationStatus(context, 0, false);
            saveIMEIforCert(context);
        }
        catch (IOException ie) {
        	if (ie.getCause() instanceof UnrecoverableKeyException)
        		logger.e("getCertificatesByOldPass: Got exception due to wrong password loading key store");
        	else
        		logger.e("getCertificatesByOldPass: got exception: " + ie.getMessage());
        	key = null;
            clientCert = null;
            return false;
        }
        catch (Exception e) {
            logger.e("", e);
            key = null;
            clientCert = null;
            return false;
        }
        return true;
    }
    
    private static void loadPrivateKey(Context context, KeyStore store) throws Exception {
    	TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
        int count = 1 ;
    	if (Util.ATLEAST_MARSHMALLOW) 
        	count = mTelephonyMgr.getPhoneCount();
        
        for (int i=0; i<=count ; i++){ 
        	try { 
        		logger.d("trying private key for slot : " + i);
                key = (PrivateKey) store.getKey(CLIENT_ALIAS, getPassword("k", context, i));
                
             // Error loading keystore for this imei, trying another slot
            } catch(Exception e) { 
            	logger.e("Error loading keystore for this imei, trying another slot : " + (i + 1));
            	if ((i+1) > count) 
            		throw e;
            	continue;
            }
            logger.d("able to load the private key");
            //Break the loop if everything goes well 
            break;
        }
        
    }
    
    private static void loadKeystore(Context context, KeyStore store, FileInputStream fis) throws Exception {
    	TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	int count =1 ;
        if (Util.ATLEAST_MARSHMALLOW) {
        	count = mTelephonyMgr.getPhoneCount();
        	logger.i("total sims on the device ==:" + count );
        }  
        
        for (int i=0;i<=count ;i++) { 
        	try { 
        		logger.d("trying password for slot : " + i);
        		fis.getChannel().position(0);
        		store.load(fis, getPassword("c", context, i));
        		
        	} catch(Exception e) { 
        		logger.e("Error loading keystore for this imei, trying another slot : " + (i + 1));
        		if ( (i+1) > count ) { 
        			throw e;
        		}
        		continue;
        	}
        	
        	logger.d("able to load the keystore");
         // Break the loop if everything goes well   
        	break;
        }
        	
	}
    
    private static PrivateKey loadPrivateKeyBySHA1(Context context, KeyStore store) throws Exception {
    	TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
        int count = 1 ;
    	if (Util.ATLEAST_MARSHMALLOW) 
        	count = mTelephonyMgr.getPhoneCount();
    	
    	PrivateKey key = null;
        for (int i=0; i<=count ; i++){ 
        	try { 
        		logger.d("sha1: trying private key for slot : " + i);
                key = (PrivateKey) store.getKey(CLIENT_ALIAS, getSHA1Password("k", context, i));
                
             // Error loading keystore for this imei, trying another slot
            } catch(Exception e) { 
            	logger.e("sha1: Error loading keystore for this imei, trying another slot : " + (i + 1));
            	if ((i+1) > count) 
            		throw e;
            	continue;
            }
            logger.d("sha1: able to load the private key");
            //Break the loop if everything goes well 
            return key;
        }
        return null;
    }
    
    private static void loadKeystoreBySHA1(Context context, KeyStore store, FileInputStream fis) throws Exception {
    	TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	int count =1 ;
        if (Util.ATLEAST_MARSHMALLOW) {
        	count = mTelephonyMgr.getPhoneCount();
        	logger.i("sha1: total sims on the device ==:" + count );
        }  
        
        for (int i=0;i<=count ;i++) { 
        	try { 
        		logger.d("sha1: trying password for slot : " + i);
        		fis.getChannel().position(0);
        		store.load(fis, getSHA1Password("c", context, i));
        		
        	} catch(Exception e) { 
        		logger.e("sha1: Error loading keystore for this imei, trying another slot : " + (i + 1));
        		if ( (i+1) > count ) { 
        			throw e;
        		}
        		continue;
        	}
        	
        	logger.d("sha1: able to load the keystore");
         // Break the loop if everything goes well   
        	break;
        }
        	
    }
    
    private static char[] loadKeystoreAndGetPassForEmailAttachCertBySHA1(Context context, KeyStore store, FileInputStream fis) throws Exception {
    	TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	char[] passwd = null;
    	int count =1 ;
        if (Util.ATLEAST_MARSHMALLOW) {
        	count = mTelephonyMgr.getPhoneCount();
        }  
        
        for (int i=0;i<=count ;i++) { 
        	try { 
        		logger.d("email sha1: trying password for slot : " + i);
        		passwd = getSHA1Password("z", context, i);
        		fis.getChannel().position(0);
        		store.load(fis, passwd);
        		
        	} catch(Exception e) { 
        		logger.e("email sha1: Error loading keystore for this imei, trying another slot : " + (i + 1));
        		if ( (i+1) > count ) { 
        			throw e;
        		}
        		continue;
        	}
        	
        	logger.d("email sha1: able to load the keystore");
         // Break the loop if everything goes well   
        	break;
        }
        return passwd;
    }
    
    public static KeyManager[] getKeyManager() {
    	
    	if (clientCert == null)
    		return null;
    	
        if (km != null)
            return km;
        
        X509KeyManager xkm = new X509KeyManager() {

            @Override
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                if (clientCert != null) {
                    return CLIENT_ALIAS;
                }
                return null;
            }

            @Override
            public X509Certificate[] getCertificateChain(String alias) {
                if (alias.equals(CLIENT_ALIAS)) {
                    return clientCert;
                }
                return null;
            }

            @Override
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return new String[] { CLIENT_ALIAS };
            }

            @Override
            public PrivateKey getPrivateKey(String alias) {
                if (alias.equals(CLIENT_ALIAS)) {
                    return key;
                }
                return null;
            }

            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return null;
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return null;
            }
        };

        km = new KeyManager[1];
        km[0] = xkm;
        
        return km;
    }
    
    public static X509TrustManager[] getTrustManager() {
        if (tm != null) {
            return tm;
        }
        
        PinnedCertificateCheckTrustManager xtm = new PinnedCertificateCheckTrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                for (int x = 0; x < chain.length; x++) {
                    logger.d("SubjectDN=" + chain[x].getSubjectDN().toString());
                }
                logger.d("authType=" + authType);

                // the chain must lead to a trusted root or be one the user accepted, as on the server connection
                X509TrustManager chainCheck;
                try {
                    chainCheck = new AcceptUserSelectedCertsFtuTrustManager();
                } catch (Exception e) {
                    logger.w("", e);
                    throw new CertificateException(e);
                }
                chainCheck.checkServerTrusted(chain, authType);
                
                // the host name is only checked for an external CA
                if (externalCA == true) {
                    try { 
                        String subjectDN = chain[0].getSubjectDN().toString();
                        
                 
                        int indexCN = subjectDN.indexOf("CN=");
                        if (indexCN < 0) {
                            throw new Exception("CN not found");
                        }
                        
                        int indexCNEnd = subjectDN.indexOf(",", indexCN + 3);
                        String hostname = null;
                        if (indexCNEnd < 0) {
                            hostname = subjectDN.substring(indexCN + 3).trim().toLowerCase();
                        } else {
                            hostname = subjectDN.substring(indexCN + 3, indexCNEnd).trim().toLowerCase();
                        }

                        boolean serverMatch = false;
                        if (hostname.equals(serverName)) {
                            serverMatch = true;
                        } else if (hostname.startsWith("*.")){
                            // wildcard certificate 
                            String domain = hostname.substring(1);
                            if ((domain.indexOf('.') >= 0) && (serverName.endsWith(domain))) {
                                serverMatch = true;
                            }
                        } else {
                            serverMatch = false;
                        }

                        //if not found in CN, check SAN
                        if (serverMatch == false) {
         
                            Collection subjectAltNames = X509ExtensionUtil.getSubjectAlternativeNames(chain[0]);
                            if(subjectAltNames != null) {
                                logger.d("SubjectAltNames=");
                                Iterator altNamesItr = subjectAltNames.iterator();
                                while(altNamesItr.hasNext()){
                                    java.util.List list = (java.util.List)altNamesItr.next();
                                    Object sanHostName = list.get(1);
                                    logger.d("cert hostname = " + sanHostName.toString());
                                    if(sanHostName.toString().equalsIgnoreCase(serverName)) {
                                        logger.d("Cert hostname matches from SAN list.");
                                        serverMatch = true;
                                    }
                                }
                            }
                        }

                        if (serverMatch == false) {
                            throw new Exception("server mismatch [" + hostname + "] / [" + serverName + "]");
                        }
                        logger.d("certificate ok");
                    } catch (Exception e) { 
                        logger.w("", e);
                        throw new CertificateException(e);
                    }
                }
                logger.d("authentication ok");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
        
        tm = new X509TrustManager[1];
        tm[0] = xtm;
        return tm;
    }
    
    public static SecureRandom getSecureRandom() {
        if (sr != null) {
            return sr;
        }
        sr = new SecureRandom();
        return sr;
    }
    
    
    /**
     * Returns the legacy password for the given purpose, using the static context.
     */
    public static char[] getOldPassword(String purpose) {
    	return getOldPassword(purpose, context);
    }
    
    /**
     * just for migration 
     */
    private static char[] getOldPassword(String purpose, Context context) {
      
        StringBuilder passwordBuilder = new StringBuilder();
        passwordBuilder.append("Q87_%j4b");
        passwordBuilder.append(purpose);
        
        boolean isMeidIncluded = Util.isGetDeviceIdFixFeatureEnabled();
        logger.i("get0():Should MEID returned if IMEI not found? " + isMeidIncluded);
        
        try {
            if (imei == null) {
            	imei = Util.getImeiOrMeid(context, isMeidIncluded);
            	if (imei == null)
            		imei = "g;54erY8";
            	
            }
                
            passwordBuilder.append(imei);

            if (digest == null) 
                digest = MessageDigest.getInstance("SHA-1");

            String s = new String(digest.digest(passwordBuilder.toString().getBytes()));
            return s.toCharArray();
        }
        catch (Exception e) {
            logger.e("", e);
        }
        return passwordBuilder.toString().toCharArray();
    }
    
    private static char[] getPassword(String purpose, Context context, int slot) {
       
        StringBuilder passwordBuilder = new StringBuilder();
        passwordBuilder.append("Q87_%j4b");
        passwordBuilder.append(purpose);
        
        try {
            if (WorkUtils.isDirectBoot(context)){
            	SharedPreferences prefs = Utils.getDirectbootSharedPref();
            	imei = Utils.getString(prefs, SHARED_PREF_KEY_IMEI_KS, null, true);
            	Logger.d("IMEI_KS for directboot :", imei != null ? "found" : "not found");
            	if (imei == null){
            		imei = Utils.getString(prefs, "IMEI", null, true);
            		Logger.d("IMEI for directboot", imei != null ? "found" : "not found");
            	}
            }else{
            	SharedPreferences prefs = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
            	if(prefs.contains(SHARED_PREF_KEY_IMEI_KS)) {
            		imei = prefs.getString(SHARED_PREF_KEY_IMEI_KS, null);
            		logger.d("Using saved imei"); 
            	}
            	else if(WorkUtils.ignoreNewIMEI(context)){
            		imei = prefs.getString("IMEI", "");
            		logger.d("Using old saved IMEI"); 
            	}
            	else {
            		boolean isMeidIncluded = Util.isGetDeviceIdFixFeatureEnabled();
            		logger.i("Should MEID returned if IMEI not found? " + isMeidIncluded);
            		imei = Util.getImeiOrMeidBySlot(context,isMeidIncluded,slot,Util.isAndroidQDAFreshInstall(context), Util.isAndroidQDA(context));
            	}
            }
                
            if (imei == null){
            	imei = "g;54erY8";
            }

            	
                
            passwordBuilder.append(imei);

            digest = MessageDigest.getInstance("SHA-256");

            String s = Base64.encodeToString(digest.digest(passwordBuilder.toString().getBytes()), Base64.DEFAULT);
            return s.toCharArray();
        }
        catch (Exception e) {
            logger.e("", e);
        }
        return passwordBuilder.toString().toCharArray();
    }
    
    public static boolean migrateClientCertificates(Context context) { 
    	setPaths(context);
    	boolean result = migrateEnrollmentCertificate(context);
    	if (new File(AG_STORE).exists()) {
    		char[] secret = DeviceEntropy.getEntropy(context, "ag", SecretKeySecurity.getRandomStringSalt().toCharArray());
    		try {
	    		GenericSecretVault.setValue(context,"agUserCertPassword",new String(secret).getBytes("UTF8"));
	    		if(result && migrateAGClientCertificate(context, getOldPassword(AG_CLIENT_ALIAS,context), secret)) {
	    			return true;
	    		}
	    		else {
	    			return false;
	    		}
    		}
    		catch (Exception e) {
    			logger.e("Failed to store AG certificate password", e);
    			return false;
    		}
    		finally {
    			Arrays.fill(secret, '\u0000');
    		}
    	}
    	
    	return result;
    }
    public static boolean migrateAGClientCertificateToVault(Context context) {
    	logger.d("migrateAGClientCertificateToVault");
    	setPaths(context);
    	if (new File(AG_STORE).exists()) {
    		char[] secret = DeviceEntropy.getEntropy(context, "ag", SecretKeySecurity.getRandomStringSalt().toCharArray());
    		try {
	    		GenericSecretVault.setValue(context,"agUserCertPassword",new String(secret).getBytes("UTF8"));
	    		boolean result= migrateAGClientCertificate(context, getSHA1Password(AG_CLIENT_ALIAS,context,0), secret);
	    		return result;
    		}
    		catch (Exception e) {
    			logger.e("Failed to store AG certificate password", e);
    			return false;
    		}
    		finally {
    			Arrays.fill(secret, '\u0000');
    		}
    	}
    	
    	return true;
    }
    
    private static boolean migrateEnrollmentCertificate(Context context) {
       
    	try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream fis = new FileInputStream(PDA_STORE);
            store.load(fis, getOldPassword("c",context));
            fis.close();
           
            X509Certificate[] certChain = {(X509Certificate)store.getCertificate(CLIENT_ALIAS)};
            PrivateKey key = (PrivateKey) store.getKey(CLIENT_ALIAS, getOldPassword("k",context));

            KeyStore nStore = KeyStore.getInstance(KeyStore.getDefaultType());
            
            nStore.load(null, null);
            nStore.setKeyEntry(CLIENT_ALIAS, key, getPassword("k", context, -1), certChain);

            FileOutputStream fos = new FileOutputStream(PDA_STORE);
            nStore.store(fos, getPassword("c", context, -1));
            fos.flush();
            fos.close();
            
        }
        catch (Exception e) {
            logger.e("Failed to update certificate password", e);
            return false;
        }
        
        return true;
    }

    private static boolean migrateAGClientCertificate(Context context, char[] oldPassword, char[] newPassword) {

    	setPaths(context);
    	
    	try {
    		FileInputStream fis = new FileInputStream(AG_STORE);
    		 
    		KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(oldPassword);
    		Provider p = getFirstNativeProvider();
    		if (p != null) {
    			logger.d("Selected provider " + p.getClass());
    			KeyStore.Builder b = KeyStore.Builder.newInstance("PKCS12", p , pp);
    			KeyStore store = b.getKeyStore();
    			store.load(fis, oldPassword);
    			fis.close();
    			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)store.getEntry(AG_CLIENT_ALIAS, pp);
    			agKey = entry.getPrivateKey();
    			agClientCert = (X509Certificate[])entry.getCertificateChain();
    			store.setKeyEntry(AG_CLIENT_ALIAS, agKey, newPassword, agClientCert);
    			FileOutputStream stream = new FileOutputStream(AG_STORE);
    			try {
    				store.store(stream, newPassword);
    			} finally {
    				stream.close();
    			}
    		}
    		else {
    			fis.close();
    			logger.w("No crypto provider found, failed to migrate AG client certificate.");
    			return false;
    		}
    		
    	}
        catch (Exception e) {
            logger.e("Failed to update AG certificate password", e);
            return false;
        }
        return true;
    }
    
    public static void setServerName(String serverName) {  
    	if (serverName == null)
    		Cert.serverName  = null;
    	else
    		Cert.serverName = serverName.toLowerCase();
    }
    
    
    public static void setEmailAttachmentCert(Context context, byte[] certByte, String pass) {
    	setPaths(context);
    	KeyStore p12Stores;
    	try {
    		InputStream fis = new ByteArrayInputStream(certByte);
    		p12Stores = KeyStore.getInstance("PKCS12");
    		p12Stores.load(fis,pass.toCharArray());
    		fis.close();
    		
    		KeyStore p12Stort = KeyStore.getInstance("PKCS12");
            p12Stort.load(null, null);

    		Enumeration<String> alias = p12Stores.aliases();
    		for (String currentAlias : Collections.list(alias)) {
    			logger.d("current alias: " + currentAlias);
    			if (p12Stores.isKeyEntry(currentAlias)) {
    				p12Stores.getKey(currentAlias, pass.toCharArray());
    				KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(pass.toCharArray());
    				KeyStore.PrivateKeyEntry privKey = (KeyStore.PrivateKeyEntry)p12Stores.getEntry(currentAlias, pp);
    				PrivateKey prKey = privKey.getPrivateKey();
    				Certificate[] certChain =privKey.getCertificateChain();
    				p12Stort.setKeyEntry(currentAlias, prKey, getPassword("z", context, -1) , certChain);
    			}
    		}
    		FileOutputStream zsaStream = new FileOutputStream(ZSA_STORE);
    		try {
    			p12Stort.store(zsaStream, getPassword("z", context, -1));
    		} finally {
    			zsaStream.close();
    		}
    		
    	}
    	catch (Exception e) {
    		logger.e("Error: " + e.getMessage());
    	}
    }


    public static boolean hasZsaPolicy(Context context) {
    	setPaths(context);
    	File zsaFile = new File(ZSA_STORE);
    	if (zsaFile.exists()) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    public static byte[] getCertSignEncod(byte[] certByte, String pass) {
        try {
        KeyStore p12Stores = KeyStore.getInstance("PKCS12");
      
        InputStream   fis = new ByteArrayInputStream(certByte);
        if (pass != null ) { 
            p12Stores.load(fis, pass.toCharArray());
        } else {
            p12Stores.load(fis, null);
        }
        fis.close();

        List<String> temp = null;
        String alias = null;
        if ((p12Stores.aliases() != null) && (!(temp = Collections.list(p12Stores.aliases())).isEmpty())) {
        	alias = temp.get(0);
        }
        return p12Stores.getCertificate(alias).getEncoded();
        }catch(Exception ex) {
            logger.d("",ex);
        }
        return null;
    }
    public static void setAGClientCert(Context context, byte[] certByte, String pass) {
        setPaths(context);
        KeyStore p12Stores;
        logger.d("Storing AG client certificate");

        try {
        	GenericSecretVault.setValue(context,"agUserCertPassword",pass.getBytes("UTF8"));
            InputStream fis = new ByteArrayInputStream(certByte);
            KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(pass.toCharArray());
            Provider p = getFirstNativeProvider();
            if (p != null) {
            	logger.d("Selected provider " + p.getClass());
            	KeyStore.Builder b = KeyStore.Builder.newInstance("PKCS12", p, pp);
            	p12Stores = b.getKeyStore();
            	p12Stores.load(fis,pass.toCharArray());
            	fis.close();

            	KeyStore p12Store = b.getKeyStore();
            	p12Store.load(null, null);

            	Enumeration<String> alias = p12Stores.aliases();
            	for (String currentAlias : Collections.list(alias)) {
            		logger.d("current alias: " + currentAlias);
            		if (p12Stores.isKeyEntry(currentAlias)) {
            			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)p12Stores.getEntry(currentAlias, pp);
            			agKey = entry.getPrivateKey();
            			agClientCert = (X509Certificate[])entry.getCertificateChain();
            			p12Store.setKeyEntry(AG_CLIENT_ALIAS, agKey, pass.toCharArray(), agClientCert);
            		}
            	}
            	FileOutputStream stream = null;
            	try {
            		stream = new FileOutputStream(AG_STORE);
            		p12Store.store(stream, pass.toCharArray());
            	}
            	finally {
            		if(stream != null) {
            			stream.close();
            		}
            	}
            }
            else {
            	logger.w("No crypto provider found, failed to store AG client certificate.");
            }
        }
        catch (Exception e) {
            logger.e("Error: " + e.getMessage());
        }
    }

    private static Provider getFirstNativeProvider() {
    	Provider[] providers = Security.getProviders("KeyStore.PKCS12");
    	if (providers.length >= 2) {
    		return providers[1];
    	}
    	else if (providers.length == 1) {
    		return providers[0];
    	}
    	else {
    		// No providers available, return null
    		return null;
    	}
    }

    public static ClientCertificate getAGClientCertificate(Context context) {
    	logger.d("getAGClientCertificate");
    	
    	if (loadAGClientCert(context)) {
    		try {
		    	
		    	ClientCertificate clientCertificate = new ClientCertificate();
		    	clientCertificate.setAlias(AG_CLIENT_ALIAS);
		    	clientCertificate.setCertificateChain(agClientCert);
		    	clientCertificate.setPrivateKey(agKey);
		    	clientCertificate.setPassword(getAGUserCertPassword(context));
		    	clientCertificate.setFilePath(AG_STORE);
		    	clientCertificate.setType("PKCS12");
		    	
		    	return clientCertificate;
	    	}
    		catch (Exception e) {
    			logger.e("Failed to get client cert", e);
    		}
    	}
    	
    	return null;
    }
    private static char[] getAGUserCertPassword(Context context) throws InvalidEntropyException, UnsupportedEncodingException { 
    	byte[] value = GenericSecretVault.getValue(context, "agUserCertPassword");
    	return  new String(value,"UTF8").toCharArray();
    }

    private static boolean loadAGClientCert(Context context) {
    	if (agClientCert != null) {
    		return true;
    	}
    	
    	setPaths(context);
    	
    	logger.d("Loading AG client certificate");
    	FileInputStream fis = null;
    	try {
    		fis = new FileInputStream(AG_STORE);
    		KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(getAGUserCertPassword(context));
    		Provider p = getFirstNativeProvider();
    		if (p != null) {
    			logger.d("Selected provider " + p.getClass() );
    			KeyStore.Builder b = KeyStore.Builder.newInstance("PKCS12", p, pp);
    			KeyStore store = b.getKeyStore();

    			store.load(fis, getAGUserCertPassword(context));
    			fis.close();

    			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)store.getEntry(AG_CLIENT_ALIAS, pp);
    			agKey = entry.getPrivateKey();
    			agClientCert = (X509Certificate[])entry.getCertificateChain();
    			return true;
    		}
    		else {
    			logger.w("No crypto provider found, failed to load AG client certificate.");
    			return false;
    		}
    	} catch (Exception e) {
    		agKey = null;
    		agClientCert = null;
    		logger.w("Failed to load AG client cert chain. " + e.getMessage());
    		return false;
    	} finally {
    		if (fis != null) {
    			try {
    				fis.close();
    			} catch (IOException e) {
    				logger.w("Failed to close AG store. " + e.getMessage());
    			}
    		}
    	}
    }

    public static void deleteAGClientCert(Context context) {
    	setPaths(context);
    	agClientCert = null;
    	File f = new File(AG_STORE);
    	f.delete();
    	
    }
    public static String signature(byte[] certByte) {
    	try { 
    		MessageDigest md = MessageDigest.getInstance("SHA-1");
            return Base64.encodeToString(md.digest(certByte), Base64.DEFAULT);
    	}
    	catch(NoSuchAlgorithmException nsa) { 
    		nsa.printStackTrace();
    		return null;
    	}
    }
    public static String signature(byte[] certByte, String password) {
    	byte[] encod = Cert.getCertSignEncod(certByte,password);
    	return encod != null ? signature(encod) : null;
    }
    
    private static void saveIMEIforCert(Context context) {
    	
    	// saving directboot IMEI in shared preference 
    	saveIMEIforCertforDIrectBoot();
    	
    	// saving de IMEI in shared preference
    	if (!WorkUtils.isDirectBoot(context)){
    		SharedPreferences prefs = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
    		if(!prefs.contains(SHARED_PREF_KEY_IMEI_KS)) {
    			logger.d("saving for imei ks");
    			prefs.edit().putString(SHARED_PREF_KEY_IMEI_KS, imei).apply();
    		}
    		
    	}
    }
    public static void saveIMEIforCertforDIrectBoot(){
    	
    	SharedPreferences prefs = Utils.getDirectbootSharedPref();
    	if (prefs != null && !prefs.contains(SHARED_PREF_KEY_IMEI_KS)){
    		Utils.putString(prefs, SHARED_PREF_KEY_IMEI_KS, imei, true);
    	}
    	
    	
    }
    public static void backupClientCert(Context context, boolean current) {
        if ( false == current ) {
            getCertificates(context);
        } else if ( null == clientCert ) {
            getCertificates(context);
        }
        oldClientCert = (clientCert != null) ? clientCert[0] : null;
        oldKey = key;
    }
    
    public static boolean restoreWithOldClientCert(Context context, KeyStore store) {
        boolean ret = true;
        
        if (oldClientCert != null && oldKey != null) {
            try {                
                setPaths(context);
               
                X509Certificate[] certChain = {oldClientCert};

                if ( null == store ) {
                    store = KeyStore.getInstance(KeyStore.getDefaultType());
                }
                
                store.load(null, null);
                store.setKeyEntry(CLIENT_ALIAS, oldKey, getPassword("k", context, -1), certChain);

                FileOutputStream fos = new FileOutputStream(PDA_STORE);
                store.store(fos, getPassword("c", context, -1));
                fos.flush();
                fos.close();
            } catch (Exception e) {
                logger.e("", e);
                ret = false;
            }
        } else {
            logger.e("there is no old client cert!");
            ret = false;
        }

        return ret;
    }
    
    public static int getKeySizeForEnrollmentCert(Context context, boolean isRuntime) {
         int certKeySize = 0;
        if ( false == isRuntime) { 
            getCertificates(context);
        } else if ( null == clientCert ) {
            getCertificates(context);
        }
        
        try {
            if (clientCert != null && clientCert[0] != null) {
                PublicKey pk = clientCert[0].getPublicKey();
                if (pk instanceof RSAPublicKey) {
                    RSAPublicKey rsa = (RSAPublicKey) pk;
                    certKeySize = rsa.getModulus().bitLength();
                } else if (pk instanceof JCEECPublicKey) {
                    JCEECPublicKey ecp = (JCEECPublicKey) pk;
                    certKeySize = ecp.getParameters().getN().bitLength();
                } else if (pk instanceof ECPublicKey) {
                    ECPublicKey ecp = (ECPublicKey) pk;
                    certKeySize = ecp.getParams().getOrder().bitLength();
                } else if (pk instanceof DSAPublicKey) {
                    DSAPublicKey dsa = (DSAPublicKey) pk;
                    if (dsa.getParams() != null) {
                        certKeySize = dsa.getParams().getP().bitLength();
                    } else {
                        certKeySize =  dsa.getY().bitLength();
                    }
                }
           }
        } catch (Exception e) {
            logger.w("got exception", e);
        }
        
        return certKeySize;
    }
    
    static void setClientCertificate_memoryOnly(X509Certificate cert) {
        if (clientCert == null) {
            clientCert = new X509Certificate[1];
        }
        
        clientCert[0] = cert;
    }
    
    static void setClientCertPrivateKey_memoryOnly(PrivateKey pk) {
        key = pk;
    }
    
    /**
     * For migration
     */
    private static char[] getSHA1Password(String purpose, Context context, int slot) {

        StringBuilder passwordBuilder = new StringBuilder();
        passwordBuilder.append("Q87_%j4b");
        passwordBuilder.append(purpose);

        try {
            if (WorkUtils.isDirectBoot(context)){
            	SharedPreferences prefs = Utils.getDirectbootSharedPref();
            	imei = Utils.getString(prefs, SHARED_PREF_KEY_IMEI_KS, null, true);
            	Logger.d("IMEI_KS = ", imei != null ? "found" : "not found");
            	if (imei == null){
            		imei = Utils.getString(prefs, "IMEI", null, true);
            		Logger.d("IMEi = ", imei != null ? "found" : "not found"); 
            		}
            	}else{
            		SharedPreferences prefs = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
            		if(prefs.contains(SHARED_PREF_KEY_IMEI_KS)) {
            			imei = prefs.getString(SHARED_PREF_KEY_IMEI_KS, null);
            			logger.d("Using saved imei"); 
            		} else if(WorkUtils.ignoreNewIMEI(context)){
            			imei = prefs.getString("IMEI", "");
            			logger.d("Using old saved IMEI"); 
            		} else {
            			boolean isMeidIncluded = Util.isGetDeviceIdFixFeatureEnabled();
            			logger.i("Should MEID returned if IMEI not found? " + isMeidIncluded);
            			imei = Util.getImeiOrMeidBySlot(context,isMeidIncluded,slot, Util.isAndroidQDAFreshInstall(context), Util.isAndroidQDA(context));
            		}
            	}
               
            if (imei == null){
            	imei = "g;54erY8";
            }
            passwordBuilder.append(imei);

            digest = MessageDigest.getInstance("SHA-1");

            String s = new String(Base64.encodeToString(digest.digest(passwordBuilder.toString().getBytes()), Base64.DEFAULT));
            return s.toCharArray();
        } catch (Exception e) {
            logger.e("", e);
        }
        return passwordBuilder.toString().toCharArray();
    }
    
    /**
     * Re-stores the enrollment keystore, replacing the SHA-1 based password with the current one.
     */
    public static boolean migrateEnrollmentCertPassword(Context context) {
    	logger.i("migrateEnrollmentCertPassword: enter");
    	if (!haveCerts(context)) {
    		logger.i("migrateEnrollmentCertPassword: enrollment cert not exist, return");
    		return true;
    	}

    	try {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			FileInputStream fis = new FileInputStream(PDA_STORE);
			loadKeystoreBySHA1(context, store, fis);
			fis.close();
			X509Certificate[] certChain = {(X509Certificate)store.getCertificate(CLIENT_ALIAS)};
			PrivateKey tempkey = loadPrivateKeyBySHA1(context, store);
			saveIMEIforCert(context);
			KeyStore nStore = KeyStore.getInstance(KeyStore.getDefaultType());
			nStore.load(null, null);
			nStore.setKeyEntry(CLIENT_ALIAS, tempkey, getPassword("k", context, -1), certChain);
			FileOutputStream fos = new FileOutputStream(PDA_STORE);
			nStore.store(fos, getPassword("c", context, -1));
			fos.flush();
			fos.close();
		} catch (IOException ie) {
			if (ie.getCause() instanceof UnrecoverableKeyException)
				logger.w("Got exception due to wrong password loading key store, probably enrollment cert password has already been migrated");
			else
				logger.e("got exception: " + ie.getMessage());
			return false;
		} catch (Exception e) {
			logger.e("Failed to update certificate password", e);
			return false;
		}
    	return true;
    }
    
    /**
     * Re-stores the email attachment keystore, replacing the SHA-1 based password with the current one.
     */
	public static boolean migrateEmailAttachmentCert(Context context) {
		logger.i("migrateEmailAttachmentCert: enter");
		if (!hasZsaPolicy(context)) {
			logger.i("migrateEmailAttachmentCert: email attachment cert not exist, return");
			return true;
		}
		try {
		    	
    		KeyStore p12Stores = KeyStore.getInstance("PKCS12");
    		char[] passwd;
    		FileInputStream fis = new FileInputStream(ZSA_STORE);
            passwd = loadKeystoreAndGetPassForEmailAttachCertBySHA1(context, p12Stores, fis);
    		fis.close();
    		
    		KeyStore p12Stort = KeyStore.getInstance("PKCS12");
            p12Stort.load(null, null);

    		Enumeration<String> alias = p12Stores.aliases();
    		for (String currentAlias : Collections.list(alias)) {
    			logger.d("migrateEmailAttachmentCert: current alias: " + currentAlias);
    			if (p12Stores.isKeyEntry(currentAlias)) {
    				KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(passwd);
    				KeyStore.PrivateKeyEntry privKey = (KeyStore.PrivateKeyEntry) p12Stores.getEntry(currentAlias, pp);
    				PrivateKey prKey = privKey.getPrivateKey();
    				Certificate[] certChain =privKey.getCertificateChain();
    				p12Stort.setKeyEntry(currentAlias, prKey, getPassword("z", context, -1) , certChain);
    			}
    		}
    		FileOutputStream zsaStream = new FileOutputStream(ZSA_STORE);
    		try {
    			p12Stort.store(zsaStream, getPassword("z", context, -1));
    		} finally {
    			zsaStream.close();
    		}
	    } 
	    catch (IOException e) {
	    	if (e.getCause() instanceof UnrecoverableKeyException)
				logger.w("migrateEmailAttachmentCert: Got exception due to wrong password loading key store, probably enrollment cert password has already been migrated");
			else
				logger.e("migrateEmailAttachmentCert: got exception: " + e.getMessage());
			return false;
		} 
		catch (Exception e) {
			logger.e("migrateEmailAttachmentCert: Failed to update certificate password", e);
			return false;
		}
	    
		return true;
	}
}
