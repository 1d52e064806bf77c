/*
 * Installs and removes certificates through the Android DevicePolicyManager on behalf of the admin
 * component returned by AndroidWorkProvider, and records each successful install in
 * CertificateInventory. For a user certificate, the Base64 PKCS12 blob in certContent is parsed by
 * readFromKeystore into a private key and chain, and the pair is then passed to installKeyPair. CA
 * certificates are decoded and handed over as raw bytes. Instance fields carry state between these
 * steps: readFromKeystore sets privKey, certchain and signCert, which the install call and
 * addCertificateEntry read afterwards. The bulk removal methods walk the inventory by certificate
 * type.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.log.Logger;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

public class AwCredential {

    private final ComponentName compName;
    private Context context;
    private DevicePolicyManager mDPM;
    private String certContent;
    private String certId;
    /**
     * Set only by the three-argument constructor; while it stays null, addCertificateAlias records
     * nothing.
     */
    private String cert_alias = null;
    private byte[] certbyte = null;
    /**
     * After a user install this holds the Base64 SHA-1 digest of the last certificate read from
     * the PKCS12. After a CA install it holds the value the caller passed in. Either way it is
     * stored as part of the inventory entry.
     */
    private String signCert=null;
    private PrivateKey privKey = null;
    private Certificate cert = null;
    private Certificate[] certchain = null;

    private Logger logger = Logger.getLogger(AwCredential.class.getSimpleName());

    public AwCredential(Context context) {
        this.context = context;
        compName = AndroidWorkProvider.getComponentName(context);
        mDPM = getDPM();
    }

    public AwCredential(Context context, String certContent, String certId) {
        this(context);
        this.certContent = certContent;
        this.certId = certId;
        // For example, a certId of "7" gives the alias CERT_INSTALL + "_7".
        this.cert_alias = CertificateInventoryEntry.CERT_INSTALL + "_" + certId;
    }

    /**
     * get DevicePolicyManager
     */
    private DevicePolicyManager getDPM() {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Install user certificate and private key
     *
     * @return true or false
     * @throws Exception
     */
    public boolean installUserCertificate(String passcode, String keyPairAlias) throws Exception {
        logger.d("inside installUserCertificate()");
        boolean result;
        // An empty alias falls back to certId. If certId is empty too, the method returns false,
        // but only after the keystore has already been parsed.
        if(TextUtils.isEmpty(keyPairAlias)) {
            keyPairAlias = certId;
        }
        if (!TextUtils.isEmpty(certContent)) {
            readFromKeystore(passcode);
            if(!TextUtils.isEmpty(keyPairAlias)) {
                logger.d("Calling AFW api call to install certificate: " + certId);
                // The final false is the requestAccess argument, so the installed key is not
                // offered to apps automatically. If the keystore had no private key entry, privKey
                // and certchain keep their earlier values, which are null on a fresh object.
                result = mDPM.installKeyPair(compName, privKey, certchain, keyPairAlias, false);
                // Cleared whatever the result, so the private key is not kept on this object after
                // the install attempt.
                privKey = null;
                if (result) {
                    logger.d("Certificate installed successfully...");
                    addCertificateEntry(CertificateInventoryEntry.CERT_USER);
                    addCertificateAlias();
                    // kept so that the key pair is removed under the alias it was installed with
                    CertificateInventory.addAlias(context, CertificateInventoryEntry.CERT_USER + "_" + certId, keyPairAlias);
                }else{
                    logger.d("Certificate installation failed");
                }
            } else {
                logger.e("Improper use of method installUserCertificate(). CertId is not valid");
                result = false;
            }
        }
        else{
            logger.e("Improper use of method installCACertificate(). No certificate to install");
            result = false;
        }
        logger.d("leaving installUserCertificate()");
        return result;
    }

    /**
     * Install CA certificate
     *
     * @return true or false
     * @throws IOException
     */
    public boolean installCACertificate(String signCert) throws IOException {
        logger.d("inside installCACertificate()");
        boolean result;
        if(!TextUtils.isEmpty(certContent)){
            certbyte = Base64.decode(certContent);
            // When the certificate is already present, the method returns true without updating
            // the inventory or storing signCert.
            if(mDPM.hasCaCertInstalled(compName,certbyte)) {
                logger.d("CA certificate found");
                result=true;
            } else {
                logger.d("CA certificate not found. Making AW API call to install CA certificate");
                result = mDPM.installCaCert(compName, certbyte);
                if (result) {
                    logger.d("CA Certificate installed successfully...");
                    // Assigned before addCertificateEntry so that the new inventory entry carries
                    // the caller's value.
                    this.signCert=signCert;
                    addCertificateEntry(CertificateInventoryEntry.CERT_ROOT);
                    addCertificateAlias();
                } else {
                    logger.d("CA Certificate installation failed");
                }
            }
        }
        else {
            result=false;
            logger.e("Improper use of method installCACertificate(). No certificate to install");
        }
        logger.d("leaving installCACertificate()");
        return result;
    }

    /**
     * Uninstall CA certificate
     *
     * @throws IOException
     */
    public void uninstallCACertificate() throws IOException {
        logger.d("inside uninstallCACertificate()");
        if(certContent!=null && !certContent.isEmpty()) {
            certbyte = Base64.decode(certContent);
            if(mDPM.hasCaCertInstalled(compName,certbyte)) {
                logger.d("CA certificate found. Making AW API call to uninstall CA certificate");
                mDPM.uninstallCaCert(compName,certbyte);
            } else {
                logger.d("CA certificate not found in the store. Exiting...");
            }
        }
        else{
            logger.e("Improper use of method uninstallCACertificate(). No certificate to install");
        }
        logger.d("leaving uninstallCACertificate()");
    }

    /**
     * uninstall all CA certificates
     */
    public void uninstallAllCACertificates() {
        logger.d("inside uninstallAllCACertificates()");
        logger.d("Calling AFW api to uninstall all CA certificates except system CA certificates");
        // Every user CA is removed in one call. The loop below then drops each CERT_ROOT inventory
        // entry without checking individual removals.
        mDPM.uninstallAllUserCaCerts(compName);

        for (CertificateInventoryEntry entry : CertificateInventory.readAll(context, CertificateInventoryEntry.CERT_ROOT)) {
            CertificateInventory.checkCertRemove(context, entry.getCertName());
        }
        logger.d("leaving uninstallAllCACertificates()");
    }

    /**
     * uninstall the user certificate
     *
     * @throws Exception
     */
    public boolean removeUserCertificate(String alias) throws Exception {
        logger.d("inside removeUserCertificate()");
        // The boolean from removeKeyPair is returned unchanged. The inventory is left untouched
        // here; uninstallAllUserCertificates updates it.
        boolean result = mDPM.removeKeyPair(compName, alias);
        logger.d("leaving removeUserCertificate()");
        return result;
    }

    /**
     * Read the certificate from the key store
     *
     * @throws Exception
     */
    private void readFromKeystore(String passcode) throws Exception {
        logger.d("inside readFromKeystore()");
        String key_alias = null;
        KeyStore kstore = KeyStore.getInstance("PKCS12");
        // The same password protection is used both to open the file and to read each entry.
        KeyStore.ProtectionParameter passparam = new KeyStore.PasswordProtection(passcode.toCharArray());
        kstore.load(new ByteArrayInputStream(Base64.decode(certContent)), ((KeyStore.PasswordProtection) passparam).getPassword());

        Enumeration<String> enumeration = kstore.aliases();
        if (!enumeration.hasMoreElements()) {
            logger.d("No alias found for keystore. Exiting...");
        }

        // Each alias overwrites signCert. privKey and certchain take the last private-key entry
        // found, so a file with several key entries installs only the last one.
        while (enumeration.hasMoreElements()) {
            key_alias = enumeration.nextElement();
            final KeyStore.Entry entry = kstore.getEntry(key_alias, passparam);
            logger.d("extracted alias");
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // Despite the variable name, this is a SHA-1 fingerprint of the whole encoded
            // certificate, not a public key.
            byte[] publicKey = sha1.digest(kstore.getCertificate(key_alias).getEncoded());
            signCert = Base64.encodeBytes(publicKey);

            if (entry instanceof KeyStore.PrivateKeyEntry) {
                privKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                cert = kstore.getCertificate(key_alias);
                certchain = kstore.getCertificateChain(key_alias);
            }
        }
        logger.d("leaving readFromKeystore()");
    }

    /**
     * Add certificate to the Inventory
     */
    private void addCertificateEntry(String certType) {
        CertificateInventoryEntry entry = new CertificateInventoryEntry(certType, certId, signCert);
        CertificateInventory.add(context, entry);
    }

    /**
     * Add certificate alias to inventory
     */
    private void addCertificateAlias() {
        if(cert_alias != null) {
            // The inventory key is the part of certId after its first underscore. For example,
            // "user_42" gives "42", "a_b_c" gives "b_c", and "42" stays "42".
            CertificateInventory.addAlias(context, certId.contains("_") ? certId.substring(certId.indexOf("_") + 1) : certId, cert_alias);
        }
    }


    /**
     * Uninstall installed client certificates
     *
     * @throws Exception
     */
    public boolean uninstallAllUserCertificates() throws Exception {
        boolean status = true;
        for (CertificateInventoryEntry entry : CertificateInventory.readAll(context, CertificateInventoryEntry.CERT_USER)) {
            // Reads the alias that installUserCertificate stored under CERT_USER + "_" + certId.
            // An empty value falls back to the entry's certificate name.
            String keyPairAlias = CertificateInventory.readAlias(context, CertificateInventoryEntry.CERT_USER + "_" + entry.getCertName());
            boolean value = removeUserCertificate(keyPairAlias.isEmpty() ? entry.getCertName() : keyPairAlias);
            if (value) {
                CertificateInventory.checkCertRemove(context, entry.getCertName());
            } else {
                // Once set to false, status stays false. The loop still tries the remaining
                // entries, and a failed entry is not passed to checkCertRemove.
                status &= false;
            }
        }
        return status;
    }
}
