/*
 * Wraps a keystore alias with either a single Key or a KeyPair, depending on the constructor used;
 * the other field stays null until its setter fills it. Utils checks whether one was returned and
 * passes it back to AndroidImpl.
 */
package com.pelvaro.work.common.androidkeystore.crypto.api;

import java.security.Key;
import java.security.KeyPair;

public class EncryptKey {

    protected String alias;

    protected Key key;

    protected KeyPair keyPair;

    /**
     * Defaults to false, and only setFromKeyStore changes it.
     */
    protected boolean fromKeyStore;

    public String getAlias() {
        return alias;
    }

    public Key getKey() {
        return key;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public boolean isFromKeyStore() {
        return fromKeyStore;
    }

    public void setFromKeyStore(boolean fromKeyStore) {
        this.fromKeyStore = fromKeyStore;
    }

    public EncryptKey(String alias, Key key) {
        this.alias = alias;
        this.key = key;
    }

    public EncryptKey(String alias, KeyPair keyPair) {
        this.alias = alias;
        this.keyPair = keyPair;
    }
}
