package com.tellelin.communication;

import android.content.Context;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.IPacketDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.tellelin.manager.ManagerXmlConfig;
import com.tellelin.manager.vpn.AndroidEnterpriseVpnFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The agent's link to the management server, recording the packets sent instead of writing them to its socket. */
public class RecordingShtp extends SHTP {
    public final List<byte[]> sent = new ArrayList<>();
    /** False leaves posted packets in the link's queue, where the communication thread would take them from. */
    public boolean recordPosted = true;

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

    /** Packets posted for the communication thread are recorded as it would send them, unless recordPosted is off. */
    @Override
    public void postPacket(ByteBuffer byteBuffer) {
        if (recordPosted) {
            send(byteBuffer, true);
        } else {
            super.postPacket(byteBuffer);
        }
    }

    /** A packet as the server writes it, read back as the agent's KernelService reads it. */
    public static DynamicDataHandler fromServer(IPacketDataHandler handler) throws Exception {
        ServiceDataHandler.isClient = false;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new Packet(handler).writeUncounted(os, null);
        ServiceDataHandler.isClient = true;
        return read(os.toByteArray());
    }

    /**
     * Hands a server command to ProcessPacketService as KernelService's communication thread does, on a thread of
     * its own; its answer tells whether the thread keeps reading.
     */
    public boolean process(IPacketDataHandler command) throws Exception {
        final DynamicDataHandler incoming = fromServer(command);
        FutureTask<Boolean> comm = new FutureTask<>(
                () -> ProcessPacketService.processService(context, this, incoming.getServiceId(), incoming));
        new Thread(comm).start();
        return comm.get(60, TimeUnit.SECONDS);
    }

    /**
     * Hands an XML_CONFIG request (reference 9) to ManagerXmlConfig as ProcessPacketService does, on a thread of its
     * own as KernelService's communication thread (Room refuses the main thread).
     */
    public void xmlConfig(String xml) throws Exception {
        XmlConfigCommand cmd = new XmlConfigCommand(XmlConfigServiceHandler.REQUEST_ADVANCE);
        cmd.setXmlContent(xml);
        cmd.setReference(9L);
        XmlConfigServiceHandler handler = new XmlConfigServiceHandler(cmd);
        handler.getCmdList().add(cmd);
        final DynamicDataHandler incoming = fromServer(handler);
        Thread comm = new Thread(() -> new ManagerXmlConfig(context, this, incoming, AndroidEnterpriseVpnFactory.buildHelper()));
        comm.start();
        comm.join();
    }

    /** The status of the last XML_CONFIG answer the agent sent, which must carry reference 9. */
    public long lastXmlConfigStatus() throws Exception {
        return lastXmlConfigStatus(9L);
    }

    /** The status of the last XML_CONFIG answer the agent sent, which must carry the given reference. */
    public long lastXmlConfigStatus(long reference) throws Exception {
        XmlConfigCommand answer = ((XmlConfigServiceHandler) sentToServer(sent.size() - 1).getDataHandler()).getCmdList().get(0);
        if (answer.getReference() == null || answer.getReference() != reference) {
            throw new AssertionError("answer to reference " + answer.getReference());
        }
        return answer.getStatus();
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
