/*
 * Holds one client certificate: a private key, its X.509 chain, an alias, a password and a PKCS12
 * byte form, built from a provider Bundle. The constructor reads the type, password and id, then
 * fills the key and chain either by parsing a PKCS12 blob or by reading the Android KeyChain.
 * getCertBytes lazily serializes the key and chain back to PKCS12, or, for the no-argument test
 * instance, reads a .pfx file from external storage. Validity checks and dumpCertInfo inspect the
 * loaded chain, and ClientCert marks gateway certificates through setCertTypeAG.
 */
package com.pelvaro.MAM.Android.AuthSSO.pkop;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.security.KeyChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

public class MDXCertificate {
    private static final String TAG = "MDX-MITM-Certificate";

    public static final String PKCS12 = "PKCS12";
    public static final String VALUE_CERT_TYPE_BLOB = "Blob";
    public static final String VALUE_CERT_TYPE_KEYCHAIN = "KeyChain";

    private static final String KEY_CERT_ALIAS = "CertAlias";
    private static final String KEY_CERT_PASSWORD = "CertPassword";
    private static final String KEY_CERT_BLOB = "CertBlob";
    private static final String KEY_CERT_ID = "CertID";
    private static final String KEY_CERT_TYPE = "CertType";
    private static MITMLogger logger = MITMLogger.getLogger();

    /**
     * Either "Blob" or "KeyChain" when set, matched case-insensitively; any other value leaves the
     * key and chain null.
     */
    private String mCertType;

    // Key chain response
    private String mAlias;
    private PrivateKey mPrivateKey;
    private X509Certificate[] mX509CertificateChain;

    //Blob response
    private char[] mCharPass;
    private byte[] mCertByte;
    /**
     * True only for the no-argument test instance; it routes createCertByte to the disk file
     * instead of serializing the in-memory key.
     */
    private boolean bCertDisk = false;
    private String mStringPass;
    private String mCertificateId;
    private boolean bAGCert;

    // Test Cert .pfx
    public MDXCertificate() {
        // Nothing is loaded here; the key and chain stay null, and bytes and password appear only
        // on the first getCertBytes call.
        bCertDisk = true;
    }

    public MDXCertificate(Bundle bundle, Context context) throws Exception {

        //Common response
        mCertType = bundle.getString(KEY_CERT_TYPE);
        mCharPass = bundle.getCharArray(KEY_CERT_PASSWORD);
        mCertificateId = bundle.getString(KEY_CERT_ID);
        // Keeps a String copy of the password for getStringPass, while the char array feeds the
        // KeyStore APIs.
        if (mCharPass != null) {
            mStringPass = new String(mCharPass);
        }
        if (VALUE_CERT_TYPE_BLOB.equalsIgnoreCase(mCertType)) {
            initializeFromBlob(bundle);
        } else if (VALUE_CERT_TYPE_KEYCHAIN.equalsIgnoreCase(mCertType)) {
            initializeFromKeyChain(bundle, context);
        }
        // Every Bundle-built certificate starts as an app cert; ClientCert switches it to AG after
        // fetching a gateway cert.
        bAGCert = false;
    }

    /**
     * Uses only the first alias in the list. Nothing is loaded when the list is null or empty, or
     * below API 14. The bytes are then rebuilt immediately from the fetched key and chain.
     */
    private void initializeFromKeyChain(Bundle bundle, Context context) throws Exception {
        ArrayList<String> alias = bundle.getStringArrayList(KEY_CERT_ALIAS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && alias != null
                && alias.size() > 0) {
            mPrivateKey = KeyChain.getPrivateKey(context, alias.get(0));
            mX509CertificateChain = KeyChain.getCertificateChain(context, alias
                .get(0));
            mAlias = alias.get(0);
            mCertByte = createCertByte();
        }
    }

    /**
     * Picks the second registered PKCS12 KeyStore provider when there are two or more, otherwise
     * the only one. For example, providers [A, B, C] give B and [A] gives A; none gives null.
     */
    private static Provider getFirstNativeProvider() {
        Provider[] providers = Security.getProviders("KeyStore." + PKCS12);
        if (providers.length >= 2) {
            return providers[1];
        } else if (providers.length == 1) {
            return providers[0];
        } else {
            return null;
        }
    }

    /**
     * Loads the blob as PKCS12 with the bundle password and takes the first alias that holds a
     * private-key entry. If no PKCS12 provider exists, only the raw bytes are kept and the key and
     * chain remain null.
     */
    private void initializeFromBlob(Bundle bundle) throws Exception {
        mCertByte = bundle.getByteArray(KEY_CERT_BLOB);
        Provider provider = getFirstNativeProvider();
        if (provider != null) {
            KeyStore.PasswordProtection pp =
                new KeyStore.PasswordProtection(mCharPass);
            KeyStore.Builder builder = KeyStore.Builder.newInstance(PKCS12, provider,
                    pp);
            KeyStore ks = builder.getKeyStore();
            ks.load(new ByteArrayInputStream(mCertByte), mCharPass);
            ArrayList<String> aliases = getAlias(ks);
            if (aliases != null) {
                for (String alias : aliases) {
                    if (ks.entryInstanceOf(alias,
                            KeyStore.PrivateKeyEntry.class)) {
                        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(
                            alias, pp);
                        mPrivateKey = entry.getPrivateKey();
                        mX509CertificateChain = (X509Certificate[]) entry.getCertificateChain();
                        mAlias = alias;
                        break;
                    }

                    // Logged once for each alias before a private-key entry is found; the loop
                    // stops at the first key entry.
                    logger.d(TAG, "Keystore with non private key entry found: "+alias);
                }
            }
        }
    }

