/*
 * Decides for each TCP or UDP packet whether it is tunneled, by finding the app that owns its
 * connection in the kernel socket tables under /proc/net. process lets the policy engine classify
 * the command, then dispatches it to the adapter, which calls processUDP or processTCP. Each sets
 * an output port and a tun mode of 1 or 0, using UdpDetector or TcpDetector for the lookup.
 */
package com.pelvaro.vpn.appdetector;

import com.pelvaro.vpn.commandprocessor.DIDOCommandProcessor;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.CommandAdapter;
import com.pelvaro.vpn.commands.TCPPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.TrafficPolicyEngine;
import com.pelvaro.vpn.service.VpnConstants;
import com.pelvaro.vpn.util.RouteHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Appdetector extends DIDOCommandProcessor {
	private static final String mTcp6 = "/proc/net/tcp6";
	private static final String mTcp = "/proc/net/tcp";
	private static final String mUdp6 = "/proc/net/udp6";
	private static final String mUdp = "/proc/net/udp";
	private final static VpnLogger m_logger = VpnLogger
			.getLogger("AppDetector");
	private TcpDetector tcpAppDetect = null;
	private UdpDetector udpAppDetect = null;
	private final TrafficPolicyEngine trafficPolicyEngine;
	private final CommandAdapter adapter;
	/**
	 * Keyed by IP identification, this marks datagrams whose first fragment was tunneled, so that
	 * later fragments, which carry no UDP header to look up, get the same decision. It is static,
	 * so every instance shares it.
	 */
	private static Map<Integer, Integer> fragMap = new ConcurrentHashMap<Integer, Integer>(
			8);

	public Appdetector(TrafficPolicyEngine trafficPolicyEngine,
			AllowedApp allowedApp) {

		tcpAppDetect = new TcpDetector(allowedApp);
		udpAppDetect = new UdpDetector(allowedApp);
		this.trafficPolicyEngine = trafficPolicyEngine;
		adapter = new AppDetectorCommandAdapter();
	}

	protected Command processUDP(UDPPacket cmd) {
		cmd.setOutport(1);

		// Packets already set to tun mode 0 and DNS traffic keep their mode, and only the output
		// port changes.
		if (cmd.isTunMode() == 0 || cmd.getDestPort() == VpnConstants.DNS_PORT) {
			return cmd;
		}
		m_logger.d("UDP packet for host "
				+ RouteHelper.longToIP(cmd.getDestIPAddress()));
		// A non-first fragment is tunneled only if its datagram's first fragment was. The entry is
		// dropped at the last fragment, where the more-fragments flag is 0.
		if (cmd.getFragmentOffset() != 0) {
			int ipId = cmd.getIPId();

			if (fragMap.get(ipId) != null) {
				if (cmd.getFragmentFlag() == 0) {
					fragMap.remove(ipId);
				}
				cmd.setTunMode(1);
			} else {
				cmd.setTunMode(0);
			}
			return cmd;
		}
		udpAppDetect.initialize(cmd.getDestIPAddress(true),
				cmd.getSourcePort(false), cmd.getDestPort(false));
		// The IPv4 table is read only when the IPv6 scan returned 0.
		int ret = udpAppDetect.appDetectUdp(mUdp6, true);
		if (ret == 0) {
			ret = udpAppDetect.appDetectUdp(mUdp, false);
		}

		if (ret == 1) {

			// Only the first fragment of a tunneled datagram is remembered, keyed by its IP id.
			if((cmd.getFragmentFlag() == 1) && (cmd.getFragmentOffset() == 0)) {
				fragMap.put(cmd.getIPId(),(int) cmd.getSourcePort());
			}
			cmd.setTunMode(1);
		} else
			cmd.setTunMode(0);
		return cmd;
	}

	protected Command processTCP(TCPPacket cmd) {
		cmd.setOutport(2);
		if (cmd.isTunMode() == 0 || cmd.getDestPort() == VpnConstants.DNS_PORT) {
			return cmd;
		}
		m_logger.d("TCP packet for host "
				+ RouteHelper.longToIP(cmd.getDestIPAddress()));
		long timeStamp = cmd.getTimeStamp();
		String srcPort = cmd.getSourcePort(false);
		String dstIP = cmd.getDestIPAddress(true);
		String dstPort = cmd.getDestPort(false);
		int ret = 1;
		int allowedv6 = 1;
		int allowedv4 = 1;

		// A zero timestamp sends the packet untunneled without any lookup.
		if (timeStamp == 0) {
			cmd.setTunMode(0);
			return cmd;
		}
		// A result of 1 or 0 is a cached answer and -1 is a miss. On a miss both tables are
		// rescanned, and either one allowing the connection is enough.
		ret = tcpAppDetect.checkTcpMap(timeStamp, srcPort, dstIP, dstPort);
		
		if ( ret == 1) {
			cmd.setTunMode(1);
		} else if (ret == 0) {
			cmd.setTunMode(0);
		} else {

			tcpAppDetect.initialize(dstIP, srcPort, dstPort);
			allowedv6 = tcpAppDetect.appDetectTcp(mTcp6, true);
			allowedv4 = tcpAppDetect.appDetectTcp(mTcp, false);

			if ((allowedv6 == 1) || (allowedv4 == 1)) {
				cmd.setTunMode(1);
			} else {
				cmd.setTunMode(0);
			}
		}
		return cmd;
	}

	@Override
	protected Command process(Command cmd, int channelId) {

		trafficPolicyEngine.classify(cmd);
		cmd.dispatch(adapter);
		return cmd;

	}

	private class AppDetectorCommandAdapter extends CommandAdapter {

		@Override
		public Command processUDPPacket(UDPPacket cmd) {
			return processUDP(cmd);
		}

		@Override
		public Command processTCPPacket(TCPPacket cmd) {
			return processTCP(cmd);

		}
	}

	/**
	 * Empties both detectors' connection maps.
	 */
	public void clearTable() {
		udpAppDetect.clearUdpMap();
		tcpAppDetect.clearTcpMap();
	}

}
