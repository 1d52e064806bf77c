/*
 * Declares three deprecated operations an auth handler supplies: an HTTP client for an execution
 * context, a user account map reader and a username and password setter.
 */
package com.pelvaro.work.authcontroller;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;

import java.util.Map;

@SuppressWarnings("deprecation")
public interface ISFAuthHandler
{
	@Deprecated
	DSHttpClient getDSHttpClient (final DSClientExecutionContext context);

	@Deprecated
	Map<String, String> x1GetUserAccount ();

	@Deprecated
	void x1SetFtuUserAccount (String userName, String password);

}
