/*
 * Implements an RSA cipher provider that gathers input into a key-sized buffer and runs one RSA
 * operation when doFinal is called. Initialisation records the direction and the key and asks
 * NativeCrypto for the key size. When that size is zero, it creates and initialises a platform
 * Cipher, and every later update, doFinal, wrap, unwrap and output-size call is handed to it.
 * Otherwise, private keys and padded public keys go to NativeCrypto, while unpadded public keys
 * use a BigInteger modPow. Wrap and unwrap reuse doFinal on the key bytes, and an init call must
 * come before update or doFinal because the buffer is created there.
 */
package com.pelvaro.jce;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA cipher SPI. Keys whose encoding can be read are handled by NativeCrypto
 * (or a plain modPow for unpadded public key operations); other keys are
 * delegated to a platform cipher.
 */
public class CipherRSA extends CipherSpi
{
    /**
     * Provider requested from Cipher.getInstance when the key size cannot be found locally.
     */
    private static final String PUREBRED_PROVIDER = "AndroidKeyStoreBCWorkaround";
    /**
     * Transformation used for that provider when isPadded is 0; the next constant is used for any
     * other value.
     */
    private static final String PUREBRED_RSA = "RSA/ECB/NoPadding" ;
    private static final String
        PUREBRED_RSA_PADDING = "RSA/ECB/PKCS1Padding" ;

    /**
     * Static count used only to tag each instance's Debug output with a distinct number.
     */
    private static int instanceCounter ;

    /**
     * Passed unchanged as the padding argument to every NativeCrypto call; the constructor and
     * engineSetPadding only ever store 0 or 1.
     */
    private int isPadded = 0;                    // 0 => no padding, else padding
    private boolean encrypting;                  // true when encrypting or wrapping
    /**
     * After a successful init exactly one of these two keys is non-null, and engineDoFinal checks
     * the private key first.
     */
    private RSAPublicKey savedPubKey;
    private PrivateKey savedPrivKey;

    /**
     * Length equals outputSize while processing locally; it is null while the platform cipher is
     * in use.
     */
    private byte[] buffer ;                     // max size intput (RSA sized)
    private int bufferOffset ;                  // offset into buffer to place the next input
    /**
     * Set by engineUpdate and turned into an IllegalBlockSizeException only at engineDoFinal, so
     * an update call itself never fails on size.
     */
    private boolean inputTooLarge ;             // user input is too large
    private int outputSize ;                    // what the output buffer size must be

    /**
     * Non-null means every data operation is delegated to this platform cipher.
     */
    private Cipher purebredRSA ;
    private int myInstance ;

    /**
     * @param bPad - false for no padding, else PKCS#1 padding
     */
    protected CipherRSA(boolean bPad)
    {
        // The counter is static, so it is incremented under a class-wide lock to give concurrent
        // constructions distinct numbers.
        synchronized(CommonCipher.class)
        {
            this.myInstance = ++ instanceCounter ;
        }
        Debug.youCalled (myInstance,"CipherRSA.Constructor pad=%d",bPad);

        // Left at 0 (no padding) otherwise; engineSetPadding can still change it later.
        if ( bPad ) {
            this.isPadded = 1;
        }

    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
        Debug.youCalled (myInstance,"CipherRSA.engineSetMode with %s",mode);

        // RSA here has no chaining, so only ECB or NONE are accepted, compared case-insensitively,
        // and nothing is stored.
        if ( mode.toUpperCase().equals("ECB") || mode.toUpperCase().equals("NONE") )
            return;


        Debug.logW("CipherRSA throw 1>");
        throw new NoSuchAlgorithmException("Unsupported mode: " + mode);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
        // Starts from the current value so that only a real change is logged.
        int newPad = this.isPadded;
        Debug.youCalled (myInstance,"CipherRSA.engineSetPadding with %s",padding);

        if ( padding.toUpperCase(Locale.US).equals("NOPADDING") )
            newPad = 0;
        else if ( padding.toUpperCase(Locale.US).equals("PKCS1PADDING") )
            newPad = 1;
        else
        {
            Debug.logW(myInstance,"CipherRSA.engineSetPadding with unsupported padding: "+padding);
            throw new NoSuchPaddingException("Unsupported padding: " + padding);
        }

        if (newPad != this.isPadded)
        {
            Debug.logW(myInstance,"CipherRSA.engineSetPadding has changed padding!!");
            this.isPadded = newPad ;
        }
    }

