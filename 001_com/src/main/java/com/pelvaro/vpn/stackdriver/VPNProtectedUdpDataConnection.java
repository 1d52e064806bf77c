/*
 * Sends and receives UDP datagrams for one flow over a DatagramSocket that the VPN service must
 * protect. The constructor fixes the destination from an int IPv4 address and hexadecimal port
 * strings. connect must run before sendData, receiveData or cancel, since they all use the socket
 * it creates. receiveData waits in one-minute slices and ends the flow only once the original
 * source port can be bound locally again.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.CitrixVpnService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class VPNProtectedUdpDataConnection extends DataConnection
{

	final static int timeout = 60000;
	private DatagramSocket socket = null;
	private DatagramPacket sendPacket = null;
	private final int BUFF_SIZE = 8192;
	private byte[] sendbuf = new byte[BUFF_SIZE];
	private InetAddress destaddr = null;
	private String srcPort;
	private final VpnLogger Log = VpnLogger
			.getLogger("cs");

	public VPNProtectedUdpDataConnection(String srcPort, int destIP,
			String destPort) throws UnknownHostException
	{
		byte[] ipAddress = new byte[4];
		ipAddress[0] = (byte) ((destIP & 0xff000000) >> 24);
		ipAddress[1] = (byte) ((destIP & 0x00ff0000) >> 16);
		ipAddress[2] = (byte) ((destIP & 0x0000ff00) >> 8);
		ipAddress[3] = (byte) (destIP & 0x000000ff);

		this.srcPort = srcPort;
		destaddr = InetAddress.getByAddress(ipAddress);
		sendPacket = new DatagramPacket(sendbuf, BUFF_SIZE);
		sendPacket.setAddress(destaddr);
		// Ports arrive as hexadecimal text, so "0035" parses to 53.
		sendPacket.setPort(Integer.parseInt(destPort, 16));
		Log.i("send" + " srcport " + Integer.parseInt(srcPort, 16) + " destip"
				+ " " + destaddr.getHostAddress() + " destport "
				+ Integer.parseInt(destPort, 16));
	}

	@Override
	public void connect() throws SocketException
	{
		socket = new DatagramSocket();
		// A missing service instance or a refused protect is treated as a connection failure.
		if (!protect(socket))
		{
			throw new SocketException();
		}
	}

	@Override
	public void sendData(byte[] buffer, int offset, int length)
			throws IOException
	{
		sendPacket.setData(buffer, offset, length);
		socket.send(sendPacket);
	}

	@Override
	public int receiveData(byte[] buffer, int offset, int length)
			throws IOException
	{
		// The packet wraps the caller's buffer, so bytes land at offset and the returned length
		// counts only what was received.
		DatagramPacket receivePacket = new DatagramPacket(buffer, offset, length);

		// If no packet arrives within the timeout, try to bind the original
		// source port locally:
		// 1. If the bind fails, the port is still in use; retry receive()
		// 2. If the bind succeeds, the port is free; end the connection

		while (true)
		{
			try
			{
				socket.setSoTimeout(timeout);
				socket.receive(receivePacket);
				Log.i("receive " + "srcport " + receivePacket.getPort()
						+ " srcip " + receivePacket.getAddress()
								.getHostAddress());
				return receivePacket.getLength();
			} catch (SocketTimeoutException stex)
			{
				try
				{
					DatagramSocket s = new DatagramSocket(
							Integer.parseInt(srcPort, 16),
							CitrixVpnService.iip);
					s.close();
					// This plain IOException is not a SocketException, so it escapes the inner
					// catch and the loop and reports the flow as ended to the caller.
					throw new IOException();
				} catch (SocketException e)
				{
					// The bind failed, so the original port is still held; go back to waiting.
					continue;
				}
			}
		}
	}

	@Override
	public void cancel() throws IOException
	{
		socket.close();
	}

	@Override
	public String getTunnelType()
	{
		return null;
	}

	/**
	 * Returns false when no service instance exists, so callers cannot tell that case apart from a
	 * refused protect.
	 */
	public static boolean protect(DatagramSocket socket)
	{
		CitrixVpnService vpnService = CitrixVpnService.getInstance();
		return (vpnService != null && vpnService.protect(socket));
	}

	@Override
	public String getCSIP()
	{
		return null;
	}
}
