/*
 * Stand-in for the device-management server's enrollment calls, which no registry serves: an
 * HTTP (or HTTPS, with the TLS context given) server on 127.0.0.1 (a free port, or the one given) that answers under /<tenant>:
 *   GET  /cxf/public/getserverinfo     the server's information (XML: enrollment config, mode, version, the
 *                                      server's id and the shared feature flags it holds, each flag an element
 *                                      named for it under serverCapabilities: ENABLED, DISABLED or UNKNOWN)
 *   POST /cxf/checklogin               form login/password: {"result":{"checkLogin":{...}}}, answer true
 *                                      only for the user and password given to the constructor; with ?code= (the
 *                                      identity provider's authorization code, in place of a password) true only
 *                                      for a code this server's sign-in issued (authorizationCode()), taken once
 *   POST /cxf/endusertermspolicy       the terms' record (JSON); GET /documents/enduserterms.pdf the terms
 *   POST /cxf/termsanswer              the user's answer (form field a), kept in termsAnswers
 *   GET  /cdg/getcredential?type=UserAuthForAG&overwrite=&CertId=   the user's certificate for the gateway:
 *                                      {"p12","psw","CertId"}, a key and a certificate for the user signed by the
 *                                      server's CA in a PKCS#12 store; the same one again unless overwrite=true
 *   POST /nps?v=3&s=...&c=...         the command channel: answered 200, then both sides exchange the packets of
 *                                      the app's own codec (com.melveren.npcommon) on the same socket. The server
 *                                      answers a ping with a ping and a resume request (SESSION code 0) with its
 *                                      counters (what it sent counted as the client counts what it received),
 *                                      signs the CSR of a SESSION code 7 with its own CA and sends the
 *                                      certificate back (SESSION code 5); every other packet is kept in
 *                                      `received` for the caller, which sends commands with send(). A CSR
 *                                      sent with the connect (query c) is signed and answered the same way.
 *                                      It reads the client's packets as a server: the codec picks its side by
 *                                      a process-wide switch (ServiceDataHandler.isClient) that the agent in the
 *                                      same process sets to the client's, so inventory and location answers,
 *                                      whose records differ by side, are read here from the codec's Serializer.
 *                                      A packet it cannot read is reported (readFailures, stderr) and skipped.
 *                                      A connect with an invitation's token (query k) is taken only for a token
 *                                      this server issued (invite()) to that user (query u); else 401.
 * and, outside the tenant (the agent builds these from the server's host and port alone), the device's
 * status report and attestation:
 *   GET or POST /<any>/Device/SetStatus?id=&mode=&action=&status=   a device's status report (outside the tenant's
 *                                      path, as the agent sends it): the device's status and action kept in
 *                                      deviceStatus by its id, answered 200; 400 without an id or status
 *   GET  .../safetynet/nonce           {"nonce","apiKey","attestationSchedule"}: a fresh nonce, kept until used
 *   POST .../safetynet/attest?status=0 the attestation statement (a JWS): taken once for a nonce this server issued
 *                                      (else 400); its verdict would count only if signed, and the server holds
 *                                      no key to check a signature, so it answers both checks false
 *   POST .../safetynet/attest?status=-1 the agent's report that it could not attest (body: the error), kept
 * Anything else is 404. A device the server has revoked (its id, the connect's query s, in revokedDevices) is
 * refused its command-channel connect with 400 "SHTP0005 ...": a status text that the HTTP server can't send, so
 * that answer comes from a plain-HTTP front on a port of its own (frontPort()), which drops a TLS handshake at
 * once and passes every other connection on to this server unchanged. The agent reaches it when the user types 127.0.0.1:<port>/<tenant> with SSL off,
 * or, made with a TLS side (e.g. StoreServerStandIn.loopbackTls), over HTTPS as the server check after
 * discovery and the enrollment screen's first probe take it.
 */
package standin.mdm;

