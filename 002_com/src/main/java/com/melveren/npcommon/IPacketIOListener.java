package com.melveren.npcommon;

/**
 * Told of every packet written or read. Sizes: total bytes on the wire, payload bytes before
 * compression (after decompression on reading), and protocol bytes (header, checksum, size, counter).
 */
public interface IPacketIOListener {

	void onPacketSent(Packet packet, int wireBytes, int dataBytes, int protocolBytes, boolean counted);

	void onPacketReceived(Packet packet, int wireBytes, int dataBytes, int protocolBytes);
}
