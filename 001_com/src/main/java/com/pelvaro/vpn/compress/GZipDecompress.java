package com.pelvaro.vpn.compress;

import com.pelvaro.vpn.log.VpnLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Class to perform GZIP decompression tasks. <br>
 * Data bytes that are to be decompressed must meet the following criteria: <br>
 * 1. Length of Gzipped block(number of actual data bytes) <br>
 * 2. Length of uncompressed bytes <br>
 * 3. Gzipped data
 *
 */
public class GZipDecompress {
	public static int gzipFileCounter = 0;
	private static VpnLogger m_logger = VpnLogger.getLogger("Compression");

	/**
	 * Method to decompress gzip data
	 *
	 * @param toDecompress byte data to be decompressed
	 * @return array of decompressed bytes
	 * @throws IOException
	 */
	public static byte[] decompress(byte[] toDecompress) throws IOException {
		byte[] decompressedBytes = null;

		if (toDecompress == null)
			return null;
		else if (toDecompress.length <= 0)
			return null;

		m_logger.d("Going to decompress: " + toDecompress.length + " bytes");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPInputStream zipIn = null;
		int processed = 0;

		try {
			while (processed < (toDecompress.length - 1)) {
				// 35615 == 0x8B1F, the GZIP magic number read little-endian
				if ((((toDecompress[processed + 1] << 8) | toDecompress[processed]) & 0xFFFF) == 35615) {
					m_logger.d("New GZIP part starts at index: " + processed);
					int numberOfUncompressedBytes = 0;

					zipIn = new GZIPInputStream(new ByteArrayInputStream(toDecompress, processed, (toDecompress.length - (processed))));

					byte[] uncompressedData = new byte[2048];
					int count = 0;

					while ((count = zipIn.read(uncompressedData, 0, 2048)) != -1) {
						out.write(uncompressedData, 0, count);
						numberOfUncompressedBytes += count;
					}
					zipIn.close();

					m_logger.d("numberOfUncompressedBytes: " + numberOfUncompressedBytes);

					if (numberOfUncompressedBytes != 0)
						break;
				}

				processed += 1;
			}

			decompressedBytes = out.toByteArray();
			m_logger.d("Length after decompression: " + decompressedBytes.length);
		} catch (EOFException e) {
			m_logger.w("EOFException while decompression: " + e.toString());
			decompressedBytes = null;
		} catch (IOException e) {
			m_logger.w("IOException while decompressing: " + e.toString());
			throw e;
		} catch (NullPointerException e) {
			m_logger.w("NullPointerException while decompressing: " + e.toString());
			decompressedBytes = null;
		} finally {
			if (zipIn != null)
				zipIn.close();
		}

		return decompressedBytes;
	}

	/**
	 * Method to decompress gzip data
	 *
	 * @param toDecompress byte data to be decompressed
	 * @param length amount of data from array to be decompressed
	 * @return array of decompressed bytes
	 * @throws IOException
	 */
	public static byte[] decompress(byte[] toDecompress, int length) throws IOException {
		byte[] result = null;

		if (length < 0)
			result = null;
		else if (length >= toDecompress.length)
			result = decompress(toDecompress);
		else {
			byte[] tmpToDecompress = new byte[length];

			for (int i = 0; i < length; i++)
				tmpToDecompress[i] = toDecompress[i];

			result = decompress(tmpToDecompress);
		}

		return result;
	}

	/**
	 * Method to perform the actual decompression
	 *
	 * @param toDecompress - byte data to decompress
	 * @param offset - offset from where data must be decompressed
	 * @param len - length of data to decompress
	 * @return array of decompressed bytes
	 * @throws IOException
	 */
	public static byte[] decompress(byte[] toDecompress, int offset, int len) throws IOException {
		byte[] decompressedBytes = null;
		int processed = offset;
		int length = offset + len;

		if (toDecompress == null)
			return null;
		else if (len <= 0)
			return null;

		m_logger.d("Going to decompress: " + len + " bytes");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPInputStream zipIn = null;

		try {
			while (processed < (length - 1)) {
				// 35615 == 0x8B1F, the GZIP magic number read little-endian
				if ((((toDecompress[processed + 1] << 8) | toDecompress[processed]) & 0xFFFF) == 35615) {
					m_logger.d("New GZIP part starts at index: " + processed);
					int numberOfUncompressedBytes = 0;

					zipIn = new GZIPInputStream(new ByteArrayInputStream(toDecompress, processed, (length - processed)));

					byte[] uncompressedData = new byte[2048];
					int count = 0;

					while ((count = zipIn.read(uncompressedData, 0, 2048)) != -1) {
						out.write(uncompressedData, 0, count);
						numberOfUncompressedBytes += count;
					}
					zipIn.close();

					m_logger.d("numberOfUncompressedBytes: " + numberOfUncompressedBytes);

					if (numberOfUncompressedBytes != 0)
						break;
				}

				processed += 1;
			}

			decompressedBytes = out.toByteArray();
			m_logger.d("Length after decompression: " + decompressedBytes.length);
		} catch (EOFException e) {
			m_logger.w("EOFException while decompression: " + e.toString());
			decompressedBytes = null;
		} catch (IOException e) {
			m_logger.w("IOException while decompressing: " + e.toString());
			throw e;
		} catch (NullPointerException e) {
			m_logger.w("NullPointerException while decompressing: " + e.toString());
			decompressedBytes = null;
		} finally {
			if (zipIn != null)
				zipIn.close();
		}

		return decompressedBytes;
	}
}
