/*
 * Builds profile documents that install a certificate by reference. The certificate bytes are
 * written to a temporary file in external storage, and the document carries that file's path.
 * createPkcs12 describes a client PKCS#12 key store with its password, and createCA describes a
 * PEM CA certificate. buildPkcs12 records its file in keyFiles so that deleteKeyFile can remove it
 * later. Files written by buildCA are not recorded.
 */
package com.tellelin.zebramdm;

import android.content.Context;
import android.os.Environment;

import com.pelvaro.work.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

public class Certificate extends Builder {
    static Logger logger = Logger.getLogger("zebramdm.Certificate");
    // key store copies written for a profile, removed once the profile manager has read them
    private static final Set<String> keyFiles = Collections.synchronizedSet(new HashSet<String>());

    /**
     * createTempFile gives each file a unique name in the external storage root.
     */
    public static String createTempFile(Context context, byte[] data) throws IOException {
        File certificate = File.createTempFile("CitrixZebraCertificate", ".p12", Environment.getExternalStorageDirectory());
        FileUtils.writeByteArrayToFile(certificate, data);
        return certificate.getAbsolutePath();
    }

    /**
     * Opens three nested characteristics, Profile, CertMgr and cert-details, and the three pops
     * close them in reverse order.
     */
    public void createPkcs12(String certificateAlias, String certificate, String certificatePassword) {
        characteristic("Profile");
        parm("ProfileName", "CitrixZebraProfile");
        characteristic("CertMgr");
        parm("emdk_name", "cert install " + certificateAlias);
        // The enums' intValue fields are private, but Java lets the enclosing class read private
        // members of its nested types.
        parm("CertAction", CertAction.INSTALL_CERTIFICATE.intValue);
        characteristic("cert-details");
        parm("CertAlias", certificateAlias);
        parm("CertType", CertType.CLIENT_P12.intValue);
        parm("CertMethod", CertMethod.REFERENCE.intValue);
        parm("CertFileClient", certificate);
        parm("CertAdjustClock", "false");
        parm("PrivateKeyPassword", certificatePassword);
        pop();
        pop();
        pop();
    }

    /**
     * Same nesting as createPkcs12, but with the CA PEM type, the CertFileCA path and no password.
     */
    public void createCA(String certificateAlias, String certificate) {
        characteristic("Profile");
        parm("ProfileName", "CitrixZebraProfile");
        characteristic("CertMgr");
        parm("emdk_name", "cert install " + certificateAlias);
        parm("CertAction", CertAction.INSTALL_CERTIFICATE.intValue);
        characteristic("cert-details");
        parm("CertAlias", certificateAlias);
        parm("CertType", CertType.CA_PEM.intValue);
        parm("CertMethod", CertMethod.REFERENCE.intValue);
        parm("CertFileCA", certificate);
        parm("CertAdjustClock", "false");
        pop();
        pop();
        pop();
    }

    public static Document buildPkcs12(Context context, String certificateAlias, byte[] certificate, String certificatePassword) throws Exception {
        String certFile = createTempFile(context, certificate);
        keyFiles.add(certFile);
        Certificate certificateBuilder = new Certificate();
        certificateBuilder.createPkcs12(certificateAlias, certFile, certificatePassword);
        return certificateBuilder.getDocument();
    }

    /**
     * remove returns true only for a path that buildPkcs12 recorded. Untracked paths, such as CA
     * files, are never deleted, and a second call for the same path does nothing.
     */
    public static void deleteKeyFile(String certFile) {
        if (keyFiles.remove(certFile)) {
            new File(certFile).delete();
        }
    }

    /**
     * The CA file is not added to keyFiles, so deleteKeyFile will not remove it.
     */
    public static Document buildCA(Context context, String certificateAlias, byte[] certificate) throws Exception {
        String certFile = createTempFile(context, certificate);
        Certificate certificateBuilder = new Certificate();
        certificateBuilder.createCA(certificateAlias, certFile);
        logger.d(certificateBuilder.pretty());
        return certificateBuilder.getDocument();
    }

    /**
     * Integer codes written as parm values. REFERENCE makes the document name a file path instead
     * of embedding the certificate.
     */
    public enum CertMethod {
        REFERENCE(2);

        CertMethod(int value) {
            this.intValue = value;
        }

        private int intValue;
    }

    /**
     * createCA uses CA_PEM (5) and createPkcs12 uses CLIENT_P12 (9).
     */
    public enum CertType {
        CA_PEM(5),
        CLIENT_PEM(6),
        CLIENT_PFX(8),
        CLIENT_P12(9),
        CLIENT_PKCS12(10);

        CertType(int value) {
            this.intValue = value;
        }

        private int intValue;
    }

    /**
     * Only INSTALL_CERTIFICATE (1) is written by the builders here.
     */
    public enum CertAction {
        INSTALL_CERTIFICATE(1),
        UNINSTALL_CERTIFICATE(2),
        INITIALIZE_KEYSTORE(4);

        CertAction(int value) {
            this.intValue = value;
        }

        private int intValue;
    }
}
