/*
 * Keeps a password, salt and iteration count given at construction and passes them with each
 * plaintext to WorxCrypto.PBEncrypt, returning the ciphertext bytes.
 */
package com.pelvaro.work.securityutils;

import com.pelvaro.work.MAM.encryption.WorxCrypto;

public class SecretKeyEncryptor extends SecretKeySecurity{
    private char[] m_password;
    private byte[] m_salt = null;
    private int m_iterationCount;

    /**
     * The arrays are stored as given, not copied, so later changes the caller makes to them affect
     * encryption.
     */
    public SecretKeyEncryptor(char[] pwd, byte[] salt, int iterationCount) {
        this.m_password = pwd;
        this.m_salt = salt;
        this.m_iterationCount = iterationCount;
    }

    /**
     * Returns null when the password or salt is null or when PBEncrypt throws; the stack trace is
     * printed and nothing is rethrown.
     */
    public byte[] getCipherText(byte[] text) {

        byte[] textbytes = null;
        if (m_password != null && m_salt != null) {
            try {
                textbytes = WorxCrypto.PBEncrypt(text, m_salt, m_iterationCount, m_password);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return textbytes;
    }

}