import com.sun.net.httpserver.HttpExchange;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.Header;
import com.melveren.npcommon.IPacketDataHandler;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.RawDataHandler;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.GpsCommand;
import com.melveren.npcommon.services.GpsServiceHandler;
import com.melveren.npcommon.services.InventoryCommand;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.melveren.npcommon.services.PingServiceHandler;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.melveren.npcommon.services.SessionServiceHandler;
import com.melveren.npcommon.services.SimpleRequestCommand;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import standin.auth.Certificates;
import standin.auth.LoopbackHttpStandIn;

public class ManagementServerStandIn extends LoopbackHttpStandIn {

    public static final String TERMS_PDF = "%PDF-1.1\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";

    /** The channel's answer declares a body as long as the client's request does: the open-ended packet stream. */
    private static final long CHANNEL_LENGTH = 1000000000L;

    private final String tenant;
    private final String user;
    private final String password;

    /** The enroll mode the server answers in getserverinfo (LIC_MODE_MDM, LIC_MODE_MAM, LIC_MODE_ENT). */
    public volatile String serverMode = "LIC_MODE_MDM";
    /** The shared feature flags the server holds, by name (ENABLED, DISABLED), and its id, both in getserverinfo. */
    public final Map<String, String> sharedFlags = new java.util.concurrent.ConcurrentHashMap<>();
    public final String serverId = newId();
    public final List<String> termsAnswers = Collections.synchronizedList(new ArrayList<>());
    /** Each device's last reported status, by device id: "<status> <action> <mode>". */
    public final Map<String, String> deviceStatus = new java.util.concurrent.ConcurrentHashMap<>();
    /** The query of each command-channel request (v, s, c, r, ...), in order. */
    public final BlockingQueue<Map<String, String>> channelRequests = new LinkedBlockingQueue<>();
    /** The client's packets that the server does not answer itself (replies to commands, CSRs are answered). */
    public final BlockingQueue<DynamicDataHandler> received = new LinkedBlockingQueue<>();
    /** The command channel's read failures (a packet the server could not read, a broken stream), in order. */
    public final BlockingQueue<String> readFailures = new LinkedBlockingQueue<>();
    /** The client's pings and the certificates the server issued (PEM). */
    public final BlockingQueue<String> pings = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> issued = new LinkedBlockingQueue<>();

    /** The attestation schedule (hours) given with each nonce. */
    public volatile int attestationSchedule = 24;
    /** The nonces of the attestation statements taken, and the failures the agent reported. */
    public final BlockingQueue<String> attestedNonces = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> attestFailures = new LinkedBlockingQueue<>();
    private final Set<String> nonces = Collections.synchronizedSet(new HashSet<>());
    private final String attestApiKey = newId();

    /** The invitations' tokens and the sign-in's authorization codes this server issued: the user of each. */
    private final Map<String, String> invitations = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> authorizationCodes = new java.util.concurrent.ConcurrentHashMap<>();
    /** The ids of the devices the server has revoked (the connect's query s). */
    public final Set<String> revokedDevices = Collections.synchronizedSet(new HashSet<>());
    private ServerSocket front;

    private volatile HttpExchange channel;
    private volatile Thread channelThread;
    // the session's counters: packets sent to the client as it counts them, counted packets from it
    private int sentCount;
    private int receivedCount;
    private KeyPair caKey;
    private X509Certificate caCert;
    /** The ids of the gateway user certificates issued, in order; the last is the valid one. */
    public final List<String> userCertIds = Collections.synchronizedList(new ArrayList<>());
    private String userCredential;

    public ManagementServerStandIn(int port, String tenant, String user, String password) throws IOException {
        this(port, null, tenant, user, password);
    }

    /** The same over HTTPS when tls is given. */
    public ManagementServerStandIn(int port, SSLContext tls, String tenant, String user, String password)
            throws IOException {
        super(port, tls);
        this.tenant = tenant.startsWith("/") ? tenant : "/" + tenant;
        this.user = user;
        this.password = password;
    }

    /**
     * The port of the front (started on first use): it reads each request's head, answers the command-channel
     * connect of a revoked device itself and passes every other connection on to this server.
     */
    public synchronized int frontPort() throws IOException {
        if (front == null) {
            front = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = front.accept();
                        new Thread(() -> front(client)).start();
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }
        return front.getLocalPort();
    }

