/*
 * Implements password-based encryption as a JCE cipher by handing each whole input, in one call,
 * to NativeCrypto.cipherWrapUnwrap together with a DER-encoded PKCS#12 algorithm identifier, the
 * UTF-8 password bytes and a direction flag. The nested subclasses only fix which OID is used. The
 * parameter-spec form of engineInit must run first, since it sets encrypting, myKey and myAlg,
 * which engineDoFinal and engineWrap read. The AlgorithmParameters form of engineInit converts to
 * a PBEParameterSpec and delegates to it. A static counter, shared by all instances, gives each
 * one a number for tracing.
 */
package com.pelvaro.jce;

import java.nio.charset.Charset;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.bc.BCObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.JCEPBEKey;

/**
 * Password encryption and decryption implemented via native code,
 * using OpenSSL encryption and decryption operations.
 * The instances of this class are not directly available;
 * Instead, this is a superclass to several cipher classes used for different
 * encryption algorithms and key sizes.
 */
public class OpenSSLPbeCipher extends CipherSpi {
    /**
     * Wrap or unwrap operation? 
     */
    private boolean encrypting;
    /**
     * What cipher (pbeWithSHAAnd3_KeyTripleDES_CBC or other) 
     */
    private DERObjectIdentifier myOid;
    /**
     * What key to use (the password) 
     */
    private JCEPBEKey myKey;
    /**
     * What algorithm and alg parameters to use.
     * Note: bouncy's AlgorithmIdentifier is the OID plus params,
     * not just the OID of the algorithm.
     */
    private AlgorithmIdentifier myAlg;
    /**
     * Instance number (for tracing)
     */
    private int myInstance;
    /**
     * Shared by all instances and changed only inside the constructor's class lock, so numbers
     * start at 1 and no two instances get the same one.
     */
    private static int instanceCounter;

    /**
     * Implementing class passes in the specific cipher OID
     * @param oid - oid for algorithm to use, such as pbeWithSHAAnd3_KeyTripleDES_CBC
     */
    protected OpenSSLPbeCipher(DERObjectIdentifier oid) {
        // Locking on the class object makes the read and the increment one step, so two threads
        // constructing at once cannot take the same number.
        synchronized (OpenSSLPbeCipher.class) {
            myInstance = ++instanceCounter;
        }
        myOid = oid;
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.Constructor()");
    }

    @Override
    protected int engineGetBlockSize() {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.1()");
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.2()");
        return 0;
    }

