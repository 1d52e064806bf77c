package com.pelvaro.work.security.exception;

/**
 * 
 * Exception thrown when the entropy provided to the vault for
 * entropy-enhanced encryption is unable to be used.
 */
public class InvalidEntropyException extends Exception 
{
	
	
	/**
	 * Checked exception, so callers must catch or declare it. Without a message, getMessage()
	 * returns null.
	 */
	public InvalidEntropyException()
	{
		super();
	}
	
	public InvalidEntropyException(String msg)
	{
		super(msg);
	}
	
}
