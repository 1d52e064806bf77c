package com.melveren.npcommon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class for NP packet headers.
 * Usual things used are tunnel or service number.
 * An header may be up to 2 bytes long.
 *
 */
public class Header {

	/* 1st byte format is: BCTIIIIZ
	 *   . B: 1 if a second byte follows, 0 otherwise
	 *   . C: 1 if the checksum is enabled
	 *   . T: 1 for a service, 0 for a tunnel
	 *   . IIII: the id (its high nibble if B = 1)
	 *   . Z: 1 if compressed
	 * 2nd byte format is: 0IIIIAR0
	 *   . IIII: low nibble of the id
	 *   . A: ask counter, R: counter received
	 */
	private static final int HAS_NEXT_BYTE_MASK = 0x80 ;
	private static final int PACKET_TYPE_MASK = 0x20 ;
	private static final int CHECKSUM_ENABLED_MASK = 0x40 ;
	private static final int ID_MASK = 0x1E ;
	private static final int ID_SHIFT = 1 ;
	private static final int COMPRESSED_MASK = 0x1 ;
	
	/** the 1 byte header id max value: 4 bits */
	public static final int MAX_ID = 0xF ;
	
	private static final int MAX_SIZE = 8 ;
	
	private boolean isCompressed;
	/**
	 * true if the checksum is in the header
	 */
	private boolean hasCheckSum ;
	private boolean isService ;
	/**
	 * service or tunnel id
	 */
	private int id ; 

	private boolean hasHeaderExtention ;
	
	/** in 2 bytes format, say if we ask for counter or not */
	private boolean askCounter;
	
	/** in 2 bytes format, say if the counter is available or not */
	private boolean rcvCounter;
	
	/** initialize header for a service header by default */
	public Header() {
		this(false) ;
	}
	
	/** initialize header for a (default) service header, and turn compression on or off */
	public Header(boolean hasCompression) {
		// Defaults are service 0 with checksum, one byte, no counters, and the uncounted state
		// left undefined.
		isService = true ; // default value
		hasCheckSum = true ; // default value
		id = 0 ; // default value
		isCompressed = hasCompression ;
		hasHeaderExtention = false ; // default value
		askCounter = false ;
		rcvCounter = false ;
		packetUncounted = null ;
	}
	
	/** return true if Header is a header for a service ; false if it is a header for a tunnel */
	public boolean isServiceHeader() { return isService ; }
	
	/**
	 * @return the service id
	 * @throws NPException if the header is not a service header
	 */
	public int getServiceId() throws NPException {
		if (! isServiceHeader()) throw new NPException("Not a service header") ;
		return id ;
	}
	
	/**
	 * @return the tunnel id
	 * @throws NPException if the header is not a tunnel header
	 */
	public int getTunnelId() throws NPException {
		if (isServiceHeader()) throw new NPException("Not a tunnel header") ;
		return id ;
	}
	
	/** 
	 * Read the header from the stream
	 * @return the number of bytes read 
	 * @throws NPIOException on read error */
	int rawInit(InputStream is) throws NPIOException {
		try {
			// A timeout on the first byte means nothing of this packet was consumed. A timeout on
			// the second byte keeps the default flag that bytes may have been read.
			int firstByte = Serializer.readByte(is) ;
			rawInit(firstByte);
		} catch (NPIOTimeoutException e) {
			e.setNoBytesRead();
			throw e;
		}
		// The second byte is read only when the B bit of the first byte is set.
		if (!hasHeaderExtention) return 1 ;
		int secondByte = Serializer.readByte(is) ;
		rawInitSecondByte(secondByte) ;
		return 2 ;
	}
	
	/** decode the first byte */
	void rawInit(int firstByte) {
		hasHeaderExtention = (firstByte & HAS_NEXT_BYTE_MASK) != 0 ;
		hasCheckSum = (firstByte & CHECKSUM_ENABLED_MASK) != 0 ;
		isService = (firstByte & PACKET_TYPE_MASK) != 0 ;
		isCompressed = (firstByte & COMPRESSED_MASK) != 0 ;
		// For id 0x25 the first byte carries 0x2 and rawInitSecondByte ORs in 0x5, so rawInitSecondByte must run
		// after this.
		if (hasHeaderExtention) {
			// in 2-byte header extension, the first byte holds the high nibble of the id
			id = (((firstByte & ID_MASK) >> ID_SHIFT) << 4) ;
		} else {
			id = ((firstByte & ID_MASK) >> ID_SHIFT) ;			
		}
	}

	/** decode the second byte */
	void rawInitSecondByte(int secondByte) {
		// ID_MASK<<2 is 0x78 (bits 6..3), shifted right by 3. A is bit 0x4 and R is bit 0x2.
		id |= ((secondByte & (ID_MASK<<2)) >> ID_SHIFT+2) ;
		askCounter = (secondByte & (0x2<<1)) != 0 ; 
		rcvCounter = (secondByte & (0x2<<0)) != 0 ;
	}
	
