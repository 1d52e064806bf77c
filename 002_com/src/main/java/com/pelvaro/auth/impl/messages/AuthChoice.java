package com.pelvaro.auth.impl.messages;

/**
 * A location where an authentication protocol can be used.
 */
public class AuthChoice {
    /**
     * The authentication protocol to use.
     */
    public final String m_protocol;

    /**
     * The location where the authentication protocol can be used.
     */
    public final String m_location;

    /**
     * Initializes the object.
     *
     * @param protocol The protocol.
     * @param location The location.
     */
    public AuthChoice(String protocol, String location) {
        // Both values are stored as given, and null or empty strings are not rejected.
        m_protocol = protocol;
        m_location = location;
    }
}
