/*
 * Saves and restores the auth manager's state, meaning the cookie store plus the token cache
 * contents, as one Java-serialized PersistedState kept in the client's SecureStorage. Restore runs
 * at most once per instance. Save writes only when forced or when the token caches report being
 * out of sync. Each public method does nothing while persistence is disabled. If restore or save
 * throws an AuthManException, the error is logged and the stored blob is cleared by saving null.
 * Building the blob and applying it both hold the token cache lock, so cookies and cache entries
 * are captured or replaced together.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AuthSettings;
import com.pelvaro.auth.SecureStorage;
import com.pelvaro.auth.exceptions.AuthManException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public class StatePersistenceManagerImpl implements StatePersistenceManager {
	
	private AuthManDependencies m_dependencies;
	/**
	 * Marks that the one allowed restore has been tried; once set, later restore calls return
	 * early even if the first attempt failed.
	 */
	private volatile boolean m_InitialStateLoaded = false;

	public StatePersistenceManagerImpl(AuthManDependencies dependencies) {
		m_dependencies = dependencies;
	}

	@Override
	public synchronized void restoreStateIfUninitialized() {
		Utils.msg("StatePersistenceManagerImpl.restoreStateIfUninitialized called");

		if (!AuthSettings.isPersistenceEnabled()) {
			Utils.msg("The persistence feature is not enabled.");
			return;
		}
		
		// Only ever restore our state once! Don't allow concurrent restores!
		if (m_InitialStateLoaded) {
			Utils.msg("StatePersistenceManagerImpl.restoreStateIfUninitialized has already been called so not doing anything.");
			return;
		}

		try {
			// The flag is set before loading, so a load or decode failure still uses up the single
			// restore and is not retried.
			m_InitialStateLoaded = true;

			// Get the current state from the secure storage manager.
			byte[] encryptedAuthManagerStateString = getSecureStoreage().load();
			// A null result means nothing is stored, for example after wipeState saved null, so
			// the in-memory state is left as it is.
			if (encryptedAuthManagerStateString != null) {
				PersistedState p = deserializeState(encryptedAuthManagerStateString);
				restoreStateFrom(p);
			}
		} catch (AuthManException e) {
			Utils.amLog("StatePersistenceManagerImpl.restoreStateIfUninitialized FAILED due to exception: %s", e);
			// Clearing the stored blob means a later restore reads null rather than the same
			// unreadable data.
			wipeState();
		}

		Utils.msg("StatePersistenceManagerImpl.restoreStateIfUninitialized finished");
	}

	@Override
	public synchronized void saveStateIfRequired(boolean force) {
		Utils.msg("StatePersistenceManagerImpl.saveStateIfRequired called");

		if (!AuthSettings.isPersistenceEnabled()) {
			Utils.msg("The persistence feature is not enabled.");
			return;
		}
		
		try {
			// Save when forced, or when the token caches report that the persisted
			// state is no longer in sync with the in-memory state.
			final TokenCaches tc = m_dependencies.getTokenCaches();
			// A forced save skips the sync check; otherwise an in-sync cache causes no write at
			// all.
			if (force == true || !tc.isPersistedStateInSync()) {
				byte[] serializedState = getSerializedAuthManagerState();
				getSecureStoreage().save(serializedState);
			}
			
		} catch (AuthManException e) {
			Utils.amLog("StatePersistenceManagerImpl.saveStateIfRequired FAILED due to exception: %s", e);
			// A failed save replaces whatever was stored with null, so storage holds no state
			// rather than a copy that may not match memory.
			wipeState();
		}

		Utils.msg("StatePersistenceManagerImpl.saveStateIfRequired finished");
	}

	@Override
	public synchronized void wipeState() {
		
		Utils.msg("StatePersistenceManagerImpl.wipeState called");

		if (!AuthSettings.isPersistenceEnabled()) {
			Utils.msg("The persistence feature is not enabled.");
			return;
		}
		
		try {
			// Saving null is how stored state is cleared; a failure here is only logged, since
			// callers already handle the error path.
			getSecureStoreage().save(null);
		} catch (AuthManException e) {
			Utils.amLog("StatePersistenceManagerImpl.wipeState FAILED due to exception: %s", e);
		}

		Utils.msg("StatePersistenceManagerImpl.wipeState finished");
	}

	public byte[] getSerializedAuthManagerState() throws AuthManException {
		
		final TokenCaches tc = m_dependencies.getTokenCaches();
		PersistedState p = new PersistedState();
		// Lock the cache to make sure secrets don't get removed during the serialization process.
		synchronized(tc.getLock()) {
			// Cookies and cache data are read under the same lock that restoreStateFrom uses to
			// write them.
			p.cookies = SerializableCookie.convertCookies(m_dependencies.getCookieStore().getCookies());
			tc.fillInPersistentState(p);
			return serializeState(p);
		}
	}

	private void restoreStateFrom(PersistedState p) throws AuthManException {
		final TokenCaches tc = m_dependencies.getTokenCaches();
		synchronized(tc.getLock()) {
			// The cookie store is replaced first, then the token caches are rebuilt from the same
			// PersistedState, both inside the cache lock.
			m_dependencies.getCookieStore().setCookies(Arrays.asList(p.cookies));
			tc.reinitialiseWithPersistentData(p);
		}
	}

	public static byte[] serializeState (PersistedState s) throws AuthManException {
		// Our serialization of the state is just a Java serialized object.
		// All classes to be serialized must implement Serializable.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(s);
			oos.flush();
		}
		catch (IOException ioe) {
			throw AuthManException.systemError(ioe, "Failed to write AM state to stream");
		}
		return bos.toByteArray();
	}

	public static PersistedState deserializeState (byte[] state) throws AuthManException {
		// It is assumed all classes that were serialized still exist. If not then
		// a ClassNotFoundException will be thrown.
		
		ByteArrayInputStream bis = new ByteArrayInputStream(state);
		try {
			ObjectInputStream ois = new ObjectInputStream(bis);
			PersistedState ps = (PersistedState)ois.readObject();
			
			// For an archive without this table, an empty table is created so the fixup loop over
			// abandoned sessions below can still run.
			if (ps != null && ps.abandonedAgSessionTable == null) {
				Utils.amLog("PersistedState.deserializeState. The abandonedAgSessionTable was null assuming this is an older archive format.");
				ps.abandonedAgSessionTable = new AbandonedAgSessionTable();
			}
			
			// Now do the deserialization fixup for the units in the persisted state.
			for (AgSession as : ps.agSessionTable.getAllSessions()) {
				as.doDeserializationFixup();
			}
			
			for (AgSession as : ps.abandonedAgSessionTable.getAllSessions() ) {
				as.doDeserializationFixup();
			}
			return ps;
		}
		catch (IOException ioe) {
			throw AuthManException.systemError(ioe, "Failed to read AM state from stream");
		}
		catch (ClassNotFoundException cnf) {
			throw AuthManException.systemError(cnf, "Failed to read AM state from stream due to ClassNotFoundException: " + cnf.getMessage());
		}
	}

	protected SecureStorage getSecureStoreage() throws AuthManException {
		final SecureStorage storeage = m_dependencies.getClientDependencies().getSecureStorage();
		// When no storage is available, restore and save catch this error and call wipeState,
		// which hits the same error and only logs it.
		if (storeage == null) {
			throw AuthManException.systemError("StatePersistenceManagerImpl Could not get SecureStorage object from client dependencies!");
		}
		return storeage;
	}
}
