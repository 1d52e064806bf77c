// Stand-in for an exception of the soft-token SDK (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib.exceptions;

public class WrongFormFactorException extends SecurIDLibException {
    public WrongFormFactorException() {
        super();
    }

    public WrongFormFactorException(String message) {
        super(message);
    }
}
