package com.melveren.npcommon.services;

import com.melveren.npcommon.ServiceResponseCallback;

/**
 * A command of one service: it carries the callback told of the answer and makes the handler that
 * puts it on the wire.
 */
public abstract class CommandMessageBase<H extends ServiceDataHandler> {

	private ServiceResponseCallback callback;

	public ServiceResponseCallback getCallback() {
		return callback;
	}

	public void setCallback(ServiceResponseCallback callback) {
		this.callback = callback;
	}

	/** A new handler bound to this command. */
	public abstract H newServiceHandler();
}
