package com.pelvaro.work.security.exception;

/**
 * this exception would be thrown if the caller called "create"
 * on a GenericVault that has already been created. 
 */
public class VaultAlreadyExistsException extends Exception
{
	/**
	 * Default constructor
	 */
	public VaultAlreadyExistsException()
	{
		// Without a message, getMessage() returns null, so logs show only the class name.
		super();
	}
	
	/**
	 * Constructor to add a description
	 */
	public VaultAlreadyExistsException(String msg)
	{
		// The message becomes getMessage() for whoever catches this checked exception.
		super(msg);
	}
}
