package com.pelvaro.jce;

import javax.crypto.CipherSpi;

/**
 * Base of the provider's ciphers. Its class object is the lock under which the ciphers number
 * their instances for the debug trace.
 */
public abstract class CommonCipher extends CipherSpi {
}
