/*
 * Accepts the local TCP connections that TcpHandler redirects to port 3128 on the tunnel address
 * and joins each one to the ConnectionStack prepared for it. The accepted socket's remote port is
 * the application's original source port, which is the PortMap key. Connections with no stored
 * stack are closed. The accept loop runs until an IOException, such as the one raised when
 * shutDown closes the socket.
 */
package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.stackdriver.ConnectionStack;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpListener implements Runnable
{
	private static short listnerPort = 3128;
	private static String tunnelIp;

	private static ServerSocket listnerSocket;
	private static final VpnLogger m_logger = VpnLogger
			.getLogger("TcpHandler");

	public TcpListener(String ip)
	{
		tunnelIp = ip;
	}

	public void shutDown()
	{
		try
		{
			listnerSocket.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public synchronized void run()
	{
		try
		{
			listnerSocket = new ServerSocket(listnerPort, 100,
					InetAddress.getByName(tunnelIp));
			while (true)
			{
				Socket cltSock = listnerSocket.accept();

				// The cast matches the short map keys, so port 50000 becomes -15536, just as
				// TcpHandler stored it.
				short orgsrcport = (short) cltSock.getPort();
				ConnectionStack tcpConnStack = PortMap.instance().getDescriptor(
						orgsrcport);
				if (null != tcpConnStack)
				{
					AppLayerTcpDriver tcpAppDriver = new AppLayerTcpDriver(cltSock);

					// The same app-side driver serves both directions of the stack.
					tcpConnStack.attachToUpDriver(tcpAppDriver);
					tcpConnStack.attachToDownDriver(tcpAppDriver);

					tcpConnStack.start();
				} else
				{
					try
					{
						cltSock.close();
					} catch (IOException e)
					{
						m_logger.w(e.getLocalizedMessage());
					}
				}
			}
		} catch (IOException e)
		{
			m_logger.w(e.getLocalizedMessage());
			return;
		}

	}
}
