/*
 * Stand-in for the access gateway that the VPN engine talks to, which can't be had here. It
 * listens on 127.0.0.1 only and answers what the engine asks (plain HTTP/1.1):
 *   GET /cfg  the VPN configuration bytes it was given;
 *   GET /dns  the address of the name in the SERVER header (response header CSIP, 0.0.0.0 when
 *             unknown), from the names it was given;
 *   GET /cs   PRTCL: TCP  connects to CSIP:PORT and relays bytes both ways;
 *             PRTCL: UDP  reads 20-byte mux records, sends each UDP payload to sip:sport and
 *                         answers with the replies framed the same way.
 * Every request must carry the session cookie it was given, else 401; after endSession every
 * request gets 401. Relayed traffic only goes to loopback addresses.
 */
package com.pelvaro.vpn.gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayStandIn implements Runnable {
    private final ServerSocket mServer;
    private final byte[] mConfig;
    private final String mCookie;
    private final Map<String, String> mNames = new ConcurrentHashMap<String, String>();
    private volatile boolean mRunning = true;
    private volatile boolean mSessionEnded;

    /**
     * @param config the bytes served at /cfg
     * @param cookie the session cookie a request must carry
     */
    public GatewayStandIn(byte[] config, String cookie) throws IOException {
        mServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        mConfig = config;
        mCookie = cookie;
        Thread t = new Thread(this, "gateway-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** Makes /dns answer name with address. */
    public void addName(String name, String address) {
        mNames.put(name, address);
    }

    /** Ends the session, as the gateway does when it times out or the user logs off. */
    public void endSession() {
        mSessionEnded = true;
    }

    public void close() throws IOException {
        mRunning = false;
        mServer.close();
    }

    @Override
    public void run() {
        while (mRunning) {
            try {
                final Socket s = mServer.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(s);
                    }
                }, "gateway-stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            String line;
            while (!(line = readLine(in)).isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "";
            if (mSessionEnded || (mCookie != null && !mCookie.equals(headers.get("Cookie")))) {
                respond(out, "401 Unauthorized", "", new byte[0]);
                s.close();
                return;
            }
            if ("/cfg".equals(path)) {
                respond(out, "200 OK", "", mConfig);
                s.close();
            } else if ("/dns".equals(path)) {
                String address = mNames.get(String.valueOf(headers.get("SERVER")));
                respond(out, "200 OK", "CSIP: " + (address != null ? address : "0.0.0.0") + "\r\n", new byte[0]);
                s.close();
            } else if ("/cs".equals(path) && "TCP".equalsIgnoreCase(headers.get("PRTCL"))) {
                relayTcp(s, headers);
            } else if ("/cs".equals(path) && "UDP".equalsIgnoreCase(headers.get("PRTCL"))) {
                relayUdp(s);
            } else {
                respond(out, "404 Not Found", "", new byte[0]);
                s.close();
            }
        } catch (IOException e) {
            closeQuietly(s);
        }
    }

    private void relayTcp(final Socket s, Map<String, String> headers) throws IOException {
        InetAddress dest = InetAddress.getByName(headers.get("CSIP"));
        if (!dest.isLoopbackAddress()) {
            respond(s.getOutputStream(), "503 Service Unavailable", "", new byte[0]);
            s.close();
            return;
        }
        final Socket backend;
        try {
            backend = new Socket(dest, Integer.parseInt(headers.get("PORT")));
        } catch (IOException | NumberFormatException e) {
            respond(s.getOutputStream(), "503 Service Unavailable", "", new byte[0]);
            s.close();
            return;
        }
        respond(s.getOutputStream(), "200 OK", "TunnelType: nocmp\r\n", null);
        Thread up = new Thread(new Runnable() {
            @Override
            public void run() {
                pump(s, backend);
            }
        }, "gateway-stand-in-up");
        up.setDaemon(true);
        up.start();
        pump(backend, s);
    }

    private void relayUdp(final Socket s) throws IOException {
        respond(s.getOutputStream(), "200 OK", "TunnelType: nocmp\r\n", null);
        final DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        final Map<Integer, int[]> clients = new ConcurrentHashMap<Integer, int[]>();
        Thread down = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[65507];
                try {
                    udp.setSoTimeout(500);
                    while (!s.isClosed()) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        try {
                            udp.receive(p);
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        int sip = ByteBuffer.wrap(p.getAddress().getAddress()).getInt();
                        int[] client = clients.get(sip ^ (p.getPort() << 16));
                        if (client == null) {
                            continue;
                        }
                        ByteBuffer rec = ByteBuffer.allocate(20 + p.getLength());
                        rec.put((byte) 1).put((byte) 0x12).putShort((short) p.getLength())
                                .putInt(sip).putInt(client[0]).putShort((short) p.getPort())
                                .putShort((short) client[1]).putShort((short) 0).putShort((short) 0);
                        rec.put(p.getData(), 0, p.getLength());
                        synchronized (s) {
                            s.getOutputStream().write(rec.array());
                            s.getOutputStream().flush();
                        }
                    }
                } catch (IOException e) {
                    closeQuietly(s);
                } finally {
                    udp.close();
                }
            }
        }, "gateway-stand-in-udp");
        down.setDaemon(true);
        down.start();
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] head = new byte[20];
        try {
            while (true) {
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head);
                int len = h.getShort(2) & 0xffff;
                int sip = h.getInt(4);
                int cip = h.getInt(8);
                int sport = h.getShort(12) & 0xffff;
                int cport = h.getShort(14) & 0xffff;
                byte[] payload = new byte[len];
                in.readFully(payload);
                InetAddress dest = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(sip).array());
                if (head[0] != 1 || !dest.isLoopbackAddress()) {
                    continue;
                }
                clients.put(sip ^ (sport << 16), new int[]{cip, cport});
                udp.send(new DatagramPacket(payload, len, dest, sport));
            }
        } catch (IOException e) {
            closeQuietly(s);
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // closed
        }
        closeQuietly(from);
        closeQuietly(to);
    }

    private static void respond(OutputStream out, String status, String extraHeaders, byte[] body)
            throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n").append(extraHeaders);
        if (body != null) {
            sb.append("Content-Length: ").append(body.length).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
