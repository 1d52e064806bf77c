package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.pool.ObjectPool;
import com.pelvaro.vpn.pool.PoolableObject;

/**
 * Base of everything that moves through the packet pipeline. A command carries the output ports
 * (a bit each) that the stage which processed it chose, the tunnel mode (0 local, 1 through the
 * gateway, 2 both) and the time a TCP connection opened. dispatch() calls the adapter method for
 * the command's own type.
 */
public abstract class Command implements PoolableObject {
    private int outports;
    private int tunMode;
    private long timeStamp;
    private ObjectPool<?> pool;

    public void setOutport(int port) {
        outports |= 1 << port;
    }

    public boolean isOutport(int port) {
        return (outports & (1 << port)) != 0;
    }

    public void clearOutport(int port) {
        outports &= ~(1 << port);
    }

    public void clearOutports() {
        outports = 0;
    }

    public void setTunMode(int mode) {
        tunMode = mode;
    }

    public int isTunMode() {
        return tunMode;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Calls the adapter's method for this command's type; a type that the adapter has no method
     * for passes through unchanged.
     */
    public Command dispatch(CommandAdapter adapter) {
        return this;
    }

    protected abstract Command _Copy();

    @Override
    public void setPool(ObjectPool<?> pool) {
        this.pool = pool;
    }

    /**
     * Returns the command to the pool it came from; the time stamp is cleared so a reused packet
     * does not carry an old connection's time.
     */
    @Override
    public void release() {
        ObjectPool<?> owner = pool;
        if (owner != null) {
            pool = null;
            timeStamp = 0;
            owner.giveBack(this);
        }
    }
}
