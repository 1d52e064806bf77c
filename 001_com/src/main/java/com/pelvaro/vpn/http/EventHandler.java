package com.pelvaro.vpn.http;

/**
 * Receives the body of a response.
 */
public interface EventHandler {

    void data(byte[] data, int length);

    void endData();
}
