/*
 * Rewrites TCP packets so that application connections go to a local listener on port 3128 and its
 * replies return to the application as if they came from the original server. process keeps
 * per-connection state in the shared PortMap, keyed by the application's source port. A SYN with
 * no entry is recorded and sent to outport 2, and a packet arriving on inport 2 queues a
 * TcpConnectionThread that builds a ConnectionStack, stores it in the map and redirects the SYN to
 * the listener. Known connections have their addresses swapped and ports rewritten, and FIN, RST
 * and final ACK update or delete their entry.
 */
package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.commandprocessor.DIDOCommandProcessor;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.TCPPacket;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.service.VpnConstants;
import com.pelvaro.vpn.stackdriver.ConnectionStack;

import java.util.concurrent.Callable;

public class TcpHandler extends DIDOCommandProcessor
{
	static final int PacketWriterInPort = 1;
	static final int AppDetectorInPort = 2;

	static final int PacketProduceOutChannel = 1;
	static final int AppDetectorOutChannel = 2;

	public static final byte _TCP_FIN = 0x01;
	public static final byte _TCP_SYN = 0x02;
	public static final byte _TCP_RST = 0x04;
	public static final byte _TCP_ACK = 0x10;
	private static final VpnLogger m_logger = VpnLogger
			.getLogger("TcpHandler");

	private static PortMap portmap = PortMap.instance();
	private static short listnerPort = 3128;
	private ConnectionParameters connParams;

	public TcpHandler(ConnectionParameters cParam)
	{
		connParams = cParam;
	}

	@Override
	protected Command process(Command cmd, int inport)
	{
		short curSourcePort = 0;

		if (cmd instanceof TCPPacket)
		{
			TCPPacket packet = (TCPPacket) cmd;
			curSourcePort = packet.getSourcePort();
			int curSPortInt = (curSourcePort & 0xffff);

			packet.clearOutports();

			if (inport == AppDetectorInPort)
			{
				processTask(new TcpConnectionThread(packet, cmd.isTunMode()));
				// The queued task returns the packet itself, so nothing is passed on from this
				// call.
				cmd = null;
			}
			else
			{
				byte tcpFlags = packet.getFlags();
				int sourceIP = packet.getSourceIPAddress();
				int destIP = packet.getDestIPAddress();

				short curDestPort = packet.getDestPort();
				int curDPortInt = (curDestPort & 0xffff);
				short orgDestPort = 0;

				// packets from the listener carry the original source port as destination
				short orgSrcPort = curSourcePort;
				// 3128 fits in a short, so the comparison is exact. A packet the listener sends
				// back has source port 3128 and the app's own port as destination, and that port
				// is the map key.
				if (curSourcePort == listnerPort)
				{
					orgSrcPort = packet.getDestPort();
				}

				int orgSPortint = (orgSrcPort & 0xffff);

				PortMapObj portMapPtr = portmap.get(orgSrcPort);

				if (portMapPtr != null)
				{
					orgDestPort = portMapPtr.getDestPort();
				}

				// Outport 1 is the default for known connections and for unknown non-SYN packets
				// from the app; only a new SYN switches to outport 2.
				cmd.setOutport(1);

				if (orgDestPort != 0)
				{
					// FIN is tested first, so a FIN+ACK is handled as a close request and never
					// reaches the final-ACK branch below.
					if ((tcpFlags & _TCP_FIN) == _TCP_FIN)
					{
						byte newState = portMapPtr.initiateFin();
						m_logger.d("FIN for SP :" + curSPortInt + " DP :"
								+ curDPortInt + " NewState: " + newState);
					}

					else if ((tcpFlags & _TCP_RST) == _TCP_RST)
					{
						m_logger.d("RST for sp :" + curSPortInt + " DP :"
								+ curDPortInt);
						// connection should be removed right away
						portmap.delete(orgSrcPort);
					}

					else if ((tcpFlags & (_TCP_SYN + _TCP_ACK)) == _TCP_SYN)
					{
						byte curState = portMapPtr.getConnectionState();

						// A repeated bare SYN for an entry that has left CLOSED is dropped and
						// released, not forwarded.
						if (curState != PortMapObj.CLOSED)
						{
							m_logger.d("Duplicate SYN FROM SP :" + curSPortInt
									+ " PrevState = " + curState);
							packet.release();
							return null;
						}
					}

					else
					{
						byte finState = 0;

						// Only a packet carrying ACK is checked against the stored state; other
						// packets leave finState at 0.
						if ((tcpFlags & _TCP_ACK) == _TCP_ACK)
							finState = portMapPtr.getConnectionState();

						if (finState == PortMapObj.FIN_WAIT_2)
						{
							m_logger.d("FINAL ACK removing portmap for sp :"
									+ orgSPortint);
							// orgDestPort was read before the delete, so this final ACK is still
							// rewritten and delivered.
							portmap.delete(orgSrcPort);
						}
					}

					// Now send the packet
					if (curSourcePort == listnerPort)
						redirectToApp(packet, orgDestPort);
					else
						redirectToListner(packet);

				}
				else
				{
					// Masking SYN and ACK together picks out a bare SYN: flags 0x02 match, while a
					// SYN-ACK gives 0x12 and falls through.
					if ((tcpFlags & (_TCP_SYN + _TCP_ACK)) == _TCP_SYN)
					{
						// The new entry has no connection stack yet; the queued task later fills
						// it in or deletes it.
						portmap.put(new PortMapObj(sourceIP, destIP,
								curSourcePort, curDestPort, null, true));
						m_logger.d("NEW SYN SP :" + curSPortInt);
						cmd.clearOutports();
						cmd.setOutport(AppDetectorOutChannel);
					}
					else if ((tcpFlags & _TCP_RST) != _TCP_RST)
					{
						m_logger.d("NOT IN PORTMAP SPORT :" + orgSPortint);
						if (curSourcePort != listnerPort)
						{
							// Unlike a SYN, a mid-stream packet from the app gets an entry and
							// goes straight to the listener, skipping outport 2.
							portmap.put(new PortMapObj(sourceIP, destIP,
									curSourcePort, curDestPort, null, true));
							redirectToListner(packet);
						}
						else
						{
							m_logger.d("From listner NOT IN PORTMAP Dropping");
							packet.release();
							cmd = null;
						}
					}
					else
					{
						m_logger.d("NOT IN PORTMAP Dropping :" + orgSPortint);
						packet.release();
						cmd = null;
					}
				}

			}
		}
		else
		{
			m_logger.d("Not a tcp packet, ignoring");
			cmd.release();
			cmd = null;
		}

		return cmd;
	}