    private void front(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                // a TLS handshake on this plain-HTTP port is dropped at once, as an HTTP server drops what it can't read
                if (b < 0 || (b == 0x16 && head.size() == 0)) {
                    return;
                }
                head.write(b);
            }
            // the request line: METHOD target HTTP/1.1
            String target = head.toString("ISO-8859-1").split(" ", 3)[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            if ((path.equals(tenant + "/nps") || path.startsWith(tenant + "/nps;")) && q > 0
                    && revokedDevices.contains(parseForm(target.substring(q + 1)).get("s"))) {
                requests.add("POST " + path + " (revoked)");
                c.getOutputStream().write(("HTTP/1.1 400 SHTP0005 Device revoked\r\nContent-Length: 0\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                c.getOutputStream().flush();
                return;
            }
            try (Socket server = new Socket(InetAddress.getByName("127.0.0.1"), getPort())) {
                server.getOutputStream().write(head.toByteArray());
                Thread up = new Thread(() -> pipe(in, server));
                up.start();
                pipe(server.getInputStream(), c);
            }
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    /** Copies in to the socket to until in ends, then ends the socket's output. */
    private static void pipe(InputStream in, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    @Override
    public void close() {
        super.close();
        synchronized (this) {
            if (front != null) {
                try {
                    front.close();
                } catch (IOException e) {
                    // closed already
                }
            }
        }
    }

    @Override
    protected void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path.equals(tenant + "/nps") || path.startsWith(tenant + "/nps;")) {
            // the command channel's body is the open-ended packet stream that follows
            String query = ex.getRequestURI().getRawQuery();
            channel(ex, parseForm(query == null ? "" : query));
        } else {
            super.serve(ex);
        }
    }

    @Override
    protected void handle(HttpExchange ex, String body) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String queryText = ex.getRequestURI().getRawQuery();
        Map<String, String> form = parseForm(body + "&" + (queryText == null ? "" : queryText));

        if (path.endsWith("/safetynet/nonce") && method.equals("GET")) {
            String nonce = newId();
            nonces.add(nonce);
            send(ex, 200, "application/json", "{\"nonce\":\"" + nonce + "\",\"apiKey\":\"" + attestApiKey
                    + "\",\"attestationSchedule\":" + attestationSchedule + "}");
            return;
        }
        if (path.endsWith("/safetynet/attest") && method.equals("POST")) {
            attest(ex, parseForm(queryText == null ? "" : queryText).get("status"), body);
            return;
        }
        if (path.endsWith("/Device/SetStatus")) {
            String id = form.get("id");
            String status = form.get("status");
            if (id == null || id.isEmpty() || status == null || status.isEmpty()) {
                send(ex, 400, "text/plain", "");
                return;
            }
            deviceStatus.put(id, status + " " + form.get("action") + " " + form.get("mode"));
            send(ex, 200, "text/plain", "");
            return;
        }
        if (!path.startsWith(tenant + "/")) {
            send(ex, 404, "text/plain", "");
            return;
        }
        String call = path.substring(tenant.length());
        if (call.equals("/cxf/public/getserverinfo")) {
            send(ex, 200, "application/xml", serverInfo());
        } else if (call.equals("/cxf/checklogin") && method.equals("POST")) {
            String code = parseForm(queryText == null ? "" : queryText).get("code");
            boolean ok = (code != null) ? user.equals(authorizationCodes.remove(code))
                    : user.equals(form.get("login")) && password.equals(form.get("password"));
            String json = "{\"result\":{\"checkLogin\":{\"answer\":" + ok + ",\"isShared\":false,\"aw\":false,"
                    + "\"username\":\"" + user + "\",\"enrollmentMode\":\"legacyDA\",\"deviceLimitExceeded\":false,"
                    + "\"aeReqNotMet\":false}}}";
            send(ex, 200, "application/json", json);
        } else if (call.equals("/cxf/endusertermspolicy")) {
            String json = "{\"TermsAndConditions\":{\"version\":\"1\",\"name\":\"enduserterms.pdf\","
                    + "\"group\":\"all\",\"pdfURL\":\"/documents/enduserterms.pdf\"}}";
            send(ex, 200, "application/json", json);
        } else if (call.startsWith("/documents/enduserterms.pdf")) {
            send(ex, 200, "application/pdf", TERMS_PDF.getBytes("ISO-8859-1"));
        } else if (call.equals("/cdg/getcredential") && "UserAuthForAG".equals(form.get("type"))) {
            send(ex, 200, "application/json", userCredential("true".equals(form.get("overwrite"))));
        } else if (call.equals("/cxf/termsanswer") && method.equals("POST")) {
            termsAnswers.add(form.get("a"));
            send(ex, 200, "application/json", "{\"status\":\"OK\",\"result\":{\"booleanAnswer\":{\"answer\":true}}}");
        } else {
            send(ex, 404, "text/plain", "");
        }
    }

    private void attest(HttpExchange ex, String status, String body) throws IOException {
        if ("-1".equals(status)) {
            attestFailures.add(body);
            send(ex, 200, "application/json", "{}");
            return;
        }
        String nonce = null;
        String[] jws = body.split("\\.", -1);
        try {
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(jws[1]), StandardCharsets.UTF_8));
            nonce = new String(Base64.getDecoder().decode(payload.getString("nonce")), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // not a statement: refused below
        }
        if (jws.length != 3 || nonce == null || !nonces.remove(nonce)) {
            send(ex, 400, "application/json", "{\"error\":\"not a statement for a nonce of this server\"}");
            return;
        }
        attestedNonces.add(nonce);
        send(ex, 200, "application/json", "{\"basicIntegrity\":false,\"ctsProfileMatch\":false}");
    }