    @Override
    protected byte[] engineGetIV() {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.3()");
        return new byte[0];
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.4()");
        return null;
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.5()");
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.6()");
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters algorithmParameters, SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.engineInit(AlgParam)");
        AlgorithmParameterSpec spec;
        try {
            // Only a PBEParameterSpec is accepted; if the parameters can't produce one, the
            // failure is rethrown as InvalidAlgorithmParameterException.
            spec = algorithmParameters.getParameterSpec(PBEParameterSpec.class);
        } catch (InvalidParameterSpecException e) {
            Debug.logW("MyPbeCipher throw 3>");
            throw new InvalidAlgorithmParameterException(e);
        }
        // Delegating means both init paths finish with the same fields set in the same way.
        engineInit(opmode, key, spec, secureRandom);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec parmSpec, SecureRandom secureRandom)
                    throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.engineInit(AlgParamSpec)"
            + " key=" + key.getClass().getSimpleName() + " alg=" + key.getAlgorithm() + " spec=" + parmSpec.getClass().getSimpleName());
        // Wrap and encrypt both set encrypting to true, and unwrap and decrypt set it to false.
        // Any other opmode throws before any field is assigned, so state from an earlier init
        // stays as it was.
        if ((opmode == Cipher.WRAP_MODE) || (opmode == Cipher.ENCRYPT_MODE)) {
            encrypting = true;
        } else if ((opmode == Cipher.UNWRAP_MODE) || (opmode == Cipher.DECRYPT_MODE)) {
            encrypting = false;
        } else {
            Debug.logW("MyPbeCipher throw 1> " + opmode);
            throw new InvalidParameterException("Unsupported opmode " + opmode);
        }
        // The casts require a JCEPBEKey and a PBEParameterSpec; any other type makes them throw
        // ClassCastException.
        myKey = (JCEPBEKey)key;
        PBEParameterSpec pbeParms = (PBEParameterSpec)parmSpec;
        // Salt and iteration count are repacked into Bouncy Castle's PKCS12PBEParams, which
        // encodes as SEQUENCE { OCTET STRING salt, INTEGER iterations }.
        PKCS12PBEParams bcPbeParms = new PKCS12PBEParams(pbeParms.getSalt(), pbeParms.getIterationCount());
        // The OID is rebuilt from its dotted string into a new DERObjectIdentifier. Paired with
        // the PBE params, it forms the AlgorithmIdentifier whose DER encoding tells the native
        // side which algorithm, salt and count to use.
        myAlg = new AlgorithmIdentifier(new DERObjectIdentifier(myOid.toString()), bcPbeParms.getDERObject());
    }

    /**
     * This init form records no opmode, key or algorithm, so a later engineDoFinal depends on an
     * earlier spec-based init.
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.9()");
    }

    /**
     * Update neither buffers nor forwards input, so all data must reach the cipher in a single
     * engineDoFinal call.
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.10()");
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.11()");
        return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] bytes, int o, int n) throws IllegalBlockSizeException, BadPaddingException {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.engineDoFinal_1()");
        /*
         * Arguments o and n are the offset and size of the input byte array.
         * Sometimes they are full size, sometimes not.
         */
        if ((o !=0) || (n != bytes.length)) {
            byte[] b = new byte[n];
            System.arraycopy(bytes, o, b, 0, n);
            bytes = b;
        }
        // The password chars become a String and then UTF-8 bytes, so a non-ASCII character such
        // as é adds two bytes (C3 A9).
        char[] pdata = myKey.getPassword();
        // Before any spec-based engineInit, myKey and myAlg are null, so this line throws
        // NullPointerException. The encrypting flag picks wrap or unwrap in native code.
        return NativeCrypto.cipherWrapUnwrap(myAlg.getDEREncoded(), bytes, String.valueOf(pdata).getBytes(Charset.forName("UTF-8")), encrypting);
    }

    /**
     * This output-buffer form writes nothing and returns 0; results come only from the
     * array-returning engineDoFinal.
     */
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.13()");
        return 0;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.engineWrap()"
            + " keyAlg=" + key.getAlgorithm() + " key=" + key.getClass().getName());
        // The key's encoded form is the plaintext to encrypt. BadPaddingException is turned into
        // InvalidKeyException because engineWrap can't declare the former.
        byte b[] = key.getEncoded();
        try {
            return engineDoFinal(b, 0, b.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException(e);
        }
    }

    @Override
    protected Key engineUnwrap(byte[] blob, String keyAlgorithm, int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.engineUnwrap("
                    + blob.length + " bytes, alg=" + keyAlgorithm + ", type=" + keyType + ")");
        Debug.logW("MyPbeCipher throw 2>");
        // Unwrapping through this method always ends in a RuntimeException; decrypting goes
        // through engineDoFinal after init in DECRYPT_MODE or UNWRAP_MODE.
        throw new RuntimeException("[===> **break here**");
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // PBE keys report their encoded length unchanged, while any other key has its byte length
        // multiplied by 8 to give bits; for example, a 16-byte key reports 128.
        int len = key.getEncoded().length;
        if (! (key instanceof JCEPBEKey)) {
            len *= 8;   // Sun uses bits
        }
        if (Debug.isON) Debug.youCalled(myInstance, "MyPbeCipher.engineGetKeySize(" + key.getClass().getSimpleName() + ") returns " + len);
        return len;
    }

    //==================================================
    /*
     * The specific encryption OIDs we implement.
     */

    public static class DoPBE_SHA1_RC2_128 extends OpenSSLPbeCipher {
        /**
         * Each nested class only passes its fixed OID to the protected constructor, so picking a
         * class picks the algorithm given to native code.
         */
        public static final ASN1ObjectIdentifier myOID = PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC2_CBC;
        public DoPBE_SHA1_RC2_128() {super(myOID);}
    }

    public static class DoPBE_SHA1_RC2_40 extends OpenSSLPbeCipher {
        public static final ASN1ObjectIdentifier myOID = PKCSObjectIdentifiers.pbewithSHAAnd40BitRC2_CBC;
        public DoPBE_SHA1_RC2_40() {super(myOID);}
    }

    public static class DoPBE_SHA1_3DES extends OpenSSLPbeCipher {
        public static final ASN1ObjectIdentifier myOID = PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;
        public DoPBE_SHA1_3DES() {super(myOID);}
    }

    public static class DoPBE_SHA256_AES256 extends OpenSSLPbeCipher {
        /**
         * Unlike the three PKCS#12 identifiers above, this OID comes from Bouncy Castle's own
         * identifier arc and is typed as DERObjectIdentifier.
         */
        public static final DERObjectIdentifier myOID = BCObjectIdentifiers.bc_pbe_sha256_pkcs12_aes256_cbc;
        public DoPBE_SHA256_AES256() {super(myOID);}
    }
}
