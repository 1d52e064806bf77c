package com.tellelin.communication;

import android.content.Context;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.IPacketDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.services.ServiceDataHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** The agent's link to the management server, recording the packets sent instead of writing them to its socket. */
public class RecordingShtp extends SHTP {
    public final List<byte[]> sent = new ArrayList<>();

    public RecordingShtp(Context c) {
        super(c);
    }

    @Override
    public long send(ByteBuffer byteBuffer, boolean record) {
        byte[] b = new byte[byteBuffer.remaining()];
        byteBuffer.get(b);
        sent.add(b);
        return 0;
    }

    /** A packet as the server writes it, read back as the agent's KernelService reads it. */
    public static DynamicDataHandler fromServer(IPacketDataHandler handler) throws Exception {
        ServiceDataHandler.isClient = false;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new Packet(handler).writeUncounted(os, null);
        ServiceDataHandler.isClient = true;
        return read(os.toByteArray());
    }

    /** The i-th packet the agent sent, read as the server reads it. */
    public DynamicDataHandler sentToServer(int i) throws Exception {
        ServiceDataHandler.isClient = false;
        try {
            return read(sent.get(i));
        } finally {
            ServiceDataHandler.isClient = true;
        }
    }

    private static DynamicDataHandler read(byte[] bytes) throws Exception {
        DynamicDataHandler ddh = new DynamicDataHandler();
        new Packet(ddh).read(new ByteArrayInputStream(bytes));
        return ddh;
    }
}
