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

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n <= 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
}
