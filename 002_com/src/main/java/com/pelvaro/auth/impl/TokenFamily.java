/*
 * Issues token family ids from a process-wide atomic counter. create takes the next value, and the
 * counter can also be read and overwritten through the static accessors.
 */
package com.pelvaro.auth.impl;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class TokenFamily implements Serializable {
    private static final long serialVersionUID = -3672958755092934609L;

    /**
     * Shared by every instance. incrementAndGet starts from 0, so the first family is tf#1, and
     * after setCounterValue(41) the next create yields tf#42.
     */
    private static AtomicLong s_nextId = new AtomicLong(0);

    private final long m_tokenFamily;

    private static long getNextCounterValue() {
        return s_nextId.incrementAndGet();
    }

    public static void setCounterValue(long value) {
        s_nextId.set(value);
    }

    public static long getCounterValue() {
        return s_nextId.get();
    }

    private TokenFamily(long id) {
        m_tokenFamily = id;
    }

    public static TokenFamily create() {
        return new TokenFamily(getNextCounterValue());
    }

    public String toString() {
        return "tf#" + m_tokenFamily;
    }

    public boolean equalityForTesting(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TokenFamily other = (TokenFamily)obj;
        // Two families match only on their numeric id, so separate objects with the same number
        // compare equal.
        return m_tokenFamily == other.m_tokenFamily;
    }

}
