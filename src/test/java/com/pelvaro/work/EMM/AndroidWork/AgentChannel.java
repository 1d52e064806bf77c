package com.pelvaro.work.EMM.AndroidWork;

import static org.junit.Assert.assertNotNull;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.tellelin.communication.SHTP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** The server's side of the agent's channel: commands written as the server writes them, replies read back. */
public final class AgentChannel {
    private AgentChannel() {
    }

    /** a server command, over the wire format, read back as the agent reads it */
    public static DynamicDataHandler fromServer(ServiceDataHandler command) throws Exception {
        ServiceDataHandler.isClient = false;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new Packet(command).writeUncounted(os, null);
        // the agent writes as the client, as KernelService sets it when it starts
        ServiceDataHandler.isClient = true;
        return read(os.toByteArray());
    }

    /** the reply the agent queued for the server */
    public static DynamicDataHandler posted(SHTP shtp) throws Exception {
        ByteBuffer buffer = shtp.getPendingPacket();
        assertNotNull(buffer);
        byte[] b = new byte[buffer.remaining()];
        buffer.get(b);
        return read(b);
    }

    private static DynamicDataHandler read(byte[] bytes) throws Exception {
        DynamicDataHandler ddh = new DynamicDataHandler();
        new Packet(ddh).read(new ByteArrayInputStream(bytes));
        return ddh;
    }
}
