package com.pelvaro.MAM.Android.AuthSSO.MITM;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The input side of a proxied connection: reads go to the socket's stream. Subclasses replay
 * bytes already read or watch the other side of the connection.
 */
public class NetworkInputStream extends FilterInputStream {

    public NetworkInputStream(InputStream in) {
        super(in);
    }

    /**
     * One byte straight from the socket's stream: the client stream's watcher reads the first byte
     * of the answer this way while the reader waits for it in read(byte[], int, int).
     */
    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
}
