// Stand-in for an exception of the soft-token SDK (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib.exceptions;

public class TokenNotFoundException extends SecurIDLibException {
    public TokenNotFoundException() {
        super();
    }

    public TokenNotFoundException(String message) {
        super(message);
    }
}
