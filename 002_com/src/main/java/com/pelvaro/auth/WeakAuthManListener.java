package com.pelvaro.auth;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

/**
 * This helper class can be used to register a weak AuthMan Listener.
 * <p>
 * The wrapped listener is only weakly referenced; once it has been collected, this listener removes itself from AuthMan.
 *
 */
public class WeakAuthManListener implements AuthMan.Listener
{
	/**
	 * AuthMan registers this wrapper rather than the wrapped listener, so only a weak reference
	 * keeps the wrapped listener reachable.
	 */
	private AuthMan m_authMan;
	private WeakReference<AuthMan.Listener> m_weakWrappedListener;

	/** Constructs a new WeakAuthManListener.
	 *
	 */
	public WeakAuthManListener(AuthMan authMan, final AuthMan.Listener listener)
	{
		m_authMan = authMan;
		m_weakWrappedListener = new WeakReference<AuthMan.Listener>(listener);
	}

	/** Subscribes this weak listener to Auth state changes.
	 *
	 * @param sync
	 * 			passed on to {@link AuthMan#addListener}
	 */
	public void listen(boolean sync)
	{
		m_authMan.addListener(this, sync);
	}

	/**
	 * Unsubscribes this weak listener from Auth state changes.
	 */
	public void unlisten() 
	{
		m_authMan.removeListener(this);
	}

	@Override
	public void onAuthStateChange(AuthMan authMan, EnumSet<AuthMan.StateChangeFlags> flags)
	{
		// check if the weak listener is still alive ..
		AuthMan.Listener wrappedListener = m_weakWrappedListener.get();
		// Once the wrapped listener is collected, the wrapper stays registered until the next
		// event arrives. That event is dropped and the wrapper removes itself.
		if (wrappedListener != null)
		{
			// Weak listener is still valid - so forward the event to it
			wrappedListener.onAuthStateChange(authMan, flags);
		}
		else 
		{
			// if it's not - kill this listener ..
			unlisten();
		}
	}

}
