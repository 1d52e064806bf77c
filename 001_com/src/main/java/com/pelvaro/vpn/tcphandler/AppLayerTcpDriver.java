/*
 * Bridges one accepted local socket and a connection stack. run copies bytes read from the socket
 * into the write stream, and consumeData writes returning packets onto the socket. endConsuming or
 * the end of the read loop closes the socket and ends the write stream.
 */
package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.stackdriver.AppDriver;

import java.io.IOException;
import java.net.Socket;

class AppLayerTcpDriver extends AppDriver
{

	private static final VpnLogger LOGGER = VpnLogger.getLogger("tcphandler");
	private final Socket socket;

	private void disconnect()
	{
		try
		{
			if (!socket.isClosed())
				socket.close();
		} catch (IOException ie)
		{

		}
		gWriteStream.endWriting(null);
	}

	public AppLayerTcpDriver(Socket socket)
	{
		super(true);
		this.socket = socket;

	}

	@Override
	public void consumeData(DataPacket dp) throws Exception
	{
		dp.write(socket.getOutputStream());
	}

	@Override
	public void writeData(DataPacket data) throws Exception
	{
		gWriteStream.writeData(data);
	}

	@Override
	public void endConsuming(int status, Throwable problem)
	{
		disconnect();
	}

	@Override
	public void run()
	{
		DataPacket data = new DataPacket();
		byte[] buf = new byte[9000];
		int len = 0;

		try
		{
			while (true)
			{
				len = socket.getInputStream().read(buf, 0, 9000);
				if (len < 0)
				{
					// End of stream is turned into an exception so that the single catch below
					// leaves the loop and falls through to disconnect.
					throw new IOException();
				}
				data.setData(buf, 0, len, 0);
				writeData(data);
			}
		} catch (Exception e)
		{
		}
		disconnect();
	}

}
