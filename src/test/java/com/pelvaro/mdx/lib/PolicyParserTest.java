/*
 * Checks how PolicyParser reads an app's policy XML. Lookups see only the elements inside the
 * policies element. A boolean is false only for the text "false" in any case, and otherwise
 * follows the rules shown for empty and missing values. An integer that does not parse, such as
 * 0x10, reads as 0.
 */
package com.pelvaro.mdx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** X5: how an app's policies from the store read: only the children of Policies count; "false" alone is off. */
@RunWith(RobolectricTestRunner.class)
public class PolicyParserTest {

    @Test
    public void policiesReadAsTheStoreWroteThem() {
        PolicyParser policies = new PolicyParser("<App><Name>outside</Name><policies>"
                + "<WipeDataOnAppLock>FALSE</WipeDataOnAppLock><AuthFailuresBeforeLock>5</AuthFailuresBeforeLock>"
                + "<MaxOfflinePeriod>0x10</MaxOfflinePeriod><DisableCamera></DisableCamera></policies></App>");

        // Name sits outside the policies element, so it is not found.
        assertNull(policies.getString("Name"));
        assertFalse(policies.getBoolean("WipeDataOnAppLock"));
        // An empty element is not "false", so it reads true.
        assertTrue(policies.getBoolean("DisableCamera"));
        // With a default given, the empty value yields that default instead.
        assertFalse(policies.getBoolean("DisableCamera", false));
        // A key the XML never sent reads true when no default is given.
        assertTrue(policies.getBoolean("NotSentByTheStore"));
        assertEquals(5, policies.getInt("AuthFailuresBeforeLock"));
        assertEquals(0, policies.getInt("MaxOfflinePeriod"));
    }
}
