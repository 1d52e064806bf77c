/*
 * TCP DataConnection to one IPv4 address and a decimal port string. The constructor turns the
 * packed int address into an InetAddress, and connect opens the socket through the protected
 * socket factory. sendData, receiveData and cancel all use that socket, so connect has to run
 * first.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.http.ProtectedSocketFactory;
import com.pelvaro.vpn.log.VpnLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class VPNProtectedDataConnection extends DataConnection
{

	private final static VpnLogger m_logger = VpnLogger
			.getLogger("ConnectionStack");

	private final String destPort;

	private final InetAddress addr;

	private Socket socket;

	public VPNProtectedDataConnection(int destIP, String destPort)
			throws UnknownHostException
	{
		// Unpacks the int most significant byte first, so 0x0A000001 becomes 10.0.0.1. The cast to
		// byte keeps only the low eight bits, so the sign bits spread by >> have no effect.
		byte[] ipAddress = new byte[4];
		ipAddress[0] = (byte) ((destIP & 0xff000000) >> 24);
		ipAddress[1] = (byte) ((destIP & 0x00ff0000) >> 16);
		ipAddress[2] = (byte) ((destIP & 0x0000ff00) >> 8);
		ipAddress[3] = (byte) (destIP & 0x000000ff);

		this.addr = InetAddress.getByAddress(ipAddress);
		this.destPort = destPort;
		m_logger.d(addr.getHostAddress() + ":" + Integer.parseInt(destPort));
	}

	@Override
	public void connect() throws IOException, UnknownHostException
	{
		socket = ProtectedSocketFactory.getInstance().createSocket(addr,
				Integer.parseInt(destPort));
	}

	@Override
	public void sendData(byte[] buffer, int offset, int length)
			throws IOException
	{
		OutputStream os = socket.getOutputStream();
		os.write(buffer, offset, length);
	}

	@Override
	public int receiveData(byte[] buffer, int offset, int length)
			throws IOException
	{
		InputStream is = socket.getInputStream();
		// Returns -1 once the peer closes the stream, which TunnelTransportDriver.pumpData treats
		// as a closed connection.
		return is.read(buffer, offset, length);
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

	@Override
	public String getCSIP()
	{
		return null;
	}
}
