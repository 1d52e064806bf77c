// Stand-in for an exception of the soft-token SDK (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib.exceptions;

public class TokenImportFailureException extends SecurIDLibException {
    public TokenImportFailureException() {
        super();
    }

    public TokenImportFailureException(String message) {
        super(message);
    }
}
