/*
 * A single-method callback used to report that the user interacted.
 */
package com.tellelin.android.listener;

public interface IUserInterationNofifier {
	public void onUserInteraction();
}