	/** set the associated tunnel id and enable the header extension if necessary */
	public void setTunnelId(int newId) {	
		isService = false ;
		this.id = newId ;
		computeNeedOfExtension() ;
	}
	
	/** set the associated service id */
	public void setServiceId(int newId) {
		isService = true ;
		this.id = newId ;
		computeNeedOfExtension() ;
	}
	
	/**
	 * A second byte is needed for ids above 15 or when either counter flag is set. Two bytes carry
	 * ids up to 0xFF.
	 */
	private void computeNeedOfExtension() {	
		hasHeaderExtention = (	askCounter 
								|| rcvCounter 
								|| id > MAX_ID
		) ;
		return ;
	}
	
	/** set the compression associated to this header */
	public void setCompression(boolean newIsCompressed) {
		isCompressed = newIsCompressed ;
	}

	/** Return true if the compression is enabled with this header, false otherwise */
	public boolean isCompression() {
		return isCompressed ;
	}
	
	/**
	 * Sets both flags, so the header always grows to two bytes.
	 */
	public void askCounter() {
		askCounter = true ;
		rcvCounter = true ;
		computeNeedOfExtension();
	}
	
	public boolean hasAskCounter() { return askCounter ; }

	public boolean hasRcvCounter() { return rcvCounter ; }
	
	int write(OutputStream os) throws IOException {
		os.write(getByteValue()) ;
		if (! hasHeaderExtention) return 1 ;
		os.write(getByteValue2()) ;
		return 2 ;
	}
	
	byte getByteValue() {
		int tmpId ;
		// Bits B, C, T and 0 are built as a nibble and moved to the top. Example: one-byte service
		// with checksum, id 3, uncompressed gives 0110 -> 0x60, then | 3<<1 -> 0x66.
		int oneBitSecondByteHeader = hasHeaderExtention ? 1 : 0 ;
		int oneBitChecksumHeader = hasCheckSum ? 1 : 0 ;
		int oneBitService = isService ? 1 : 0 ;
		int firstNibble = oneBitSecondByteHeader << 3 
					| oneBitChecksumHeader << 2 
					| oneBitService << 1 ;
		// With a second byte only the high nibble of id goes here, and the low nibble goes into
		// getByteValue2.
		if (oneBitSecondByteHeader != 0) tmpId = (id & 0xF0) >> 4;
		else tmpId = (id & 0x0F) ;
		return (byte)(firstNibble << 4 
			| tmpId << 1 
			| (isCompressed ? 1 : 0)) ;
	}
	
	byte getByteValue2() {
		// The low nibble of id lands in bits 6..3, as (id & 0xF) << 3. Id 0x25 gives 0x28.
		int idToOneByte = (id & 0x0F) << 1 ;
		int ask = askCounter ? 1 : 0 ;
		// Both the A and R bits are written from askCounter.
		return (byte)(idToOneByte << 2 
			| ask << 2 
			| ask << 1) ;
	}

	
	/** Return true if this message has a header checksum, false otherwise */
	public boolean hasChecksum() {		
		return hasCheckSum ;
	}
	
	/** specify weither this message has a header checksum or not */
	public void setHasChecksum(boolean withChecksum) {
		hasCheckSum = withChecksum ;
	}

	/**
	 * @return true only if the second byte may exist in the header
	 */
	public boolean hasHeaderExtention() {
		return hasHeaderExtention ;
	}
	
	/**
	 * Null means unset, and isPacketUncounted then reports false.
	 */
	private Boolean packetUncounted ;
	
	/** return true if the uncounted state of the packet was set */
	public boolean isPacketUncountedDefined() {
		return packetUncounted != null ;
	}
	
	/** return true if the packet is not counted */
	public boolean isPacketUncounted() {
		return isPacketUncountedDefined()? packetUncounted : false ;
	}
	
	public void setPacketUncounted(boolean val) {
		packetUncounted = val ;
	}
	
	/** return a string buffer corresponding to the current instance, into the given buffer */
	public StringBuffer dump(StringBuffer sb) {
		sb.append("Header{") ;
		sb.append(isCompressed ? "compressed," : "uncompressed,");
		sb.append(hasCheckSum? "checksum,":"no checksum,") ;
		sb.append(isService ? "Service=":"Tunnel=") ;
		sb.append(id) ;
		sb.append(askCounter ? ",ask counter,":",no ask counter,") ;
		sb.append(rcvCounter ? "counter rcv":"no counter rcv") ;
		sb.append("}") ;
		return sb ;
	}
	
	/** convert this header into a string */
	public String toString() {
		return dump(new StringBuffer()).toString() ;
	}
	
}
