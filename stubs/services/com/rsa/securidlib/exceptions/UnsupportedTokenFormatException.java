// Stand-in for an exception of the soft-token SDK (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib.exceptions;

public class UnsupportedTokenFormatException extends SecurIDLibException {
    public UnsupportedTokenFormatException() {
        super();
    }

    public UnsupportedTokenFormatException(String message) {
        super(message);
    }
}
