package com.tellelin.start;

import java.lang.reflect.Field;

/**
 * A device maker's probe (its Check class) keeps its first answer for the process: a test of that maker's
 * device sets the answer it starts from, and leaves the answer of a plain device.
 */
public final class MakerProbe {
    private MakerProbe() {
    }

    /** The probe as asked ({@code done}) and what it found: the maker's management API on the device. */
    public static void answer(Class<?> check, boolean done, boolean found) throws Exception {
        for (String name : new String[] {"mdmCheckDone", "haveMDM", "isMDMOnDevice"}) {
            Field f = check.getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(null, name.equals("mdmCheckDone") ? done : found);
        }
    }
}
