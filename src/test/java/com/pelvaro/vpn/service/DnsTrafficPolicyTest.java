/*
 * Builds DNS queries with dnsjava and classifies them with DnsTrafficPolicy, using the suffix list
 * corp.local and a split-DNS setting. The verdict is read back from the packet's tun mode. The
 * block flag and the transaction map are static and outlive a test, so tearDown resets both.
 */
package com.pelvaro.vpn.service;

import static org.junit.Assert.assertEquals;

import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.util.RouteHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Split DNS: which queries go to the gateway (1), stay on the device (0) or go both ways (2).
 * Split DNS setting: 1 local, 2 remote, 3 both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DnsTrafficPolicyTest {

    @After
    public void tearDown() {
        // Static state that would otherwise leak into the next test.
        DNSPacket.blockDNSFromUnmanagedAppsInFullVPN = false;
        DnsTrafficPolicy.DNSTransactionIDMap.clear();
    }

    private static DNSPacket query(String name, int type, boolean fromManagedApp) throws Exception {
        // The trailing dot makes the name fully qualified before it goes on the wire.
        byte[] wire = Message.newQuery(Record.newRecord(Name.fromString(name + "."), type, DClass.IN)).toWire();
        if (fromManagedApp) {
            // The test marks a managed app's query by setting 0x40 in the third byte of the DNS
            // header.
            wire[2] |= 0x40;
        }
        DNSPacket packet = new DNSPacket();
        packet.initUDPPacket((int) RouteHelper.ipToLong("169.254.1.1"), (int) RouteHelper.ipToLong("169.254.1.2"),
                40000, 53, wire.length);
        packet.setData(ByteBuffer.wrap(wire), 0, wire.length);
        // Each query starts with tun mode 1 before classify runs.
        packet.setTunMode(1);
        return packet;
    }

    private static int classify(int splitDns, DNSPacket packet) {
        // Classifies with a false first argument, the corp.local suffix list and the given
        // setting, and returns the tun mode that classify left on the packet.
        new DnsTrafficPolicy(false, Arrays.asList("corp.local"), splitDns).classify(packet);
        return packet.isTunMode();
    }

    @Test
    public void bothModeSendsSuffixAndSingleLabelNamesToTheGatewayAndTheRestLocally() throws Exception {
        assertEquals(1, classify(3, query("host.corp.local", Type.A, true)));
        // A single-label name goes to the gateway even though it does not match the suffix.
        assertEquals(1, classify(3, query("intranet", Type.A, true)));
        assertEquals(0, classify(3, query("www.example.org", Type.A, true)));
    }

    @Test
    public void bothModeSendsNonAddressQueriesBothWaysAndRemembersThem() throws Exception {
        DNSPacket mx = query("corp.local", Type.MX, true);

        // A non-address query such as MX goes both ways, and its transaction ID is stored with the
        // value 2.
        assertEquals(2, classify(3, mx));
        assertEquals(Integer.valueOf(2), DnsTrafficPolicy.DNSTransactionIDMap.get(mx.getTransactionID()));
    }

    @Test
    public void localAndRemoteSettingsOverrideTheSuffixList() throws Exception {
        // Setting 1 keeps even a matching suffix on the device, and setting 2 sends even a
        // non-matching name to the gateway.
        assertEquals(0, classify(1, query("host.corp.local", Type.A, true)));
        assertEquals(1, classify(2, query("www.example.org", Type.A, true)));
    }

    @Test
    public void unmanagedAppsResolveLocallyOnlyWhenBlocked() throws Exception {
        // An unmanaged app's matching query still goes to the gateway until the block flag is set.
        assertEquals(1, classify(3, query("host.corp.local", Type.A, false)));

        DNSPacket.blockDNSFromUnmanagedAppsInFullVPN = true;
        assertEquals(0, classify(3, query("host.corp.local", Type.A, false)));
    }
}
