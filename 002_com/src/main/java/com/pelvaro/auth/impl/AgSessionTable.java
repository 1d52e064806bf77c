/*
 * Keeps an in-memory, serializable list of AgSession entries and offers lookup, add, replace and
 * remove operations over it. Single-result lookups scan the list in order and return the first
 * match or null, while multi-result queries build a fresh list. Most paths that change the table
 * log the whole table afterwards through traceTableContent. Adding a session asserts that it
 * clashes with no existing entry by gateway, creds family or id, unless a subclass turns that
 * check off.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.GatewayInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AgSessionTable implements Serializable {
	private static final long serialVersionUID = -582610918947665472L;
	/**
	 * Order matters: lookups return the earliest matching entry, and updateSession moves a
	 * replaced entry to the end.
	 */
	protected List<AgSession> m_agSessionList = new ArrayList<AgSession>();

	protected void amLog(String format, Object ... args) {
		Utils.amLog(getClass().getSimpleName() + ": " + Utils.format(format, args));
	}

	public void addSession(AgSession session) {
		amLog("addSession session=(%s)", session); 
		// A null session fails here, before the uniqueness check would call methods on it.
		Utils.amAssert(session != null, "Session to add was empty");
		if (getUniqueSessionsEnforced()) { // this would allow tests to add duplicate sessions if needed
			Utils.amAssert(isUniqueSession(session), "Session to add was not unique");
		}
		m_agSessionList.add(session);
		traceTableContent();
	}
	
	public boolean hasCredsFamily(CredsFamily credsFamily) {
		return findSessionByCredsFamily(credsFamily) != null;
	}
	
	/**
	 * Returns the backing list itself rather than a copy, so a caller's changes to it change the
	 * table.
	 */
	public List<AgSession> getAllSessions() {
		return m_agSessionList;
	}

	AgSession getSessionByGateway(Gateway gateway) {
		for (AgSession session : m_agSessionList) {
			if (session.belongsToGateway(gateway)) {
				return session;
			}
		}
		
		return null;
	}
	
	AgSession getSessionById(SessionId id) {
		for (AgSession session : m_agSessionList) {
			if (session.getId().equals(id)) {
				return session;
			}
		}
		
		return null;
	}
	
	/**
	 * The result is a new list, empty when no session's store id equals the argument.
	 */
	List<AgSession> getSessionsByStoreId(String storeId) {
		List<AgSession> sessions = new ArrayList<AgSession>();
		for (AgSession session : m_agSessionList) {
			if (session.getStoreId().equals(storeId))
				sessions.add(session);
		}
		
		return sessions;
	}

	/*
	 * Retrieve sessions for a given gateway
	 */
	List<AgSession> getSessionsForGateway(GatewayInfo info) {
		List<AgSession> sessions = new ArrayList<AgSession>();
		// A null gateway info yields an empty list instead of matching any session.
		if (info == null)
			return sessions;
			
		for (AgSession session : m_agSessionList) {
			if (session.getSessionGateway().getGatewayInfo().getLogonPointUrl().isCanonicalFormEqual(info.getLogonPointUrl())) {
				sessions.add(session);
			}
		}
		
		return sessions;	
	}
	
	AgSession removeSessionByCredsFamily(CredsFamily credsFamily) {
		amLog("removeSessionByCredsFamily credsFamily=%s", credsFamily);
		// Only the first session with that creds family is removed. When none matches, null is
		// returned and the table is not traced.
		AgSession session = findSessionByCredsFamily(credsFamily);
		if (session == null) {
			amLog("Creds family not found");
		} else {
			m_agSessionList.remove(session);
			amLog("Removed session %s", session);
			traceTableContent();
		}
		return session;
	}
	
	boolean updateSession(AgSession session) {
		amLog("updateSession session=(%s)", session);
		boolean bFound = false;
		Iterator<AgSession> it = m_agSessionList.iterator();
		// The loop stops at the first id match, so at most one entry is removed.
		while (!bFound && it.hasNext()) {
			AgSession agSession = it.next(); 
			if (agSession.getId().equals(session.getId())) {
				it.remove();
				bFound = true;
			}
		}
		if (bFound) {
			// The replacement is appended rather than put back in place. For example, updating B
			// in [A, B, C] gives [A, C, B].
			m_agSessionList.add(session);
		}
		if (bFound) {
			traceTableContent();
		} else {
			Utils.amLog("Unable to find session to update in session table");
		}
		return bFound;
	}

	List<AgSession> removeAllSessions() {
		amLog("removeAllSessions");
		List<AgSession> sessions = new ArrayList<AgSession>(m_agSessionList);
		m_agSessionList.clear();
		traceTableContent();
		return sessions;
	}

	/*
	 * Removes the session with the given session cookie
	 * from the internal list and returns it.
	 */
	public AgSession removeExpiredAgSession(String sessionCookie)
	{
		amLog("removeExpiredAgSession");
		for (AgSession agSession : m_agSessionList)
		{
			if (agSession.getCookies().equals(sessionCookie)) {
				amLog("removeExpiredAgSession forgetting session %s", agSession);
				// Returning right after the removal keeps the for-each loop from calling next on
				// the changed list, which would throw ConcurrentModificationException.
				m_agSessionList.remove(agSession);
				return agSession;
			}
		}
		return null;
	}
		
	private AgSession findSessionByCredsFamily(CredsFamily credsFamily) {
		for (AgSession session : m_agSessionList) {
			if (session.getCredsFamily().equals(credsFamily)) {
				return session;
			}
		}
		return null;
	}

	private boolean isUniqueSession(AgSession sess)
	{
		Iterator<AgSession> iter = m_agSessionList.iterator();
		while (iter.hasNext()) {
			AgSession entry = iter.next();
			// Any one of three clashes rejects the session: the same index gateway, the same creds
			// family object, or an equal id.
			boolean sameGateway = sess.belongsToGateway(entry.getIndexGateway());
			// Creds family is compared by reference, while the id and the gateway are compared with
			// equals.
			boolean sameSession = (sess.getCredsFamily() == entry.getCredsFamily()) || sess.getId().equals(entry.getId());
			if (sameGateway || sameSession) {
				return false;
			}
		}
		// An empty table accepts any session.
		return true;
	}
	
	void traceTableContent() {
		Gateway ag;
		
		Utils.amLog("------------------------------");
		amLog("AG SESSION TABLE CONTENT:");
		for (AgSession session : m_agSessionList) {
			// Each logged line pairs an entry's index gateway with the session itself.
			ag = session.getIndexGateway();
			Utils.amLog("%s ---> %s", ag, session);
		}
		Utils.amLog("------------------------------");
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
		AgSessionTable other = (AgSessionTable) obj;
		// Two tables whose lists are both null count as equal.
		if (m_agSessionList == null) {
			if (other.m_agSessionList != null) {
				return false;
			}
		} else if (!Utils.equalityForTesting(m_agSessionList, other.m_agSessionList)) {
			return false;
		}
		return true;
	}

	/**
	 * Can be overridden by subclasses to disable the check
	 * on uniqueness of created sessions.
	 */
	protected boolean getUniqueSessionsEnforced() {
		// Returning true makes addSession assert uniqueness for every added session.
		return true;
	}
}
