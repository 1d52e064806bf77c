/*
 * Stand-in for the device-management server's enrollment calls, which no registry serves: a plain
 * HTTP server on 127.0.0.1 (a free port, or the one given) that answers under /<tenant>:
 *   GET  /cxf/public/getserverinfo     the server's information (XML: enrollment config, mode, version)
 *   POST /cxf/checklogin               form login/password: {"result":{"checkLogin":{...}}}, answer true
 *                                      only for the user and password given to the constructor
 *   POST /cxf/endusertermspolicy       the terms' record (JSON); GET /documents/enduserterms.pdf the terms
 *   POST /cxf/termsanswer              the user's answer (form field a), kept in termsAnswers
 *   POST /nps?v=3&s=...&c=...         the command channel: answered 200, then both sides exchange the packets of
 *                                      the app's own codec (com.melveren.npcommon) on the same socket. The server
 *                                      answers a ping with a ping and a resume request (SESSION code 0) with its
 *                                      counters, signs the CSR of a SESSION code 7 with its own CA and sends the
 *                                      certificate back (SESSION code 5); every other packet is kept in
 *                                      `received` for the caller, which sends commands with send().
 * Anything else is 404. The agent reaches it when the user types 127.0.0.1:<port>/<tenant> with SSL off.
 */
package standin.mdm;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.IPacketDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.PingServiceHandler;
import com.melveren.npcommon.services.SessionServiceHandler;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Date;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.security.auth.x500.X500Principal;

public class ManagementServerStandIn implements AutoCloseable {

    public static final String TERMS_PDF = "%PDF-1.1\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";

    private final ServerSocket socket;
    private final String tenant;
    private final String user;
    private final String password;
    private final Thread thread;

