// Stand-in for an exception of the soft-token SDK (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib.exceptions;

public class DecryptFailException extends SecurIDLibException {
    public DecryptFailException() {
        super();
    }

    public DecryptFailException(String message) {
        super(message);
    }
}
