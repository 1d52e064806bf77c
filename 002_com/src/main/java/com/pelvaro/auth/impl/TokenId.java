/*
 * Gives each token a numeric id from a static atomic counter; the id prints as token#n and is
 * compared by number in equalityForTesting.
 */
package com.pelvaro.auth.impl;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

// A Citrix Auth Manager token ID.
public class TokenId implements Serializable {
    private static final long serialVersionUID = 1112112187355411540L;
    /**
     * A counter separate from the TokenFamily one. With the counter at 0 the first id is 1, and
     * setCounterValue(n) makes the next create return n+1.
     */
    private static AtomicLong s_nextId = new AtomicLong(0);

    private long m_id;

    private static long getNextCounterValue() {
        // incrementAndGet keeps ids distinct even when tokens are created on several threads at
        // once.
        return s_nextId.incrementAndGet();
    }

    public static void setCounterValue(long value) {
        s_nextId.set(value);
    }

    public static long getCounterValue() {
        return s_nextId.get();
    }

    private TokenId(long id) {
        m_id = id;
    }

    public static TokenId create() {
        return new TokenId(getNextCounterValue());
    }

    public String toString() {
        return "token#" + m_id;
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
        TokenId other = (TokenId)obj;
        return m_id == other.m_id;
    }

}
