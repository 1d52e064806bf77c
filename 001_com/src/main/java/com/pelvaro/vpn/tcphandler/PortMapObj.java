package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.stackdriver.ConnectionStack;

/**
 * The record of one app TCP connection through the listener: its addresses and ports, the
 * connection stack that carries it, and its state. A FIN from either side moves it on
 * (ESTABLISHED to FIN_WAIT_1 to FIN_WAIT_2); the ACK seen in FIN_WAIT_2 ends it.
 */
public class PortMapObj {
    public static final byte CLOSED = 0;
    public static final byte ESTABLISHED = 1;
    public static final byte FIN_WAIT_1 = 2;
    public static final byte FIN_WAIT_2 = 3;

    public static final byte COMPRESS_NONE = 0;

    private final int srcIp;
    private final int destIp;
    private final short srcPort;
    private final short destPort;
    private volatile ConnectionStack descriptor;
    private final boolean tunMode;
    private volatile byte connectionState = CLOSED;
    private volatile byte compressionFlag = COMPRESS_NONE;

    public PortMapObj(int srcIp, int destIp, short srcPort, short destPort, ConnectionStack descriptor,
            boolean tunMode) {
        this.srcIp = srcIp;
        this.destIp = destIp;
        this.srcPort = srcPort;
        this.destPort = destPort;
        this.descriptor = descriptor;
        this.tunMode = tunMode;
    }

    public int getSrcIp() {
        return srcIp;
    }

    public int getDestIp() {
        return destIp;
    }

    public short getSrcPort() {
        return srcPort;
    }

    public short getDestPort() {
        return destPort;
    }

    public ConnectionStack getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(ConnectionStack descriptor) {
        this.descriptor = descriptor;
    }

    public boolean getTunMode() {
        return tunMode;
    }

    public byte getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(byte state) {
        connectionState = state;
    }

    public byte getCompressionFlag() {
        return compressionFlag;
    }

    public void setCompressionFlag(byte flag) {
        compressionFlag = flag;
    }

    /**
     * A FIN was seen: the first moves the connection to FIN_WAIT_1, the second (the other side's)
     * to FIN_WAIT_2.
     *
     * @return the new state
     */
    public synchronized byte initiateFin() {
        if (connectionState == FIN_WAIT_1 || connectionState == FIN_WAIT_2) {
            connectionState = FIN_WAIT_2;
        } else {
            connectionState = FIN_WAIT_1;
        }
        return connectionState;
    }
}
