package com.tellelin.android.listener;

public interface TAndCAcceptanceResponseListener {

	/**
	 * This method is called when T&C Acceptance Response has been sent to the server.
	 */
	void onResponseSent(boolean accept, String clientID);

	/**
	 * This method is called when T&C Acceptance Response fails to be sent to the server.
	 */
	void onResponseFailed(boolean accept);
}
