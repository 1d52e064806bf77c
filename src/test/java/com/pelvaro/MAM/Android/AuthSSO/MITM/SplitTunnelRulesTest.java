/*
 * Checks how SplitTunnelRules, built by SecureBrowseArgs.fromBundle from a profile bundle, decides
 * for each host whether its traffic goes through the gateway. Each test builds a bundle with
 * profile(mode), adds the lists for that mode, and asks shouldTunnel about host names and IPv4
 * addresses. With SplitTunnelOff everything tunnels except the loopback range and the
 * ExcludeDomains and ExcludeIPs entries. With SplitTunnelOn only the suffix, intranet app and
 * intranet address entries tunnel, and SplitTunnelReverse sends exactly those entries direct.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The secure-browse proxy's split-tunnel rules, from the profile's bundle as the app reads it:
 * which hosts go through the gateway and which go direct in each mode; the exclusions come first.
 */
@RunWith(RobolectricTestRunner.class)
public class SplitTunnelRulesTest {

    /**
     * Builds the smallest profile used here: the gateway's translated URL plus one boolean key set
     * to true, whose name selects the split-tunnel mode.
     */
    private static Bundle profile(String mode) {
        Bundle bundle = new Bundle();
        bundle.putString("translatedurl", "https://gw.example.com/");
        bundle.putBoolean(mode, true);
        return bundle;
    }

    private static SplitTunnelRules rules(Bundle bundle) {
        // Goes through the same bundle parser the app uses, so the keys put in the bundle are the
        // ones fromBundle looks up.
        return SecureBrowseArgs.fromBundle(bundle).splitTunnelRules;
    }

    @Test
    public void offTunnelsAllButTheExcludedDomainsAndAddresses() {
        SplitTunnelRules plain = rules(profile("SplitTunnelOff"));
        assertTrue(plain.shouldTunnel("www.example.com"));
        // the loopback range stays out of the tunnel
        assertFalse(plain.shouldTunnel("127.0.0.1"));

        Bundle bundle = profile("SplitTunnelOff");
        // The exclusion lists are put as string ArrayLists, unlike the string arrays used for the
        // On and Reverse lists.
        bundle.putStringArrayList("ExcludeDomains", new ArrayList<>(Arrays.asList("mail.example.com")));
        bundle.putStringArrayList("ExcludeIPs", new ArrayList<>(Arrays.asList("10.1.0.0/16", "files.example.com")));
        SplitTunnelRules excluding = rules(bundle);
        assertFalse(excluding.shouldTunnel("mail.example.com"));
        // A subdomain of an excluded name stays out even in mixed case, while a name that only
        // ends in the same letters, with no dot boundary, still tunnels.
        assertFalse(excluding.shouldTunnel("A.Mail.example.com"));
        assertTrue(excluding.shouldTunnel("badmail.example.com"));
        // A /16 prefix compares the first two octets: the address sharing them goes direct, and
        // one that differs in the second octet tunnels.
        assertFalse(excluding.shouldTunnel("10.1.2.3"));
        assertTrue(excluding.shouldTunnel("10.2.0.1"));
        // a host name among the excluded addresses is dropped
        assertTrue(excluding.shouldTunnel("files.example.com"));
    }

    @Test
    public void onTunnelsOnlyTheIntranetsSuffixesAppsAndAddresses() {
        Bundle bundle = profile("SplitTunnelOn");
        bundle.putStringArray("SuffixList", new String[] {"corp.test"});
        bundle.putStringArray("IntranetAppList", new String[] {"wiki"});
        bundle.putStringArray("IntranetIpList", new String[] {"192.168.10.0/24"});
        SplitTunnelRules on = rules(bundle);
        // A suffix matches the bare suffix itself as well as any name under it.
        assertTrue(on.shouldTunnel("corp.test"));
        assertTrue(on.shouldTunnel("mail.corp.test"));
        // An intranet app entry is a single-label host name that matches as given.
        assertTrue(on.shouldTunnel("wiki"));
        // A /24 prefix compares the first three octets, so an address in the next /24 block goes
        // direct.
        assertTrue(on.shouldTunnel("192.168.10.7"));
        // In this mode any host that matches no list goes direct.
        assertFalse(on.shouldTunnel("www.example.com"));
        assertFalse(on.shouldTunnel("192.168.11.7"));
    }

    @Test
    public void reverseTunnelsAllButTheIntranetsAppsAndAddresses() {
        Bundle bundle = profile("SplitTunnelReverse");
        bundle.putStringArray("IntranetAppList", new String[] {"wiki"});
        bundle.putStringArray("IntranetIpList", new String[] {"192.168.10.0/24"});
        SplitTunnelRules reverse = rules(bundle);
        // For the same kinds of entries Reverse inverts On: matching hosts go direct and all
        // others tunnel.
        assertFalse(reverse.shouldTunnel("wiki"));
        assertFalse(reverse.shouldTunnel("192.168.10.7"));
        assertTrue(reverse.shouldTunnel("www.example.com"));
        assertTrue(reverse.shouldTunnel("192.168.11.7"));
    }
}
