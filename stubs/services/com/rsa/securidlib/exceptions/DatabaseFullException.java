// Stand-in for an exception of the soft-token SDK (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib.exceptions;

public class DatabaseFullException extends SecurIDLibException {
    public DatabaseFullException() {
        super();
    }

    public DatabaseFullException(String message) {
        super(message);
    }
}
