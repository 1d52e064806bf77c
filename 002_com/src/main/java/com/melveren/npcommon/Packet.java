/*
 * Frames one protocol packet for a byte stream: header, optional CRC32 of the payload, a
 * three-byte payload length, an optional four-byte counter, then the payload, deflated when that
 * makes it smaller. An IPacketDataHandler owns the payload and turns it to and from bytes, while
 * the packet only frames it. Writing goes through writeCounted or writeUncounted into realWrite.
 * Reading either blocks on an InputStream in read, or is fed piece by piece through moreData with
 * a PacketReadState from startRead. Both read paths end in packetCompleted, which checks, inflates
 * and hands the bytes to the handler.
 */
package com.melveren.npcommon;

import com.pelvaro.work.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Packet {
	private static Logger logger = Logger.getLogger("com.melveren.npcommon.Packet");
	
/**
 * Adapts an InputStream for moreData. The fixTomcatAvailable flag makes available() report one
 * byte while the stream reports zero, until the first get clears it, so the first moreData call
 * does not return early and instead blocks in get.
 */
public static class InputStreamByteBuffer implements IByteBuffer {
		
		private InputStream inputStream;
		private boolean fixTomcatAvailable; 
		
		public InputStreamByteBuffer(InputStream inputStream) {
			super();
			this.inputStream = inputStream;
			fixTomcatAvailable = true;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		/**
		 * Setting the flag again means each newly attached stream reports at least one byte until
		 * its first read.
		 */
		public void setInputStream(InputStream inputStream) {
			fixTomcatAvailable = true;
			this.inputStream = inputStream;
		}

		public int available() throws NPIOException {
			try { 
				int numBytes = inputStream.available();
				
				//BEGIN THIS SHOULD BE NEVER CHANGE!!!
				// until the first read, report at least one byte even if
				// InputStream.available() returns 0
				if((numBytes == 0) && fixTomcatAvailable) {
					numBytes=1;
				}
				//END THIS SHOULD BE NEVER CHANGE!!!
				
				return numBytes;
			} catch(IOException ex) {
				NPIOException.rethrow(ex);
				/* NOTREACHED */
				return 0;
			}
		}

		public byte get() throws NPIOException {
			
			//BEGIN THIS SHOULD BE NEVER CHANGE!!!
			if(fixTomcatAvailable) {
				fixTomcatAvailable=false;
			}
			//END  THIS SHOULD BE NEVER CHANGE!!!!
			
			return (byte)Serializer.readByte(inputStream);
		}

		/**
		 * Loops because InputStream.read may return fewer bytes than asked, and a return of zero
		 * or less is treated as the stream ending early. Example: size 10 read as 6 then 4 fills
		 * offset to offset+9.
		 */
		public void get(byte[] buffer, int offset, int size)
				throws NPIOException {
			
			//BEGIN THIS SHOULD BE NEVER CHANGE!!!
			if(fixTomcatAvailable) {
				fixTomcatAvailable=false;
			}
			//END  THIS SHOULD BE NEVER CHANGE!!!!!
			
			try {
				int pos = 0;
				while (pos < size) {
					int ret = inputStream.read(buffer, offset + pos, size - pos);
					if (ret <= 0)
						throw new NPSocketAbortException("end of stream");
					pos += ret;
				}
			} catch (IOException ex) {
				NPIOException.rethrow(ex);
			}
			
		}
		
	}
		
	/**
	 * Adapts an nio ByteBuffer: available is limit minus position and each get advances the
	 * position, so the buffer has to be in read mode when passed in.
	 */
	public static class NPByteBuffer implements IByteBuffer {
		
		private java.nio.ByteBuffer byteBuffer;
		
		public java.nio.ByteBuffer getByteBuffer() {
			return byteBuffer;
		}

		public void setByteBuffer(java.nio.ByteBuffer byteBuffer) {
			this.byteBuffer = byteBuffer;
		}

		public NPByteBuffer(java.nio.ByteBuffer byteBuffer) {
			super();
			this.byteBuffer = byteBuffer;
		}

		public int available() throws NPIOException {
			return byteBuffer.limit() - byteBuffer.position();
		}

		public byte get() throws NPIOException {
			return byteBuffer.get();
		}

		public void get(byte[] buffer, int offset, int size)
				throws NPIOException {
			// nio throws BufferUnderflowException if fewer than size bytes remain; moreData never
			// asks for more than available reported.
			byteBuffer.get(buffer, offset, size);
		}
		
	}

	/**
	 * Source that moreData reads from; available bounds how many bytes it takes in one pass.
	 */
	public interface IByteBuffer {
		int available() throws NPIOException;

		byte get() throws NPIOException;

		void get(byte[] buffer, int offset, int size) throws NPIOException;
	}
		
	private static int ASK_COUNTER_PERIODE = 20; // ask every 20 packets
													// @ todo : link to property
	private CRC32 checkSum;
	/**
	 * Set once checkSum holds the CRC of the current payload; realWrite clears it so each write
	 * recomputes, and dump prints the CRC only while it is set.
	 */
	private boolean checkSumComputed = false;
	private final Header header;
	private IPacketDataHandler dataHandler;
	/**
	 * Cache for getMaxPacketSize; -1 means not yet computed.
	 */
	private int maxDataSize;

	/**
	 * On write, the uncompressed length of the handler bytes; on read, the payload length after
	 * inflating.
	 */
	private int size;

	private Object attachment;
	/**
	 * Counter taken from incoming packets whose header has a receive counter; -1 until one is
	 * read.
	 */
	private long rcvCounter;
	/**
	 * Written as the ask counter on outgoing packets; -1 until setPacketIndex is called.
	 */
	private long packetIndex;

	public Packet(IPacketDataHandler dh) {
		this(new Header(), dh);
	}

	/**
	 * A null header is replaced with a fresh one, and the handler then adjusts it through
	 * updateHeader.
	 */
	public Packet(Header header, IPacketDataHandler dh) {
		if (header == null)
			this.header = new Header();
		else
			this.header = header;

		setDataHandler(dh);
		maxDataSize = -1;
		this.rcvCounter = -1;
		this.packetIndex = -1;
		attachment = null;

	}

	public Header getHeader() {
		return header;
	}

	public int getSize() {
		return size;
	}

	public void attach(Object obj) {
		attachment = obj;
	}

	public Object getAttachment() {
		return attachment;
	}

	private void setDataHandler(IPacketDataHandler dataHandler) {
		this.dataHandler = dataHandler;
		if (dataHandler != null)
			dataHandler.updateHeader(header);

	}

	public IPacketDataHandler getDataHandler() {
		return dataHandler;
	}

	/**
	 * Handler maximum plus 8 framing bytes, e.g. 100 becomes 108, cached after the first success;
	 * a handler error or no handler gives 0, and an error is not cached.
	 */
	public int getMaxPacketSize() {
		IPacketDataHandler dh = getDataHandler();
		if (dh != null) {
			if (maxDataSize != -1) // cached value
				return maxDataSize;
			// FIXME check exception here
			try {
				maxDataSize = dh.getMaxDataSize() + 8; // protocol overhead
				return maxDataSize;
			} catch (InvalidPacketDataException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * A new payload makes a CRC kept from an earlier write stale, so it is reset when the header
	 * carries a checksum.
	 */
	public void setData(IPacketDataHandler dh) throws NPException {
		setDataHandler(dh);
		// FIXME ask why we update the checksum here?
		if (header.hasChecksum()) {
			getCheckSum().reset();
			checkSumComputed = false;
		}
	}

	/**
	 * Deflates at the highest level and gives up with null as soon as the output reaches the input
	 * length, e.g. a 100-byte block whose output totals 100 bytes; the caller then sends it
	 * uncompressed.
	 */
	private static byte[] compress(byte b[]) {
		Deflater cmp = new Deflater(Deflater.BEST_COMPRESSION);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(b.length);
		try {
			cmp.setInput(b, 0, b.length);
			cmp.finish();

			byte buffer[] = new byte[1024];
			int pos = 0;

			while (!cmp.finished()) {
				int len = cmp.deflate(buffer);
				pos += len;
				if (pos >= b.length) {
					return null; // not worth compressing this block
				} else {
					baos.write(buffer, 0, len);
				}
			}

		} finally {
			cmp.end();
		}

		return baos.toByteArray();
	}

	/**
	 * Upper bound on inflated output, the largest value a three-byte length can hold.
	 */
	private static final int MAX_UNCOMPRESSED_SIZE = 0x00ffffff;

	/**
	 * Inflates in 1024-byte steps. A step yielding nothing while the inflater needs input or a
	 * dictionary means the data ended early, and DataFormatException is rethrown as IOException
	 * with its cause.
	 */
	private static byte[] uncompress(byte cmp[]) throws IOException {
		Inflater uncmp = new Inflater();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(cmp.length);
		int total = 0;

		try {
			uncmp.setInput(cmp);

			byte buffer[] = new byte[1024];

			try {
				while (!uncmp.finished()) {
					int rlen = uncmp.inflate(buffer);
					if (rlen == 0
							&& (uncmp.needsInput() || uncmp.needsDictionary())) {
						throw new IOException("Truncated compressed data");
					}
					// Written as a subtraction so that total plus rlen is never computed past the
					// limit.
					if (rlen > MAX_UNCOMPRESSED_SIZE - total) {
						throw new IOException("Uncompressed data size exceeds "
								+ MAX_UNCOMPRESSED_SIZE);
					}
					total += rlen;
					baos.write(buffer, 0, rlen);
				}
			} catch (DataFormatException ex) {
				IOException ioEx = new IOException(ex.getMessage());
				ioEx.initCause(ex);
				throw ioEx;
			}

			return baos.toByteArray();
		} finally {
			uncmp.end();
		}
	}

	/**
	 * When the header sets its counted flag explicitly, that flag decides, and this method and
	 * writeCounted behave alike; only the default differs.
	 */
	public void writeUncounted(OutputStream outputStream, IPacketIOListener l)
			throws IOException {

		// By default if no counted/uncounted, it is uncounted packet....
		if (getHeader().isPacketUncountedDefined()) {
			realWrite(outputStream, l, !getHeader().isPacketUncounted());
		} else {
			realWrite(outputStream, l, false);
		}
	}

	public void writeCounted(OutputStream outputStream, IPacketIOListener l)
			throws IOException {

		// By default if no counted/uncounted, it is counted packet....
		if (getHeader().isPacketUncountedDefined()) {
			realWrite(outputStream, l, !getHeader().isPacketUncounted());
		} else {
			realWrite(outputStream, l, true);
		}
	}

	/**
	 * The CRC covers the bytes actually sent, so after compression it is taken over the compressed
	 * data, and the reader checks it before inflating.
	 */
	private void realWrite(OutputStream outputStream, IPacketIOListener l,
			boolean counted) throws IOException {

		int dSize;

		int realSize;
		checkSumComputed = false;
		byte[] data;
		try {

			// The handler may change header flags, so this runs before any flag is inspected.
			dataHandler.updateHeader(header);

			data = dataHandler.toByteArray();

		} catch (NPException ex) {
			IOException ioEx = new IOException(ex.getMessage());
			ioEx.initCause(ex);
			throw ioEx;
		}

		this.size = (data != null) ? data.length : 0;

		onBeforeWrite();

		realSize = dSize = this.size;

		// An empty payload carries no checksum field.
		if (size == 0) {
			header.setHasChecksum(false); // must always be false if size == 0
		}

		/* small blocks are never compressed */
		if (dSize < 20) {
			header.setCompression(false);
		}

		if (header.isCompression()) {
			byte compData[] = compress(data);
			if (compData == null) {
				header.setCompression(false);
				/*
				 * compression did not pay off: the data is sent uncompressed
				 * and dSize keeps the real size
				 */
			} else {
				dSize = compData.length;
				data = compData;
			}
		}

		int writtenBytes = 0;
		writtenBytes += header.write(outputStream);

		if (header.hasChecksum()) {
			Serializer.writeUInt4(outputStream,
					updateCheckSum(data, 0, dSize) & 0xffffffffL);
			writtenBytes += 4;
		}

		// The length field has three bytes, so only 0 to 0xffffff fits.
		if (dSize < 0 || dSize > 0x00ffffff)
			throw new IOException("Invalid data size");

		Serializer.writeInt3(outputStream, dSize);
		writtenBytes +=3;
		if (header.hasAskCounter()) {
			logger.d6("the ask counter was set, updating Header with PacketCounter"+header.toString());
			Serializer.writeUInt4(outputStream, getPacketIndex() & 0xffffffffL);
			writtenBytes += 4;
		}

		if (dSize != 0)
			outputStream.write(data, 0, dSize);

		// Example: header of h bytes, no CRC or counter, 50 bytes compressed to 30. The listener
		// gets h+3+30 on the wire, 50 real, and h+3 framing bytes.
		if (l != null) {
			l.onPacketSent(this, writtenBytes + dSize, realSize, writtenBytes,
					counted);
		}
	}

	public void read(InputStream inputStream) throws IOException,
			NPIOException {
		logger.d("Uncounted packet read");
		read(inputStream, null);
	}

	/**
	 * Blocking counterpart of moreData, reading fields in the order realWrite writes them. It
	 * returns the bytes taken from the stream, while size becomes the decoded payload length.
	 */
	public int read(InputStream inputStream, IPacketIOListener l)
			throws IOException, NPIOException {

		int protocolBytes = 0;
		int dataSize;
		final long chkrcv;
		size = 0; // for real size read

		protocolBytes += header.rawInit(inputStream);

		if (header.hasChecksum()) {
			chkrcv = Serializer.readUInt4(inputStream);
			protocolBytes += 4;

		} else {
			chkrcv = 0;
		}


		dataSize = Serializer.readInt3(inputStream);
		protocolBytes += 3;

		// Incoming payloads are limited to 0xffff bytes, checked before the array is allocated.
		if (dataSize < 0 || dataSize > 0xffff) {
			throw new NPIOException(("Invalid packet data size " + dataSize)
					+" ; header: "+header);
		}

		if (header.hasRcvCounter()) {
			rcvCounter = Serializer.readUInt4(inputStream);
			protocolBytes += 4;
		}

		/*
		 * This stores the total size of the packet on the wire (HEADER +
		 * CHECKSUM + DATASIZE + COUNTER + DATA). It is returned to the caller.
		 */
		final int packetRawSize = protocolBytes + dataSize;


		byte[] data = null;

		if (dataSize != 0) {
			/*
			 * This one reads out the rest of the packet. We try to read as many
			 * bytes as specified in the packet, but if the stream ends first we
			 * throw an exception.
			 */
			data = new byte[dataSize];
			int pos = 0;
			int rlen;
			// Loops because read may return fewer bytes than requested; a return of zero or less
			// ends with NPSocketAbortException.
			while (pos < dataSize) {
				rlen = dataSize - pos;
				int ret;
				try {
					ret = inputStream.read(data, pos, rlen);

					if (ret <= 0)
						throw new NPSocketAbortException("end of stream");
				} catch (IOException ex) {
					NPIOException.rethrow(ex);
					break;
				}

				pos += ret;
			}

		}
		size = packetCompleted(protocolBytes, chkrcv, data, l);
		return packetRawSize;
	}

	public static PacketReadState startRead() {
		return startRead(null,null);
	}

	/**
	 * Resets a reusable state to READ_HEADER1, allocating only when ent or its 4-byte scratch
	 * buffer is null. The scratch buffer assembles CRC, length and counter bytes, and
	 * READ_DATA_INIT replaces it with the payload array.
	 */
	public static PacketReadState startRead(IPacketIOListener l,PacketReadState ent) {

		if(ent==null) {
			ent=new PacketReadState();
		}

		ent.protocolBytes=0;
		ent.blockSize = 0; // not used for initial state!
		ent.partialReadChecksum = 0;
		ent.listener = l;

		ent.readState = ReadState.READ_HEADER1;

		if(ent.partialReadBuffer==null) {
			ent.partialReadBuffer = new byte[4];
		}

		ent.partialReadBufferPos = 0;
		return ent;
	}


	public static InputStreamByteBuffer makeInputStreamBuffer() {
		return new InputStreamByteBuffer(null);
	}

	/**
	 * Each case takes what it can of the available bytes and falls through to the next case when
	 * its field is complete. When input runs out it returns with readState saved, so the next call
	 * resumes mid-field. Call it with the same pstate until readState is FINISHED; a further call
	 * throws.
	 */
	public void moreData(PacketReadState pstate,IByteBuffer buff)
			throws IOException, NPIOException {

		int avail = buff.available();
		if(avail <= 0)
			return;

		for ( ; ; ) {
			switch (pstate.readState) {
				case READ_HEADER1:
					byte b = buff.get();
					pstate.protocolBytes = 1;
					header.rawInit(b);
					pstate.readState = ReadState.READ_HEADER2;

					// readState is already advanced, so the next call continues at the optional
					// second header byte.
					if (--avail == 0)
						return;

				case READ_HEADER2:
					if (header.hasHeaderExtention()) {
						b = buff.get();
						pstate.protocolBytes += 1;
						header.rawInitSecondByte(b);
						if (--avail == 0) {
							pstate.readState = ReadState.READ_CHECKSUM;
							return;
						}
					}
					pstate.readState = ReadState.READ_CHECKSUM;

				case READ_CHECKSUM:
					if (header.hasChecksum()) {
						// partialReadBufferPos survives between calls, so a field split across
						// buffers is assembled here.
						while (avail > 0 && pstate.partialReadBufferPos < 4) {
							pstate.partialReadBuffer[pstate.partialReadBufferPos++] = buff.get();
							--avail;
						}
						if (pstate.partialReadBufferPos != 4)
							return;
						pstate.partialReadChecksum = Serializer.readUInt4(pstate.partialReadBuffer);
						pstate.partialReadBufferPos = 0;
						pstate.protocolBytes += 4;
						if (avail == 0) {
							pstate.readState = ReadState.READ_DATASIZE;
							return;
						}
					}
					pstate.readState = ReadState.READ_DATASIZE;
				case READ_DATASIZE:
					while (avail > 0 && pstate.partialReadBufferPos < 3) {
						pstate.partialReadBuffer[pstate.partialReadBufferPos++] = buff.get();
						--avail;
					}

					if (pstate.partialReadBufferPos != 3)
						return;

					// Example: length bytes arrive 2 then 1; the first call returns at position 2,
					// and the next adds one byte, reaches 3 and decodes.
					pstate.blockSize = Serializer.readInt3(pstate.partialReadBuffer);

					int dataSize = pstate.blockSize;
					size = dataSize;

					if (dataSize < 0 || dataSize > 0xffff) {
						throw new NPIOException(("Invalid packet data size " + dataSize)+" ; header: "+header);
					}
					pstate.protocolBytes += 3;

					pstate.partialReadBufferPos = 0;
					pstate.readState = ReadState.READ_COUNTER;

				case READ_COUNTER:
					if (header.hasRcvCounter()) {
						while (avail > 0 && pstate.partialReadBufferPos < 4) {
							pstate.partialReadBuffer[pstate.partialReadBufferPos++] = buff.get();
							--avail;
						}

						if (pstate.partialReadBufferPos != 4)
							return;

						rcvCounter = Serializer.readUInt4(pstate.partialReadBuffer);
						pstate.protocolBytes += 4;
						pstate.partialReadBufferPos = 0;
					}

					pstate.readState = ReadState.READ_DATA_INIT;

				case READ_DATA_INIT:
					if (pstate.blockSize != 0) {
						pstate.partialReadBuffer = new byte[pstate.blockSize];
					} else {
						pstate.partialReadBuffer = null;
					}

					pstate.readState = ReadState.READ_DATA;

				case READ_DATA:
					if (pstate.blockSize != 0) {
						// Takes no more than both the bytes on hand and the bytes still missing.
						int rlen = Math.min(avail, pstate.blockSize - pstate.partialReadBufferPos);
						buff.get(pstate.partialReadBuffer, pstate.partialReadBufferPos, rlen);
						pstate.partialReadBufferPos += rlen;
						if (pstate.partialReadBufferPos != pstate.blockSize)
							return;
					}
					pstate.readState = ReadState.DISPATCH_PACKET;

				case DISPATCH_PACKET:

					size = packetCompleted(pstate.protocolBytes, pstate.partialReadChecksum,
							pstate.partialReadBuffer, pstate.listener);
					// Once the buffer is dropped, startRead allocates a fresh 4-byte scratch
					// buffer for the next packet.
					pstate.partialReadBuffer = null;

					pstate.readState = ReadState.FINISHED;
					return;
				default:
					throw new IOException("Call to more datas in FINISHED or unknown reading state.");
			}
		}
	}

	/**
	 * Checks the CRC over the bytes as received, inflates if flagged, then passes the result to
	 * the handler, onAfterRead and the listener, in that order. Returns the decoded payload
	 * length.
	 */
	private int packetCompleted(int protocolBytes, long chkrcv, byte[] data,
			IPacketIOListener l) throws IOException {

		int plineBytes = 0, bytesAfterCompressionRead;

		// An empty payload reaches the handler as null.
		if (data == null || data.length == 0) {
			data = null;
			bytesAfterCompressionRead = 0;
		} else {
			bytesAfterCompressionRead = data.length;

			if (header.hasChecksum()) {
				final long chkloc = forceUpdateCheckSum(data, 0, data.length);
				if (chkloc != chkrcv) {
					throw new IOException("bad checksum, corrupted data");
				}
			}

			plineBytes = bytesAfterCompressionRead;

			if (header.isCompression()) {
				data = uncompress(data);
				bytesAfterCompressionRead = data.length;
			}
		}

		try {
			// Any handler failure is logged with the packet dump and rethrown as IOException.
			dataHandler.fromByteArray(header, data);
		} catch (Exception ex) {
			IOException ioEx = new IOException(ex.getMessage());
			logger.d(toString());
			ioEx.initCause(ex);
			throw ioEx;
		}

		onAfterRead();

		if (l != null) {
			l.onPacketReceived(this, plineBytes + protocolBytes,
					bytesAfterCompressionRead, protocolBytes);
		}
		return bytesAfterCompressionRead;
	}

	/**
	 * Reuses the stored CRC while checkSumComputed is set; otherwise it computes afresh over the
	 * range.
	 */
	private long updateCheckSum(byte b[], int off, int len) {

		if (!checkSumComputed) {
			return forceUpdateCheckSum(b, off, len);
		}

		return checkSum.getValue();
	}

	private long forceUpdateCheckSum(byte b[], int off, int len) {
		getCheckSum().reset();
		if (b != null)
			getCheckSum().update(b, off, len);

		checkSumComputed = true; // lets updateCheckSum reuse the value
		return checkSum.getValue();
	}

	/**
	 * Subclass hook, run after the handler has the payload and before the listener.
	 */
	protected void onAfterRead() throws IOException {
	}

	/**
	 * Subclass hook, run after the payload bytes are taken and before compression and checksum are
	 * decided.
	 */
	protected void onBeforeWrite() throws IOException {
	}

	protected CRC32 getCheckSum() {
		if (checkSum == null)
			checkSum = new CRC32();
		return checkSum;
	}

	public StringBuffer dump(StringBuffer buffer) {
		buffer.append("Packet{");
		header.dump(buffer);
		buffer.append(",size=");
		buffer.append(size);
		if (checkSumComputed) {
			buffer.append(",crc=");
			buffer.append(getCheckSum().getValue());
		}
		if (header.hasRcvCounter()) {
			buffer.append(",counter=");
			buffer.append(getRcvCounter());
		}
		buffer.append(",");

		if (dataHandler == null)
			buffer.append("no data");
		else {
			dataHandler.dump(buffer);
		}
		buffer.append("}");
		return buffer;
	}

	/**
	 * Runs the full uncounted write into memory, so updateHeader and the compression and checksum
	 * decisions change the header. An IOException is logged and the buffer is returned without the
	 * dump.
	 */
	public StringBuffer binaryDump(StringBuffer buffer) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			writeUncounted(baos, null);
			
			byte data[] = baos.toByteArray();

			Dumper.dump(buffer, data);

		} catch (IOException ex) {
			logger.e("Error while doing a binary dump, exception : "+ex);
		}

		return buffer;

	}

	public String binaryToString() {
		StringBuffer buffer = new StringBuffer(256);
		binaryDump(buffer);
		return buffer.toString();
	}

	public String toString() {
		return dump(new StringBuffer(256)).toString();
	}

	/**
	 * Value sent in the ask counter field when the header has one.
	 */
	public void setPacketIndex(long l) {
		this.packetIndex = l;
	}

	public long getPacketIndex() {
		return this.packetIndex;
	}

	public long getRcvCounter() {
		return rcvCounter;
	}

}
