package com.tellelin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.om.impl.RegistryValueImpl;
import com.melveren.npcommon.services.CommandAndKey;
import com.melveren.npcommon.services.ConfigCommandHandler;
import com.melveren.npcommon.services.RegistryCommand;
import com.tellelin.communication.RecordingShtp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagerRegistryTest {

    private static final String ROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Melveren\\NPC";

    private static DynamicDataHandler readPacket(byte[] bytes) throws Exception {
        DynamicDataHandler ddh = new DynamicDataHandler();
        new Packet(ddh).read(new ByteArrayInputStream(bytes));
        return ddh;
    }

    @Test
    public void aDefaultValueIsReadBackFromTheWireFormat() throws Exception {
        RegistryValueImpl byDefault = new RegistryValueImpl();
        byDefault.setIsDefault(true);
        byDefault.setSz("on");
        RegistryValueImpl host = new RegistryValueImpl("host");
        host.setSz("mdm.example.test");
        List<CommandAndKey> cmds = new ArrayList<>();
        cmds.add(new CommandAndKey(CommandAndKey.ADD_VALUE, ROOT, byDefault));
        cmds.add(new CommandAndKey(CommandAndKey.ADD_VALUE, ROOT, host));

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new Packet(new ConfigCommandHandler(new RegistryCommand(cmds))).writeUncounted(os, null);
        List<CommandAndKey> read = new ArrayList<>(((ConfigCommandHandler) readPacket(os.toByteArray()).getDataHandler())
                .getCommand().getCommandList());

        assertEquals(2, read.size());
        assertTrue(read.get(0).getKeyVal().getIsDefault());
        assertEquals("on", read.get(0).getKeyVal().getSz());
        assertEquals("host", read.get(1).getKeyVal().getValueName());
    }

    @Test
    public void setCommandWritesFileConfigAndRepliesAccepted() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();

        RegistryValueImpl ping = new RegistryValueImpl("pingDelay");
        ping.setDWORD(30);
        RegistryValueImpl host = new RegistryValueImpl("host");
        host.setSz("mdm.example.test");
        List<CommandAndKey> cmds = new ArrayList<>();
        cmds.add(new CommandAndKey(CommandAndKey.ADD_VALUE, ROOT, ping));
        cmds.add(new CommandAndKey(CommandAndKey.ADD_VALUE, ROOT + "\\Servers", host));

        // The server command goes over the wire format and is read back as KernelService reads it.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new Packet(new ConfigCommandHandler(new RegistryCommand(cmds))).writeUncounted(os, null);
        DynamicDataHandler incoming = readPacket(os.toByteArray());

        RecordingShtp shtp = new RecordingShtp(ctx);
        new ManagerRegistry(ctx, shtp, incoming, null);

        SharedPreferences prefs = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        assertEquals(30, prefs.getInt("pingDelay", -1));
        assertEquals("mdm.example.test", prefs.getString("Servers\\host", null));

        assertEquals(1, shtp.sent.size());
        DynamicDataHandler reply = readPacket(shtp.sent.get(0));
        RegistryCommand rc = ((ConfigCommandHandler) reply.getDataHandler()).getCommand();
        assertNotNull(rc);
        assertEquals(1, rc.getCommandList().size());
        assertEquals(CommandAndKey.CONFIGURATION_ACCEPTED,
                rc.getCommandList().iterator().next().getCommandCode());
    }
}
