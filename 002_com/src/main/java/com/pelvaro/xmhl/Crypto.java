package com.pelvaro.xmhl;

import com.pelvaro.mdx.lib.MDXDictionaryEncryption;

/**
 * Encryption of the blobs that SecureStorage writes to the storage providers of both companion
 * apps. Both apps carry this library, so the key is derived from the library's own label; the
 * blob format is MDXDictionaryEncryption's (a random IV, then AES/CBC cipher text). Null in
 * gives null out, and so does a blob that does not decrypt.
 */
class Crypto {
    private static final String KEY_LABEL = "com.pelvaro.xmhl.SecureStorage";

    private static final MDXDictionaryEncryption sEncryption =
            new MDXDictionaryEncryption(MDXDictionaryEncryption.generateStaticEncKey(KEY_LABEL));

    static byte[] encrypt(byte[] data) {
        return sEncryption.encrypt(data);
    }

    static byte[] decrypt(byte[] data) {
        return sEncryption.decrypt(data);
    }
}
