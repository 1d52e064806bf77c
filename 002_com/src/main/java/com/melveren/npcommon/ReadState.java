package com.melveren.npcommon;

/**
 * Steps of Packet.moreData, in the order of the fields on the wire.
 */
public enum ReadState {
	READ_HEADER1, READ_HEADER2, READ_CHECKSUM, READ_DATASIZE, READ_COUNTER, READ_DATA_INIT, READ_DATA,
	DISPATCH_PACKET, FINISHED
}
