/*
 * Each CredsFamily wraps one number from a process-wide atomic counter. create takes the next
 * value, and equals, hashCode and equalityForTesting compare only that number. The counter starts
 * at 0 and is pre-incremented, so the first create in a process yields creds#1.
 */
package com.pelvaro.auth.impl;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies a family of stored credentials by a process-wide counter value.
 */
public class CredsFamily implements Serializable, EqualityForTesting {

    private static final long serialVersionUID = 4311712832022052300L;

    private static AtomicLong s_nextId = new AtomicLong(0);

    private static long getNextCounterValue() {
        return s_nextId.incrementAndGet();
    }

    /**
     * Sets the last value issued, so after setCounterValue(41) the next create yields 42. A value
     * below numbers already issued makes create repeat them, producing families that compare
     * equal.
     */
    public static void setCounterValue(long value) {
        s_nextId.set(value);
    }

    public static long getCounterValue() {
        return s_nextId.get();
    }

    private final long m_credsFamily;

    private CredsFamily(long nbr) {
        m_credsFamily = nbr;
    }

    public static CredsFamily create()
    {
        return new CredsFamily(getNextCounterValue());
    }

    @Override
    public String toString() {
        return "creds#"+m_credsFamily;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o ) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final CredsFamily credsFamily = (CredsFamily) o;
        return m_credsFamily == credsFamily.m_credsFamily;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32, the same mixing that Long.hashCode uses.
        return (int) (m_credsFamily ^ (m_credsFamily >>> 32));
    }

    @Override
    public boolean equalityForTesting(Object o) {
        if (this == o ) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final CredsFamily credsFamily = (CredsFamily) o;
        return m_credsFamily == credsFamily.m_credsFamily;
    }
}