    /**
     * Copies the alias enumeration into a list; returns null only for a null KeyStore and an empty
     * list for a store with no entries.
     */
    private static ArrayList<String> getAlias(KeyStore ks) throws KeyStoreException {
        ArrayList<String> aliases = null;

        if (ks != null) {
            Enumeration<String> enum1 = ks.aliases();
            aliases = new ArrayList<String>();
            while (enum1.hasMoreElements()) {
                aliases.add(enum1.nextElement());
            }
        }
        return aliases;
    }

    public X509Certificate[] getCertChain() {
        return mX509CertificateChain;
    }

    public PrivateKey getPrivateKey() {
        return mPrivateKey;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getCertificateId() {
        return mCertificateId;
    }

    /**
     * Lazily built and cached, so later calls return the same array without reserializing.
     */
    public byte[] getCertBytes() throws Exception {

        if (mCertByte == null) {
            mCertByte = createCertByte();
        }
        return mCertByte;
    }

    private byte[]  createCertByte() throws Exception {
        if (bCertDisk) {
            FileInputStream fin = null;
            try {
                // The test path reads cert.pfx from the root of external storage and sets a fixed
                // test password, so getStringPass matches the file's password.
                String cert = Environment.getExternalStorageDirectory() + "/cert.pfx";
                int length = (int) new File(cert).length();
                byte[] fc = new byte[length];
                fin = new FileInputStream(cert);
                fin.read(fc);
                mCertByte=fc;
                mStringPass = "TEST_CERT_PASSWORD";
                mCharPass = "TEST_CERT_PASSWORD".toCharArray();
            } catch (FileNotFoundException e) {
                logger.e(TAG, "FileNotFoundException", e);
            } catch (IOException e) {
                logger.e(TAG, "IOException", e);
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        logger.e(TAG, "IOException", e);
                    }
                }
            }
        } else {
            ByteArrayOutputStream  bos = new ByteArrayOutputStream ();
            KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(mCharPass);
            // A null provider lets Java's KeyStore.Builder pick the default PKCS12 implementation.
            // The key is stored under mAlias, protected by the same password as the store.
            KeyStore ks = KeyStore.Builder.newInstance(PKCS12, null, pp).getKeyStore();
            ks.setKeyEntry(getAlias(),
                    mPrivateKey, mCharPass, mX509CertificateChain);
            ks.store(bos, mCharPass);
            mCertByte = bos.toByteArray();
        }
        return mCertByte;
    }

    public String getStringPass() {
        return mStringPass;
    }
    
    /**
     * Returns true when the chain is null or empty. It stops at the first certificate that is
     * expired or not yet valid and returns false.
     */
    public boolean isCertificateChainValid() {
        boolean bIsItValid = true; //valid unless specified
        if (mX509CertificateChain != null && mX509CertificateChain.length > 0) {
            try {
                for (X509Certificate cert : mX509CertificateChain) {
                    cert.checkValidity();
                }
            } catch (CertificateExpiredException e) {
                bIsItValid = false;
                logger.e(TAG, String.format("AG user certificate is expired, cert id %s",
                        mCertificateId), e);

            } catch (CertificateNotYetValidException e) {
                bIsItValid = false;
                logger.e(TAG, String.format("AG user certificate is not yet valid, cert id %s",
                        mCertificateId));
            }
        }
        return bIsItValid;
    }
    
    private boolean isCertificateChainSelfSigned() {
        if (mX509CertificateChain != null && mX509CertificateChain.length > 0) {
            boolean isItSelfSigned = true; //self signed unless specified
                for (X509Certificate cert : mX509CertificateChain) {
                    // Index 5 of the key-usage bits is keyCertSign under X.509. The result stays
                    // true only if every certificate in the chain sets it, and a certificate with
                    // no key-usage extension makes it false.
                    if (isItSelfSigned && cert.getKeyUsage() != null && cert.getKeyUsage()[5]) {
                        isItSelfSigned = true;
                    } else {
                        isItSelfSigned = false;
                    }
                }
            return isItSelfSigned;
        }
        return false;
    }

   
    /**
     * Called by ClientCert on each certificate it fetches for the gateway.
     */
    void setCertTypeAG() {
        this.bAGCert = true;
    }

    boolean isAGCert() {
        return bAGCert;
    }
 
    /**
     * Gateway certs show their real id, while app certs show a placeholder instead of the id. Both
     * the self-signed check and the validity check run on every call.
     */
    public String dumpCertInfo() {
       StringBuffer certInfoBuffer = new StringBuffer();
       String CertID = null;
       if (bAGCert) {
           if (mCertificateId != null) {
               CertID = mCertificateId;
           } else {
               CertID = "<NullCert>";
           }

       } else {
           if (mCertificateId != null) {
               CertID = "<AppCertID>";
           } else {
               CertID = "<NullCert>";
           }

       }
       certInfoBuffer.append("CertID : ").append(CertID).append("\n");
       certInfoBuffer.append("Alias : ").append(mAlias == null ? " null ":mAlias).append("\n");
       certInfoBuffer.append("CertType : ").append(mCertType == null ? " null ":
           mCertType).append("\n");
       certInfoBuffer.append("isSelfSigned  : ").append(isCertificateChainSelfSigned() ? " Yes ":
           " No ").append("\n");
       certInfoBuffer.append("isItValid  : ").append(isCertificateChainValid() ? " Yes ":
           " No ");
       return certInfoBuffer.toString();
   }
}
