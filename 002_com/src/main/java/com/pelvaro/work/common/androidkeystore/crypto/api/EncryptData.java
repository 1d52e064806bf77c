/*
 * Pairs ciphertext bytes with the IV that Utils stores under key + "_IV" for AES; the RSA path
 * never sets iv.
 */
package com.pelvaro.work.common.androidkeystore.crypto.api;

public class EncryptData {

    protected byte[] iv;

    protected byte[] bytes;

    public byte[] getBytes() {
        return bytes;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
