package com.melveren.npcommon;

/**
 * Progress of a non-blocking packet read (Packet.startRead, then Packet.moreData until complete).
 * partialReadBuffer holds a checksum, size or counter field while it arrives, then the payload.
 */
public class PacketReadState {
	ReadState readState;
	int protocolBytes;
	int blockSize;
	long partialReadChecksum;
	IPacketIOListener listener;
	byte[] partialReadBuffer;
	int partialReadBufferPos;

	/** The whole packet was read and handed to its data handler. */
	public boolean isComplete() {
		return readState == ReadState.FINISHED;
	}

	/**
	 * Every field before the payload was read and no payload byte yet: the payload size
	 * (Packet.getSize) is known.
	 */
	public boolean isJustBeforeData() {
		return readState == ReadState.READ_DATA_INIT
				|| (readState == ReadState.READ_DATA && partialReadBufferPos == 0);
	}
}
