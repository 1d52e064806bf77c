package com.pelvaro.auth.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A holding place for AG sessions that have been abandoned earlier.
 * 
 * This is basically a version of an AgSessionTable that keeps track of abandoned dates.
 */
public class AbandonedAgSessionTable extends AgSessionTable {
	private static final long serialVersionUID = -8456749273819210584L;

	/**
	 * {@inheritDoc}
	 * 
	 * Also includes the abandoned date.
	 */
	@Override
	public void addSession(AgSession agSession) {
		// Any earlier abandoned date is overwritten with the time of adding.
		agSession.setAbandonedDate(Utils.getCurrentDateTime());
		
		super.addSession(agSession);
	}
	
	/**
	 * Removes the sessions abandoned before the given date, or without an abandoned date.
	 * 
	 * @param limitDate the date before which abandoned sessions are removed
	 * @return the removed sessions
	 */
	public List<AgSession> removeAbandonedSessionsBefore(Date limitDate) {
		// Build a list of sessions to remove
		ArrayList<AgSession> sessionsToRemove = new ArrayList<AgSession>();

		Iterator<AgSession> iter = m_agSessionList.iterator();

		while (iter.hasNext()) {
			AgSession agSession = iter.next();
			
			Date agSessionAbandonedDate = agSession.getAbandonedDate();
			
			// The comparison is strict: a session abandoned exactly at limitDate is kept, one
			// without a date is always removed.
			if (agSessionAbandonedDate == null || agSessionAbandonedDate.before(limitDate)) {
				// Removing through the iterator keeps the loop valid while the list shrinks.
				iter.remove();
				sessionsToRemove.add(agSession);
			}
		}
		
		return sessionsToRemove;
	}

	@Override
	protected boolean getUniqueSessionsEnforced() {
		return false;
	}
}
