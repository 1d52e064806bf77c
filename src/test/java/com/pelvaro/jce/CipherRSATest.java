package com.pelvaro.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelvaro.jce.platform.android.CitrixProviderAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * The app's own RSA provider, which SecurityUtil installs first when the TLS SDK starts: key
 * pairs, encryption in both key directions, and the size rule of its input buffer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CipherRSATest {

    private static final Provider PROVIDER = new CitrixProviderAndroid();
    private static final byte[] SECRET = "session key material".getBytes(StandardCharsets.US_ASCII);

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static byte[] run(int mode, java.security.Key key, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", PROVIDER);
        cipher.init(mode, key);
        return cipher.doFinal(input);
    }

    @Test
    public void paddedRoundTripsInBothKeyDirections() throws Exception {
        KeyPair pair = keyPair();
        assertEquals(1024, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());

        byte[] sealed = run(Cipher.ENCRYPT_MODE, pair.getPublic(), SECRET);
        assertEquals(128, sealed.length);
        assertArrayEquals(SECRET, run(Cipher.DECRYPT_MODE, pair.getPrivate(), sealed));

        // a private key encrypts (signs) and the public key recovers the input
        byte[] signed = run(Cipher.ENCRYPT_MODE, pair.getPrivate(), SECRET);
        assertArrayEquals(SECRET, run(Cipher.DECRYPT_MODE, pair.getPublic(), signed));
    }

    @Test
    public void aRetryAfterATooSmallOutputBufferSealsTheSameInput() throws Exception {
        KeyPair pair = keyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        cipher.update(SECRET);
        try {
            cipher.doFinal(new byte[10], 0);
            fail("128 bytes were written into 10");
        } catch (ShortBufferException expected) {
        }

        byte[] sealed = new byte[128];
        assertEquals(128, cipher.doFinal(sealed, 0));
        assertArrayEquals(SECRET, run(Cipher.DECRYPT_MODE, pair.getPrivate(), sealed));
    }

    @Test
    public void inputBeyondTheModulusSizeIsRefusedAtTheEnd() throws Exception {
        KeyPair pair = keyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        cipher.update(new byte[100]);
        cipher.update(new byte[29]);
        try {
            cipher.doFinal();
            fail("129 bytes were taken for a 128-byte key");
        } catch (IllegalBlockSizeException expected) {
        }
    }
}
