// Stand-in for an exception of the soft-token SDK (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib.exceptions;

public class DatabaseException extends SecurIDLibException {
    public DatabaseException() {
        super();
    }

    public DatabaseException(String message) {
        super(message);
    }
}
