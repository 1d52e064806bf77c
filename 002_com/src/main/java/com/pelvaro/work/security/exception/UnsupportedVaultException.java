package com.pelvaro.work.security.exception;

/**
 * UnsupportedVaultException is thrown when the vault 
 * is unable to perform the requested operation
 *
 */
public class UnsupportedVaultException extends Exception
{
	/**
	 * Default constructor
	 */
	public UnsupportedVaultException()
	{
		// Without a message, getMessage() returns null, so logs show only the class name.
		super();
	}
	
	/**
	 * Constructor to add a description
	 */
	public UnsupportedVaultException(String msg)
	{
		// The message becomes getMessage() for whoever catches this checked exception.
		super(msg);
	}
}
