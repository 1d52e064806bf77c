/*
 * Runs a two-way packet link to a server over one long-lived HTTP POST. connect opens a TCP
 * channel, can tunnel it through a mobile proxy with CONNECT, can wrap it in TLS, then sends the
 * POST headers with connection parameters and reads the HTTP reply before packets flow. With TLS,
 * background threads copy bytes between the SSL socket and a pair of NIO pipes, so sends and
 * receives use the same selector-based code as the plain channel. Recorded packets are kept in a
 * bounded list; after a drop, retry reconnects in resume mode, exchanges packet counters with the
 * server and resends what the server missed. Results are long status codes whose top bits mark
 * failure and error category.
 */
package com.tellelin.communication;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsFtuTrustManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.workspace.ssolibaccessor.SSOData;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.IPacketIOListener;
import com.melveren.npcommon.NPIOException;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.PacketReadState;
import com.melveren.npcommon.S64;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.SessionServiceHandler;
import com.melveren.npcommon.strongid.StrongIdGenerator;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.saml.SAMLAuthentication;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.common.ConnectionParamStringBuilder;
import com.tellelin.enroll.EnrollUtil;
import com.tellelin.google.fcm.FCM;
import com.tellelin.gui.MDMSharedPrefUtils;
import com.tellelin.gui.NPNotification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Sends packets over an HTTP POST tunnel, optionally through SSL and an HTTP proxy.
 *
 */
public class SHTP implements IPacketIOListener {
    /**
     * Connect timeout in seconds; connectInternal2 multiplies it by 1000 for the selector wait.
     */
    public static final int CONNECT_DEFAULT_TIMEOUT = 20;
    /**
     * Template for the tunnel request. Its slots are the path (with an optional jsessionid), the
     * query string, host, port, and then three optional header slots. newHTTPStartReq fills those
     * slots with either a bearer header or the two SSO headers, or with empty strings. The fixed
     * large content-length keeps the POST body open so packets can keep streaming through it.
     */
    static final String SHTP_START =
            "POST %s?%s HTTP/1.1\r\n" +
                    "user-agent: NPC-HC/0.1\r\n" +
                    "host: %s:%d\r\n" +
                    "connection: Keep-Alive\r\n" +
                    "pragma: no-cache\r\n" +
                    "accept: */*\r\n" +
                    "content-length: 1000000000\r\n" +
                    "Content-Type: multipart/x-mixed-melveren\r\n" +
                    "content-transfer-encoding: binary\r\n" +
                    "%s" +
                    "%s" +
                    "%s" +
                    "\r\n";
    static Logger logger = new Logger("SHTP");

    /**
     * Action of the broadcast sent to other components when the server answers 400 or 500 and its
     * status line contains SHTP0005.
     */
    private static final String POLICY_WORXWEB_DEVICE_REVOKED_ACTION = "com.pelvaro.intent.action.DEVICE_REVOKED_OR_UNENROLLED";

    public static final short PROTOCOL_VERSION = 3;
    /**
     * Bearer authorization header, used when the isAthena flag is false and a token is given.
     */
    static final String SHTP_OAUTH_HEADER =
            "Authorization: Bearer %s\r\n";

    /**
     * Authorization header carrying the secondary token when workspace SSO data is present; it is
     * paired with the domain header below.
     */
    static final String SHTP_SSOAUTH_HEADER =
            "Authorization: CitrixAuth %s\r\n";

    static final String SHTP_SSOAUTH_DOMAIN_HEADER =
            "X-Citrix-Athena-Auth-Domain: %s\r\n";

    /**
     * Proxy CONNECT request built from the target host and port, a user agent and the host. It is
     * sent in clear before any TLS, so the TLS handshake later runs end to end through the tunnel
     * the proxy opens.
     */
    static final String SHTP_PROXY =
            "CONNECT %s:%d HTTP/1.0\r\n" +
                    "user-agent: %s\r\n" +
                    "host: %s\r\n" +
                    "content-length: 0\r\n" +
                    "proxy-connection: Keep-Alive\r\n" +
                    "pragma: no-cache\r\n" +
                    "\r\n";
    /**
     * Local broadcast action sent after every connect call, with the result under CONNECT_STATUS;
     * the result is -1 if connectInternal threw.
     */
    public static final String SHTP_CONNECT_STATUS_BROADCAST = "SHTP_connect";
    public static final String CONNECT_STATUS = "connectStatus";
    /**
     * NP_FAILED treats any code with bit 0x80000000 or 0x40000000 set as a failure, so NP_EOF
     * (0x20000001) counts as success while every 0xa... code fails. Category tests AND the code
     * with a category mask. For example, NP_ECERT_EXPIRED 0xa4000002 & 0xa4000000 gives back the
     * mask, so NP_CERT_ERROR is true for it.
     */
    static final long NP_SUCCESS = 0L;
    static final long NP_SSPECIFIC = 0x20000000L;
    static final long NP_ESPECIFIC = 0xa0000000L;
    static final long NP_LICSPECIFIC = 0xa8000000L;
    static final long NP_POLICYSPECIFIC = 0xa2000000L;
    static final long NP_CERTSPECIFIC = 0xa4000000L;
    static final long NP_EINVAL = 0x80070057L;
    static final long NP_ENOMEM = 0x8007000eL;
    static final long NP_ENOT_IMPLEMENTED_YET = 0xa0000001L;
    static final long NP_ECOMPRESS = 0xa0000002L;
    static final long NP_ECONV = 0xa0000003L;
    static final long NP_ETRUNC = 0xa0000005L;
    static final long NP_READERROR = 0xa0000006L;
    static final long NP_ERANGE = 0xa0000007L;
    static final long NP_ECRC32 = 0xa0000008L;
    static final long NP_EZLIB = 0xa0000009L;
    static final long NP_EOF = 0x20000001L;
    static final long NP_ENORESUME = 0xa000000aL;       // (Counter Mismatch, packet resumption impossible)
    static final long NP_EWRITEERROR = 0xa000000bL;
    static final long NP_EROAM = 0xa000000eL;
    static final long NP_EPROT = 0xa000000dL;
    static final long NP_ECNXERROR = 0xa000000cL;
    static final long NP_EREDIRECT = 0xa000000fL;
    //    Corresponding to SHTP0008
    static final long NP_ELICENSE_EXCEEDED = 0xa8000003L;
    //    Corresponding to SHTP0007
    static final long NP_ELICENSE_EXPIRED = 0xa8000002L;
    //    Corresponding to SHTP0006
    static final long NP_ELICENSE_INVAL = 0xa8000001L;
    //    Corresponding to SHTP00013
    static final long NP_ELICENSE_UNAVAILABLE = 0xa8000004L;
    //    Corresponding to SHTP0009
    static final long NP_EPOLICY_USERS_EXCEEDED = 0xa2000001L;
    //    Corresponding to SHTP0010
    static final long NP_EPOLICY_DEVICES_EXCEEDED = 0xa2000002L;
    //    Corresponding to SHTP0005
    static final long NP_ESEC_POLICY_VIOLATION = 0xa4000004L;
    static final long NP_ECERT_EXPIRED = 0xa4000002L;
    static final long NP_ECERT_NOTYET = 0xa4000001L;
    static final long NP_ECERT_OTHER = 0xa4000003L;

    /**
     * Declared timeouts in seconds; the constructor sets the instance's HTTP answer timeout to 120
     * rather than to this value.
     */
    static final int HTTP_ANSWER_DEFAULT_TIMEOUT = 60;  // seconds
    static final int PACKET_DEFAULT_TIMEOUT = 30; // seconds
    static final int LOCAL_WRITE_DEFAULT_TIMEOUT = 10;
    static final int NET_WRITE_DEFAULT_TIMEOUT = 20;

    /**
     * Bounds for the resend list kept by sendInternal: at most 256 packets and 262144 bytes of
     * backing arrays. The oldest packets are evicted first, and a resume that needs an evicted
     * packet is refused.
     */
    static final int RESUME_PACKETS_MAX = 256;
    static final int RESUME_SIZE_MAX = 262144;
    /**
     * Retry backoff in seconds. The delay starts at 10, grows by a factor of 1.3 after each
     * failure up to 240, and retrying stops once 3600 seconds have passed.
     */
    static final int RESUME_RETRY_DELAY_BASE = 10;
    static final int RESUME_RETRY_DELAY_MAX = 240;
    static final int RESUME_RETRY_DURATION_MAX = 3600;

    /**
     * These are static, so every instance shares one selector for connects and one for reads. Each
     * is opened by the first constructor that finds it null.
     */
    static Selector selectorConnect;
    static Selector selector;
    /**
     * Optional servers that getServer chooses when the device's IPv4 address falls in their range;
     * null means the default server is always used.
     */
    public ArrayList<ServletDef> alternateServers;
    int connectTimeout;
    /**
     * First line of the last HTTP response (the status line), which is searched for SHTP codes; it
     * is replaced by a message when SAML authentication fails.
     */
    String subCode = "";
    int httpAnswerTimeout;
    int readPacketTimeout;
    int resumeRetryMaxDuration;
    int resumeRetryInitDelay;
    int resumeRetryMaxDelay;
    int requestCounter;
    /**
     * Packet read state carried from one receiveInternal call to the next; disconnect resets it to
     * null.
     */
    PacketReadState prs;
    /**
     * Flags shared by the read and write threads for Nougat and later. The writer sets isWriting
     * so that the reader pauses briefly outside lock and lets the writer acquire it.
     */
    private Boolean isReading;
    private Boolean isWriting;
    private final Object lock = new Object();
    /**
     * Set by resume when the server reports packets this side has not yet received; receive keeps
     * retrying only while it is true.
     */
    boolean incomingData;
    /**
     * Seconds on the System.nanoTime clock. retry compares it with nanoTime / 1e9, so whoever sets
     * it must use that clock; an event within the last 10 seconds cuts the backoff short.
     */
    long lastExternalEvent; // seconds

