/*
 * Generates one id of each format through the singleton and checks it with the static helpers: a
 * generated id passes the check and survives canonicalisation from upper case, while one changed
 * character or a wrong length fails.
 */
package com.melveren.npcommon.strongid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The device ids of the command channel: 16 characters carry a checksum, 8 characters do not. */
public class StrongIdGeneratorTest {

    @Test
    public void oldIdCarriesItsChecksumAndATamperedOneFails() {
        String id = StrongIdGenerator.getInstance().generateStrongID(false);
        assertEquals(16, id.length());
        assertTrue(StrongIdGenerator.isStrongId(id));
        // A generated id must already be in canonical form, since upper-casing it and
        // canonicalising gives it back unchanged.
        assertEquals(id, StrongIdGenerator.getCanonical(id.toUpperCase()));

        char last = id.charAt(15);
        // The swap always changes the last character: 'a' becomes 'b', and anything else becomes
        // 'a'.
        String tampered = id.substring(0, 15) + (last == 'a' ? 'b' : 'a');
        assertFalse(StrongIdGenerator.isStrongId(tampered));
    }

    @Test
    public void newIdIsEightCharactersAndOtherLengthsAreRejected() {
        String id = StrongIdGenerator.getInstance().generateStrongID(true);
        assertEquals(8, id.length());
        assertTrue(StrongIdGenerator.isStrongId(id));
        assertFalse(StrongIdGenerator.isStrongId("abc"));
        // A rejected id canonicalises to an empty string, not null.
        assertEquals("", StrongIdGenerator.getCanonical("abc"));
    }
}
