package com.melveren.npcommon.util;

/**
 * A value computed when it is read, not when it is set.
 */
public interface DelayedCall<T> {
	T call();
}