    /**
     * Copies of recorded outgoing packets, oldest first, and their total size in bytes. packetSent
     * and packetReceived are the counters exchanged with the server on resume.
     */
    ArrayList<ByteBuffer> sentPacketList;
    long sentPacketListSize;
    int packetSent;
    public int packetReceived;

    /**
     * Queue of packets posted from other threads. It is guarded by its own monitor and drained by
     * the service thread through getPendingPacket.
     */
    private final ArrayList<ByteBuffer> pendingPackets = new ArrayList<ByteBuffer>();

    /**
     * A 4096-byte body buffer and a one-byte buffer for header bytes, both reused by every
     * receiveInternal call.
     */
    Packet.NPByteBuffer readBuf;
    Packet.NPByteBuffer readByte;

    public long bytesSent;
    public long bytesReceived;
    /**
     * Copied into Cert.externalCA whenever a new TLS context is built; a change between connects
     * forces a fresh context.
     */
    public boolean bForceCertServerCheck = false;
    private SSLContext sslContext = null;
    /**
     * Session id taken from the JSESSIONID cookie of the last response. connectInternal passes it
     * back on its second attempt after a SAML redirect.
     */
    public String samlSessionId = null;
    private String samlRedirectUrl = null;

    private SSLSocketFactory sslf;
    private String sDeviceId = "";

    /**
     * Switched from false to true when a received packet's header has the ask-counter flag.
     */
    public AtomicBoolean bRecvCounter = new AtomicBoolean(false);

    /**
     * CR and LF bytes, used by receiveHTTPHeaders to find line ends.
     */
    final byte CR;
    final byte LF;

    Context context;

    /**
     * At most one transport is live. Before TLS wrapping, or without TLS, it is the plain channel;
     * once the channel is wrapped, socketChannel is set to null and the SSL socket is used. Code
     * picks its path by testing sslSocket for null.
     */
    private SocketChannel socketChannel = null;
    private SSLSocket sslSocket = null;

    /**
     * With TLS, the read pipe carries bytes from the socket to receiveInternal's selector. The
     * write pipe carries bytes from sendEx to the socket. A background thread moves the bytes for
     * each pipe.
     */
    private Pipe sslReadPipe = null;
    private Pipe sslWritePipe = null;
    /**
     * Reader for Nougat and later. It shares lock with the write thread, so each read uses a
     * 2-second socket timeout and releases the lock between attempts. A timed-out read leaves read
     * at 0, and the loop starts again.
     */
    private Runnable sslReadThreadForN = new Runnable() {
        @Override
        public void run() {
            byte buffer[] = new byte[4096];
            // read only new data
            ByteBuffer wrap = ByteBuffer.wrap(buffer);
            Pipe.SinkChannel sinkChannel = null;
            try {
                sslSocket.setSoTimeout(2000);
                sinkChannel = sslReadPipe.sink();
                do {
                    // The writer sets isWriting after taking data from its pipe. Sleeping 50 ms
                    // outside the lock gives it a chance to acquire lock before the next read.
                    if (isWriting) {
                        isWriting = false;
                        Thread.sleep(50L);
                    }

                    int read = 0;
                    // Holding lock during the read keeps the writer from using the socket at the
                    // same moment; the timeout bounds how long the writer can be kept waiting.
                    synchronized (lock) {
                        try {
                            read = sslSocket.getInputStream().read(buffer);
                        } catch (SocketTimeoutException e) {
                            // set a timeout to avoid write threads never get the lock
                        }
                    }

                    logger.d10("got " + read + " from read pipe");

                    // write to read pipe
                    if (read == 0) {
                        continue;
                    } else if (read < 0) {
                        // End of stream ends the thread. The catch then closes the sink, so the
                        // pipe's source reports end of stream and receiveInternal fails with an
                        // IOException.
                        throw new IOException("sslReadThread");
                    }

                    // Only the bytes just read are forwarded. This sink keeps its default blocking
                    // mode, so the write waits until the pipe has taken all of them.
                    wrap.position(0);
                    wrap.limit(read);

                    sinkChannel.write(wrap);
                } while (true);
            } catch (Exception ex) {
                // Any failure ends the loop, including the socket being closed by disconnect.
                // Closing the sink signals end of stream to the pipe's reader.
                isReading = false;
                logger.e("exception: ", ex);
                try {
                    sinkChannel.close();
                } catch (Exception e) {
                    logger.d("", e);
                }
            }
        }
    };

    /**
     * Writer for Nougat and later. It blocks on the write pipe, then writes each chunk to the
     * socket while holding lock, so a write never overlaps a read attempt.
     */
    private Runnable sslWriteThreadForN = new Runnable() {
        @Override
        public void run() {
            byte buffer[] = new byte[4096];
            ByteBuffer wrap = ByteBuffer.wrap(buffer);
            Pipe.SourceChannel sourceChannel = null;
            try {
                sourceChannel = sslWritePipe.source();
                sourceChannel.configureBlocking(true);
                do {
                    wrap.clear();
                    // Each pass takes up to 4096 bytes; wrap.position() after the read is the
                    // count to forward.
                    int read = sourceChannel.read(wrap);
                    logger.d10("got " + read + " from WRITE pipe");
                    if (read < 0)
                        throw new IOException("sslWriteThread");
                    if (read > 0) {
                        isWriting = true;
                        synchronized (lock) {
                            try {
                                sslSocket.getOutputStream().write(buffer, 0, wrap.position());
                                sslSocket.getOutputStream().flush();
                                logger.d10("WRITE finished");
                            } catch (SocketTimeoutException e) {
                                // On a write timeout the chunk is logged, and the loop goes back
                                // to reading the pipe.
                                logger.e("got timeout from write pipe");
                            }
                        }
                    }
                } while (true);
            } catch (Exception ex) {
                logger.e("", ex);
                try {
                    sourceChannel.close();
                } catch (Exception e1) {
                    logger.e("", e1);
                }
                return;
            }
        }
    };

    /**
     * Legacy reader. It uses no lock, and its socket timeout is 0, so each read blocks until data
     * arrives, the stream ends or the socket is closed.
     */
    private Runnable sslReadThread = new Runnable() {
        @Override
        public void run() {
            byte buffer[] = new byte[4096];
            // read only new data
            ByteBuffer wrap = ByteBuffer.wrap(buffer);
            WritableByteChannel writableByteChannel = null;
            try {
                sslSocket.setSoTimeout(0);
                writableByteChannel = sslReadPipe.sink();
                do {
                    int i = sslSocket.getInputStream().read(buffer);
                    if (i < 0)
                        throw new IOException("sslReadThread");
                    wrap.position(0);
                    wrap.limit(i);
                    writableByteChannel.write(wrap);
                } while (true);
            } catch (Exception ex) {
                logger.d("", ex);
                try {
                    writableByteChannel.close();
                } catch (Exception e) {
                    logger.d("", e);
                }
                return;
            }
        }

    };

    /**
     * Legacy writer. Pipe channels are blocking by default, so each read waits for sendEx; every
     * chunk goes straight to the socket and is flushed.
     */
    private Runnable sslWriteThread = new Runnable() {
        @Override
        public void run() {
            byte buffer[] = new byte[4096];
            ByteBuffer wrap = ByteBuffer.wrap(buffer);
            Pipe.SourceChannel sourceChannel = null;
            try {
                sourceChannel = sslWritePipe.source();

                do {
                    wrap.clear();
                    int read = sourceChannel.read(wrap);
                    logger.d10("got " + read + " from WRITE pipe");
                    if (read < 0)
                        throw new IOException("sslWriteThread");
                    sslSocket.getOutputStream().write(buffer, 0, wrap
                            .position());
                    sslSocket.getOutputStream().flush();
                    logger.d10("WRITE finished");
                } while (true);
            } catch (Exception ex) {
                logger.e("", ex);
                try {
                    sourceChannel.close();
                } catch (Exception e1) {
                    logger.e("", e1);
                }
                return;
            }
        }
    };

    boolean bStopApplication;

    public boolean bReconnectNow = false;
    public boolean bResumeNow = false;

    ServletDef currentServer;

    private Thread sslReadPipeThread;

    boolean bPhoneRoaming;

    ConnectionParameters parameters;

    private ServletDef lastFailedServer;

    short netType;
    short netSubtype;

    SSLSessionContext sslSessionContext;
    private ServletDef defaultServer;

