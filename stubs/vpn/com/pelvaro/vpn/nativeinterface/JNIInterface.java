/*
 * Stand-in for the absent native library libjniinterface.so, whose readFromInterface reads one
 * packet from the tunnel device's file descriptor with a time limit. This one is plain Java: it
 * reads from a registered stream for that descriptor (a test or host registers the tunnel's read
 * side, packets back to back), or from the descriptor itself, waiting at most the given time for
 * data. Each call returns one packet, as a read of the tunnel device does.
 */
package com.pelvaro.vpn.nativeinterface;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JNIInterface {
    private static final Map<Integer, InputStream> sStreams = new ConcurrentHashMap<Integer, InputStream>();
    private static final Map<Integer, InputStream> sDescriptors = new ConcurrentHashMap<Integer, InputStream>();

    private JNIInterface() {
    }

    /**
     * Makes readFromInterface(fd, ...) read from in.
     */
    public static void register(int fd, InputStream in) {
        sStreams.put(fd, in);
    }

    public static void unregister(int fd) {
        sStreams.remove(fd);
    }

    /**
     * @return the number of bytes read, 0 when nothing came within timeoutUs microseconds, or -1
     * at the end of the stream or on an error
     */
    public static int readFromInterface(int fd, byte[] buf, int len, int timeoutUs) {
        InputStream in = sStreams.get(fd);
        boolean stream = in != null;
        try {
            if (!stream) {
                in = sDescriptors.get(fd);
            }
            if (in == null) {
                FileDescriptor desc = new FileDescriptor();
                java.lang.reflect.Field f = FileDescriptor.class.getDeclaredField("fd");
                f.setAccessible(true);
                f.setInt(desc, fd);
                in = new FileInputStream(desc);
                sDescriptors.put(fd, in);
            }
            long deadline = System.nanoTime() + timeoutUs * 1000L;
            while (in.available() <= 0) {
                if (System.nanoTime() >= deadline) {
                    return 0;
                }
                Thread.sleep(1);
            }
            if (!stream) {
                return in.read(buf, 0, len);
            }
            // The packet's length is in its header (IPv4 total length, IPv6 payload length + 40);
            // what does not fit in buf is dropped.
            DataInputStream packets = new DataInputStream(in);
            packets.readFully(buf, 0, 6);
            int length = (buf[0] & 0xf0) == 0x60 ? 40 + (((buf[4] & 0xff) << 8) | (buf[5] & 0xff))
                    : ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
            packets.readFully(buf, 6, Math.min(length, len) - 6);
            packets.skipBytes(length - Math.min(length, len));
            return Math.min(length, len);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            // No readable descriptor: wait out the time limit as the native poll would.
            try {
                Thread.sleep(Math.max(1, Math.min(timeoutUs / 1000, 100)));
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
    }
}
