/*
 * Checked exception, with or without a message, used to report that a vault is missing.
 */
package com.pelvaro.work.security.exception;

public class VaultDoesNotExistException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public VaultDoesNotExistException() {
        super();
    }
	
    public VaultDoesNotExistException(String s) {
        super(s);
    }

}
