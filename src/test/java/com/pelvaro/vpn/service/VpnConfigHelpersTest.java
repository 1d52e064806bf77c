package com.pelvaro.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.pelvaro.vpn.config.IVPNConfiguration;
import com.pelvaro.vpn.config.VPNConfigCommandV16;
import com.pelvaro.vpn.gateway.GatewayStandIn;
import com.pelvaro.vpn.util.FileUtils;
import com.pelvaro.vpn.util.RouteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * The VPN helpers that logon calls on the wrapper (which reaches the engine by reflection): the
 * gateway's configuration is saved as server@identifier and parsed with the gateway address found
 * on download, a configuration that does not parse is none, and the default one for the next
 * generation gateway is written without asking the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnConfigHelpersTest {
    private static final String COOKIE = "NSC_AAAC=logon";

    @Test
    public void logonSavesTheGatewaysConfigurationAndOnlyAConfigurationThatParsesIsOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] config = VPNConfigCommandV16.getNgsDefaultConfig("127.0.0.1").getConfigByteArray();
        config[23] = 2; // split DNS: remote
        GatewayStandIn gateway = new GatewayStandIn(config, COOKIE);
        String path;
        try {
            path = CitrixVpnServiceWrapper.getConfigurationFile(context, "127.0.0.1", Integer.toString(gateway.getPort()),
                    "http", COOKIE, "test-agent", "hash1");
        } finally {
            gateway.close();
        }

        assertEquals(new File(context.getDir("vpn", Context.MODE_PRIVATE), "127.0.0.1@hash1").getAbsolutePath(), path);
        IVPNConfiguration parsed = CitrixVpnServiceWrapper.getConfig(context, FileUtils.read(path), null);
        assertNotNull(parsed);
        assertEquals(2, parsed.getSplitDns());
        assertEquals(RouteHelper.ipToLong("127.0.0.1"), parsed.getGatewayIP());
        assertNull(CitrixVpnServiceWrapper.getConfig(context, Arrays.copyOf(config, 44), null));

        String ngs = CitrixVpnServiceWrapper.getNgsDefaultConfigurationFile(context, "127.0.0.1", "hash2");
        assertEquals(new File(context.getDir("vpn", Context.MODE_PRIVATE), "127.0.0.1@hash2").getAbsolutePath(), ngs);
        assertEquals(1, CitrixVpnServiceWrapper.getConfig(context, FileUtils.read(ngs), null).getSplitDns());
    }

    @Test
    public void aConfigurationWithIntranetAppNamesParsesWithEveryName() throws Exception {
        byte[] ngs = VPNConfigCommandV16.getNgsDefaultConfig("127.0.0.1").getConfigByteArray();
        byte[] names = "mail\0notes\0".getBytes("US-ASCII");
        byte[] config = Arrays.copyOf(ngs, ngs.length + names.length);
        System.arraycopy(names, 0, config, ngs.length, names.length); // after the empty home page
        config[30] = 2; // intranet app name count
        assertEquals("mail;notes;", ((VPNConfigCommandV16) VPNConfigCommandV16.getConfig(config, null)).getIntranetAppNames());
    }
}
