package com.pelvaro.jce;

/**
 * The provider's symmetric block ciphers; their block sizes size the IVs that CommonAlgParams
 * holds for each of them.
 */
public abstract class OpenSSLCipher extends CommonCipher {

    /** Triple DES in CBC mode. */
    public abstract static class DoDESede_CBC extends OpenSSLCipher {
        public static final int DES_BLOCK_SIZE = 8;
    }

    /** RC2 in CBC mode. */
    public abstract static class DoRC2 extends OpenSSLCipher {
        public static final int RC2_BLOCK_SIZE = 8;
    }
}
