package com.pelvaro.vpn.commands;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A run of bytes moving through the protocol drivers of a connection stack, with how it is
 * encoded: plain, gzip-compressed, or as read from the network (not yet decoded).
 */
public class DataPacket {
    public static final int DATA_UNCOMP = 0;
    public static final int DATA_GZIP = 1;
    public static final int DATA_NETWORK = 2;

    private byte[] data;
    private int offset;
    private int length;
    private int type;

    public void setData(byte[] data, int offset, int length, int type) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public int getType() {
        return type;
    }

    public void write(OutputStream out) throws IOException {
        out.write(data, offset, length);
        out.flush();
    }
}
