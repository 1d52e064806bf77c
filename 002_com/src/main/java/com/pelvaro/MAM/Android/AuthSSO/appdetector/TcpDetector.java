/*
 * Scans one /proc/net table for the row whose local and remote ports equal those given to
 * initialize, reads that row's state and uid, and asks AllowedApp whether the uid is allowed.
 * Columns are taken at fixed character offsets from the first colon of each line, with one set for
 * the IPv6 layout and one for IPv4. The result is 1 only when an established row with a non-zero
 * uid is accepted, and 0 otherwise, including when the file cannot be read. The stream fields are
 * replaced on every call, so calls on one instance share them.
 */
package com.pelvaro.MAM.Android.AuthSSO.appdetector;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class TcpDetector {

    private static final String TAG = "MDX-MITM-TcpDetector";
    private MITMLogger logger = MITMLogger.getLogger();

    private FileInputStream mFstream = null;
    private DataInputStream mDataInputStream = null;
    private BufferedReader mBufferedReader = null;
    private AllowedApp allowedApp = null;
    private String mSport = null;
    private String mDport = null;


    public TcpDetector(AllowedApp allowedApp) {

        this.allowedApp = allowedApp;

    }

    /**
     * Both ports are hex strings compared ignoring case; if this is never called the ports stay
     * null and no row matches.
     */
    public void initialize(String SrcPort, String DstPort) {

        mSport = SrcPort;
        mDport = DstPort;

    }

    public int appDetectTcp(String Tcp, boolean ipv6) {

        String sLine;
        int uid_int = 0;
        int checkUid = 0;

        try {
            String uid = null;
            String srcPort, dstPort;
            String state;
            mFstream = new FileInputStream(Tcp);
            mDataInputStream = new DataInputStream(mFstream);
            mBufferedReader = new BufferedReader(new InputStreamReader(
                    mDataInputStream),100*1024);

            // Skip first line
            sLine = mBufferedReader.readLine();

            // The header line has already been read, so each line here describes one socket.
            while ((sLine = mBufferedReader.readLine()) != null) {

                try {

                    // This colon follows the slot number. In IPv4 rows the 8-digit address starts
                    // two characters later, so the local port sits at +11 to +15 and the remote
                    // port at +25 to +29, e.g. "1F90" in "0: 0100007F:1F90"; IPv6 addresses have
                    // 32 digits, which moves the ports to +35 and +73.
                    int localPortStart = sLine.indexOf(':', 0);

                    if (ipv6) {
                        srcPort = sLine.substring(localPortStart + 35, localPortStart + 39);
                        dstPort = sLine.substring(localPortStart + 73, localPortStart + 77);
                    }
                    else {
                        srcPort = sLine.substring(localPortStart + 11, localPortStart + 15);
                        dstPort = sLine.substring(localPortStart + 25, localPortStart + 29);
                    }

                    if (srcPort.equalsIgnoreCase(mSport)
                            && dstPort.equalsIgnoreCase(mDport)) {

                        if (ipv6) {
                            // "01" is the kernel's hex code for an established connection.
                            state = sLine.substring(localPortStart + 78, localPortStart + 80); 
                            // The uid column is right-aligned and may start with padding spaces,
                            // so when it begins with a space the scan skips ahead to the first
                            // digit.
                            if (' ' != sLine.charAt(localPortStart + 120))
                            {
                                uid = sLine.substring(localPortStart + 120, sLine.indexOf(' ', localPortStart + 120)).trim();
                            }
                            else 
                            {
                                int startUid = getNextNonSpace(sLine, localPortStart + 120);
                                if (-1 != startUid)
                                {
                                    uid = sLine.substring(startUid, sLine.indexOf(' ', startUid)).trim();
                                }
                            }
                        }
                        else {
                            state = sLine.substring(localPortStart + 30, localPortStart + 32); 
                            if (' ' != sLine.charAt(localPortStart + 72))
                            {
                                uid = sLine.substring(localPortStart + 72, sLine.indexOf(' ', localPortStart + 72)).trim();
                            }
                            else 
                            {
                                int startUid = getNextNonSpace(sLine, localPortStart + 72);
                                if (-1 != startUid)
                                {
                                    uid = sLine.substring(startUid, sLine.indexOf(' ', startUid)).trim();
                                }
                            }
                        }

                        // Rows in other states, or owned by uid 0, are passed over and the scan
                        // goes on; the first row that qualifies ends the scan.
                        if (uid != null && state.equals("01") && !uid.equals("0"))
                        {
                            uid_int = Integer.parseInt(uid);
                            checkUid = allowedApp.checkUid(uid_int);
                            break;
                        }
                    }

                } catch (StringIndexOutOfBoundsException e) {
                    // Lines too short for these offsets are skipped instead of stopping the scan.
                    continue;
                }
            }

            mBufferedReader.close();
            mDataInputStream.close();
            mFstream.close();

        } catch (FileNotFoundException e) {
            // A missing table returns 0, which lets AppDetector fall back to the IPv4 table.
            logger.e(TAG, "Error getting UID for App Detection", e);
        } catch (IOException e) {
            logger.e(TAG, "Error getting UID for App Detection", e);
        }

        logger.i(TAG, "appDetectTcp allowed:" + checkUid);

        return checkUid;
    }

    /**
     * Returns the index of the first non-whitespace character at or after index, or -1 when the
     * rest of the string is blank.
     */
    private int getNextNonSpace(String s, int index)
    {
        int nonSpace = -1;
        for (int i = index; i < s.length(); ++i)
        {
            if (!Character.isWhitespace(s.charAt(i)))
            {
                nonSpace = i;
                break;
            }
        }
        return nonSpace;
    }
}
