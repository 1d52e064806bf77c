/*
 * Holds a success flag and an integer status code, both set once in the constructor and only read
 * afterwards.
 */
package com.pelvaro.work.authmanager;

public class AuthResultMessage
{
	private boolean succeed;
	private int statuscode;

	public AuthResultMessage (final boolean result, final int statusCode)
	{
		succeed = result;
		statuscode = statusCode;
	}

	public boolean isSucceed()
	{
		return succeed;
	}

	public int getStatuscode()
	{
		return statuscode;
	}

}