    /** The enroll mode the server answers in getserverinfo (LIC_MODE_MDM, LIC_MODE_MAM, LIC_MODE_ENT). */
    public volatile String serverMode = "LIC_MODE_MDM";
    public final List<String> termsAnswers = Collections.synchronizedList(new ArrayList<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The query of each command-channel request (v, s, c, r, ...), in order. */
    public final BlockingQueue<Map<String, String>> channelRequests = new LinkedBlockingQueue<>();
    /** The client's packets that the server does not answer itself (replies to commands, CSRs are answered). */
    public final BlockingQueue<DynamicDataHandler> received = new LinkedBlockingQueue<>();
    /** The client's pings and the certificates the server issued (PEM). */
    public final BlockingQueue<String> pings = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> issued = new LinkedBlockingQueue<>();

    private volatile Socket channel;
    // the session's counters: command packets sent to the client, counted packets from it
    private int sentCount;
    private int receivedCount;
    private KeyPair caKey;
    private X509Certificate caCert;

    public ManagementServerStandIn(int port, String tenant, String user, String password) throws IOException {
        this.socket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        this.tenant = tenant.startsWith("/") ? tenant : "/" + tenant;
        this.user = user;
        this.password = password;
        this.thread = new Thread(this::acceptLoop, "mdm-server-stand-in");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> {
                    try (Socket c = client) {
                        serve(c);
                    } catch (IOException e) {
                        // the client went away
                    }
                }, "mdm-server-stand-in-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed: the loop ends
            }
        }
    }

    private void serve(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String[] first = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String target = first.length > 1 ? first[1] : "/";
        String npsPath = target.indexOf('?') < 0 ? target : target.substring(0, target.indexOf('?'));
        if (npsPath.equals(tenant + "/nps") || npsPath.startsWith(tenant + "/nps;")) {
            // the command channel's body is the open-ended packet stream that follows
            channel(client, in, client.getOutputStream(), parseForm(target.substring(npsPath.length()).replaceFirst("^\\?", "")));
            return;
        }
        String length = headers.get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        for (int off = 0; off < body.length; ) {
            int n = in.read(body, off, body.length - off);
            if (n < 0) {
                break;
            }
            off += n;
        }
        String method = first[0];
        String path = first.length > 1 ? first[1] : "/";
        int query = path.indexOf('?');
        String queryText = query < 0 ? "" : path.substring(query + 1);
        path = query < 0 ? path : path.substring(0, query);
        requests.add(method + " " + path);
        Map<String, String> form = parseForm(new String(body, "UTF-8") + "&" + queryText);

        OutputStream out = client.getOutputStream();
        if (!path.startsWith(tenant + "/")) {
            answer(out, 404, "text/plain", new byte[0]);
            return;
        }
        String call = path.substring(tenant.length());
        if (call.equals("/cxf/public/getserverinfo")) {
            answer(out, 200, "application/xml", serverInfo().getBytes("UTF-8"));
        } else if (call.equals("/cxf/checklogin") && method.equals("POST")) {
            boolean ok = user.equals(form.get("login")) && password.equals(form.get("password"));
            String json = "{\"result\":{\"checkLogin\":{\"answer\":" + ok + ",\"isShared\":false,\"aw\":false,"
                    + "\"username\":\"" + user + "\",\"enrollmentMode\":\"legacyDA\",\"deviceLimitExceeded\":false,"
                    + "\"aeReqNotMet\":false}}}";
            answer(out, 200, "application/json", json.getBytes("UTF-8"));
        } else if (call.equals("/cxf/endusertermspolicy")) {
            String json = "{\"TermsAndConditions\":{\"version\":\"1\",\"name\":\"enduserterms.pdf\","
                    + "\"group\":\"all\",\"pdfURL\":\"/documents/enduserterms.pdf\"}}";
            answer(out, 200, "application/json", json.getBytes("UTF-8"));
        } else if (call.startsWith("/documents/enduserterms.pdf")) {
            answer(out, 200, "application/pdf", TERMS_PDF.getBytes("ISO-8859-1"));
        } else if (call.equals("/cxf/termsanswer") && method.equals("POST")) {
            termsAnswers.add(form.get("a"));
            answer(out, 200, "application/json", "{\"result\":{\"booleanAnswer\":{\"answer\":true}}}".getBytes("UTF-8"));
        } else {
            answer(out, 404, "text/plain", new byte[0]);
        }
    }

    /** Sends one command packet (a service handler of the codec, e.g. new ConfigCommandHandler(cmd)) to the client. */
    public synchronized void send(IPacketDataHandler command) throws IOException {
        Socket c = channel;
        if (c == null) {
            throw new IOException("no command channel");
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new Packet(command).writeUncounted(os, null);
        c.getOutputStream().write(os.toByteArray());
        c.getOutputStream().flush();
        ServicesEnumeration service = command.getServiceId();
        // the client counts what it hands to its handlers, less pings and GPS requests
        if (service != ServicesEnumeration.PING && service != ServicesEnumeration.GPS) {
            sentCount++;
        }
    }

    /** Drops the command channel as a lost network would; the client resumes. */
    public void dropChannel() throws IOException {
        Socket c = channel;
        if (c != null) {
            c.close();
        }
    }

    private void channel(Socket client, InputStream in, OutputStream out, Map<String, String> query) throws IOException {
        synchronized (this) {
            if (!"R".equals(query.get("r"))) {
                sentCount = 0;
                receivedCount = 0;
            }
            channel = client;
        }
        channelRequests.add(query);
        out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-melveren\r\n\r\n".getBytes("ISO-8859-1"));
        out.flush();
        while (true) {
            DynamicDataHandler ddh = new DynamicDataHandler();
            try {
                new Packet(ddh).read(in);
            } catch (Exception e) {
                return;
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
                    }
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    new Packet(status).writeUncounted(os, null);
                    out.write(os.toByteArray());
                    out.flush();
                } else if (session.getCommandCode() == SessionServiceHandler.CSR) {
                    synchronized (this) {
                        receivedCount++;
                    }
                    SessionServiceHandler install = new SessionServiceHandler();
                    install.setCommandCode(SessionServiceHandler.CertificateInstallation);
                    String pem = sign(session.getCSR());
                    install.setCertificate(pem);
                    send(install);
                    issued.add(pem);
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

    /** Signs a PEM certificate request (sent as S64/base64 text) with the server's own CA; answers the certificate in PEM. */
    private synchronized String sign(String csrText) throws IOException {
        try {
            String pemCsr = csrText.contains("-----BEGIN")
                    ? csrText : new String(com.melveren.npcommon.S64.decode(csrText), "US-ASCII");
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMReader(new StringReader(pemCsr)).readObject();
            if (caKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                caKey = generator.generateKeyPair();
                caCert = certificate(new X500Principal("CN=management server stand-in CA"), caKey.getPublic());
            }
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

    private X509Certificate certificate(X500Principal subject, java.security.PublicKey key) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setIssuerDN(caCert == null ? subject : caCert.getSubjectX500Principal());
        generator.setSubjectDN(subject);
        long now = System.currentTimeMillis();
        generator.setNotBefore(new Date(now - 60000L));
        generator.setNotAfter(new Date(now + 365L * 24 * 3600 * 1000));
        generator.setPublicKey(key);
        generator.setSignatureAlgorithm("SHA256withRSA");
        return generator.generate(caKey.getPrivate());
    }

    private String serverInfo() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><serverInfo>"
                + "<enrollmentConfig><enrollmentEnabled>true</enrollmentEnabled><enrollmentPIN>false</enrollmentPIN>"
                + "<enrollmentPassword>true</enrollmentPassword><enrollmentUsername>true</enrollmentUsername>"
                + "<multiModeEnabled>false</multiModeEnabled></enrollmentConfig>"
                + "<serverCapabilities><X1WUI>false</X1WUI><REQ_APPS_V2>true</REQ_APPS_V2></serverCapabilities>"
                + "<serverVersion>10.0.0</serverVersion><server_mode>" + serverMode + "</server_mode>"
                + "<shtpProtocolVersion>3</shtpProtocolVersion><status>0</status>"
                + "<resources></resources></serverInfo></result>";
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }
}
