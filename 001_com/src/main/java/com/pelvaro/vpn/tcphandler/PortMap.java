/*
 * Singleton table of TCP flows keyed by the original source port, reached by TcpHandler and
 * TcpListener through a ConcurrentHashMap. put keeps the first entry for a port. Each accessor
 * falls back to a default (0, false, CLOSED, COMPRESS_NONE) when the port has no entry, so only
 * get and getDescriptor can return null.
 */
package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.stackdriver.ConnectionStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PortMap
{
	private static PortMap uniquePortMap = new PortMap();
	private static final VpnLogger m_logger = VpnLogger
			.getLogger("TcpHandler");
	/**
	 * Keys are signed shorts, so ports above 32767 are stored as negatives. Logging masks them
	 * with 0xffff, so -25536 shows as 40000.
	 */
	private Map<Short, PortMapObj> mapkeeper = new ConcurrentHashMap<Short, PortMapObj>(128);

	private PortMap()
	{
	}

	public static PortMap instance()
	{
		return uniquePortMap;
	}

	public void put(PortMapObj portMapObj)
	{
		// A second put for the same port is logged and ignored, leaving the existing entry and its
		// state untouched.
		if (mapkeeper.containsKey(portMapObj.getSrcPort()))
		{
			m_logger.d("THIS SRCPORT EXISTS SURPRISING !! : "
					+ (portMapObj.getSrcPort() & 0xffff));
		}
		else
		{
			mapkeeper.put(portMapObj.getSrcPort(), portMapObj);
			m_logger.d("OutStanding connections = " + mapkeeper.size());
		}
	}

	public PortMapObj get(short orgSrcPort)
	{
		return mapkeeper.get(orgSrcPort);
	}

	public void delete(short orgSrcPort)
	{
		m_logger.d("PortMap remove sp :" + (orgSrcPort & 0xffff));
		mapkeeper.remove(orgSrcPort);
		m_logger.d("OutStanding connections = " + mapkeeper.size());
	}

	public short getOrgDestPort(short srcPort)
	{
		// 0 doubles as the no-entry result, matching the zero check that TcpHandler.process makes
		// on the destination port.
		short finalDestPort = 0;
		PortMapObj pObj = mapkeeper.get(srcPort);
		if (null != pObj)
			finalDestPort = pObj.getDestPort();

		return finalDestPort;
	}

	public ConnectionStack getDescriptor(short orgSrcPort)
	{
		ConnectionStack tcpconnstack = null;
		PortMapObj pObj = mapkeeper.get(orgSrcPort);
		if (null != pObj)
			tcpconnstack = pObj.getDescriptor();
		return tcpconnstack;
	}

	public boolean contains(short orgSrcPort)
	{
		return mapkeeper.containsKey(orgSrcPort);
	}

	public boolean getTunMode(short orgSrcPort)
	{
		boolean tunMode = false;
		PortMapObj pObj = mapkeeper.get(orgSrcPort);
		if (null != pObj)
			tunMode = pObj.getTunMode();

		return tunMode;
	}

	public byte getConnectionState(short orgSrcPort)
	{
		byte state = PortMapObj.CLOSED;
		PortMapObj pObj = mapkeeper.get(orgSrcPort);
		if (null != pObj)
			state = pObj.getConnectionState();

		return state;
	}

	public void setConnectionState(short orgSrcPort, byte newState)
	{
		PortMapObj pObj = mapkeeper.get(orgSrcPort);
		if (null != pObj)
			pObj.setConnectionState(newState);
	}

	public byte getCompressionFlag(short orgSrcPort)
	{
		byte flag = PortMapObj.COMPRESS_NONE;
		PortMapObj pObj = mapkeeper.get(orgSrcPort);
		if (null != pObj)
			flag = pObj.getCompressionFlag();

		return flag;
	}

	public void setCompressionFlag(short orgSrcPort, byte newFLag)
	{
		PortMapObj pObj = mapkeeper.get(orgSrcPort);
		if (null != pObj)
			pObj.setCompressionFlag(newFLag);
	}

	public byte initiateFin(short orgSrcPort)
	{
		// Without an entry the result is CLOSED and no state changes.
		byte newState = PortMapObj.CLOSED;
		PortMapObj pObj = mapkeeper.get(orgSrcPort);
		if (null != pObj)
			newState = pObj.initiateFin();

		return newState;
	}

	public void setDescriptor(short orgSrcPort, ConnectionStack conn)
	{
		PortMapObj pObj = mapkeeper.get(orgSrcPort);
		if (null != pObj)
			pObj.setDescriptor(conn);
	}

	public void clear()
	{
		// Drops every entry at once. TcpHandler.shutDown calls it before its own shutdown.
		mapkeeper.clear();
	}

}
