// Stand-in for the soft-token SDK's base exception (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib.exceptions;

public class SecurIDLibException extends Exception {
    public SecurIDLibException() {
        super();
    }

    public SecurIDLibException(String message) {
        super(message);
    }
}
