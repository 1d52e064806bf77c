// Stand-in for an exception of the soft-token SDK (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib.exceptions;

public class InvalidPinLengthException extends SecurIDLibException {
    public InvalidPinLengthException() {
        super();
    }

    public InvalidPinLengthException(String message) {
        super(message);
    }
}
