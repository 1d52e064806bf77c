package com.pelvaro.vpn.stackdriver;

/**
 * The top layer of a connection stack, where the app's side of the data is. A driver that reads
 * from its own source does so in run(), which the stack starts in its executor.
 */
public abstract class AppDriver extends ProtocolDriver implements Runnable {

    public AppDriver(boolean enabled) {
        super(enabled);
    }

    @Override
    public void run() {
    }
}