    /**
     * Returns the channel a caller can watch for read readiness: the plain socket channel, or with
     * TLS the read pipe's source. Returns null if that lookup throws, for instance when the pipe
     * does not exist.
     */
    public SelectableChannel getChannel() {
        try {
            if (sslSocket == null) {
                return socketChannel;
            } else {
                return sslReadPipe.source();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes all of data to a non-blocking channel, retrying after partial writes. timeout is in
     * seconds; a value below 1 becomes 20 for the network channel or write pipe and 10 for
     * anything else. Returns data.length once every byte is out, or -1 after a non-EAGAIN
     * IOException or when the attempts run out.
     */
    public long sendEx(WritableByteChannel writableByteChannel, byte data[], int timeout) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);

        // Only bytes written to the network channel or to the TLS write pipe are added to
        // bytesSent.
        boolean isSocketChannelOrWritablePipe
                = (writableByteChannel == socketChannel
                        || (sslWritePipe != null && writableByteChannel == sslWritePipe.sink()));

        if (timeout < 1) {
            timeout = 10;
            if (isSocketChannelOrWritablePipe) {
                timeout = 20;
            }
        }

        // retry every 500 ms until the timeout (seconds) is used up
        int totalTimeout = (timeout * 1000) / 500;

        // Attempt budget: one attempt per 500 ms, so a timeout of 20 seconds gives 20 * 1000 / 500
        // = 40 attempts. Each attempt that leaves bytes behind sleeps 500 ms.
        int numberOfTimeout = 0;
        while (byteBuffer.hasRemaining() && numberOfTimeout < totalTimeout) {
            try {
                int write = writableByteChannel.write(byteBuffer);
                if (isSocketChannelOrWritablePipe)
                    bytesSent += write;
                if (byteBuffer.hasRemaining())
                    Sleep(500L);
            } catch (IOException ex) {
                String exception = ex.toString();
                // EAGAIN from a non-blocking write means the channel cannot take more yet. It is
                // handled like a partial write and retried after the same pause.
                if (exception.contains("EAGAIN")) {
                    if (byteBuffer.hasRemaining()) {
                        Sleep(500L);
                    }
                } else {
                    logger.w("sendEx " + exception);
                    return -1L;
                }
            }
            ++numberOfTimeout;
        }
        if (byteBuffer.hasRemaining()) {
            return -1L;
        }
        return data.length;

    }

    /**
     * Nougat-and-later path for a request on a TLS connection. It writes data straight to the SSL
     * socket in blocking mode; a positive timeout becomes the socket timeout in milliseconds.
     * IOExceptions are logged and rethrown to rawSend.
     */
    private long sendFirstTime(byte data[], int timeout) throws IOException, TimeoutException {
        try {
            if (timeout > 0)
                sslSocket.setSoTimeout(timeout);
            sslSocket.getChannel().configureBlocking(true);
            sslSocket.getOutputStream().write(data);
            sslSocket.getOutputStream().flush();
        } catch (IOException ex) {
            logger.e("IOException " + ex);
            throw ex;
        }
        return data.length;
    }

    /**
     * Reads the HTTP response headers one byte at a time, so that no byte after the blank line is
     * consumed; those bytes belong to the packet stream read later. Each line ends at CR LF and
     * may be at most 4096 bytes long, and an empty line ends the headers. Returns the status code.
     * timeout is in milliseconds; a timeout, end of stream or an empty header block throws.
     */
    private int receiveHTTPHeaders(int timeout)
            throws IOException, TimeoutException {
        int responseCode = 0;
        ArrayList list = new ArrayList();
        byte line[] = new byte[4096];
        byte oneByte[] = new byte[1];
        ByteBuffer byteBuffer = ByteBuffer.wrap(oneByte);

        // Reset for each response so that values from an earlier attempt cannot drive redirect or
        // error handling.
        subCode = "";

        samlRedirectUrl = null;

        // The plain channel is non-blocking and waits through the shared selector. The SSL socket
        // is read in blocking mode, bounded by its socket timeout.
        if (sslSocket == null) {
            socketChannel.register(selector, SelectionKey.OP_READ);
        } else {
            sslSocket.setSoTimeout(timeout);
        }

        do {
            int headersize = 0;
            do {
                byteBuffer.clear();
                int read = 0;
                if (sslSocket == null) {
                    if (select(selector, timeout) == 0) {
                        throw new TimeoutException("receiveHTTPHeaders");
                    }
                    selector.selectedKeys().clear();
                    read = socketChannel.read(byteBuffer);
                } else {
                    read = sslSocket.getInputStream().read();
                    oneByte[0] = (byte) read;
                }
                if (read <= 0) {
                    throw new IOException("receiveHTTPHeaders");
                }
                bytesReceived += 1;
                // A header line longer than the 4096-byte buffer raises an IOException instead of
                // overrunning the array.
                if (headersize >= line.length) {
                    throw new IOException("receiveHTTPHeaders");
                }
                line[headersize] = oneByte[0];
                if (++headersize < 2) {
                    continue;
                }
                if (line[headersize - 2] == CR && line[headersize - 1] == LF) {
                    break;
                }
            } while (true);
            // A line holding only CR LF is the blank line that closes the header block.
            if (headersize == 2)
                break;

            String s = new String(line, 0, headersize - 2);
            // the session cookie is kept out of the log
            logger.d(s.startsWith("Set-Cookie:") ? "Set-Cookie: ***" : s);
            list.add(s);
        } while (true);

        if (list.size() == 0) {
            throw new IOException("receiveHTTPHeaders");
        }
        // The JSESSIONID cookie sets samlSessionId and a Location header sets samlRedirectUrl; a
        // later line overwrites an earlier one.
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            String s1 = (String) iter.next();
            if (s1.startsWith("Set-Cookie: JSESSIONID=")) {
                samlSessionId = getSessionId(s1);
            } else if (s1.startsWith("Location:")) {
                samlRedirectUrl = s1.substring("Location:".length()).trim();
            }
        }
        // The first line is the status line. For "HTTP/1.1 200 OK", characters 9 to 11 are "200".
        // A shorter or non-numeric status line throws from substring or parseInt.
        subCode = (String) list.get(0);
        responseCode = Integer.parseInt(subCode.substring(9, 12));

        return responseCode;
    }

    /**
     * Sends a complete request (a proxy CONNECT or the tunnel POST) and returns the HTTP status of
     * the reply. Before TLS, or without it, the plain channel is used. With TLS, Nougat and later
     * write straight to the socket, and older versions go through the write pipe and its thread. A
     * short send raises an IOException.
     */
    private int rawSend(byte data[], int timeout)
            throws IOException, TimeoutException {
        int statusCode = 401;
        long sendCount = 0;

        if (sslSocket == null) {
            sendCount = sendEx(socketChannel, data, NET_WRITE_DEFAULT_TIMEOUT);
        } else if (Util.ATLEAST_NOUGAT) {
            logger.d("Android sdk level is " + Util.SDK_VERSION + ", so send request first time before receiveHTTPHeaders");
            sendCount = sendFirstTime(data, timeout);
        } else {
            logger.d("Android sdk level is " + Util.SDK_VERSION + ", use existing receiveHTTPHeaders");
            sendCount = sendEx(sslWritePipe.sink(), data, NET_WRITE_DEFAULT_TIMEOUT);
        }

        if (sendCount != data.length) {
            throw new IOException("shtp_rawSend");
        }

        statusCode = receiveHTTPHeaders(timeout);
        return statusCode;
    }

    /**
     * Sets default timeouts and buffers, and opens the two static selectors if no earlier instance
     * has. The thread that runs this constructor becomes threadId, because field initializers run
     * as part of construction.
     */
    public SHTP(Context context) {
        CR = 0xd;
        LF = 0xa;
        bStopApplication = false;
        bReconnectNow = false;
        bResumeNow = false;
        lastFailedServer = null;

        this.context = context;
        sentPacketList = new ArrayList<ByteBuffer>();
        sentPacketListSize = 0;

        bytesSent = 0;
        bytesReceived = 0;

        connectTimeout = CONNECT_DEFAULT_TIMEOUT;
        httpAnswerTimeout = 120;
        readPacketTimeout = PACKET_DEFAULT_TIMEOUT;
        resumeRetryInitDelay = RESUME_RETRY_DELAY_BASE;
        resumeRetryMaxDelay = RESUME_RETRY_DELAY_MAX;
        resumeRetryMaxDuration = RESUME_RETRY_DURATION_MAX;
        requestCounter = 0;

        readBuf = new Packet.NPByteBuffer(ByteBuffer.wrap(new byte[4096]));
        readByte = new Packet.NPByteBuffer(ByteBuffer.wrap(new byte[1]));
        incomingData = false;
        lastExternalEvent = 0;
        packetSent = packetReceived = 0;
        socketChannel = null;
        sslSocket = null;
        sslReadPipe = sslWritePipe = null;

        if (selector == null) {
            try {
                selector = Selector.open();
            } catch (Exception ex) {
                logger.e("", ex);
            }
        }
        if (selectorConnect == null) {
            try {
                selectorConnect = Selector.open();
            } catch (Exception ex) {
                logger.e("", ex);
            }
        }
        isReading = isWriting = false;
    }

