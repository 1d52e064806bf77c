package com.pelvaro.auth.impl;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

// Session ids are allocated from a process-wide increasing counter.
public class SessionId implements Serializable {
	
	
	private static final long serialVersionUID = 663395808190083576L;
	/**
	 * The counter starts at 0 and is incremented before use, so the first id is 1. It is static,
	 * so it is not written out with serialized instances.
	 */
	private static AtomicLong s_nextId = new AtomicLong(0);
	private long m_id;
	
	private static long getNextCounterValue() {
		return s_nextId.incrementAndGet();		
	}
	
	/**
	 * The next create() returns value + 1; for example, setCounterValue(41) makes the next id 42.
	 */
	public static void setCounterValue(long value) {
		s_nextId.set(value);
	}
	
	public static long getCounterValue() {
		return s_nextId.get();
	}

	private SessionId(long id) {
		m_id = id;
	}
	
	
	public static SessionId create() {
		return new SessionId(getNextCounterValue());
	}
	
	
	@Override
	public String toString() {
		return "session#" + m_id;  
	}
	
	// Value comparison for tests; equals() and hashCode() are not overridden,
	// so SessionId instances otherwise compare by identity.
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
        SessionId other = (SessionId) obj;
        if (m_id != other.m_id) {
            return false;
        }
        return true;
    }

}
