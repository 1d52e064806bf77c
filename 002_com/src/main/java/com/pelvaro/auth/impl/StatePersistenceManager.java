package com.pelvaro.auth.impl;

/**
 * Keeps AuthMan's tokens, sessions and cookies in the host's secure storage across restarts.
 */
public interface StatePersistenceManager {

	/** Loads the saved state, unless state is already in memory. */
	void restoreStateIfUninitialized();

	/** Saves the state if it changed, or always when force is true. */
	void saveStateIfRequired(boolean force);

	/** Clears the saved state. */
	void wipeState();
}
