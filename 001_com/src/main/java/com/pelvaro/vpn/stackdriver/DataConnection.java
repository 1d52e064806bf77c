package com.pelvaro.vpn.stackdriver;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * A byte connection that a TransportDriver carries: through the gateway or a protected socket.
 * It observes network changes; a connection that can reconnect overrides reconnect().
 */
public abstract class DataConnection implements Observer {

    public abstract void connect() throws IOException;

    public abstract void sendData(byte[] buffer, int offset, int length) throws IOException;

    /**
     * @return the number of bytes read, or a negative number at the end of the stream
     */
    public abstract int receiveData(byte[] buffer, int offset, int length) throws IOException;

    public abstract void cancel() throws IOException;

    public abstract String getTunnelType();

    public abstract String getCSIP();

    /**
     * @return whether the connection was made again after the error err
     */
    public boolean reconnect(String err) throws InterruptedException {
        return false;
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
