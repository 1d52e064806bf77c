/*
 * Ping service payload: it serializes to an empty array, reports a fixed maximum size of 4, adds
 * nothing to dumps and leaves parsing to the base class.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.ServicesEnumeration;

public class PingServiceHandler extends ServiceDataHandler {

    public PingServiceHandler() {
        super(ServicesEnumeration.PING);
    }

    @Override
    public void fromByteArray(Header hdr, byte[] data) throws NPException {
        super.fromByteArray(hdr, data);
    }

    @Override
    public StringBuffer dump(StringBuffer strBuf) {
        return strBuf;
    }

    @Override
    public int getMaxDataSize() throws InvalidPacketDataException {
        return 4;
    }


    @Override
    public byte[] toByteArray() throws NPException {

        // No payload bytes are sent.
        byte[] bare = new byte[0];

        return bare;
    }


}
