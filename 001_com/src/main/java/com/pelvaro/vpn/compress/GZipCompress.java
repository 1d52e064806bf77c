package com.pelvaro.vpn.compress;

import com.pelvaro.vpn.log.VpnLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * class to perform Gzip compression tasks. This class should be used in conjunction with GZipDecompress class.
 *
 */
public class GZipCompress {
	private static final VpnLogger m_logger = VpnLogger.getLogger("Compression");

	/**
	 * Method to compress the byte data passed as argument completely
	 *
	 * @param toCompress - byte data to compress
	 * @return The compressed data
	 * @throws IOException
	 */
	public static byte[] compress(byte[] toCompress) throws IOException {
		byte[] compressedBytes = null;
		byte[] data = new byte[2048];
		int indexOfGZIPBlock = 0;
		byte[] metaInfo = new byte[4];
		byte[] lengthOfCompressedBytes = null;

		if (toCompress != null) {
			ByteArrayInputStream in = new ByteArrayInputStream(toCompress);
			ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
			GZIPOutputStream gzipOut = new GZIPOutputStream(out);
			int count = 0;

			while ((count = in.read(data, 0, 2048)) != -1)
				gzipOut.write(data, 0, count);

			gzipOut.flush();
			gzipOut.finish();
			out.flush();

			byte[] compressedBytesAndHeaders;
			byte[] gzippedBytes = out.toByteArray();

			// Now if the length of the compressed bytes is only <= 7 bits,
			// we can store this value in a single byte, else store in 2 bytes
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			if (gzippedBytes.length <= 127) {
				// Write out an int 'v' in a 4-byte big-endian format.the most
				// significant bit of the first byte is 0
				// Its the last byte that we are interested in
				dos.writeInt(gzippedBytes.length);
				dos.flush();
				lengthOfCompressedBytes = bos.toByteArray();
				m_logger.d("Length of GZIP block is <= 127 bytes: " + gzippedBytes.length);
				indexOfGZIPBlock = 1;
				metaInfo[0] = lengthOfCompressedBytes[3];
			} else {
				// Write out an int 'y' whose first bit is set to toss aside so
				// that we end up with only 15 bits to read the actual length
				// Only the last 2 bytes are of interest
				dos.writeInt(gzippedBytes.length | 0x8000);
				dos.flush();
				lengthOfCompressedBytes = bos.toByteArray();
				m_logger.d("Length of GZIP block is > 127 bytes: " + gzippedBytes.length);
				indexOfGZIPBlock = 2;
				metaInfo[0] = lengthOfCompressedBytes[2];
				metaInfo[1] = lengthOfCompressedBytes[3];
			}

			// Close the streams and start over for the next length field
			bos.close();
			dos.close();

			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);

			// At this point of time, we have the length of the compressed bytes
			// in the last 1 or 2 bytes of metaInfo
			// Now do the same thing for the length of the uncompressed byte data
			if (toCompress.length <= 127) {
				dos.writeInt(toCompress.length);
				dos.flush();
				lengthOfCompressedBytes = bos.toByteArray();
				m_logger.d("Length of uncompressed data <= 127 bytes: " + toCompress.length);
				indexOfGZIPBlock++;
				metaInfo[indexOfGZIPBlock - 1] = lengthOfCompressedBytes[3];
			} else {
				dos.writeInt(toCompress.length | 0x8000);
				dos.flush();
				lengthOfCompressedBytes = bos.toByteArray();
				m_logger.d("Length of uncompressed data > 127 bytes: " + toCompress.length);
				indexOfGZIPBlock += 2;
				metaInfo[indexOfGZIPBlock - 2] = lengthOfCompressedBytes[2];
				metaInfo[indexOfGZIPBlock - 1] = lengthOfCompressedBytes[3];
			}

			bos.close();
			dos.close();

			// At this point of time, we have the meta data, i.e. length of
			// GZIPed bytes and length of actual bytes
			// Create a buffer large enough to support these bytes
			compressedBytesAndHeaders = new byte[gzippedBytes.length + indexOfGZIPBlock];
			// Copy the GZIP'ed bytes and the header bytes to this buffer
			for (int i = 0; i < indexOfGZIPBlock; i++)
				compressedBytesAndHeaders[i] = metaInfo[i];
			for (int i = indexOfGZIPBlock; i < compressedBytesAndHeaders.length; i++)
				compressedBytesAndHeaders[i] = gzippedBytes[i - indexOfGZIPBlock];
			m_logger.d("compressedBytes.length: " + gzippedBytes.length);
			for (int i = 0; i < indexOfGZIPBlock; i++)
				m_logger.d("compressedBytesAndHeaders[" + i + "]: " + compressedBytesAndHeaders[i]);

			in.close();
			out.close();
			gzipOut.close();

			compressedBytes = compressedBytesAndHeaders;
		}

		return compressedBytes;
	}

	/**
	 * Method to compress a given length of byte data passed as argument
	 *
	 * @param toCompress - byte data to compress
	 * @param length - amount of data from 'toCompress' array to be compressed
	 * @return The compressed data
	 * @throws IOException
	 */
	public static byte[] compress(byte[] toCompress, int length) throws IOException {
		byte[] result = null;

		if (length < 0)
			result = null;
		else if (length >= toCompress.length)
			result = compress(toCompress);
		else {
			byte[] tmpToCompress = new byte[length];

			for (int i = 0; i < length; i++)
				tmpToCompress[i] = toCompress[i];

			result = compress(tmpToCompress);
		}

		return result;
	}
}
