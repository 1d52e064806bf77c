/*
 * Writes debug messages to the Android log, using the non-null prefix given at construction as
 * every entry's tag.
 */
package com.pelvaro.auth.impl;

import android.util.Log;

import com.pelvaro.auth.AuthManLogger;

public class BasicLogger implements AuthManLogger {
	
	private final String m_prefix;

	public BasicLogger(String prefix) {
		if (prefix == null)
			throw new NullPointerException("BasicLogger prefix");
		this.m_prefix = prefix;
	}

	@Override
	public void d(String msg) {
		Log.d(m_prefix, msg);
	}
}
