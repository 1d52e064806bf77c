// Stand-in for an exception of the soft-token SDK (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib.exceptions;

public class DeviceIDInaccessibleException extends SecurIDLibException {
    public DeviceIDInaccessibleException() {
        super();
    }

    public DeviceIDInaccessibleException(String message) {
        super(message);
    }
}
