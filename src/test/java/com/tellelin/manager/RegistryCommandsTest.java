package com.tellelin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.melveren.npcommon.om.impl.RegistryValueImpl;
import com.melveren.npcommon.services.CommandAndKey;
import com.melveren.npcommon.services.ConfigCommandHandler;
import com.melveren.npcommon.services.RegistryCommand;
import com.tellelin.communication.RecordingShtp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * M2: the registry commands besides a plain set: clearing a group of settings, the uninstall flag, keys
 * outside the agent's own, and a clear of the agent's root, handed to ProcessPacketService as KernelService's
 * communication thread hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistryCommandsTest {

    private static final String ROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Melveren\\NPC";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RecordingShtp shtp = new RecordingShtp(ctx);
    private final SharedPreferences config = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);

    private static CommandAndKey set(String key, String name, String value) {
        RegistryValueImpl v = new RegistryValueImpl(name);
        v.setSz(value);
        return new CommandAndKey(CommandAndKey.ADD_VALUE, key, v);
    }

    /** The agent's answer to the commands: accepted or rejected. */
    private int registry(CommandAndKey... commands) throws Exception {
        List<CommandAndKey> list = new ArrayList<>(Arrays.asList(commands));
        shtp.process(new ConfigCommandHandler(new RegistryCommand(list)));
        RegistryCommand answer = ((ConfigCommandHandler) shtp.sentToServer(shtp.sent.size() - 1).getDataHandler()).getCommand();
        return answer.getCommandList().iterator().next().getCommandCode();
    }

    @Test
    public void clearRemovesOnlyTheSettingsOfItsGroup() throws Exception {
        assertEquals(CommandAndKey.CONFIGURATION_ACCEPTED, registry(
                set(ROOT + "\\Servers", "host", "mdm.example"),
                set(ROOT + "\\Servers", "port", "8443"),
                set(ROOT + "\\Proxy", "host", "proxy.example"),
                set(ROOT, "connectEvery", "15")));
        assertEquals("mdm.example", config.getString("Servers\\host", null));

        assertEquals(CommandAndKey.CONFIGURATION_ACCEPTED, registry(new CommandAndKey(CommandAndKey.DELETE_KEY, ROOT + "\\Servers")));
        assertFalse(config.contains("Servers\\host"));
        assertFalse(config.contains("Servers\\port"));
        assertEquals("proxy.example", config.getString("Proxy\\host", null));
        assertEquals("15", config.getString("connectEvery", null));
    }

    @Test
    public void uninstallIsFlaggedAndOtherKeysAreLeftAlone() throws Exception {
        assertEquals(CommandAndKey.CONFIGURATION_ACCEPTED, registry(
                set("HKEY_LOCAL_MACHINE\\SOFTWARE\\Other", "connectEvery", "1"),
                new CommandAndKey(CommandAndKey.UNINSTALL)));
        assertEquals(1, config.getInt("Uninstall", 0));
        assertFalse("a key outside the agent's is not stored", config.contains("connectEvery"));
    }

    @Test
    public void clearOfTheAgentsRootKeepsTheRestOfTheCommand() throws Exception {
        assertEquals(CommandAndKey.CONFIGURATION_ACCEPTED, registry(
                set(ROOT, "pingDelay", "45"),
                new CommandAndKey(CommandAndKey.DELETE_KEY, ROOT)));
        assertTrue(shtp.sent.size() == 1);
        assertEquals("45", config.getString("pingDelay", null));
    }
}
