/*
 * Stand-in for the device-management server's enrollment calls, which no registry serves: a plain
 * HTTP server on 127.0.0.1 (a free port, or the one given) that answers under /<tenant>:
 *   GET  /cxf/public/getserverinfo     the server's information (XML: enrollment config, mode, version)
 *   POST /cxf/checklogin               form login/password: {"result":{"checkLogin":{...}}}, answer true
 *                                      only for the user and password given to the constructor
 *   POST /cxf/endusertermspolicy       the terms' record (JSON); GET /documents/enduserterms.pdf the terms
 *   POST /cxf/termsanswer              the user's answer (form field a), kept in termsAnswers
 * Anything else is 404. The agent reaches it when the user types 127.0.0.1:<port>/<tenant> with SSL off.
 */
package standin.mdm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
            try (Socket client = socket.accept()) {
                serve(client);
            } catch (IOException e) {
                // closed, or the client went away: serve the next one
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
