/*
 * Generates and checks short random ids in two Base32 forms: eight characters holding five random
 * bytes, or sixteen characters holding a five-byte checksum followed by those same five random
 * bytes. Generation uses the single shared instance and its SecureRandom, while checking and
 * canonicalising are static. The checksum is the SHA-1 digest of the random bytes folded to five
 * bytes, computed identically in generateStrongID and isStrongId, so both must change together.
 */
package com.melveren.npcommon.strongid;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class StrongIdGenerator {
    public static final int STRONGID_LENGTH = 16;
    public static final int STRONGID_LENGTH_NEW = 8;

    /**
     * Created once in the private constructor; every generateStrongID call draws from this one
     * generator.
     */
    private SecureRandom prng;

    public static boolean validateStrongId(final String strongId) {
        if (strongId == null) {
            return false;
        }

        return validateStrongId(strongId.toCharArray());
    }

    public static boolean validateStrongId(final char[] strongId) {
        if (strongId == null) {
            return false;
        }

        if (strongId.length == STRONGID_LENGTH || strongId.length == STRONGID_LENGTH_NEW) {
            // only a simple length check here; for STRONGID_LENGTH the
            // checksum is verified in isStrongId
            return true;
        } else {
            return false;
        }
    }

    /*
     * Checks whether the given string is a valid strongID: 8-character ids
     * only need to be alphanumeric, 16-character ids must carry a matching
     * SHA-1 based checksum in their first five bytes.
     */
    public static boolean isStrongId(final String strongId) {
        if (!validateStrongId(strongId)) {
            return false;
        }

        // 8-character ids get only a character check
        int length = strongId.length();
        if (length == STRONGID_LENGTH_NEW) {
            String lowerStrongId = strongId.toLowerCase();
            for (int i = 0; i < length; i++) {
                char c = lowerStrongId.charAt(i);
                // Because the id was lowercased first, upper-case letters pass too, while any
                // other character, such as '-' or a space, rejects it.
                if ((c < '0') || (c > '9' && c < 'a') || (c > 'z')) {
                    return false;
                }
            }
            return true;
        }

        byte[] bytes = Base32.decode(strongId);
        byte[] guidShortBytes = new byte[5];
        byte[] guidShortExpectedBytes = new byte[5];

        // Bytes 5 to 9 are the random part and bytes 0 to 4 the stored checksum, the same layout
        // generateStrongID writes.
        for (int i = 0; i < 5; i++) {
            guidShortBytes[i] = bytes[i + 5];
        }
        for (int i = 0; i < 5; i++) {
            guidShortExpectedBytes[i] = bytes[i];
        }

        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-1 the id is reported as invalid instead of throwing.
            return false;
        }
        byte[] guidShortDigest = sha.digest(guidShortBytes);

        // Expected byte i is digest[i] ^ digest[i+5] ^ digest[i+10] ^ digest[i+15], so checksum
        // byte 0 folds digest bytes 0, 5, 10 and 15.
        for (int i = 0; i < 5; i++) {
            if (guidShortExpectedBytes[i] != (byte) (guidShortDigest[i] ^ guidShortDigest[i + 5]
                    ^ guidShortDigest[i + 10] ^ guidShortDigest[i + 15])) {
                return false;
            }
        }

        return true;
    }

    /**
     * The argument must not be null, because toCharArray runs before any validation.
     */
    public static String getCanonical(final String strongId) {
        return getCanonical(strongId.toCharArray());
    }

    public static String getCanonical(final char[] strongId) {
        if (!validateStrongId(strongId)) {
            return "";
        }
        // Decoding then re-encoding yields the encoder's own spelling; ids of any other length
        // give the empty string instead.
        return Base32.encode(Base32.decode(strongId));
    }

    public static StrongIdGenerator getInstance() {
        return instance;
    }

    /**
     * Built during class initialisation, so a constructor failure surfaces the first time the
     * class is used.
     */
    private static StrongIdGenerator instance = new StrongIdGenerator();

    private StrongIdGenerator() {
        try {
            prng = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /*
     * Generates the StrongID
     * 
     * Uses five random bytes; the new format encodes them directly, the old
     * format prefixes them with a five-byte SHA-1 based checksum.
     */
    public final String generateStrongID(final boolean useNewStrongId) {
        byte[] guidShortGenerationBytes = new byte[5];
        prng.nextBytes(guidShortGenerationBytes);

        try {
            if (useNewStrongId) {
                return Base32.encode(guidShortGenerationBytes);
            } else {
                MessageDigest sha;
                sha = MessageDigest.getInstance("SHA-1");

                byte[] guidShortDigest = sha.digest(guidShortGenerationBytes);

                byte[] guidShortBytes = new byte[5];

                for (int i = 0; i < 5; i++) {
                    guidShortBytes[i] = (byte) (guidShortDigest[i] ^ guidShortDigest[i + 5] ^ guidShortDigest[i + 10] ^ guidShortDigest[i + 15]);
                }

                // Checksum first, random bytes second; isStrongId reads them back at these same
                // offsets.
                byte[] allBytes = new byte[10];
                System.arraycopy(guidShortBytes, 0, allBytes, 0, 5);
                System.arraycopy(guidShortGenerationBytes, 0, allBytes, 5, 5);

                return Base32.encode(allBytes);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
