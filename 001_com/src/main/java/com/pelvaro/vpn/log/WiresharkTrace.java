/*
 * Writes IP packets passing through the VPN to a pcap capture file. setDebug(true) opens the file
 * in the app's private "CtxLogs" directory and writes the 24-byte global header once. After that,
 * dump appends for each packet a 16-byte record header, a fixed 14-byte link-layer header and the
 * packet bytes, flushing each time. close ends the trace, so the next setDebug(true) starts a
 * fresh file. The static stream and flags are shared by all three calls, and setDebug and dump are
 * synchronized on the class.
 */
package com.pelvaro.vpn.log;

import android.content.Context;

import com.pelvaro.vpn.commands.IPPacket;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * Wireshark trace dump
 * 
 */
public final class WiresharkTrace {

    /**
     * Sole instance; it exists so setDebug can reach initialize, which keeps the file stream in
     * fstream.
     */
    private static final WiresharkTrace instance = new WiresharkTrace();

    private static final VpnLogger      m_logger = VpnLogger.getLogger("Log");

    /**
     * Shared by dump and close; null until the first successful initialize.
     */
    static BufferedOutputStream         out      = null;

    /**
     * Reset to false only by close, so the file is opened and the global header written once per
     * open trace. Until close, later setDebug(true) calls reuse the same stream.
     */
    private static boolean              initialized;

    /**
     * Gates dump; setDebug sets it and a failed open clears it.
     */
    private static boolean              debug    = false;

    private static final byte[]         pcapGlobalHeader;
    private static final byte[]         macHeader;

    FileOutputStream                    fstream  = null;

    static {
        // Written big-endian, so a reader sees the magic bytes in order and reads the fields that
        // follow, and those in each record header, as big-endian too. The snapshot length field is
        // 0x0000ffff, i.e. 65535 bytes.
        pcapGlobalHeader = new byte[] { (byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4, // magic
                                                                                             // number
        0x00, 0x02,                                                    // major
                                                                       // version
                                                                       // number
        0x00, 0x04,                                                    // minor
                                                                       // version
                                                                       // number
        0x00, 0x00, 0x00, 0x00,                                        // GMT
                                                                       // to
                                                                       // local
                                                                       // correction
        0x00, 0x00, 0x00, 0x00,                                        // timestamp
                                                                       // accuracy
        0x00, 0x00, (byte) 0xff, (byte) 0xff,                          // Snapshot
                                                                       // length
        0x00, 0x00, 0x00, 0x01                                         // Link
                                                                       // layer
                                                                       // type
        };

        // Twelve identical address bytes followed by the two-byte 0x0800 type, 14 bytes in all,
        // written before every packet so each record reads as a link-layer frame carrying IP.
        macHeader = new byte[] { 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, // Mac
                                                                                                           // addresses
        0x08, 0x00                                                         // IP
                                                                           // protocol
        };

        initialized = false;
    }

    private WiresharkTrace() {
    };

    private void initialize(Context context) {
        try {
            if (!initialized) {
                // getDir creates the directory if needed, and FileOutputStream without append mode
                // truncates any earlier vpntrace.txt, so each opened trace starts empty.
                File dir = context.getDir("CtxLogs", Context.MODE_PRIVATE);
                String path = dir.getAbsolutePath();
                String fileName = path + File.separator + "vpntrace.txt";
                fstream = new FileOutputStream(fileName);
                out = new BufferedOutputStream(fstream);
                m_logger.d("Initializing VPN trace at " + fileName);
                // The global header is written only here, at the start of the file, which is why
                // initialized guards against a second open.
                out.write(pcapGlobalHeader);
                initialized = true;
            }
        } catch (IOException e) {
            // Turning debug off keeps dump from writing to a stream that was never opened.
            debug = false;
            m_logger.w("Unable to initialize VPN trace.");
        }
    }

    /**
     * @param initDebug
     *            Enable/Disable log
     * @param context
     *            context
     */
    public static synchronized void setDebug(boolean initDebug, Context context) {
        debug = initDebug;
        if (debug) {
            // Only enabling opens the file; disabling leaves the stream open, so a later enable
            // reuses it.
            instance.initialize(context);
        }
    }

    /**
     * @param packet
     *            IP packet to dump
     */
    public static synchronized void dump(IPPacket packet) {
        if (debug) {
            try {
                int packet_length = packet.getIPPacketLength();
                // 16 bytes of record header (four ints) plus the 14-byte link header, 30 bytes in
                // all; ByteBuffer defaults to big-endian, matching the global header.
                ByteBuffer pcapPacketHeader = ByteBuffer.allocate(16 + macHeader.length);
                Calendar timestamp = Calendar.getInstance();
                // Epoch seconds, truncated to int.
                int seconds = (int) (timestamp.getTimeInMillis() / 1000);
                // Only millisecond precision is available, so e.g. 345 ms becomes 345000
                // microseconds.
                int microSeconds = timestamp.get(Calendar.MILLISECOND) * 1000; // micro
                                                                               // seconds;
                int captureLength = macHeader.length + packet_length;

                pcapPacketHeader.putInt(seconds);
                pcapPacketHeader.putInt(microSeconds);
                // Captured and original length are equal because the whole packet is written; a
                // 60-byte IP packet gives 14 + 60 = 74.
                pcapPacketHeader.putInt(captureLength);
                pcapPacketHeader.putInt(captureLength);
                pcapPacketHeader.put(macHeader);

                out.write(pcapPacketHeader.array());
                out.write(packet.DebugPrint(0, packet_length));
                // Flushing per packet keeps the file readable while the trace is still running.
                out.flush();
            } catch (IOException e) {
                m_logger.d("Unable to dump IP packet.");
            }
        }
    }

    /**
     * 
     * close pcap file
     */
    public static void close() {
        try {
            out.close();
        } catch (IOException e) {
            m_logger.d("Unable to close VPN trace.");
        }
        // Lets the next setDebug(true) reopen the file and write the global header again.
        initialized = false;
    }
}
