/*
 * SessionMgr tracks the open HttpSessions, which add themselves when built and remove themselves
 * in close. clear empties the set under the lock and closes a copy outside it, so the remove each
 * close makes does not change the set being iterated.
 */
package com.tellelin.ewrs.webserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The connections that are open now; the server closes them all when it stops. */
public class SessionMgr {

    private final Set<HttpSession> sessions = new HashSet<>();

    public synchronized void add(HttpSession session) {
        sessions.add(session);
    }

    public synchronized void remove(HttpSession session) {
        sessions.remove(session);
    }

    public synchronized int count() {
        return sessions.size();
    }

    public void clear() {
        List<HttpSession> open;
        synchronized (this) {
            open = new ArrayList<>(sessions);
            sessions.clear();
        }
        for (HttpSession session : open) {
            session.close();
        }
    }
}
