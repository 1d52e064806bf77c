/*
 * Holds a payload as a plain byte array for Packet: toByteArray returns it as stored,
 * fromByteArray replaces it, and the maximum data size is its current length.
 */
package com.melveren.npcommon;

import com.tellelin.communication.KernelService;

public class RawDataHandler implements IPacketDataHandler {
	
	private int ShtpProtocolVersion = 3;
	
	public int getShtpProtocolVersion() {
		return KernelService.getServerShtpProtocolVersion();
	}

	public void setShtpProtocolVersion(int version) {
		this.ShtpProtocolVersion = version;
	}

	public RawDataHandler(byte[] data) {
		super();
		this.data = data;
	}

	private byte[] data;
	
	public byte[] toByteArray() {
		return data;
	}

	public void fromByteArray(Header header, byte[] data)
			throws NPException {
		this.data = data;
	}

	public StringBuffer dump(StringBuffer buffer) {
		buffer.append("rawData{");
		Dumper.dump(buffer,data);
		buffer.append("}");
		return buffer;
	}

	/**
	 * With no data this is 0, so Packet.getMaxPacketSize gives 8.
	 */
	public int getMaxDataSize() {
		return data == null ? 0 : data.length;
	}

	/**
	 * Leaves the header untouched, so Packet's compression and checksum flags stay as set
	 * elsewhere.
	 */
	public void updateHeader(Header header) {
	}//noop

	public ServicesEnumeration getServiceId() {
		return null;
	}

	public int getTunnelId() {
		return -1;
	}

}
