package com.pelvaro.vpn.compress;

import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.stackdriver.ProtocolDriver;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * MixMode class that frames outgoing data with a mux header and splits incoming mux blocks
 * into uncompressed and GZIP data packets
 *
 */
public class MixMode extends ProtocolDriver {
	// Mux header type field data
	private static final byte NS_DTYP_UNKNOWN = 0;
	private static final byte NS_DTYP_NOCMP = 1;
	private static final byte NS_DTYP_GZIP = 2;
	private static final byte NS_DTYP_UNUSED = 0xE;

	// Mux header fields sizes
	private static final int MUX_HEADER_TYPE_FIELD_LEN = 1;
	private static final int MUX_HEADER_LENGTH_FIELD_LEN = 2;
	private static final int MUX_HEADER_LEN = MUX_HEADER_TYPE_FIELD_LEN + MUX_HEADER_LENGTH_FIELD_LEN;
	private static final int MAX_BUFFER_SIZE = 65539;

	private static final VpnLogger m_logger = VpnLogger.getLogger("Compression");

	private int muxtype = NS_DTYP_UNUSED; // initial invalid value
	private int muxlen = 0; // this value is not specified as yet
	private ByteBuffer byteBufServData = null;
	private int dataStartIndex = 0;
	private int dataEndIndex = 0;

	public MixMode(boolean defaultState) {
		super(defaultState);
		byteBufServData = ByteBuffer.wrap(new byte[MAX_BUFFER_SIZE]);
	}

	@Override
	public void consumeData(DataPacket data) throws Exception {

		// The MUX header fields are below:
		//
		// "1" byte (Compression type: Valid values: 2 (GZIP), 1 or 0 (Uncompressed))
		// "2" bytes (Size of the block)
		decompressData(data.getData(), 0, data.getLength());
	}

	/**
	 * The method to decompress the data packet provided to this driver layer
	 *
	 * @param data - The byte array that is to be decompressed by this layer
	 * @param offset - The offset location in the data from where the data bytes need to be decompressed
	 * @param length - The number of bytes to be decompressed
	 * @throws Exception
	 */
	private void decompressData(byte[] data, int offset, int length) throws Exception {
		m_logger.d("Decompressing data, offset: " + offset + ", len: " + length);
		try {
			/* Add the current data chunk in ServData */
			byteBufServData.put(data, offset, length);
			dataEndIndex += length;

			while (dataStartIndex < dataEndIndex) {
				/*
				 * Previous data was not used check if, mux header has appeared in sent data
				 */
				if (muxtype == NS_DTYP_UNUSED) {
					// Now check if muxheader has appeared
					if ((dataEndIndex - dataStartIndex) < MUX_HEADER_LEN) {
						m_logger.i("Got " + (dataEndIndex - dataStartIndex) + " bytes. Need at least " + MUX_HEADER_LEN + " bytes to decompress");
						break;
					} else {
						muxtype = byteBufServData.get(dataStartIndex);
						byteBufServData.position(dataStartIndex + 1);
						muxlen = ((int) byteBufServData.getChar()) & 0xFFFF;
						if (muxtype == NS_DTYP_GZIP && (dataEndIndex - dataStartIndex - MUX_HEADER_LEN) < muxlen) {
							muxtype = NS_DTYP_UNUSED;
							byteBufServData.position(dataEndIndex);
							m_logger.i("Need entire block to GZIP decompress");
							break;
						}
						dataStartIndex += MUX_HEADER_LEN;
					}
				}

				DataPacket dataPacket = new DataPacket();
				int receivedDataLen;

				switch (muxtype) {
				case NS_DTYP_NOCMP: // Copy and send directly
				case NS_DTYP_UNKNOWN: // Mux header not present send directly
					m_logger.d("Received NoCMP block, Block length = " + muxlen + " Available data length = " + length);

					if ((dataEndIndex - dataStartIndex) >= muxlen) {
						receivedDataLen = muxlen;
						muxtype = NS_DTYP_UNUSED;
					} else {
						receivedDataLen = (dataEndIndex - dataStartIndex);
						muxlen -= receivedDataLen;
					}
					dataPacket.setData(byteBufServData.array(), dataStartIndex, receivedDataLen, DataPacket.DATA_UNCOMP);
					gConsumer.consumeData(dataPacket);
					dataStartIndex += receivedDataLen;
					break;
				case NS_DTYP_GZIP:
					m_logger.d("Received GZIP block: " + muxlen);

					if (dataEndIndex >= (dataStartIndex + muxlen)) {
						dataPacket.setData(byteBufServData.array(), dataStartIndex - 2, muxlen - 1, DataPacket.DATA_GZIP);
						gConsumer.consumeData(dataPacket);
						dataStartIndex += muxlen;
						muxtype = NS_DTYP_UNUSED;
					} else {
						m_logger.i("Need entire block to GZIP decompress");
						break;
					}
					break;
				default:
					m_logger.e("Received invalid compression type in Mux Header: " + muxtype);
					throw new UnsupportedEncodingException("Received invalid compression type in Mux Header: " + muxtype);
				}

				if (muxtype != NS_DTYP_UNUSED)
					break;
			}

			// Reorganize buffer
			if (dataStartIndex == dataEndIndex) {
				dataStartIndex = 0;
				dataEndIndex = 0;
				byteBufServData.position(0);
			} else if (dataStartIndex > 0) {
				System.arraycopy(byteBufServData.array(), dataStartIndex, byteBufServData.array(), 0, (dataEndIndex - dataStartIndex));
				dataEndIndex -= dataStartIndex;
				dataStartIndex = 0;
				byteBufServData.position(dataEndIndex);
			}
		} catch (Exception ex) {
			gConsumer.endConsuming(0, ex);
			gWriteStream.endWriting(ex);
			m_logger.e("Exception while decompressing Gzip data" + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void writeData(DataPacket data) throws Exception {
		try {
			// This is from client ... add mux header
			byte[] send = new byte[data.getLength() + MUX_HEADER_LEN];
			send[0] = NS_DTYP_NOCMP;
			send[1] = (byte) ((data.getLength() & 0x0000FF00) >> 8);
			send[2] = (byte) (data.getLength() & 0x000000FF);
			System.arraycopy(data.getData(), 0, send, 3, data.getLength());
			data.setData(send, 0, send.length, DataPacket.DATA_UNCOMP);
			gWriteStream.writeData(data);
		} catch (Exception ex) {
			gConsumer.endConsuming(0, ex);
			gWriteStream.endWriting(ex);
			throw ex;
		}
	}

	@Override
	public void endConsuming(int how, Throwable e) {
		super.endConsuming(how, e);
		gConsumer.endConsuming(0, e);
	}

	@Override
	public void endWriting(Throwable e) {
		super.endWriting(e);
		gWriteStream.endWriting(e);
	}

	@Override
	public void initialize() {
		super.initialize();
		setProtocolClass(1);
	}
}
