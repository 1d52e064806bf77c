/*
 * Callback interface that records a packet's direction, endpoints and raw bytes.
 */
package citrix.org.xbill.DNS;

import java.net.SocketAddress;

public interface PacketLogger {
	public void log(String direction, SocketAddress src, SocketAddress dest,
			byte[] data);
}
