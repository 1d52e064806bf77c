/*
 * Decides whether a socket belongs to this app by matching its port pair against the kernel's TCP
 * tables. The constructor gives a TcpDetector an allow list holding only the app's package name.
 * processPorts initializes that detector with the ports, checks the IPv6 table once, then falls
 * back to the IPv4 table.
 */
package com.pelvaro.MAM.Android.AuthSSO.appdetector;

import android.content.Context;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;
import androidx.annotation.Keep;

import java.net.Socket;
import java.util.ArrayList;

@Keep
public class AppDetector
{

    private static final String TAG = "MDX-MITM-AppDetector";
    private MITMLogger logger = MITMLogger.getLogger();

    private final static String mTcp = "/proc/net/tcp";
    private final static String mTcp6 = "/proc/net/tcp6";

    private TcpDetector tcpAppDetect;

    public AppDetector(Context appContext) {
        ArrayList<String> allowed = new ArrayList<String>();

        logger.i(TAG, "AppDetector adding: " +appContext.getPackageName());
        allowed.add(appContext.getPackageName());

        tcpAppDetect = new TcpDetector( new AllowedApp(allowed,appContext));
    }

    @Keep
    public boolean process(Socket remoteSocket) {

        // The kernel tables list ports as four-digit hex, so 8080 becomes 1f90. The remote port
        // serves as the source and the local port as the destination.
        String srcPort = String.format("%04x", remoteSocket.getPort());
        String dstPort = String.format("%04x", remoteSocket.getLocalPort());

        return processPorts(srcPort, dstPort);


    }

    @Keep
    protected boolean processPorts(String srcPort, String dstPort){

        int tcp6result;
        int maxRetries = 5;
        boolean isLocalSocket = false;

        tcpAppDetect.initialize(srcPort, dstPort);

        // Check the IPv6 stack first
        tcp6result = tcpAppDetect.appDetectTcp(mTcp6, true);
        if (0 == tcp6result)
        {
            // IPv4 is tried up to five times, sleeping 200 ms after each miss, so a failure takes
            // about one second.
            for (int i = 0; i < maxRetries; i++)
            {
                // Fall back to IPv4
                if (1 == tcpAppDetect.appDetectTcp(mTcp, false))
                {
                    isLocalSocket = true;
                    break;
                }
                try
                {
                    // Wait before retrying
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                    // This restores the interrupt flag, so later sleeps throw at once and the
                    // remaining retries run without waiting.
                    Thread.currentThread().interrupt();
                }
            }
        }
        else
        {
            isLocalSocket = true;
        }

        logger.i(TAG, "AppDetector process allowed:" + isLocalSocket);

        return isLocalSocket;

    }
}
