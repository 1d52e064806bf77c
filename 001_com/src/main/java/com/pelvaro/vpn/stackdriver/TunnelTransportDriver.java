/*
 * Moves tunnel traffic between one DataConnection and the transport layer. Each pumpData call
 * reads one chunk into a shared 8192-byte buffer and hands it on as a network DataPacket, and
 * sendData writes outgoing packets to the same connection. Read failures are retried through the
 * connection's reconnect until cancel runs, after which read and send failures propagate.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.DataPacket;

import java.io.EOFException;
import java.io.IOException;

public final class TunnelTransportDriver extends TransportDriver
{

	private final DataConnection conn;

	boolean isConnected = true;

	byte[] buffer = new byte[8192];

	public TunnelTransportDriver(DataConnection c)
	{
		this.conn = c;

	}

	@Override
	public Object call()
	{
		run();
		return null;
	}

	@Override
	public void stopReceiving(Throwable t)
	{

	}

	@Override
	protected void pumpData() throws Exception
	{
		DataPacket dp;
		int res = 0;
		if (conn == null)
			throw new EOFException("Connection ended");

		try
		{
			res = conn.receiveData(buffer, 0, buffer.length);
			
			if (res < 0)
			{
				// other side closed the connection
				endConsuming(0, null);
				throw new EOFException("Connection ended");
			}
			dp = new DataPacket();
			dp.setData(buffer, 0, res, DataPacket.DATA_NETWORK);
			dataArrived(dp);
		} catch (IOException ie)
		{
			// The EOFException thrown above is itself an IOException and lands here, so a closed
			// connection is rethrown without a second endConsuming or a reconnect attempt.
			if (res < 0)
				throw ie; /* consuming already ended for the closed connection */
			// A successful reconnect returns normally, so the next pump simply reads again.
			if (!isConnected || !conn.reconnect(ie.getMessage()))
			{
				endConsuming(0, null);
				throw ie; /* rethrow ie */
			}
		}
	}

	@Override
	protected void sendData(DataPacket dp) throws IOException
	{
		try
		{
			conn.sendData(dp.getData(), dp.getOffset(), dp.getLength());
		} catch (IOException ie)
		{
			if (!isConnected)
				throw ie; /* rethrow ie */
		}

	}

	@Override
	public synchronized void cancel() throws IOException
	{
		isConnected = false;
		if (conn != null)
			conn.cancel();
	}

}
