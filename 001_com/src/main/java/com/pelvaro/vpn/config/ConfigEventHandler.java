/*
 * Appends each chunk handed in by the connection to an in-memory buffer; getContent returns a new
 * array with all bytes so far, and endData does nothing.
 */
package com.pelvaro.vpn.config;

import com.pelvaro.vpn.http.EventHandler;

import java.io.ByteArrayOutputStream;

/**
 * Collects the body of the gateway's /cfg response.
 */
public class ConfigEventHandler implements EventHandler {
    private final ByteArrayOutputStream mContent = new ByteArrayOutputStream();

    @Override
    public synchronized void data(byte[] data, int length) {
        mContent.write(data, 0, length);
    }

    @Override
    public void endData() {
    }

    public synchronized byte[] getContent() {
        return mContent.toByteArray();
    }
}