    /**
     * Public entry for a fresh connection. It clones the parameters and the server, so later
     * changes by the caller do not reach reconnects, and connects without resume. It always
     * broadcasts the result locally, even when an exception propagates; the broadcast value is
     * then -1.
     */
    public long connect(ServletDef servletdef, ConnectionParameters params)
    {
        long ret = -1;
        logger.i("Secure hub is trying to connect to server.");
        try {
            parameters = (ConnectionParameters) params.clone();

            defaultServer = (ServletDef) servletdef.clone();

            ret = connectInternal(false);
            logger.i("Secure hub connected to server. Result = " + ret);
        } catch (Exception ex) {
            logger.e("There was an error connecting to server", ex);
            throw ex;
        } finally {
            // broadcast the connect status
            Intent intent = new Intent(SHTP_CONNECT_STATUS_BROADCAST);
            intent.putExtra(CONNECT_STATUS, ret);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        return ret;
    }

    /**
     * Adds one extra attempt. When the first attempt ends with NP_EREDIRECT after SAML
     * authentication, the second sends the session id captured from the response cookie. The
     * terms-and-conditions check only logs and does not block the connection.
     */
    private long connectInternal(boolean isResuming) {
        if (WorkUtils.isDirectBoot(context)) {
            logger.d("direct boot. user already accepted terms and conditions.");
        } else if (!EnrollUtil.getTANDCAcceptanceStatus(context)) {
            logger.w("T&C is not accepted.");
        }

        long ret = connectInternal2(isResuming, samlSessionId);
        if (ret == NP_EREDIRECT) {
            ret = connectInternal2(isResuming, samlSessionId);
        }
        return ret;
    }

    /**
     * Builds the whole connection: choose a server, open an optional proxy tunnel, set up optional
     * TLS with certificates or a CSR, send the tunnel POST, then map the HTTP status. Returns
     * NP_SUCCESS after a 200, and also at once if a transport is already open. Other results are
     * NP_EREDIRECT after SAML, NP_ENORESUME when resuming without certificates, or an error code.
     * Any exception disconnects, marks the server as failed and waits one second.
     */
    private long connectInternal2(boolean isResume, String sessionCookieValue) {
        int responseCode = 0;
        long ret = NP_SUCCESS;
        String csr = null;
        bReconnectNow = false;

        byte contentLength[] = null;
        byte proxyReq[] = null;

        String proxy = null;
        int proxyPort = 0;

        // return if already connected
        if (socketChannel != null || sslSocket != null) {
            // Because of this early return, a connect or resume while a transport is still open
            // does not reset counters or send a new request.
            return NP_SUCCESS;
        }

        // getCurrentServer reads currentServer under the same monitor.
        synchronized (this) {
            currentServer = getServer();
            logger.d("useCert " + currentServer.useCert);
            logger.d("strongId " + StrongIdGenerator.isStrongId(parameters.strongId));
        }

        // A fresh connection starts the counters and the resend list from zero. A resume keeps
        // them so that resume can compare them with the server's counts.
        if (!isResume) {
            packetSent = packetReceived = 0;
            sentPacketList.clear();
            sentPacketListSize = 0;
        }

        // Update connection state before notification update
        KernelService.connectionState = ConnectionState.STATE_CONNECTING;
        NPNotification.update();

        // A proxy is used only when the server allows it, the active network is mobile, and the
        // system reports a proxy host and a port above zero. Any error here simply skips the
        // proxy.
        if (currentServer.useProxy) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    proxyPort = Proxy.getPort(context);
                    proxy = Proxy.getHost(context);

                    if (proxyPort > 0 && proxy != null) {
                        logger.d("proxy=" + proxy + ":" + proxyPort);
                        proxyReq = newHTTPProxyReq(currentServer, null);
                    }
                }
            } catch (Exception ex) {
                logger.w("", ex);
            }
        }

        try {
            do {
                if (currentServer.useSSL) {
                    logger.d("have cert " + Cert.haveCerts(context));
                    Cert.setServerName(currentServer.hostname);

                    //There are no keys in the keystore
                    if (!Cert.haveCerts(context)) {

                        // resume is going to fail
                        if (isResume) {
                            // Without stored keys a CSR has to be sent, which only a fresh
                            // connection carries, so a resume fails here with NP_ENORESUME.
                            logger.w("Cannot send CSR in resume mode");
                            KernelService.connectionState = ConnectionState.STATE_DISCONNECTED;
                            NPNotification.update();
                            return NP_ENORESUME;
                        }

                        //Try and get a new cert from the server
                        csr = getCSR();

                    }
                    //There are keys in the keyStore
                    else {
                        logger.d("Trying to get certificates");
                        Cert.getCertificates(context);
                        logger.d("Done getting certificates");

                    }
                } else {
                    AnalyticsHelper.sendCustomEventOnlyOnce(context, "Authentication", "ShtpNoSsl");
                }

                logger.d("server=" + currentServer.hostname + ":" + currentServer.port);
                // Literal IP addresses are converted directly and skip the DNS lookup; only names
                // fall back to InetAddress.getByName. With a proxy, the socket goes to the proxy's
                // host and port, not to the server.
                InetAddress socketAddress = null;
                if (proxyReq != null) {
                    byte[] ip = Util.getIPasByteArray(proxy);
                    if (ip != null) {
                        socketAddress = InetAddress.getByAddress(ip);
                    }
                } else {
                    byte[] ip = Util.getIPasByteArray(currentServer.hostname);
                    if (ip != null) {
                        socketAddress = InetAddress.getByAddress(ip);
                    }
                }

                if (socketAddress == null) {
                    if (proxyReq == null)
                        socketAddress = InetAddress.getByName(currentServer.hostname);
                    else
                        socketAddress = InetAddress.getByName(proxy);
                }

                InetSocketAddress inetSocketAddress = null;
                if (proxyReq == null)
                    inetSocketAddress = new InetSocketAddress(socketAddress, currentServer.port);
                else
                    inetSocketAddress = new InetSocketAddress(socketAddress, proxyPort);

                // The connect is non-blocking and is waited on through selectorConnect for
                // connectTimeout seconds. finishConnect completes it, and each connect key is
                // cancelled after use.
                socketChannel = SocketChannel.open();
                socketChannel.configureBlocking(false);

                socketChannel.connect(inetSocketAddress);
                // wait for connection or call to finish
                socketChannel.register(selectorConnect, SelectionKey.OP_CONNECT);

                if (select(selectorConnect, connectTimeout * 1000) == 0) {
                    throw new TimeoutException("connect");
                }

                for (Iterator iter = selectorConnect.selectedKeys().iterator(); iter.hasNext(); ) {
                    boolean flag = false;

                    SelectionKey selectionKey = (SelectionKey) iter.next();
                    iter.remove();
                    if (!selectionKey.isValid())
                        continue;
                    if (selectionKey.isConnectable()) {
                        try {
                            flag = socketChannel.finishConnect();
                        } catch (Exception ex) {
                            logger.w("", ex);
                        } finally {
                            selectionKey.cancel();
                        }

                        if (!flag)
                            throw new IOException("connect");
                    }
                }

                // Covers the case where no connectable key came back from the selector.
                if (!socketChannel.isConnected()) {
                    throw new IOException("not connected");
                }

                logger.i("Secure hub is connected.");

                logger.d("socket connected");

                // The CONNECT must get a 200 before anything else is sent through the proxy,
                // including the TLS handshake.
                if (proxyReq != null) {
                    responseCode = rawSend(proxyReq, httpAnswerTimeout * 1000);
                    if (responseCode != 200) {
                        throw new IOException("Connection to proxy failed, status=" + responseCode);
                    }
                    AnalyticsHelper.sendCustomEventOnlyOnce(context, "Authentication", "ShtpProxy");
                    logger.d("connected to proxy");
                }

                if (currentServer.useSSL) {
                    // A change in the external-CA setting, or a fresh connection, builds a new TLS
                    // context. A resume otherwise reuses the previous context and socket factory.
                    if (Cert.externalCA != bForceCertServerCheck)
                        sslContext = null;
                    if (!isResume || sslContext == null) {
                        sslContext = SSLContext.getInstance("TLS");
                        Cert.externalCA = bForceCertServerCheck;

                        // Without the custom-CA setting, an AcceptUserSelectedCertsFtuTrustManager
                        // is installed. With it, passing null trust managers to SSLContext.init
                        // leaves the platform's default trust managers in place.
                        if (!DiscoveryManager.getUseCustomCA(context)) {
                            KeyManager keyManager[] = Cert.getKeyManager();
                            TrustManager trustManager[] = new TrustManager[1];
                            trustManager[0] = new AcceptUserSelectedCertsFtuTrustManager();
                            sslContext.init(keyManager, trustManager, Cert.getSecureRandom());
                            sslf = sslContext.getSocketFactory();
                        } else {
                            KeyManager keyManager[] = Cert.getKeyManager();
                            sslContext.init(keyManager, null, Cert.getSecureRandom());
                            sslf = sslContext.getSocketFactory();
                        }
                    }

                    // The factory is cast to the library's own factory type so that session reuse
                    // can be switched off for every connection.
                    logger.i("Disabling session-reuse");
                    ((CitrixSSLSocketFactory) sslf).enableSessionReuse(false);

                    // A channel still registered with a selector cannot be switched to blocking
                    // mode, so any read key is cancelled first. The SSL socket layered on the
                    // channel's socket then works in blocking mode.
                    SelectionKey readKey = socketChannel.keyFor(selector);
                    if (readKey != null)
                        readKey.cancel();
                    socketChannel.configureBlocking(true);
                    sslSocket = (SSLSocket) sslf.createSocket(socketChannel.socket(),
                            currentServer.hostname, currentServer.port, true);
                    // From here on the SSL socket is the only transport; clearing socketChannel
                    // routes every later send and read through sslSocket and its pipes.
                    socketChannel = null;

                    sslSocket.setUseClientMode(true);

                    // getSession runs the handshake if needed and returns an invalid session when
                    // it fails; that case is turned into an exception.
                    if (!sslSocket.getSession().isValid()) {
                        WorkUtils.setMDMConnectionOK(context, false);
                        throw new Exception("SSL handshake failed");
                    }

                    // The write pipe exists before the tunnel request so that older Android
                    // versions can send the request through the write thread. Its sink is
                    // non-blocking to suit sendEx's retry loop.
                    sslWritePipe = Pipe.open();
                    sslWritePipe.sink().configureBlocking(false);

                    if (Util.ATLEAST_NOUGAT) {
                        logger.d("Android sdk level is " + Util.SDK_VERSION + ", so use new write thread");
                        new Thread(sslWriteThreadForN).start();
                    } else {
                        logger.d("Android sdk level is " + Util.SDK_VERSION + ", so use legacy write thread");
                        new Thread(sslWriteThread).start();
                    }
                }

                // The request counter goes up on every attempt, including resumes and the second
                // attempt after a redirect.
                ConnectionParamStringBuilder connectionParams = new ConnectionParamStringBuilder(context, parameters).withResume(isResume).withCSR(csr).withRequestCounter(++requestCounter).withFcmAvailability(FCM.checkAvailability(context));

                String paramString = connectionParams.getParamString();
                if (paramString != null) {
                    contentLength = newHTTPStartReq(currentServer, paramString, sessionCookieValue, parameters.oAuthToken, parameters.isAthena, SSOData.getInstance(), AuthManagerSingleton.getInstance());
                } else {
                    ret = NP_ENOMEM;
                    throw new Exception("shtp_newParameters");
                }

                responseCode = rawSend(contentLength, httpAnswerTimeout * 1000);
                logger.i("statuscode =" + responseCode);

                // A 302 with a Location header on the first attempt, when there is no session
                // cookie yet, starts SAML authentication. On success the connection is dropped and
                // NP_EREDIRECT makes connectInternal try once more with the captured session id.
                // On failure the response is handled as a 401.
                if (responseCode == 302 && sessionCookieValue == null && samlRedirectUrl != null) {
                    logger.i("Redirected to " + samlRedirectUrl);
                    int port = currentServer.port;
                    SAMLAuthentication samlAuthentication = new SAMLAuthentication(currentServer.hostname, port, getTenant(currentServer.path), samlRedirectUrl,
                            parameters.user, parameters.password, Cert.externalCA, samlSessionId);

                    if (samlAuthentication.authenticate()) {
                        logger.d("SAML authentication succeeded");
                        AnalyticsHelper.sendCustomEventOnlyOnce(context, "Authentication", "ShtpSamlReDirect");
                        disconnect();
                        return NP_EREDIRECT;
                    } else {
                        responseCode = 401;
                        subCode = "SAML authentication failed";
                    }
                }

                // For 400 or 500: SHTP0005 gives NP_ESEC_POLICY_VIOLATION and clears the secure
                // browser policy, and SHTP0001 gives NP_EPROT. Any other code gives NP_SUCCESS,
                // which the catch turns into NP_ECNXERROR. A 401 maps its SHTP code to a license
                // or policy error and otherwise stays NP_EINVAL. Other statuses keep NP_EINVAL.
                // Every non-200 path ends by throwing.
                if (responseCode != 200) {
                    ret = NP_EINVAL;
                    if (responseCode == 400 || responseCode == 500) {
                        KernelService.connectionState = ConnectionState.STATE_DISCONNECTED;
                        NPNotification.update();
                        NPNotification.errorNotification(context,
                                context.getString(R.string.security_warning));

                        if (subCode.contains("SHTP0005")) {
                            ret = NP_ESEC_POLICY_VIOLATION;
                            MDMSharedPrefUtils.clearSharedPrefSecureBrowserPolicy(context);
                            Intent policyIntent = new Intent(POLICY_WORXWEB_DEVICE_REVOKED_ACTION);
                            context.sendBroadcast(policyIntent);
                            logger.d("Sent broadcast intent of device revoked or unenrolled: "
                                    + POLICY_WORXWEB_DEVICE_REVOKED_ACTION);
                        } else {
                            ret = NP_SUCCESS;
                        }

                        if (subCode.contains("SHTP0001"))
                            ret = NP_EPROT;

                    } else if (responseCode == 401) {
                        if (subCode.contains("SHTP0006")) {
                            ret = NP_ELICENSE_INVAL;
                            NPNotification.errorNotification(context,
                                    context.getString(R.string.connection_data_corrupted));
                        } else if (subCode.contains("SHTP0009")) {
                            ret = NP_EPOLICY_USERS_EXCEEDED;
                            NPNotification.errorNotification(context,
                                    context.getString(R.string.connection_users_exceeded));
                        } else if (subCode.contains("SHTP0010")) {
                            ret = NP_EPOLICY_DEVICES_EXCEEDED;
                            NPNotification.errorNotification(context,
                                    context.getString(R.string.connection_devices_exceeded));
                        } else if (subCode.contains("SHTP0008")) {
                            ret = NP_ELICENSE_EXCEEDED;
                            NPNotification.errorNotification(context,
                                    context.getString(R.string.connection_licences_nbr));
                        } else if (subCode.contains("SHTP0007")) {
                            ret = NP_ELICENSE_EXPIRED;
                            NPNotification.errorNotification(context,
                                    context.getString(R.string.connection_expired));
                        } else if (subCode.contains("SHTP00013")) {
                            ret = NP_ELICENSE_UNAVAILABLE;
                            NPNotification.errorNotification(context,
                                    context.getString(R.string.connection_licence_unavailable));
                        } else {
                            NPNotification.errorNotification(context,
                                    context.getString(R.string.connection_refused));
                        }
                    }

                    WorkUtils.setMDMConnectionOK(context, false);

                    logger.e("Secure hub failed to connect with status = " + ret);
                    // If the client fails to enroll or authenticate, report that we are still waiting.
                    if (KernelService.enrollPendingQueue.isEmpty()) {
                        // The offer happens only on an empty queue, so consecutive failures do not
                        // stack entries.
                        KernelService.enrollPendingQueue.offer(false);
                    }

                    throw new IOException("Connection failed, status=" + responseCode + " subcode="
                            + subCode);
                } else {

                    // Success path: the state becomes connected before the read pipe and its
                    // thread start.
                    logger.i("shtpconnected");
                    // the connection has been established so there is no longer any need to have the push reconnect happen
                    // so set the flag as false here
                    KernelService.setReconnectingDueToAppInstall(false);

                    KernelService.connectionState = ConnectionState.STATE_CONNECTED;
                    NPNotification.update();

                    // The read pipe is created only now, so the HTTP headers above were read
                    // straight from the socket rather than drained into the pipe. Its source is
                    // non-blocking so that receiveInternal can register it with the selector.
                    if (currentServer.useSSL) {
                        sslReadPipe = Pipe.open();
                        sslReadPipe.source().configureBlocking(false);
                        if (Util.ATLEAST_NOUGAT) {
                            logger.d("Android sdk level is " + Util.SDK_VERSION + ", so use new read thread");
                            sslReadPipeThread = new Thread(sslReadThreadForN);
                            sslReadPipeThread.start();
                        } else {
                            logger.d("Android sdk level is " + Util.SDK_VERSION + ", so use legacy read thread");
                            Thread t = new Thread(sslReadThread);
                            t.start();
                        }
                    }
                }
            } while (false);
        } catch (Exception ex) {
            logger.w("", ex);
            // clean up
            if (KernelService.isReconnectingDueToAppInstall()) {
                logger.d("Exception thrown and isReconnectingDueToAppInstall is true, so showing toast");
            }

            // Storing lastFailedServer lets getServer prefer a different alternate server on the
            // next attempt.
            disconnect();
            // currentServer is valid
            lastFailedServer = (ServletDef) currentServer.clone();

            // disconnect will return 0, some sort of default error so any layer above here knows the disconnect isn't successful
            if (ret == NP_SUCCESS) {
                // Failures that left ret at NP_SUCCESS become NP_ECNXERROR, so callers see a
                // failure. Examples are a connect timeout or a 500 without SHTP0005.
                ret = NP_ECNXERROR;
            }
            Sleep(1000);
        }
        return ret;
    }

    /**
     * Get the CSR from the device for the strong Id (or udid used as strong id)
     */

    String getCSR() {
        // A CSR is built only when a certificate device id exists and either the server uses
        // certificates or the strong id qualifies. The returned bytes are encoded with S64;
        // otherwise the result is null.
        if (parameters.certDeviceId != null && (currentServer.useCert || StrongIdGenerator.isStrongId(parameters.strongId))) {
            byte[] publicKey = certgetCSRWrapper(parameters.strongId, parameters.certDeviceId);
            if (publicKey != null) {
                return S64.encodeBytes(publicKey);
            }
        }
        return null;
    }

    /**
     * True when the code has the specific bit and every bit of the certificate mask. 0xa4000003 &
     * 0xa4000000 gives back the mask, while the license code 0xa8000003 gives 0xa0000000 and does
     * not match.
     */
    static boolean NP_CERT_ERROR(long code) {
        return ((code & NP_SSPECIFIC) != 0) && ((code & NP_CERTSPECIFIC) == NP_CERTSPECIFIC);
    }

    /**
     * Delegates to Cert.getCSR; connectInternal2's path passes the certificate device id as the
     * second argument.
     */
    public byte[] certgetCSRWrapper(String strongId, String password) {
        return Cert.getCSR(strongId, password);
    }

    /**
     * Sends one packet on the active transport. With record set, a copy of the whole backing array
     * goes into the resend list and packetSent goes up; the copy is independent of later changes
     * to the caller's buffer. Returns NP_EWRITEERROR when sendEx reports -1.
     */
    private long sendInternal(ByteBuffer byteBuffer, boolean record)
    {
        // A call from another thread is logged with a stack trace but still goes ahead.
        if (threadId != Thread.currentThread().getId()) {
            try {
                throw new Exception("This must be called from the communications thread only.");
            } catch (Exception ex) {
                logger.e("", ex);
            }
        }
        long ret;
        NPNotification.updateTransfer();
        // Oldest entries are evicted until the new packet fits. For example, with 256 entries one
        // is dropped; with 260000 bytes stored and a 4000-byte packet, entries go until the total
        // plus 4000 is at most 262144.
        if (record) {
            // keep the sent packets for resending after a resume
            while (!sentPacketList.isEmpty() && (sentPacketList.size() >= RESUME_PACKETS_MAX
                    || sentPacketListSize + byteBuffer.array().length > RESUME_SIZE_MAX)) {
                sentPacketListSize -= sentPacketList.get(0).array().length;
                sentPacketList.remove(0);
            }
            sentPacketList.add(ByteBuffer.wrap((byte[]) byteBuffer.array().clone()));
            sentPacketListSize += byteBuffer.array().length;
            packetSent++;
        }

        long sendCount;
        // The entire backing array is sent, whatever the buffer's position and limit.
        if (sslSocket == null)
            sendCount = sendEx(socketChannel, byteBuffer.array(), NET_WRITE_DEFAULT_TIMEOUT);
        else
            sendCount = sendEx(sslWritePipe.sink(), byteBuffer.array(), NET_WRITE_DEFAULT_TIMEOUT);
        if (sendCount < 0) {
            ret = NP_EWRITEERROR;
        } else {
            ret = NP_SUCCESS;
        }
        return ret;
    }

    /**
     * Reconnects in resume mode and sends a session packet holding this side's sent and received
     * counts. It then waits for the server's session-management packet with command code 0. From
     * the server's counts it drops packets the server already has and resends the rest. Returns
     * NP_ENORESUME when the counts cannot be matched, a read or write error, or the result of the
     * last resend.
     */
    public long resume() {
        ByteBuffer byteBuffer;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Packet packet;
        SessionServiceHandler sessionServiceHandler;

        logger.d("Resuming");
        incomingData = false;
        long lRet = connectInternal(true);
        // connectInternal returns NP_SUCCESS at once while a transport is still open, so a caller
        // has to disconnect first, as retry does.
        if (NP_FAILED(lRet)) {
            return lRet;
        }

        sessionServiceHandler = new SessionServiceHandler();
        sessionServiceHandler.setNbPacketSent(packetSent);
        sessionServiceHandler.setNbPacketReceived(packetReceived);
        packet = new Packet(sessionServiceHandler);

        // write new packet SessionServiceHandler
        // use packetSent and received inside
        try {
            // The packet is written with writeUncounted and sent through sendEx directly,
            // bypassing sendInternal. It is therefore neither recorded nor counted in packetSent.
            packet.writeUncounted(baos, null);
        } catch (IOException ex) {
            logger.w("", ex);
            disconnect();
            return NP_EWRITEERROR;
        }

        byteBuffer = ByteBuffer.wrap(baos.toByteArray());
        long sendCount;
        if (sslSocket == null)
            sendCount = sendEx(socketChannel, byteBuffer.array(), NET_WRITE_DEFAULT_TIMEOUT);
        else
            sendCount = sendEx(sslWritePipe.sink(), byteBuffer.array(), NET_WRITE_DEFAULT_TIMEOUT);
        if (sendCount < 0) {
            disconnect();
            return NP_EWRITEERROR;
        }

        // loop until get resume packet or index packet
        do {
            try {
                packet = receiveInternal();
            } catch (Exception ex) {
                logger.w("", ex);
                return NP_READERROR;
            }

            if (packet == null) {
                logger.w("resume read failed");
                return NP_READERROR;
            }

            // Packets for other services, and session packets with another command code, are
            // skipped while waiting and are not passed on to any caller.
            if (packet.getDataHandler().getServiceId() != ServicesEnumeration.SESSION_MANAGEMENT) {
                // some other overflow or notification we might have missed
                continue;
            }

            DynamicDataHandler dataHandler = (DynamicDataHandler) packet.getDataHandler();
            sessionServiceHandler = (SessionServiceHandler) dataHandler.getDataHandler();
            // command code 0 is the resume status
            if (sessionServiceHandler.getCommandCode() != 0) {
                continue;
            }

            break;
        } while (true);

        int client2ServerCounter = sessionServiceHandler.getNbPacketSent();
        int server2ClientCounter = sessionServiceHandler.getNbPacketReceived();

        logger.d("resume status: recv=" + packetReceived + "/" + client2ServerCounter + ", sent="
                + packetSent + "/" + server2ClientCounter);

        // Example: packetSent 10 with 7 received by the server gives nRemove 3. The server having
        // sent 12 while packetReceived is 10 gives nResend 2, which sets incomingData.
        int nRemove = packetSent - server2ClientCounter;    // number of sent packets the server has not received
        int nResend = client2ServerCounter - packetReceived;  // number of server packets not yet received

        if (nResend > 0)
            incomingData = true;
        // Resume is refused in three cases: the packets to resend were already evicted from the
        // list, either difference is negative, or the server reports zero for both counters.
        if (nRemove > sentPacketList.size() || nRemove < 0 || nResend < 0 || (client2ServerCounter == 0 && server2ClientCounter == 0)) {
            logger.d("resume impossible");
            AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SHTPResumeError", "CounterError");
            disconnect();
            return NP_ENORESUME;
        } else {
            // remove the packets the server already received from the queue
            int nDrop = sentPacketList.size() - nRemove;
            for (int i = 0; i < nDrop; i++) {
                sentPacketListSize -= sentPacketList.get(0).array().length;
                sentPacketList.remove(0);
            }
            // resend the remaining still in queue
            for (int i = 0; i < sentPacketList.size(); i++) {
                lRet = sendInternal(sentPacketList.get(i), false);
                if (NP_FAILED(lRet)) {
                    disconnect();
                    break;
                }
            }
        }
        return lRet;
    }

    /**
     * Repeats disconnect and resume, with growing pauses, until one succeeds, bStopApplication is
     * set, or resumeRetryMaxDuration seconds have passed since the start. It stops at once on
     * NP_ENORESUME or on a certificate, license or policy error.
     */
    public long retry() {
        long ret;
        long startTime = System.nanoTime() / (1000L * 1000 * 1000);
        int sleeptime = resumeRetryInitDelay;
        long gRet;

        do {
            // always disconnect first
            ret = disconnect();

            // then resume
            if (NP_SUCCEEDED(ret))
                ret = resume();

            // can't resume cert errors
            if (ret == NP_ENORESUME || NP_CERT_ERROR(ret) || NP_LICENSE_ERROR(ret) || NP_POLICY_ERROR(ret))
                break;

            if (NP_FAILED(ret)) {
                // The pause is taken in 10-second steps: a sleeptime of 10, 13 or 16 gives one
                // step, and 20 gives two. The cap of 240 gives 24 steps. An outside event within
                // the last 10 seconds cuts the pause short and resets the delay to its initial
                // value.
                int nseconds = sleeptime / 10;
                logger.d("retryDelay=" + sleeptime);
                for (int i = 0; i < nseconds; i++) {
                    Sleep(1000 * 10);
                    if (lastExternalEvent >= (System.nanoTime() / (1000 * 1000 * 1000)) - 10) {    // shorten delay
                        sleeptime = resumeRetryInitDelay;
                        break;
                    }
                }
                // The compound assignment truncates back to int: 10 * 1.3 becomes 13, and 13 * 1.3
                // becomes 16.
                sleeptime *= 1.3;
                if (sleeptime > resumeRetryMaxDelay)
                    sleeptime = resumeRetryMaxDelay;
            }
            gRet = System.nanoTime() / (1000L * 1000 * 1000);
        } while (!NP_SUCCEEDED(ret) && !bStopApplication && gRet <= startTime + resumeRetryMaxDuration);

        return ret;
    }

    /**
     * On a send failure the whole retry cycle runs and its result is returned. The failed packet
     * is sent again only if it was recorded and resume resends it.
     */
    public long send(ByteBuffer byteBuffer, boolean record) {
        long ret;
        ret = sendInternal(byteBuffer, record);
        if (NP_FAILED(ret)) {
            ret = retry();
        }
        logger.d("send packet return " + ret);
        return ret;
    }

    /**
     * Reads one packet. On failure with bRetry set, it runs retry and reads again, repeating only
     * while resume reports packets still owed by the server. Returns null if no packet arrives; a
     * non-null result increments packetReceived.
     */
    public Packet receive(boolean bRetry) {
        Packet packet = null;

        try {
            packet = receiveInternal();

            if (packet != null && packet.getHeader().hasAskCounter()) {
                bRecvCounter.compareAndSet(false, true);
            }
        } catch (Exception ex) {
            logger.w("", ex);
        }

        if (packet == null && bRetry) {
            do {
                long result = retry();
                if (NP_FAILED(result))
                    break;
                // if no incoming data from the server we cannot get data even after reconnect
                if (!incomingData)
                    break;
                try {
                    packet = receiveInternal();

                    if (packet != null && packet.getHeader().hasAskCounter()) {
                        bRecvCounter.compareAndSet(false, true);
                    }
                    if (packet != null)
                        break;
                } catch (Exception ex) {
                    logger.w("", ex);
                }
            } while (true);
        }

        if (packet != null)
            packetReceived++;

        return packet;
    }

    /**
     * Reads one packet from the active channel through the shared selector, each wait bounded by
     * readPacketTimeout seconds. Header bytes go into the packet one at a time until its read
     * state reaches the data. The body is then read in chunks of up to 4096 bytes, capped at the
     * bytes still owed, so nothing from the next packet is consumed. Silence throws
     * TimeoutException and end of stream throws IOException.
     */
    private Packet receiveInternal() throws IOException, TimeoutException, NPIOException {
        if (threadId != Thread.currentThread().getId()) {
            try {
                throw new Exception("This must be called from the communications thread only.");
            } catch (Exception ex) {
                logger.e("", ex);
            }
        }

        NPNotification.updateTransfer();
        ByteBuffer readByteBuffer = readByte.getByteBuffer();
        ByteBuffer readerByteBuffer = this.readBuf.getByteBuffer();
        DynamicDataHandler dynamicDataHandler = new DynamicDataHandler();
        dynamicDataHandler.setShtpProtocolVersion(KernelService.getServerShtpProtocolVersion());
        Packet packet = new Packet(dynamicDataHandler);

        // Packet.startRead receives the previous read state, and its result is stored back in prs.
        PacketReadState packetReadState = prs = Packet.startRead(this, prs);

        // The channel is registered with the shared selector on every call. With TLS it is the
        // read pipe's source, fed by the read thread.
        ReadableByteChannel readableBytetChannel = null;
        if (null == sslSocket) {
            readableBytetChannel = socketChannel;
        } else {
            readableBytetChannel = sslReadPipe.source();
        }

        ((SelectableChannel) readableBytetChannel).register(selector, SelectionKey.OP_READ);

        int read = 0;
        int dataPending;
        ByteBuffer byteBuffer;

        do {
            byteBuffer = readByteBuffer;
            byteBuffer.clear();

            if (select(selector, readPacketTimeout * 1000) == 0)
                throw new TimeoutException("receive");

            selector.selectedKeys().clear();

            read = readableBytetChannel.read(byteBuffer);
            if (read <= 0)
                throw new IOException("receive");

            byteBuffer.flip();
            packet.moreData(packetReadState, readByte);
        } while (!packetReadState.isJustBeforeData() && !packetReadState.isComplete());

        dataPending = packet.getSize();
        byteBuffer = readerByteBuffer;

        do {
            if (dataPending <= 0)
                break;
            byteBuffer.clear();
            // Example: a 10000-byte body allows reads of at most 4096, then 4096, then 1808 bytes,
            // though any read may return fewer.
            byteBuffer.limit((dataPending < byteBuffer.capacity()) ? dataPending : byteBuffer
                    .capacity());

            if (select(selector, readPacketTimeout * 1000) == 0)
                throw new TimeoutException("receive");

            selector.selectedKeys().clear();

            read = readableBytetChannel.read(byteBuffer);
            if (read <= 0)
                throw new IOException("receive");
            dataPending -= read;

            byteBuffer.flip();
            packet.moreData(packetReadState, readBuf);
            if (packetReadState.isComplete())
                break;
        } while (true);

        return packet;
    }

    /**
     * Closes whichever transport is open; the SSL socket field is cleared before closing, so other
     * code stops using it. Returns NP_EINVAL if closing throws.
     */
    private long closesocket() {
        long lState = 0;
        try {
            if (socketChannel != null)
                socketChannel.close();
            if (sslSocket != null) {
                SSLSocket sslSocketTemp = sslSocket;
                sslSocket = null;
                if (!sslSocketTemp.isClosed())
                    sslSocketTemp.close();
            }
        } catch (Exception ex) {
            lState = NP_EINVAL;
            logger.e("got exception: ", ex);
        }

        return lState;
    }

    /**
     * Tears down the connection and always returns 0, so retry always goes on to resume. It can be
     * called repeatedly because each step checks for null. Closing the SSL socket makes the pipe
     * threads' blocked reads and writes fail, which ends those threads.
     */
    public long disconnect() {
        logger.i("Secure hub has disconnected");
        KernelService.connectionState = ConnectionState.STATE_DISCONNECTED;
        NPNotification.update();
        prs = null;

        // Interrupting the thread does not by itself end a blocking socket stream read; closing
        // the socket below does.
        if (sslReadPipeThread != null) { // disconnect can be called multiple times
            sslReadPipeThread.interrupt();

            sslReadPipeThread = null;
        }
        long start = System.currentTimeMillis();

        closesocket();
        socketChannel = null;
        logger.d6("time used for closing socket: " + (System.currentTimeMillis() - start));

        try {
            // sometimes not set
            if (sslReadPipe != null && sslReadPipe.source() != null)
                sslReadPipe.source().close();
            if (sslWritePipe != null && sslWritePipe.sink() != null)
                sslWritePipe.sink().close();
        } catch (Exception ex) {
            logger.w("", ex);
        }
        // With both pipes cleared, the next TLS connect creates new ones.
        sslReadPipe = sslWritePipe = null;
        return 0;
    }

    /**
     * Builds the tunnel POST. If workspace is enabled and there is an SSO primary token and an
     * auth manager, it adds the secondary-token and domain headers. Otherwise, unless isAthena is
     * set, a non-null tunnelTokenSecret becomes a bearer header. A non-null JSESSIONID is appended
     * to the path: path /a/b with abc gives "/a/b;jsessionid=abc?params". Locale.ENGLISH keeps the
     * port in ASCII digits.
     */
    public byte[] newHTTPStartReq(ServletDef servletdef, String s,
                                  String JSESSIONID, String tunnelTokenSecret, boolean isAthena, SSOData ssoData, AuthManagerSingleton authManagerSingleton) {
        String oAuthHeader = null;
        String ssoAuthHeader = null;
        String ssoAuthDomainHeader = null;

        boolean isWorkspaceEnabled = WorkUtils.isWorkspaceEnabled(context);
        if (isWorkspaceEnabled && ssoData != null &&
                ssoData.getAthenaPrimaryToken(context) != null &&
                authManagerSingleton != null) {
            logger.i("Fetching SSO Data");
            // The base URL is built from the server's scheme, host and port and is passed as the
            // key when asking for the secondary token.
            String baseURL = "http" + (servletdef.useSSL ? "s" : "") + "://" + servletdef.hostname + ":" + servletdef.port;
            // If the secondary token cannot be fetched, the authorization header is left out but
            // the domain header is still added.
            try {
                String secondaryToken = authManagerSingleton.getAuthMan().getSecondaryToken(AuthManagerSingleton.getActiveStoreId(), baseURL);
                ssoAuthHeader = String.format(Locale.ENGLISH, SHTP_SSOAUTH_HEADER, secondaryToken);
                logger.i((ssoAuthHeader == null) ? "SSOAuthHeader not found" : "SSOAuthHeader found");
            } catch (AuthManException e) {
                logger.e("Failed to get secondary token", e);
            }
            ssoAuthDomainHeader = String.format(Locale.ENGLISH, SHTP_SSOAUTH_DOMAIN_HEADER, WorkUtils.getAthenaAuthDomain(context));
            logger.i((ssoAuthDomainHeader == null) ? "SSOAuthDomainHeader not found" : "SSOAuthDomainHeader found");
        } else if (!isAthena) {
            if (tunnelTokenSecret != null) {
                oAuthHeader = String.format(Locale.ENGLISH, SHTP_OAUTH_HEADER, tunnelTokenSecret);
                logger.d("Not athena case");
            }
        }
        logger.d("isAthena = " + isAthena);

        return String.format(Locale.ENGLISH, SHTP_START,
                servletdef.path	+
                        (JSESSIONID == null ? "" :
                                ";jsessionid="+JSESSIONID),
                s,
                servletdef.hostname, servletdef.port,
                (oAuthHeader == null ? "" : oAuthHeader),
                (ssoAuthHeader == null ? "" : ssoAuthHeader),
                (ssoAuthDomainHeader == null ? "" : ssoAuthDomainHeader)
        ).getBytes();
    }

    /**
     * Builds the CONNECT request for the server's host and port; a null user agent is replaced by
     * a fixed default string.
     */
    private byte[] newHTTPProxyReq(ServletDef servletdef, String s) {
        if (s == null) {
            s = "Mozilla/4.0 (compatible; MSIE 4.01; Windows CE; PPC; 240x320)";
        }
        return String.format(Locale.ENGLISH, SHTP_PROXY,
                servletdef.hostname, servletdef.port,
                s,
                servletdef.hostname).getBytes();
    }

    /**
     * Sleeps ms milliseconds in total, even across interrupts: after each interrupt it sleeps only
     * the time left until the original deadline. The interrupt status is not kept.
     */
    public static void Sleep(long ms) {
        long end = System.nanoTime() + ms * (1000 * 1000);

        boolean bTryAgain;

        do {
            try {
                Thread.sleep(ms);
                bTryAgain = false;
            } catch (InterruptedException interruptedexception) {
                bTryAgain = true;
                ms = (end - System.nanoTime()) / (1000 * 1000);
            }
        } while (bTryAgain && ms > 0);
    }

    public void onPacketSent(Packet packet, int wireBytes, int dataBytes, int protocolBytes, boolean counted) {
    }

    /**
     * Adds the wire bytes reported by the packet layer; header bytes are counted separately in
     * receiveHTTPHeaders.
     */
    public void onPacketReceived(Packet packet, int wireBytes, int dataBytes, int protocolBytes) {
        bytesReceived += wireBytes;
    }

    /**
     * Picks the server for the next connection. With no alternates it returns the default.
     * Otherwise it turns the device's first non-loopback IPv4 address into a number and returns
     * the first alternate whose ipBegin..ipEnd range holds it and that is not lastFailedServer. If
     * only failed alternates match, the last of them is used instead of the default. Entries
     * lacking a host, path or port are ignored, and an error listing interfaces returns the
     * default.
     */
    private ServletDef getServer() {
        if (alternateServers == null)
            return defaultServer;
        long peerAddress = 0;
        try {
            // The loop conditions stop at the first address found; peerAddress stays 0 if the
            // device has none.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements() && !(0 != peerAddress); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIps = intf.getInetAddresses(); enumIps
                        .hasMoreElements() && !(0 != peerAddress); ) {
                    InetAddress inetAddress = enumIps.nextElement();
                    if (inetAddress instanceof Inet4Address) {
                        if (!inetAddress.isLoopbackAddress()) {
                            logger.d("local address (" + intf.getDisplayName() + ")="
                                    + inetAddress.getHostAddress());
                            peerAddress = Util.getIP(inetAddress);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.d("", e);
            return defaultServer;
        }

        ServletDef result = defaultServer;
        for (Iterator it = alternateServers.iterator(); it.hasNext(); ) {
            ServletDef servletdef = (ServletDef) it.next();
            if (servletdef.hostname == null || servletdef.path == null || servletdef.port == 0)
                continue;
            if (servletdef.ipBegin <= peerAddress && servletdef.ipEnd >= peerAddress) {
                if (!servletdef.equals(lastFailedServer)) {
                    result = servletdef;
                    break;
                } else {
                    // For case where a second server is in same IP range but also has failed.
                    // Don't return to the default.
                    result = servletdef;
                }
            }
        }
        return result;
    }

    /**
     * Returns the chosen server, or the default before any connect has chosen one.
     */
    public ServletDef getCurrentServer() {
        synchronized (this) {
            if (currentServer == null) {
                return defaultServer;
            } else {
                return currentServer;
            }
        }
    }


    /**
     * Waits up to timeout milliseconds for a ready key. When select returns 0 early, for example
     * after a wakeup, it calls select again with the time left. Returns the key count, or 0 once
     * the time is used up.
     */
    private static int select(Selector selector, long timeout) throws IOException {
        long endTime = System.nanoTime() + timeout * (1000 * 1000);
        do {
            int currentSelectorResult = selector.select(timeout);
            if (currentSelectorResult > 0) {
                return currentSelectorResult;
            }
            timeout = (endTime - System.nanoTime()) / (1000 * 1000);
        } while (timeout > 0);
        return 0;
    }


    //Implementation of packet queue. Packet are added by e.g. push notifications.
    //The service thread will wake up on incoming data.

    public void postPacket(ByteBuffer byteBuffer) {
        // Any thread may queue a packet here. The service thread is then woken to send it; if the
        // service is not running, the packet stays queued.
        synchronized (pendingPackets) {
            pendingPackets.add(byteBuffer);
        }
        KernelService ks = KernelService.getInstance();
        if (ks != null) {
            ks.wakeupForPostPacket();
        } else
            logger.e("kernelService is null !! Can't post packet");
    }

    /**
     * Removes and returns the oldest queued packet, or null when the queue is empty.
     */
    public ByteBuffer getPendingPacket() {
        synchronized (pendingPackets) {
            if (pendingPackets.isEmpty())
                return null;
            else
                return pendingPackets.remove(0);
        }
    }

    public boolean havePendingPackets() {
        synchronized (pendingPackets) {
            return !pendingPackets.isEmpty();
        }
    }

    /**
     * Polls the queue every 500 ms, up to 10 times (about 5 seconds). Once the queue is empty it
     * waits 2 more seconds and returns true; otherwise it returns false.
     */
    public boolean waitForPendingPacketsToBeSent() {
        for (int i = 0; i < 10; i++) {
            boolean ok = false;
            synchronized (pendingPackets) {
                if (pendingPackets.isEmpty())
                    ok = true;
            }
            if (ok) {
                SHTP.Sleep(1000 * 2); //Sleep a few more seconds for good measure
                return true;
            }
            SHTP.Sleep(500);
        }
        return false;
    }

    /**
     * Extracts the cookie value between JSESSIONID= and the next semicolon: "Set-Cookie:
     * JSESSIONID=abc; Path=/" gives "abc". Adding 11 skips the length of "JSESSIONID=". A value
     * with no semicolon after it yields null.
     */
    public static String getSessionId(String JSessionId) {
        int nValueBegin = JSessionId.indexOf("JSESSIONID=");
        if (nValueBegin < 0)
            return null;
        nValueBegin += 11;
        int nValueEnd = JSessionId.indexOf(';', nValueBegin);
        if (nValueEnd < 0)
            return null;
        return JSessionId.substring(nValueBegin, nValueEnd);
    }

    /**
     * Returns the text between the first and the last slash: "/a/b/svc" gives "a/b", and a path
     * with a single slash gives null.
     */
    private String getTenant(String path) {
        int nTenantBegin = path.indexOf('/');
        int nTenantEnd = path.lastIndexOf('/');
        if (nTenantBegin < 0 || nTenantEnd < 0 || nTenantBegin == nTenantEnd)
            return null;
        return path.substring(nTenantBegin + 1, nTenantEnd);
    }

    public ConnectionParameters getConnectionParameters() {
        return parameters;
    }

    private static boolean isWifiConnected = false;

    public static boolean isWifiConnected() {
        return isWifiConnected;
    }

    /**
     * Same test as NP_CERT_ERROR with the policy mask. 0xa2000001 matches; 0xa4000004 does not,
     * since 0xa4000004 & 0xa2000000 is 0xa0000000.
     */
    static boolean NP_POLICY_ERROR(long code) {
        return ((code & NP_SSPECIFIC) != 0) && ((code & NP_POLICYSPECIFIC) == NP_POLICYSPECIFIC);
    }

    /**
     * License test: 0xa8000002 & 0xa8000000 gives back the mask, so NP_ELICENSE_EXPIRED counts as
     * a license error.
     */
    static boolean NP_LICENSE_ERROR(long code) {
        return ((code & NP_SSPECIFIC) != 0) && ((code & NP_LICSPECIFIC) == NP_LICSPECIFIC);
    }

    public long getThreadId() {
        return threadId;
    }

    /**
     * Success means neither of the two top bits is set: 0 and 0x20000001 succeed, while 0x80070057
     * does not.
     */
    static boolean NP_SUCCEEDED(long code) {
        return ((code & 0xc0000000L) == 0);
    }

    /**
     * Exact complement of NP_SUCCEEDED, so every code is either a success or a failure.
     */
    public static boolean NP_FAILED(long code) {
        return ((code & 0xc0000000L) != 0);
    }

    /**
     * Sets the failure bit: 0x20000001 becomes 0xa0000001.
     */
    static long NP_WRAP_ERROR(long code) {
        return 0x80000000L | code;
    }

    /**
     * Captured while the object is built; sendInternal and receiveInternal compare it with the
     * calling thread.
     */
    private long threadId = Thread.currentThread().getId();

    /**
     * Queries a content provider for the android_id key and converts the second column from
     * decimal to hex; for example, 255 becomes "ff". Returns an empty string when there is no row,
     * fewer than two columns, or a value that is not a decimal number.
     */
    private String getDeviceId(Context context) {
        String sDeviceId = "";
        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ID_KEY = "android_id";
        String params[] = {ID_KEY};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(URI,
                null,
                null,
                params,
                null);

        if (cursor != null && cursor.moveToFirst()) {

            if (cursor.getColumnCount() >= 2) {

                try {
                    Long lDeviceID = Long.parseLong(cursor.getString(1));
                    String sDeviceID = Long.toHexString(lDeviceID);
                    sDeviceId = sDeviceID;
                } catch (NumberFormatException e) {
                    sDeviceId = "";
                }
            }
            cursor.close();
        }

        return sDeviceId;
    }

}
