package com.pelvaro.work.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A client certificate the app holds for the access gateway: its key and chain for TLS client
 * authentication, and the PKCS12 store it came from (path, type and password) so that it can be
 * handed on to managed apps as a blob.
 */
public class ClientCertificate {

    private String m_alias;
    private X509Certificate[] m_certificateChain;
    private PrivateKey m_privateKey;
    private char[] m_password;
    private String m_filePath;
    private String m_type;
    private String m_certificateId;
    private byte[] m_certBlob;

    public String getAlias() { return m_alias; }
    public void setAlias(String alias) { m_alias = alias; }

    public X509Certificate[] getCertificateChain() { return m_certificateChain; }
    public void setCertificateChain(X509Certificate[] chain) { m_certificateChain = chain; }

    public PrivateKey getPrivateKey() { return m_privateKey; }
    public void setPrivateKey(PrivateKey privateKey) { m_privateKey = privateKey; }

    public char[] getPassword() { return m_password; }
    public void setPassword(char[] password) { m_password = password; }

    public String getFilePath() { return m_filePath; }
    public void setFilePath(String filePath) { m_filePath = filePath; }

    public String getType() { return m_type; }
    public void setType(String type) { m_type = type; }

    public String getCertificateId() { return m_certificateId; }
    public void setCertificateId(String certificateId) { m_certificateId = certificateId; }

    public void setCertBlob(byte[] certBlob) { m_certBlob = certBlob; }

    /**
     * The store's bytes: the blob set, else the contents of the store file; null when neither is
     * there or the file cannot be read.
     */
    public byte[] getCertBlob() {
        if (m_certBlob == null && m_filePath != null) {
            File file = new File(m_filePath);
            if (file.isFile()) {
                try {
                    m_certBlob = Files.readAllBytes(file.toPath());
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return m_certBlob;
    }
}
