package com.pelvaro.jce;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.Arrays;

/**
 * Algorithm parameters holding an IV of a fixed block size, encoded as RAW
 * or as an ASN.1 OCTET STRING.
 */
public class CommonAlgParams extends AlgorithmParametersSpi {
    private int blockSize = 0;
    private byte[] iv = null;

    /**
     * Only the constructors of the Length-specific inner classes instantiate
     * objects of this class, and they do so by passing the appropriate length
     * value to this constructor, which is the descendant class's superclass.
     */
    protected CommonAlgParams(int blkSize) {
        blockSize = blkSize;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
        if (!(paramSpec instanceof IvParameterSpec))
            throw new InvalidParameterSpecException("Invalid parameter specification");

        byte[] x = ((IvParameterSpec) paramSpec).getIV();
        // The IV must be exactly the block size, for example 16 bytes for AESAlgAparams.
        if (x.length != blockSize)
            throw new InvalidParameterSpecException("IV not " + blockSize + " bytes long");
        // It is cloned so later changes to the caller's array do not alter the stored IV.
        iv = x.clone();
    }
    
    @Override
    protected void engineInit(byte[] bytes) throws IOException {
        if (bytes.length != blockSize)
            throw new IOException("IV not " + blockSize + " bytes long");
        iv = bytes.clone();
    }

    @Override
    protected void engineInit(byte[] bytes, String fmt) throws IOException
    {
        // Format names are matched ignoring case here, and a null format means RAW.
        // engineGetEncoded, by contrast, treats null as ASN.1 and matches names exactly.
        if (fmt != null) {
            if (fmt.equalsIgnoreCase("RAW")) {
                engineInit(bytes);
                return;
            } else if (!fmt.equalsIgnoreCase("ASN.1")) {
                throw new IllegalArgumentException("Only supports RAW & ASN.1 formats, not " + fmt);
            }
            // ASN.1 input must be an OCTET STRING, whose contents then pass the same length check.
            ASN1OctetString ios = ASN1OctetString.getInstance(ASN1Object.fromByteArray(bytes));
            engineInit(ios.getOctets());
            return;
        }
        engineInit(bytes);
    }


    /**
     * Returns the parameters if the specified class is successfully
     * matched against IvParameterSpec.
     */
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException
    {
        if (!IvParameterSpec.class.isAssignableFrom(paramSpec))
            throw new InvalidParameterSpecException("Invalid parameter specification");
        return new IvParameterSpec(iv);
    }

    /**
     * Returns the IV DER encoded as an ASN.1 OCTET STRING.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
    	// The default encoding is ASN.1, not RAW.
    	return engineGetEncoded("ASN.1");
    }
    
    /**
     * Valid fmt strings are RAW and ASN.1, all else throw an IOException.
     * A null fmt gives the ASN.1 encoding.
     */
    @Override
    protected byte[] engineGetEncoded (String fmt) throws IOException
    {
        // Only the exact strings "ASN.1" and "RAW" are accepted, so "raw" throws IOException.
        if (fmt == null || fmt.equals ("ASN.1"))
        {
            // the IV wrapped in an OCTET STRING
            DEROctetString os = new DEROctetString (engineGetEncoded ("RAW"));
            return os.getEncoded();
        }

        if ( !fmt.equals ("RAW") )
            throw new IOException ("Invalid parameter format requested " + fmt);

        // this is RAW format, then we just return what we got
        return Arrays.clone(iv);
    }

    /**
     * Pretty prints the IV.
     */
    @Override
    protected String engineToString() {
        return "IV:" + Debug.prettyBytes(iv);
    }

    /**
     * Only these final sub-classes of CommonAlgParams can be instantiated,
     * and they pass their specific block length constants to the superclass
     * constructor.
     */
    public final static class AESAlgAparams extends CommonAlgParams {
        public AESAlgAparams() {
            // 16 bytes is the AES block size.
            super(16);
		}
   }

    public final static class DESAlgAparams extends CommonAlgParams {
        public DESAlgAparams() {
            super(OpenSSLCipher.DoDESede_CBC.DES_BLOCK_SIZE);
		}
    }

    public final static class RC2AlgAparams extends CommonAlgParams {
        public RC2AlgAparams() {
            super(OpenSSLCipher.DoRC2.RC2_BLOCK_SIZE);
		}
    }
}
