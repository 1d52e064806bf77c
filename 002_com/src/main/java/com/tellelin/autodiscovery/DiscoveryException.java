/*
 * Checked exception for discovery failures, created only inside this package from a message or a
 * wrapped cause.
 */
package com.tellelin.autodiscovery;

/**
 * Indicates module discovery problem.
 */
public class DiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    DiscoveryException(String message) {
        super(message);
    }

    DiscoveryException(Exception e) {
        super(e);
    }
}
