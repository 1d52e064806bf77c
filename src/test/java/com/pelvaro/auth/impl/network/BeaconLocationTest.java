/*
 * Checks that NetworkLocationDiscoveryUtil.getLocation reports Inside when the internal beacon
 * answers and Outside when it cannot be reached, using HTTP servers on the loopback interface.
 * locate builds one internal and one external beacon pointing at the given ports and runs
 * discovery with a 3000 ms timeout for each. The test starts both servers, runs both cases, and
 * stops the servers in finally so a failed assertion does not leave them bound.
 */
package com.pelvaro.auth.impl.network;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.work.authcontroller.AuthControllerImpl;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconLocationTest
{
    private static HttpServer serve() throws Exception
    {
        // Port 0 lets the system choose a free port, and every request gets an empty 200 reply.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        s.start();
        return s;
    }

    private static int freePort() throws Exception
    {
        // Binds a socket only to learn a free port and closes it at once, so a beacon aimed at
        // that port finds nothing listening.
        try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            return ss.getLocalPort();
        }
    }

    private NetworkLocation locate(int internalPort, int externalPort) throws Exception
    {
        ArrayList<BeaconInfo> internal = new ArrayList<>();
        internal.add(new BeaconInfo(BeaconInfo.BeaconType.Internal, new URL("http://127.0.0.1:" + internalPort + "/")));
        ArrayList<BeaconInfo> external = new ArrayList<>();
        external.add(new BeaconInfo(BeaconInfo.BeaconType.External, new URL("http://127.0.0.1:" + externalPort + "/")));
        // The controller is built on the Robolectric application, and the null arguments are
        // passed straight through.
        return new NetworkLocationDiscoveryUtil().getLocation(null,
                new AuthControllerImpl(RuntimeEnvironment.getApplication()),
                null, internal, 3000, external, 3000);
    }

    @Test
    public void reachableInternalBeaconMeansInsideElseOutside() throws Exception
    {
        HttpServer internal = serve();
        HttpServer external = serve();
        try
        {
            assertEquals(NetworkLocation.Inside, locate(internal.getAddress().getPort(), external.getAddress().getPort()));
            assertEquals(NetworkLocation.Outside, locate(freePort(), external.getAddress().getPort()));
        }
        finally
        {
            internal.stop(0);
            external.stop(0);
        }
    }
}