    /** Sends one command packet (a service handler of the codec, e.g. new ConfigCommandHandler(cmd)) to the client. */
    public synchronized void send(IPacketDataHandler command) throws IOException {
        HttpExchange c = channel;
        if (c == null) {
            throw new IOException("no command channel");
        }
        sentCount += counted(command, write(c, command));
    }

    private static byte[] write(HttpExchange c, IPacketDataHandler packet) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new Packet(packet).writeUncounted(os, null);
        c.getResponseBody().write(os.toByteArray());
        c.getResponseBody().flush();
        return os.toByteArray();
    }

    /** The security commands whose packets the client takes back from its count (ManagerSecurity). */
    private static final List<Integer> UNCOUNTED_SECURITY = Arrays.asList(0, 2, 10, 12, 14, 18, 20);

    /**
     * How the client counts a packet it received: SHTP counts each, then ProcessPacketService and the managers take
     * one back for a ping, a GPS request, a session code 3 or 4, and each simple request 5 or 9 and each security
     * command of UNCOUNTED_SECURITY the packet carries. Such packets, written by this server, read back alike on
     * both sides of the codec.
     */
    private static int counted(IPacketDataHandler command, byte[] packet) throws IOException {
        ServicesEnumeration service = command.getServiceId();
        if (service == ServicesEnumeration.PING || service == ServicesEnumeration.GPS) {
            return 0;
        }
        if (service == ServicesEnumeration.SESSION_MANAGEMENT) {
            int code = ((SessionServiceHandler) command).getCommandCode();
            return code == 3 || code == 4 ? 0 : 1;
        }
        if (service != ServicesEnumeration.SIMPLE_REQUEST && service != ServicesEnumeration.SECURITY) {
            return 1;
        }
        DynamicDataHandler sent = new DynamicDataHandler();
        try {
            new Packet(sent).read(new ByteArrayInputStream(packet));
        } catch (NPException e) {
            throw new IOException(e);
        }
        int n = 1;
        if (service == ServicesEnumeration.SECURITY) {
            for (SecurityCommand c : ((SecurityServiceHandler) sent.getDataHandler()).getCmdList()) {
                n -= UNCOUNTED_SECURITY.contains(c.getCommandCode()) ? 1 : 0;
            }
        } else {
            for (SimpleRequestCommand c : ((SimpleRequestServiceHandler) sent.getDataHandler()).getCmdList()) {
                n -= c.getFunctionCode() == 5 || c.getFunctionCode() == 9 ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Drops the command channel as a lost network would; the client resumes. The channel's thread is
     * interrupted in its blocking read, which closes the connection's socket channel.
     */
    public void dropChannel() {
        Thread t = channelThread;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Invites the user to enroll: the invitation link the administrator sends, "<base>/<tenant>/enroll?s=host:port
     * &p=/<tenant>&u=<user>&t=<token>", with a token of its own for the user.
     */
    public String invite(String invited) {
        String token = newId();
        invitations.put(token, invited);
        return baseUrl() + tenant + "/enroll?s=127.0.0.1:" + getPort() + "&p=" + tenant + "&u=" + invited + "&t=" + token;
    }

    /** The code the identity provider's sign-in gives the user to hand to this server, valid once. */
    public String authorizationCode(String signedIn) {
        String code = newId();
        authorizationCodes.put(code, signedIn);
        return code;
    }

    private void channel(HttpExchange ex, Map<String, String> query) throws IOException {
        String token = query.get("k");
        if (token != null && !token.isEmpty() && !invitations.getOrDefault(token, "").equals(query.get("u"))) {
            ex.sendResponseHeaders(401, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-melveren");
        InputStream in = ex.getRequestBody();
        // the answer and the channel under one lock: a command sent once the client has the answer finds the channel
        synchronized (this) {
            ex.sendResponseHeaders(200, CHANNEL_LENGTH);
            if (!"R".equals(query.get("r"))) {
                sentCount = 0;
                receivedCount = 0;
            }
            channel = ex;
            channelThread = Thread.currentThread();
        }
        channelRequests.add(query);
        if (query.get("c") != null && !query.get("c").isEmpty()) {
            // a device without its certificate sends its request with the connect
            issue(query.get("c"));
        }
        PushbackInputStream packets = new PushbackInputStream(in);
        while (true) {
            Packet packet = new Packet(new RawDataHandler(null));
            int first;
            try {
                first = packets.read();
            } catch (IOException e) {
                first = -1; // closed before the body its request declared: between packets, as the client ends
            }
            if (first < 0) {
                return; // the client ended the channel, or it was dropped
            }
            try {
                packets.unread(first);
                packet.read(packets);
            } catch (Exception e) {
                if (!Thread.currentThread().isInterrupted()) { // else dropped by dropChannel
                    readFailure("the client's packet broke off", e);
                }
                return;
            }
            DynamicDataHandler ddh;
            try {
                ddh = read(packet.getHeader(), packet.getDataHandler().toByteArray());
            } catch (Exception e) {
                readFailure("cannot read the client's packet " + packet.getHeader(), e);
                continue;
            }
            ServicesEnumeration service = ddh.getServiceId();
            if (service == ServicesEnumeration.PING) {
                pings.add("ping");
                send(new PingServiceHandler());
            } else if (service == ServicesEnumeration.SESSION_MANAGEMENT) {
                SessionServiceHandler session = (SessionServiceHandler) ddh.getDataHandler();
                if (session.getCommandCode() == SessionServiceHandler.ResumeRequestType) {
                    SessionServiceHandler status = new SessionServiceHandler();
                    synchronized (this) {
                        status.setNbPacketSent(sentCount);
                        status.setNbPacketReceived(receivedCount);
                        write(ex, status);
                    }
                } else if (session.getCommandCode() == SessionServiceHandler.CSR) {
                    synchronized (this) {
                        receivedCount++;
                    }
                    issue(session.getCSR());
                } else {
                    received.add(ddh);
                }
            } else {
                synchronized (this) {
                    receivedCount++;
                }
                received.add(ddh);
            }
        }
    }

    private void readFailure(String what, Exception e) {
        readFailures.add(what + ": " + e);
        System.err.println("ManagementServerStandIn: " + what);
        e.printStackTrace();
    }

    /**
     * A client's packet read as the server reads it: inventory and location answers here, as the codec's server
     * side reads them (the codec takes its side from the agent's switch), everything else by the codec.
     */
    private static DynamicDataHandler read(Header header, byte[] data) throws NPException {
        ServicesEnumeration service = header.isServiceHeader() ? ServicesEnumeration.fromId(header.getServiceId()) : null;
        ByteArrayInputStream in = new ByteArrayInputStream(data == null ? new byte[0] : data);
        IPacketDataHandler answer = service == ServicesEnumeration.INVENTORY ? inventory(in)
                : service == ServicesEnumeration.GPS ? location(in) : null;
        if (answer == null) {
            DynamicDataHandler ddh = new DynamicDataHandler();
            ddh.fromByteArray(header, data);
            return ddh;
        }
        return new DynamicDataHandler() {
            @Override
            public IPacketDataHandler getDataHandler() {
                return answer;
            }

            @Override
            public ServicesEnumeration getServiceId() {
                return answer.getServiceId();
            }
        };
    }

    /** An inventory answer's records: device information, certificates and the app lists (codes 8 and 9). */
    private static InventoryServiceHandler inventory(ByteArrayInputStream in) throws NPException {
        List<InventoryCommand> records = new ArrayList<>();
        InventoryCommand first = null;
        int version = new InventoryServiceHandler().getShtpProtocolVersion(); // the codec's, as it reads flags
        for (int code; (code = in.read()) >= 0; ) {
            InventoryCommand c = new InventoryCommand(code);
            first = first == null ? c : first;
            if (code == InventoryServiceHandler.CMD_DEVINFO || code == InventoryServiceHandler.CMD_DEVINFO_NO_CALLBACK) {
                c.setDevInfo(in.read(), Serializer.readString(in));
            } else if (code == InventoryServiceHandler.CMD_CERTIFICATES) {
                c.setDepth(in.read());
                if (c.getDepth() == 0) {
                    c.setCertType(in.read());
                    c.setCertId(Serializer.readString(in));
                    if (version >= 3) {
                        c.setFlags((int) Serializer.readUInt4(in));
                    }
                    c.setCertFingerprint(Serializer.readBytes(in, 20));
                }
            } else if (code == InventoryServiceHandler.CMD_APPS_NEW || code == InventoryServiceHandler.CMD_APPS_NEW2) {
                c.setFlags(in.read());
                if (c.isEmptyAnswer()) {
                    continue;
                }
                c.setAppName(Serializer.readString(in)).setPackageName(Serializer.readString(in))
                        .setNumVersion(Serializer.readUInt4(in)).setCompanyName(Serializer.readString(in))
                        .setProductVersion(Serializer.readString(in)).setTimeStamp(Serializer.readUInt4(in));
                if (code == InventoryServiceHandler.CMD_APPS_NEW) {
                    c.setSize(Serializer.readUInt4(in));
                } else {
                    c.setSize(Serializer.readUInt8(in)).setPackageId(Serializer.readString(in));
                }
            } else {
                throw new NPException("inventory record " + code + " is not read by this server");
            }
            records.add(c);
        }
        InventoryServiceHandler answer = first == null ? new InventoryServiceHandler() : new InventoryServiceHandler(first);
        answer.setCmdList(records);
        return answer;
    }

    /** A location answer's fixes (provider, latitude, longitude, altitude, time in seconds) and return code. */
    private static GpsServiceHandler location(ByteArrayInputStream in) throws NPException {
        GpsServiceHandler answer = new GpsServiceHandler();
        for (int code; (code = in.read()) >= 0; ) {
            GpsCommand c = new GpsCommand(code);
            if (code == GpsServiceHandler.LOCALISATION_ANSWER || code == GpsServiceHandler.TRACKING_ANSWER) {
                List<GpsCommand.Gps> fixes = new ArrayList<>();
                for (int n = Serializer.readInt4(in); n > 0; n--) {
                    fixes.add(new GpsCommand.Gps(Serializer.readInt4(in), Serializer.readString(in),
                            Serializer.readString(in), Serializer.readString(in), Serializer.readUInt4(in) * 1000L));
                }
                c.setGpsList(fixes);
                c.setReturnCode(Serializer.readInt4(in));
            }
            answer.getCmdList().add(c);
        }
        return answer;
    }

    /** Signs the device's certificate request and sends the certificate back (SESSION code 5). */
    private void issue(String csr) throws IOException {
        SessionServiceHandler install = new SessionServiceHandler();
        install.setCommandCode(SessionServiceHandler.CertificateInstallation);
        String pem = sign(csr);
        install.setCertificate(pem);
        send(install);
        issued.add(pem);
    }

    /** Signs a PEM certificate request (sent as S64/base64 text) with the server's own CA; answers the certificate in PEM. */
    public synchronized String sign(String csrText) throws IOException {
        try {
            String pemCsr = csrText.contains("-----BEGIN")
                    ? csrText : new String(com.melveren.npcommon.S64.decode(csrText), "US-ASCII");
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMReader(new StringReader(pemCsr)).readObject();
            ensureCa();
            X509Certificate cert = certificate(csr.getCertificationRequestInfo().getSubject() == null ? null
                    : new X500Principal(csr.getCertificationRequestInfo().getSubject().getEncoded()), csr.getPublicKey());
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PEMWriter writer = new PEMWriter(new OutputStreamWriter(bout, "US-ASCII"));
            writer.writeObject(cert);
            writer.flush();
            return bout.toString("US-ASCII");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot sign the request", e);
        }
    }

    private void ensureCa() throws Exception {
        if (caKey == null) {
            caKey = Certificates.keys();
            X500Principal name = new X500Principal("CN=management server stand-in CA");
            caCert = Certificates.certificate(name, caKey.getPublic(), name, caKey.getPrivate(), 365);
        }
    }

    /** The user's gateway certificate: a new one when asked to overwrite or when none was issued. */
    private synchronized String userCredential(boolean overwrite) throws IOException {
        if (userCredential != null && !overwrite) {
            return userCredential;
        }
        try {
            ensureCa();
            KeyPair pair = Certificates.keys();
            X509Certificate cert = certificate(new X500Principal("CN=" + user), pair.getPublic());
            String id = newId();
            char[] psw = newId().toCharArray();
            byte[] p12 = Certificates.pkcs12("ag", pair.getPrivate(), psw, cert, caCert);
            userCertIds.add(id);
            userCredential = "{\"p12\":\"" + java.util.Base64.getEncoder().encodeToString(p12)
                    + "\",\"psw\":\"" + new String(psw) + "\",\"CertId\":\"" + id + "\"}";
            return userCredential;
        } catch (Exception e) {
            throw new IOException("cannot issue the user's certificate", e);
        }
    }

    /** A certificate of key for subject, signed by the server's CA. */
    private X509Certificate certificate(X500Principal subject, java.security.PublicKey key) throws Exception {
        return Certificates.certificate(subject, key, caCert.getSubjectX500Principal(), caKey.getPrivate(), 365);
    }

    private String serverInfo() {
        StringBuilder flags = new StringBuilder();
        for (Map.Entry<String, String> flag : sharedFlags.entrySet()) {
            flags.append('<').append(flag.getKey()).append('>').append(flag.getValue()).append("</").append(flag.getKey()).append('>');
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><serverInfo>"
                + "<enrollmentConfig><enrollmentEnabled>true</enrollmentEnabled><enrollmentPIN>false</enrollmentPIN>"
                + "<enrollmentPassword>true</enrollmentPassword><enrollmentUsername>true</enrollmentUsername>"
                + "<multiModeEnabled>false</multiModeEnabled></enrollmentConfig>"
                + "<serverCapabilities><X1WUI>false</X1WUI><REQ_APPS_V2>true</REQ_APPS_V2>" + flags + "</serverCapabilities>"
                + "<serverVersion>10.0.0</serverVersion><server_mode>" + serverMode + "</server_mode>"
                + "<shtpProtocolVersion>3</shtpProtocolVersion><serverId>" + serverId + "</serverId><status>OK</status>"
                + "<resources></resources></serverInfo></result>";
    }
}
