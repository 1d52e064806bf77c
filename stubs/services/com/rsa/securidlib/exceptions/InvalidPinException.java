// Stand-in for an exception of the soft-token SDK (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib.exceptions;

public class InvalidPinException extends SecurIDLibException {
    public InvalidPinException() {
        super();
    }

    public InvalidPinException(String message) {
        super(message);
    }
}