	/**
	 * Handles one SYN: tunMode 0 selects a direct TCP stack, and any other value selects a
	 * tunnelled TCP stack.
	 */
	class TcpConnectionThread implements Callable<Command>
	{
		TCPPacket synpacket;
		int tunMode;

		TcpConnectionThread(TCPPacket tcpPacket, int t)
		{
			super();
			synpacket = tcpPacket;
			tunMode = t;

		}

		@Override
		public Command call() throws Exception
		{
			short srcPort = synpacket.getSourcePort();
			short destPort = synpacket.getDestPort();
			int destIp = synpacket.getDestIPAddress();

			// When the service is running, connections to the DNS port go to its real DNS server
			// instead of the address in the SYN.
			if ((destPort & 0xffff) == VpnConstants.DNS_PORT)
			{
				/* use internet name servers */
				CitrixVpnService vpnService = CitrixVpnService.getInstance();
				if (vpnService != null)
				{
					destIp = vpnService.getRealDnsServer();
				}
			}

			ConnectionStack tcpConnectionStack = null;
			ConnectionStack.ConnectionType type = ConnectionStack.ConnectionType.DIRECTTCP;

			if (0 == tunMode)
			{
				type = ConnectionStack.ConnectionType.DIRECTTCP;
			}
			else if (1 == tunMode)
			{
				type = ConnectionStack.ConnectionType.TCP;
			}
			else
			{
				type = ConnectionStack.ConnectionType.TCP;
			}
			
			/* get connection stack for the connection */
			tcpConnectionStack = ConnectionStack.getConnectionStack(
					type,
					connParams, destIp,
					Integer.valueOf(srcPort & 0xffff).toString(),
					Integer.valueOf(destPort & 0xffff).toString());
			if (null != tcpConnectionStack)
			{
				// The stack must be in the map before the SYN reaches the listener, because
				// TcpListener looks it up by the app's source port on accept.
				portmap.setDescriptor(srcPort, tcpConnectionStack);
				portmap.setConnectionState(srcPort,	PortMapObj.ESTABLISHED);
				redirectToListner(synpacket);
				m_logger.d("get /cs returns OK for" + (srcPort & 0xffff));
				synpacket.setOutport(PacketProduceOutChannel);
				return synpacket;
			}
			else
			{
				m_logger.d("get /cs returns null for " + (srcPort & 0xffff));
				// Removing the entry lets a later SYN from the same port be treated as new rather
				// than as a duplicate.
				portmap.delete(srcPort);
				synpacket.release();
				return null;
			}
		}
	}

	void redirectToListner(TCPPacket packet)
	{
		int destip;
		destip = packet.getDestIPAddress();
		// The source port is left unchanged, so the listener sees the app's original port as the
		// remote port of the accepted socket.
		packet.setDestIPAddress(packet.getSourceIPAddress());
		packet.setSourceIPAddress(destip);
		packet.setDestPort(listnerPort);
		packet.computeTCPChecksum(true);
	}

	void redirectToApp(TCPPacket packet, short destport)
	{

		int destip;

		destip = packet.getDestIPAddress();
		packet.setDestIPAddress(packet.getSourceIPAddress());
		packet.setSourceIPAddress(destip);
		// The server's port becomes the source again, so the app sees replies from the port it
		// connected to.
		packet.setSourcePort(destport);
		packet.computeTCPChecksum(true);
	}

	@Override
	public void shutDown()
	{
		// The map is static and shared, so this drops every connection entry, not only those seen
		// by this handler.
		portmap.clear();
		super.shutDown();
	}

}