    @Override
    protected int engineGetBlockSize()
    {
        Debug.youCalled (myInstance,"CipherRSA.engineGetBlockSize returning 0");
        // A block size of 0 tells the Cipher framework this is not a block cipher.
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        // The size does not depend on inputLen. It is the key size in bytes set at init, and it is
        // 0 before init. While the platform cipher is in use, it answers instead.
        Debug.youCalled (myInstance,"CipherRSA.engineGetOutputSize returns "+this.outputSize);
        if ( this.purebredRSA != null )
            return this.purebredRSA.getOutputSize(inputLen);
        return this.outputSize;
    }

    @Override
    protected byte[] engineGetIV()
    {
        Debug.youCalled (myInstance,"CipherRSA.engineGetIV returns null");
        // RSA uses no IV, so there is nothing to return.
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        Debug.logW("CipherRSA throw 5>");
        throw new UnsupportedOperationException("CipherRSA.engineGetParameters");
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
    {
        // All three init overloads ignore their parameters and random source and end in
        // engineInitInternal; a null key fails here with a NullPointerException.
        Debug.youCalled (myInstance, "CipherRSA.engineInit1" + " op=" + opmode + " key=" + key.getClass().getName());

        // we distinguish public and private keys as parameters
        engineInitInternal(opmode, key);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        Debug.youCalled (myInstance, "CipherRSA.engineInit2" + " op=" + opmode + " key=" + key.getClass().getName());

        // we distinguish public and private keys as parameters
        engineInitInternal(opmode, key);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        Debug.youCalled (myInstance, "CipherRSA.engineInit3" + " op=" + opmode + " key=" + key.getClass().getName());

        // we distinguish public and private keys as parameters
        engineInitInternal(opmode, key);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        Debug.youCalled (myInstance, "CipherRSA.engineUpdate1 buf at " + this.bufferOffset + ", inOfs=" + inputOffset + ", inLen=" + inputLen);

        if ( this.purebredRSA != null )
        {
            // delegate to the platform cipher
            return this.purebredRSA.update(input, inputOffset, inputLen);
        }


        // input that is too large is only flagged here;
        // the error is raised in engineDoFinal
        if ( this.bufferOffset + inputLen > this.buffer.length )
        {
            this.inputTooLarge = true ;
            return EmptyArray.BYTE ;
        }

        System.arraycopy(input, inputOffset, this.buffer, this.bufferOffset, inputLen);
        this.bufferOffset += inputLen ;

        return EmptyArray.BYTE ;
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
    {
        // Always returns 0 because output is only produced in doFinal; the bytes are kept in the
        // buffer.
        engineUpdate (input, inputOffset, inputLen);

        return 0 ;                                  // no additional data generated
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
    {
        byte[] answer = null ;
        byte[] buffer = null ;

        // A null input is accepted and means that only the bytes already buffered are processed.
        if ( input != null )
        {
            Debug.youCalled (myInstance, "CipherRSA.engineDoFinal1 buf is at " + this.bufferOffset + " input[" + input.length + "], ofs=" + inputOffset + ", inLen=" + inputLen);

            engineUpdate(input, inputOffset, inputLen);
        }
        else
        {
            // permitted
            Debug.youCalled (myInstance, "CipherRSA.engineDoFinal1 with null input, which is fine...");
        }



        // Any input given to this call was already passed to the platform cipher through
        // engineUpdate, so only the no-argument doFinal is needed.
        if ( this.purebredRSA != null )
        {
            // delegate to the platform cipher; the input was already passed on by engineUpdate
            return this.purebredRSA.doFinal();
        }

        // local processing

        if ( this.inputTooLarge )
        {
            Debug.logW("CipherRSA throw 8>");
            throw new IllegalBlockSizeException("input must be under " + this.buffer.length + " bytes");
        }

        // Passes only the bytes received. For example, 100 bytes into a 256-byte buffer become a
        // 100-byte copy, while a full buffer is passed as the same array.
        if ( this.bufferOffset != this.buffer.length )
            buffer = Arrays.copyOf(this.buffer, this.bufferOffset);
        else
            buffer = this.buffer ;

        if ( this.encrypting )
        {
            // A private key always wins, so encrypting with a private key uses the private-key
            // operation whatever the padding is.
            if (this.savedPrivKey != null)
                answer = NativeCrypto.RSAPrivateEncrypt(buffer, this.savedPrivKey.getEncoded(), this.isPadded);
            else if (this.isPadded == 1)
                answer = NativeCrypto.RSAPublicEncrypt(buffer, this.savedPubKey.getEncoded(), this.isPadded);
            else
            {
                Debug.logD ("CipherRSA using simple modPow");
                // Unpadded public-key operation: message to the public exponent mod the modulus,
                // giving modulus-length output.
                answer = crypt (buffer, this.savedPubKey.getModulus(), this.savedPubKey.getPublicExponent()) ;
            }
        }
        else
        {
            if (this.savedPrivKey != null)
                answer = NativeCrypto.RSAPrivateDecrypt(buffer, this.savedPrivKey.getEncoded(), this.isPadded);
            else if (this.isPadded == 1)
                answer = NativeCrypto.RSAPublicDecrypt(buffer, this.savedPubKey.getEncoded(), this.isPadded);
            else
            {
                Debug.logD ("CipherRSA using simple modPow");
                // Raw RSA with the public key is the same formula in both directions, so
                // decrypting uses the same call as encrypting.
                answer = crypt (buffer, this.savedPubKey.getModulus(), this.savedPubKey.getPublicExponent()) ;
            }
        }

        // NativeCrypto reports failure with null, which is raised as BadPaddingException;
        // bufferOffset is then not reset.
        if ( answer != null )
            Debug.logD ("returned from " +this.myInstance+".CipherRSA.engineDoFinal with output of " + answer.length + " bytes");
        else
        {
            Debug.logW ("native operation in " +this.myInstance+".CipherRSA failed! See reason above");
            throw new BadPaddingException("RSA operation failed");
        }

        // Resetting the offset lets the next operation start with an empty buffer without a new
        // init.
        this.bufferOffset = 0 ;                     // start offset into buffer
        return answer ;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        Debug.youCalled (myInstance, "CipherRSA.engineDoFinal 2");

        if ( this.purebredRSA != null )
        {
            // delegate to the platform cipher
            return this.purebredRSA.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }


        // Saved so the buffered input can be restored if the caller's array proves too small.
        int savedOffset = this.bufferOffset ;
        byte[] answer = engineDoFinal(input, inputOffset, inputLen);
        // By the time this check fails the operation has already run, so the offset is put back
        // for a retry. Example: 256 bytes of output at offset 10 need an array of at least 266.
        int requiredSize = answer.length + outputOffset ;

        if ( requiredSize > output.length )
        {
            Debug.logW("CipherRSA throw 9>");
            this.bufferOffset = savedOffset ;
            throw new ShortBufferException("output buffer is too small " + output.length + " < " + requiredSize);
        }

        // Copies the result and reports its length, as the Cipher contract requires.
        System.arraycopy(answer, 0, output, outputOffset, answer.length);
        return answer.length ;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
    {

        Debug.youCalled (myInstance, "CipherRSA.engineWrap -> " + key.getClass().getName());

        if ( this.purebredRSA != null )
        {
            // delegate to the platform cipher
            return this.purebredRSA.wrap(key) ;
        }

        try {
            // Wrapping encrypts the key's encoded bytes as one RSA block. BadPaddingException is
            // not allowed from wrap, so it is turned into an IllegalBlockSizeException with the
            // original as its cause.
            byte[] encoded = key.getEncoded();
            return engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
            IllegalBlockSizeException e2 = new IllegalBlockSizeException();
            e2.initCause(e);
            throw e2;
        }
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
    {
        Debug.youCalled (myInstance, "CipherRSA.engineUnwrap -> " + wrappedKeyAlgorithm + " " + wrappedKeyType);
        
        if ( this.purebredRSA != null )
        {
            // delegate to the platform cipher
            return this.purebredRSA.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
        }
        
        // This identifier is replaced by the name DES before it is used as an algorithm name
        // below.
        if ( wrappedKeyAlgorithm != null && wrappedKeyAlgorithm.equals ("1.3.14.3.2.7") )
            wrappedKeyAlgorithm = "DES" ;

        try {
            // Decrypts the wrapped bytes as one block, then reads them by key type: X.509 for
            // public keys, PKCS#8 for private keys, and raw bytes for secret keys.
            byte[] decoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);

            if (wrappedKeyType == Cipher.PUBLIC_KEY)
            {
                KeyFactory factory = KeyFactory.getInstance(wrappedKeyAlgorithm);
                return factory.generatePublic(new X509EncodedKeySpec(decoded));
            }
            else if (wrappedKeyType == Cipher.PRIVATE_KEY)
            {
                KeyFactory factory = KeyFactory.getInstance(wrappedKeyAlgorithm);
                return factory.generatePrivate(new PKCS8EncodedKeySpec(decoded));
            }
            else if (wrappedKeyType == Cipher.SECRET_KEY)
            {
                return new SecretKeySpec(decoded, wrappedKeyAlgorithm);
            }

            Debug.logW("CipherRSA throw 10> " + wrappedKeyType);
            // Any other key type is rejected with an unchecked exception.
            throw new UnsupportedOperationException("wrappedKeyType == " + wrappedKeyType) ;
        } catch (IllegalBlockSizeException e) {
            Debug.logW("CipherRSA throw 11>");
            throw new InvalidKeyException(e);
        } catch (BadPaddingException e) {
            Debug.logW("CipherRSA throw 12>");
            throw new InvalidKeyException(e);
        } catch (InvalidKeySpecException e) {
            Debug.logW("CipherRSA throw 13>");
            throw new InvalidKeyException(e);
        }
    }


    private void engineInitInternal(int opmode, Key key) throws InvalidKeyException
    {
        // Wrap counts as encryption and unwrap as decryption; any other mode throws
        // InvalidParameterException, which is unchecked.
        if ( opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE )
        {
            this.encrypting = true ;
        }
        else if ( opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE )
        {
            this.encrypting = false ;
        }
        else
        {
            Debug.logW("CipherRSA.engineInitInternal throw 6> "+opmode);
            throw new InvalidParameterException("Unsupported opmode=" + opmode);
        }

        // Clears both keys so that a key from an earlier init cannot be picked up by
        // engineDoFinal.
        this.savedPubKey = null ;                    // manage for tidy
        this.savedPrivKey = null ;

        if ( key instanceof PrivateKey )
        {
            this.savedPrivKey = (PrivateKey) key ;

            // work out the key size
            byte[] bytes = this.savedPrivKey.getEncoded();
            // A private key with no encoding gives size 0, which sends it to the platform cipher
            // below.
            this.outputSize = (bytes != null)?NativeCrypto.RSASize (bytes, true):0 ;
        }
        else if ( key instanceof RSAPublicKey )
        {
            this.savedPubKey = (RSAPublicKey) key ;

            // work out the key size
            this.outputSize = NativeCrypto.RSASize(this.savedPubKey.getEncoded(), false);
        }
        else
        {
            Debug.logW("CipherRSA throw 7>" + key.getClass().getName());
            throw new InvalidKeyException("Need RSA private or public key");
        }

        if (this.outputSize == 0)
        {
            // The key size could not be determined locally (e.g. a non-exportable key),
            // so the operation is delegated to the platform cipher.
            String algorithm = this.isPadded != 0 ? PUREBRED_RSA_PADDING: PUREBRED_RSA;

            Debug.logW("CipherRSA.engineInitInternal Trying \"%s\" from provider \"%s\"", algorithm, PUREBRED_PROVIDER);

            try {
                String clause ;

                if (this.encrypting)
                    clause = "Encrypting";
                else
                    clause = "Decrypting";

                Debug.logW("%s using algorithm [%s] provider is '%s'", clause, algorithm, PUREBRED_PROVIDER);

                // The platform cipher is initialised with the same mode and key, so its output
                // matches what the local path would have produced.
                this.purebredRSA = Cipher.getInstance(algorithm, PUREBRED_PROVIDER);

                this.purebredRSA.init (opmode, key);

                Debug.logW("%s using algorithm [%s] provider is '%s' cipher is %s (opmode=%d)", clause, algorithm, PUREBRED_PROVIDER,this.purebredRSA.getClass().getName(),opmode);
                // save space not using the buffer
                this.buffer = null ;
            }
            catch (NoSuchProviderException | NoSuchAlgorithmException | NoSuchPaddingException e)
            {
                Debug.logW("CipherRSA.engineInitInternal throw 7> %s", key.getClass().getName());
                String error = String.format(Locale.US, "[%s] Cannot handle non-exportable keys due to \"%s\"", e.getClass().getSimpleName(), e.getMessage()) ;
                Debug.logW(error);
                throw new InvalidParameterException(error);
            }
            catch (Exception e)
            {
                Debug.logW("CipherRSA.engineInitInternal throw 7> Unexpected condition: %s", e.getMessage());
                throw e;
            }
        }
        else
        {
            // I have a key that I can use, then create a buffer ot the correct length
            this.buffer = new byte[this.outputSize];
            // Drops any platform cipher from an earlier init so that the local path is used.
            this.purebredRSA = null ;
        }

        // Each init starts with an empty buffer and no pending size error.
        this.inputTooLarge = false ;
        this.bufferOffset = 0 ;
    }


    /**
     * Converts a BigInteger to an unsigned big-endian array of exactly the given length.
     */
    private static byte[] toByteArray(BigInteger bn, int length)
    {
        // BigInteger.toByteArray is two's complement, so a value whose top bit is set gets an
        // extra leading zero sign byte.
        byte[] bytes = bn.toByteArray(); 
        int start = 0;
        int len = bytes.length;

        if (len == length)
            return bytes;                           // ideal size

        // For example, a 256-byte result with its top bit set comes back as 257 bytes starting
        // with 0, so that byte is skipped.
        if (len == length+1 && bytes[0] == 0)
        {
            len = len - 1;
            start = 1;
        }

        // Shorter values are left-padded with zeros. For example, 255 significant bytes go to
        // offset 1 of a 256-byte array.
        byte[] out = new byte[length];
        System.arraycopy(bytes, start, out, length - len, len);

        return out;
    }

    private static int getByteLength(BigInteger bi)
    {
        // Rounds bits up to whole bytes: 2048 bits give (2048+7)>>3 = 256 and 2049 bits give 257.
        int bits = bi.bitLength ();
        return (bits+7)>>3 ;
    }

    private static BigInteger parseMsg (byte[] in, BigInteger modulus) throws BadPaddingException
    {
        // Signum 1 reads the bytes as an unsigned big-endian value, and an empty array gives zero.
        BigInteger m = new BigInteger(1, in);
        if (m.compareTo(modulus) >= 0)
            throw new BadPaddingException ("Message is larger than modulus");

        return m;
    }

    /**
     * Raw RSA operation: msg^exponent mod modulus.
     * @param msg input, must be smaller than the modulus
     * @param modulus RSA modulus of the key
     * @param exponent RSA exponent of the key
     * @throws BadPaddingException
     */
    private static byte[] crypt(byte[] msg, BigInteger modulus, BigInteger exponent) throws BadPaddingException {
        BigInteger m = parseMsg(msg, modulus);
        // The result is below the modulus, so toByteArray only ever needs to strip a sign byte or
        // add padding.
        BigInteger c = m.modPow(exponent, modulus);
        return toByteArray(c, getByteLength(modulus));
    }

    /**
     * Concrete provider classes whose public no-argument constructors fix the initial padding,
     * false for none here and true for PKCS#1 below.
     */
    public final static class RSA_NoPadding extends CipherRSA
    {
        public RSA_NoPadding() {
            super(false);
        }
    }

    public final static class RSA_PKCS1Padding extends CipherRSA
    {
        public RSA_PKCS1Padding() {
            super(true);
        }
    }
}
