/*
 * Gives the active network a tun0 link with one route, then sends the VPN message handler the
 * connected message and later the disconnected one, building the support bundle files after each.
 * The routing-table file written while connected must list the tun0 route, and the file must be
 * gone after the disconnect.
 */
package com.pelvaro.work.vpnutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pelvaro.mdx.agent.vpn.VPNServiceMessageHandler;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;
import com.pelvaro.work.log.Logger;
import com.pelvaro.worx.sdk.CtxLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The support bundle carries the routing table while the VPN is connected, and drops it once the
 * VPN is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnRoutingTableBundleTest {

    @Test
    public void bundleHasTheRoutesWhileTheVpnIsConnectedAndLosesThemAfter() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties tunnel = new LinkProperties();
        tunnel.setInterfaceName("tun0");
        tunnel.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("10.20.0.0"), 16),
                InetAddress.getByName("10.20.0.1"), "tun0"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), tunnel);
        // The bundle writes the table to RoutingTable.txt in a SupportBundle folder under the
        // logging directory.
        File table = new File(new File(CtxLog.getLoggingDir(), "SupportBundle"), "RoutingTable.txt");

        // the service's 5001 reaches the app's own receiver
        Message established = Message.obtain(null, 5001);
        // The replyTo Messenger lets the handler answer on the main looper; idle then runs
        // everything posted there.
        established.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
        new Messenger(new VPNServiceMessageHandler(3)).send(established);
        shadowOf(Looper.getMainLooper()).idle();
        Logger.addSupportBundleFiles(context);
        // The file is read now, because the bundle run after the disconnect deletes it.
        String routes = new String(Files.readAllBytes(table.toPath()), StandardCharsets.UTF_8);

        // Message 5002 goes to a new handler of the same kind, this time without a replyTo.
        new Messenger(new VPNServiceMessageHandler(3)).send(Message.obtain(null, 5002));
        shadowOf(Looper.getMainLooper()).idle();
        Logger.addSupportBundleFiles(context);

        // (?s) lets .* span line breaks. The route line must hold interface, prefix and gateway in
        // that order, separated by spaces.
        assertTrue(routes, routes.matches("(?s).*tun0 +10\\.20\\.0\\.0/16 +10\\.20\\.0\\.1.*"));
        assertFalse(table.exists());
    }
}
