// Stand-in for an exception of the soft-token SDK (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib.exceptions;

public class InvalidDeviceBindingException extends SecurIDLibException {
    public InvalidDeviceBindingException() {
        super();
    }

    public InvalidDeviceBindingException(String message) {
        super(message);
    }
}
