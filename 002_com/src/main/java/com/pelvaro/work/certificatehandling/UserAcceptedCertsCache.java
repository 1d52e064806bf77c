/*
 * Keeps the certificate chains the user chose to accept, with changes to the list guarded by
 * lockObj. A lookup matches either a whole chain or a single SslCertificate against any
 * certificate in any chain. A matched chain is checked again with CertificateUtility, and if it is
 * no longer valid it is removed from the list and removeCertChainFromSecretVault is called, so a
 * lookup can shrink the cache and return false. The cached certificates can also be exported as an
 * in-memory PKCS12 keystore.
 */
package com.pelvaro.work.certificatehandling;

import android.net.http.SslCertificate;
import android.os.Bundle;

import com.pelvaro.viewcertificate.SslCertificateComparision;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class UserAcceptedCertsCache {
	
	
	/**
	 * Each element is one accepted chain, kept as the array that was added.
	 */
	private ArrayList<X509Certificate[]> m_userAcceptedCertChains;
	private Object lockObj = new Object();
	
	public	UserAcceptedCertsCache()	{
		m_userAcceptedCertChains = new ArrayList<X509Certificate[]>();
	}
	
	
	/**
	 * Stores the caller's list itself, not a copy, so changes the caller makes later also show
	 * here.
	 */
	public  UserAcceptedCertsCache(final ArrayList<X509Certificate[]> userAcceptedCertChains){
		setUserAcceptedCertChains(userAcceptedCertChains);
	}

	/**
	 * Builds a new list but adds the same chain arrays, so the clone and the original share the
	 * certificate objects.
	 */
	public UserAcceptedCertsCache cloneCache()	{
		UserAcceptedCertsCache cloneCache = new UserAcceptedCertsCache();
		synchronized (lockObj) {
			if(this.m_userAcceptedCertChains!=null)	{
				int certChainCount = m_userAcceptedCertChains.size();
				X509Certificate[] certificateChain;

				for(int count = 0; count < certChainCount; count ++ )	{
					certificateChain = m_userAcceptedCertChains.get(count);
					cloneCache.addCertificateChain(certificateChain);
				}
			}
		}
		return cloneCache;
	}
	
	public void clear()
	{
		if(m_userAcceptedCertChains != null)	{
			synchronized (lockObj) {
			m_userAcceptedCertChains.clear();
			}
		}
	}
	/**
	 * @return the userAcceptedCertChains
	 */
	public ArrayList<X509Certificate[]> getUserAcceptedCertChains() {
		// Returns the live list outside the lock; callers that change it bypass lockObj.
		return m_userAcceptedCertChains;
	}

	/**
	 * @param userAcceptedCertChains the userAcceptedCertChains to set
	 */
	
	public void setUserAcceptedCertChains(
			ArrayList<X509Certificate[]> userAcceptedCertChains) {
		synchronized (lockObj) {
			this.m_userAcceptedCertChains = userAcceptedCertChains;
		}
	}
	
	/**
	 * Null chains are ignored. The list must already exist, since this adds to it directly.
	 */
	public void addCertificateChain(X509Certificate[] certificateChain)	{
		if(certificateChain != null)	{
			synchronized (lockObj) {
				m_userAcceptedCertChains.add(certificateChain);	
			}
		}
	}
	
	/**
	 * An index of -1 means no match and leaves the cache unchanged. The callers hold lockObj, and
	 * Java locks are reentrant, so the inner synchronized block does not block. Removing by index
	 * shifts later chains down by one.
	 */
	private boolean removeCertChainFromCacheIfInvalid(int index)	{
		boolean bWasCertChainRemovedFromCache = false;
		
		if(index != -1)	{
			X509Certificate[] certChain = m_userAcceptedCertChains.get(index);
			int sslError = CertificateUtility.getSSLError(certChain);
			if(!CertificateUtility.isValidCertificate(sslError))	{
				synchronized (lockObj) {
					m_userAcceptedCertChains.remove(index);
				}
				
				CertificateSecretVaultHelper.removeCertChainFromSecretVault();
				bWasCertChainRemovedFromCache = true;
			}
		}
		return bWasCertChainRemovedFromCache;
	}
	
	public boolean isCertChainPresent(X509Certificate[] certChain)	{
		boolean bWasCertFound = false;
		synchronized (lockObj) {
			int matchingCertChainListIndex=-1;
			int certChainCount = m_userAcceptedCertChains.size();
			for(int count = 0; count < certChainCount; count++ )	{
				// deepEquals needs the same length and the same certificates in the same order, so
				// a reordered chain does not match.
				bWasCertFound = Arrays.deepEquals(m_userAcceptedCertChains.get(count), certChain);
				if(bWasCertFound)	{
					matchingCertChainListIndex = count;
					break;
				}
			}
			
			if(bWasCertFound)	{
				boolean bWasCertChainRemovedFromCache = removeCertChainFromCacheIfInvalid(matchingCertChainListIndex);
				if(bWasCertChainRemovedFromCache)
					bWasCertFound = false;
			}
		}
		
		return bWasCertFound;
	}

    /**
     * Compares the certificate with every entry of every chain, including intermediates. The break
     * leaves only the inner loop, so when several chains contain the certificate, the last one is
     * the chain that gets checked for validity.
     */
    public boolean isSSLCertPresent(SslCertificate mCert)
    {
    	boolean bWasCertFound = false;
		synchronized (lockObj) {
			int matchingCertChainListIndex=-1;
			final int certChainCount = m_userAcceptedCertChains.size();
			
			for( int count = 0; count < certChainCount; count++ )	{
				X509Certificate[] certChain = m_userAcceptedCertChains.get(count);
				for (X509Certificate tempCert : certChain)  //checking for intermediate certs.
				{
					X509Certificate parsedSslCert = getX509CertFromSSLCert(mCert);
					try {
						boolean bMatched = false;
						// Compares the DER encodings when the certificate could be parsed, and
						// falls back to SslCertificateComparision when parsing returned null.
						if (parsedSslCert != null && tempCert != null)
							bMatched = Arrays.equals(parsedSslCert.getEncoded(), tempCert.getEncoded());
						else if (tempCert != null)
							bMatched = SslCertificateComparision.certificateEquals(mCert, new SslCertificate(tempCert));
						
						if(bMatched)	{
							matchingCertChainListIndex = count;
							bWasCertFound = true;
							break;
						}
					} catch (CertificateEncodingException e) {
						e.printStackTrace();
					} 
				}
			}
			
			if(bWasCertFound)	{
				boolean bWasCertChainRemovedFromCache = removeCertChainFromCacheIfInvalid(matchingCertChainListIndex);
				if(bWasCertChainRemovedFromCache)
					bWasCertFound = false;
			}
		}
    	return bWasCertFound;
    }
    
    /**
     * Takes the raw certificate bytes from the bundle that SslCertificate.saveState produces.
     * Returns null when the bundle holds no bytes or they do not parse as X.509.
     */
    private X509Certificate getX509CertFromSSLCert(SslCertificate sslCertificate)	{
	  	byte[] rawX509Certificate = null;
	  	X509Certificate x509Cert = null;
	  	Bundle certBundle = SslCertificate.saveState(sslCertificate);
	  	rawX509Certificate = certBundle.getByteArray("x509-certificate");
	  	
	  	if(rawX509Certificate != null)	{
	  		try {
				x509Cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(rawX509Certificate));
			} catch (CertificateException e) {
				x509Cert = null;
			}
	  	}
	  	return x509Cert;
  }
	
	/**
	 * Every certificate of every chain is stored as its own entry, aliased "0", "1", and so on
	 * across chains. For example, chains of 2 and 3 certificates give aliases "0" to "4". A
	 * certificate found in two chains is stored twice. Any keystore or IO failure is only printed,
	 * and the method returns null.
	 */
	public byte[] getUserAcceptedCertsAsKeyStoreInBytes(char [] keyStorePassword)	{
		
		byte[] keyStoreInBytes = null;
		synchronized (lockObj) {
			try {
				final ByteArrayOutputStream inMemoryKeyStoreOutStream = new ByteArrayOutputStream();
	
				// Creates a new, empty PKCS12 keystore through the default provider, protected by
				// the caller's password.
				KeyStore userAcceptedCertsKeyStore = KeyStore.Builder.newInstance("PKCS12", null, new KeyStore.PasswordProtection(keyStorePassword)).getKeyStore();
				final Iterator<X509Certificate []> userAcceptedCertChainIter = m_userAcceptedCertChains.iterator();
				X509Certificate[] userAcceptedCertChain = null;
				int alias = 0;
				while(userAcceptedCertChainIter.hasNext())	{
					userAcceptedCertChain = userAcceptedCertChainIter.next();
					for(final X509Certificate currentCert : userAcceptedCertChain)	{
						userAcceptedCertsKeyStore.setCertificateEntry(String.valueOf(alias), currentCert);
						alias ++;
					}
				}
				
				// Written to memory with the same password that created the keystore.
				userAcceptedCertsKeyStore.store(inMemoryKeyStoreOutStream, keyStorePassword);
				keyStoreInBytes = inMemoryKeyStoreOutStream.toByteArray();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return keyStoreInBytes;
	}
	
	public boolean isEmpty()
	{
		synchronized (lockObj) {
			return m_userAcceptedCertChains.isEmpty();
		}
	}

}
