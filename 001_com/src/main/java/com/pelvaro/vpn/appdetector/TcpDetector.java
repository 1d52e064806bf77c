/*
 * Finds the uid that owns a TCP connection by parsing /proc/net/tcp6 and /proc/net/tcp, and caches
 * the connections it sees in a static map keyed by local port. initialize sets the target tuple,
 * clears the map and stamps the scan time, and appDetectTcp is then called once for each table.
 * checkTcpMap answers from the map only for packets stamped before that scan. On API 21 and later
 * appDetectTcp returns 1 without reading the files, so the map stays empty.
 */
package com.pelvaro.vpn.appdetector;

import android.os.Build;

import com.pelvaro.vpn.log.VpnLogger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TcpDetector {
	private FileInputStream mFstream = null;
	private DataInputStream mDataInputStream = null;
	private BufferedReader mBufferedReader = null;
	private AllowedApp allowedApp = null;
	private final static VpnLogger m_logger = VpnLogger
			.getLogger("AppDetector");
	/**
	 * Values hold the remote hex IP, remote hex port and uid. A later line with the same local
	 * port replaces an earlier one, also across the two tables.
	 */
	public static Map<String, TcpTupple> tcpMap = new ConcurrentHashMap<String, TcpTupple>(
			128);
	/**
	 * Time of the latest initialize. It stays 0 before the first initialize, which makes
	 * checkTcpMap miss.
	 */
	private long tcpMapTimeStamp = 0;
	private String mDip = null;
	private String mSport = null;
	private String mDport = null;

	public TcpDetector(AllowedApp allowedApp) {
		this.allowedApp = allowedApp;
	}

	public void initialize(String dip, String srcport, String dstport) {
		this.mDip = dip;
		this.mSport = srcport;
		this.mDport = dstport;
		tcpMap.clear();
		tcpMapTimeStamp = System.currentTimeMillis();
	}

	/* Default allow all traffic when the API is >= 21 */
	public int appDetectTcp(String filePath, boolean ipv6) {
		// Stays -1 unless a line matches the target tuple, and then it takes AllowedApp's verdict
		// for that uid.
		int allowed = -1;
		String srcport = null;
		String dstport = null;
		String dstip6 = null;
		String uidString = null;
		int uid = 0;
		String state = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			m_logger.w("Allowing from SDK " + Build.VERSION.SDK_INT + " : "
					+ mSport + " to  " + mDip + ":" + mDport);
			allowed = 1;
		} else {
			try {
				mFstream = new FileInputStream(filePath);
				mDataInputStream = new DataInputStream(mFstream);
				mBufferedReader = new BufferedReader(new InputStreamReader(
						mDataInputStream), 1024 * 100);
				String sLine;
				// skip the header line
				mBufferedReader.readLine();
				while ((sLine = mBufferedReader.readLine()) != null) {
					// A line too short for the fixed offsets throws
					// StringIndexOutOfBoundsException and is skipped.
					try {
						// Offsets count from the colon after the slot number in the fixed-width
						// layout. For example, with the colon at 4 in the IPv4 table, the state is
						// read from 34 to 35 and the uid from 76.
						int index = sLine.indexOf(':', 0);
						if (ipv6) {
							state = sLine.substring(index + 78, index + 80);
							// If the uid column is padded, the uid starts at the next
							// non-whitespace character.
							if (' ' != sLine.charAt(index + 120)) {
								int idxOfNextSpace = sLine.indexOf(' ',
										index + 120);
								uidString = sLine.substring(index + 120,
										idxOfNextSpace).trim();
							} else {
								int idxOfNextNonSpace = getNextNonSpace(sLine,
										index + 120);
								if (idxOfNextNonSpace != -1) {
									int idxOfNextSpace = sLine.indexOf(' ',
											idxOfNextNonSpace);
									uidString = sLine.substring(
											idxOfNextNonSpace, idxOfNextSpace)
											.trim();
								}
							}
						} else {
							state = sLine.substring(index + 30, index + 32);
							if (' ' != sLine.charAt(index + 72)) {
								int idxOfNextSpace = sLine.indexOf(' ',
										index + 72);
								uidString = sLine.substring(index + 72,
										idxOfNextSpace).trim();
							} else {
								int idxOfNextNonSpace = getNextNonSpace(sLine,
										index + 72);
								if (idxOfNextNonSpace != -1) {
									int idxOfNextSpace = sLine.indexOf(' ',
											idxOfNextNonSpace);
									uidString = sLine.substring(
											idxOfNextNonSpace, idxOfNextSpace)
											.trim();
								}
							}
						}
						if (uidString != null) {
							// Only state 02 (SYN_SENT) with a non-zero uid is cached and compared.
							if (state.equals("02") && !uidString.equals("0")) {
								if (ipv6) {

									srcport = sLine.substring(index + 35,
											index + 39);
									// For IPv6, only eight hex characters at this offset are kept
									// as the remote address, so mDip matches only in that same
									// form.
									dstip6 = sLine.substring(index + 64,
											index + 72);
									dstport = sLine.substring(index + 73,
											index + 77);
								} else {
									srcport = sLine.substring(index + 11,
											index + 15);
									dstip6 = sLine.substring(index + 16,
											index + 24);
									dstport = sLine.substring(index + 25,
											index + 29);
								}

								uid = Integer.parseInt(uidString);
								tcpMap.put(srcport, new TcpTupple(dstip6,
										dstport, uid));
								if (srcport.equals(mSport)
										&& dstport.equals(mDport)) {

									if (dstip6.equals(mDip)) {
										allowed = allowedApp.checkUid(uid);
									}
								}
							}
						}

					} catch (StringIndexOutOfBoundsException e) {
					}
				}

			} catch (FileNotFoundException e) {
				m_logger.e("TcpDetectorException:" + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				m_logger.e("TcpDetectorException:" + e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (mBufferedReader != null)
						mBufferedReader.close();
					if (mDataInputStream != null)
						mDataInputStream.close();
					if (mFstream != null)
						mFstream.close();

				} catch (IOException e) {
					m_logger.e("TcpDetectorException:" + e.getMessage());
				}
			}
			m_logger.d("src " + srcport + " dstport " + dstport + " allowed : "
					+ allowed);
		}
		return allowed;
	}

	/**
	 * Returns the index of the first non-whitespace character at or after startindex, or -1 if the
	 * rest is blank.
	 */
	private int getNextNonSpace(String str, int startindex) {
		for (int i = startindex; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	public int checkTcpMap(long timeStamp, String sPort, String dip, String dPort) {
		// For example, after a scan at 1000 ms, a packet stamped 990 is looked up, while one
		// stamped 1010 misses and returns -1.
		if (timeStamp < tcpMapTimeStamp) {
			TcpTupple tcpTupple = tcpMap.get(sPort);

			if (tcpTupple != null) {
				// A port hit with another destination resets the scan time to 0, so every lookup
				// misses until the next initialize.
				if (dip.equals(tcpTupple.mDestip)
						&& dPort.equals(tcpTupple.mDestport)) {
					if (allowedApp.checkUid(tcpTupple.uid) == 1)
						return 1;
					else
						return 0;
				} else
					tcpMapTimeStamp = 0;

			}

		}
		m_logger.d("hashmap Miss " + timeStamp + " " + tcpMapTimeStamp
				+ "difference " + (tcpMapTimeStamp - timeStamp));
		return -1;
	}

	private class TcpTupple {
		String mDestip = null;
		String mDestport = null;
		int uid = 0;

		TcpTupple(String Dip, String Dport, int uid) {
			this.mDestip = Dip;
			this.mDestport = Dport;
			this.uid = uid;
		}
	}

	public void clearTcpMap() {
		if (tcpMap != null)
			tcpMap.clear();
	}
}
