package com.pelvaro.MAM.Android.AuthSSO.MITM;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Split-tunnel rules of the secure-browse proxy (A7): which hosts the proxy sends through the
 * gateway. Address ranges are only compared, nothing is contacted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SplitTunnelRulesTest {

    private static SecureBrowseArgs args(SplitTunnelRules.SplitTunnelMode mode) {
        SecureBrowseArgs args = new SecureBrowseArgs();
        args.nsSplitTunnelMode = mode;
        args.nsIntranetIpList = new ArrayList<>(Arrays.asList("10.1.0.0/16", "192.168.7.9"));
        args.tunnelExcludeIpList = new ArrayList<>(Arrays.asList("10.1.2.0/24"));
        return args;
    }

    @Test
    public void onModeTunnelsIntranetRangesButNotTheExcludedSubnet() {
        SplitTunnelRules rules = new SplitTunnelRules(args(SplitTunnelRules.SplitTunnelMode.ON));

        assertTrue(rules.shouldTunnel("10.1.200.4"));
        // a single address stands for itself
        assertTrue(rules.shouldTunnel("192.168.7.9"));
        assertFalse(rules.shouldTunnel("192.168.7.10"));
        // outside every intranet range
        assertFalse(rules.shouldTunnel("10.2.0.1"));
        // the exclusion list wins over the intranet range
        assertFalse(rules.shouldTunnel("10.1.2.77"));
    }

    @Test
    public void withoutAModeNothingIsTunneled() {
        SplitTunnelRules rules = new SplitTunnelRules(args(null));

        assertFalse(rules.shouldTunnel("10.1.200.4"));
    }
}
