/*
 * Stand-in for the access gateway's logon side (detection, the legacy forms logon, the session
 * cookie, client type, ticketing and logoff), which can't be had here. Plain HTTP on 127.0.0.1, a
 * port the caller picks (0 for a free one):
 *   GET  /AGServices/discover      403 with X-Citrix-Session-Expired: true (what tells a gateway)
 *   GET  /cgi/login?probe          200 (a classic gateway, not NGS)
 *   GET  /                         302 to /vpn/index.html
 *   GET  /vpn/index.html           200 logon page with Set-Cookie pwcount=0 (one password)
 *   POST /cgi/login                form login, passwd: right ones, 302 to /cgi/setclient?<clientType>
 *                                  with a new session cookie NSC_AAAC; else 302 back to the logon
 *                                  page with NSC_VPNERR=4001; a user the gateway's policy refuses
 *                                  (refusals) gets the refusal's code instead, whatever the password
 *   GET  /cgi/setclient?<type>     with a live session: 200, the client type is kept for it
 *   POST /AGServices/ticketing?[securebrowse=Y&]url=<Base64 of the URL>
 *                                  with a live session: 200 text/plain "Y:<one-time URL>"
 *   GET  /AGServices/ticket/<id>   first use: 302 to the ticket's URL with the session of the one who
 *                                  asked for it (NSC_AAAC); later uses: 404
 *   GET  /AGServices/rewriteMode   with a live session: 200 text/plain "SB:<secure-browse prefix>"
 *   GET  /cgi/logout               ends the session named by NSC_AAAC
 *   any  /<secure-browse prefix>/<scheme>/<host>[:<port>]<path>[?query]
 *                                  with a live session: the request is relayed to that origin, an
 *                                  intranet host at the address the gateway knows it by (its
 *                                  method, headers but the gateway's own, body; the session
 *                                  cookie is taken out) and the origin's answer is given back,
 *                                  a redirect's Location in this same form
 *   GET  /cfg                      with a live session: the VPN configuration set in vpnConfig
 *                                  (what a full-VPN client, client type andr, fetches), else 404
 * A request that needs a session and has none gets 403 with X-Citrix-Session-Expired: true.
 */
package standin.auth;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class AccessGatewayStandIn extends LoopbackHttpStandIn {

    private final String user;
    private final String password;

    /** What /cgi/login sends the client to: cvpn (clientless), wica (SG) or andr (full VPN). */
    public volatile String clientType = "cvpn";
    /** session cookie value -> user, for live sessions */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** user -> the NSC_VPNERR code the gateway's policy answers for that user (e.g. 4002, logon not permitted) */
    public final Map<String, String> refusals = new ConcurrentHashMap<>();
    /** ticket id -> its URL and the session that asked for it */
    private final Map<String, String[]> tickets = new ConcurrentHashMap<>();
    /** "METHOD origin-URL user=<session's user> gateway=<X-Citrix-Gateway>" of every relayed request, in order. */
    public final List<String> relayed = Collections.synchronizedList(new ArrayList<>());
    /** The gateway's own names of intranet hosts: host -> the address it reaches (other hosts: the system's resolver). */
    public final Map<String, String> intranetHosts = new ConcurrentHashMap<>();
    /** The TLS the gateway reaches https origins with (its trust of the intranet); null: the JDK's default. */
    public volatile SSLContext intranetTls;

    /** The path prefix of the secure-browse relay, which the rewrite-mode service tells. */
    public volatile String secureBrowsePrefix = "SecureBrowse";
    /** The VPN configuration served at /cfg, or null for a gateway that has none. */
    public volatile byte[] vpnConfig;

    public AccessGatewayStandIn(int port, String user, String password) throws IOException {
        this(port, user, password, null);
    }

    public AccessGatewayStandIn(int port, String user, String password, SSLContext tls) throws IOException {
        super(port, tls);
        this.user = user;
        this.password = password;
    }

    @Override
    protected void handle(HttpExchange ex, String body) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String method = ex.getRequestMethod();
        String session = cookie(ex, "NSC_AAAC");
        boolean live = session != null && sessions.containsKey(session);

        if (path.equals("/AGServices/discover")) {
            expired(ex);
        } else if (path.equals("/cgi/login") && "probe".equals(query)) {
            send(ex, 200, "text/html", "<html><body>logon</body></html>");
        } else if (path.equals("/") && method.equals("GET")) {
            redirect(ex, "/vpn/index.html");
        } else if (path.equals("/vpn/index.html")) {
            ex.getResponseHeaders().add("Set-Cookie", "pwcount=0; path=/");
            send(ex, 200, "text/html", "<html><body><form action=\"/cgi/login\"></form></body></html>");
        } else if (path.equals("/cgi/login") && method.equals("POST")) {
            Map<String, String> form = parseForm(body);
            String refusal = form.get("login") == null ? null : refusals.get(form.get("login"));
            if (refusal != null) {
                ex.getResponseHeaders().add("Set-Cookie", "NSC_VPNERR=" + refusal + "; path=/");
                redirect(ex, "/vpn/index.html");
            } else if (user.equals(form.get("login")) && password.equals(form.get("passwd"))) {
                String id = newId();
                sessions.put(id, user);
                ex.getResponseHeaders().add("Set-Cookie", "NSC_AAAC=" + id + "; path=/");
                redirect(ex, "/cgi/setclient?" + clientType);
            } else {
                ex.getResponseHeaders().add("Set-Cookie", "NSC_VPNERR=4001; path=/");
                redirect(ex, "/vpn/index.html");
            }
        } else if (!live && !path.startsWith("/AGServices/ticket/")) {
            expired(ex);
        } else if (path.equals("/cgi/setclient")) {
            send(ex, 200, "text/html", "<html><body>" + query + "</body></html>");
        } else if (path.equals("/AGServices/ticketing") && method.equals("POST")) {
            String encoded = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("url=")) {
                    encoded = URLDecoder.decode(pair.substring(4), "UTF-8");
                }
            }
            if (encoded == null) {
                send(ex, 400, "text/plain", "");
            } else {
                String id = newId();
                tickets.put(id, new String[] {new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8), session});
                send(ex, 200, "text/plain", "Y:" + baseUrl() + "/AGServices/ticket/" + id);
            }
        } else if (path.startsWith("/AGServices/ticket/")) {
            String[] ticket = tickets.remove(path.substring("/AGServices/ticket/".length()));
            if (ticket == null) {
                send(ex, 404, "text/plain", "");
            } else {
                ex.getResponseHeaders().add("Set-Cookie", "NSC_AAAC=" + ticket[1] + "; path=/");
                redirect(ex, ticket[0]);
            }
        } else if (path.equals("/AGServices/rewriteMode")) {
            send(ex, 200, "text/plain", "SB:" + secureBrowsePrefix + "\r\n");
        } else if (path.startsWith(secureBrowse()) && path.indexOf('/', secureBrowse().length()) > secureBrowse().length()) {
            relay(ex, body, sessions.get(session));
        } else if (path.equals("/cfg") && vpnConfig != null) {
            send(ex, 200, "application/octet-stream", vpnConfig);
        } else if (path.equals("/cgi/logout")) {
            sessions.remove(session);
            ex.getResponseHeaders().add("Set-Cookie", "NSC_AAAC=xyz; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT");
            send(ex, 200, "text/html", "<html><body>logged off</body></html>");
        } else {
            send(ex, 404, "text/plain", "");
        }
    }

    /** Sends the request on to the origin its secure-browse path names and gives back the origin's answer. */
    private void relay(HttpExchange ex, String body, String sessionUser) throws IOException {
        String rest = ex.getRequestURI().getRawPath().substring(secureBrowse().length());
        int slash = rest.indexOf('/');
        String hostAndPath = rest.substring(slash + 1);
        String query = ex.getRequestURI().getRawQuery();
        String target = rest.substring(0, slash) + "://" + (hostAndPath.indexOf('/') < 0 ? hostAndPath + "/" : hostAndPath)
                + (query == null ? "" : "?" + query);
        String method = ex.getRequestMethod();
        relayed.add(method + " " + target + " user=" + sessionUser
                + " gateway=" + ex.getRequestHeaders().getFirst("X-Citrix-Gateway"));

        URL named = new URL(target);
        String address = intranetHosts.getOrDefault(named.getHost(), named.getHost());
        HttpURLConnection conn = (HttpURLConnection) new URL(named.getProtocol(), address, named.getPort(), named.getFile())
                .openConnection();
        if (conn instanceof HttpsURLConnection && intranetTls != null) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(intranetTls.getSocketFactory());
        }
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        for (Map.Entry<String, List<String>> header : ex.getRequestHeaders().entrySet()) {
            String name = header.getKey();
            if (name.equalsIgnoreCase("Host") || name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Content-Length")
                    || name.equalsIgnoreCase("X-Citrix-Gateway")) {
                continue;
            }
            for (String value : header.getValue()) {
                if (name.equalsIgnoreCase("Cookie")) {
                    value = withoutCookie(value, "NSC_AAAC");
                    if (value.isEmpty()) {
                        continue;
                    }
                }
                conn.addRequestProperty(name, value);
            }
        }
        byte[] sent = body.getBytes(StandardCharsets.UTF_8);
        if (sent.length > 0) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(sent);
            }
        }
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        byte[] answer = in == null ? new byte[0] : readAll(in);
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            String name = header.getKey();
            if (name != null && !name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Transfer-Encoding")
                    && !name.equalsIgnoreCase("Connection")) {
                ex.getResponseHeaders().put(name, header.getValue());
            }
        }
        String location = conn.getHeaderField("Location");
        if (location != null) {
            ex.getResponseHeaders().set("Location", secureBrowseForm(location, named));
        }
        conn.disconnect();
        send(ex, status, conn.getContentType() == null ? "application/octet-stream" : conn.getContentType(), answer);
    }

    /** A redirect's target in the gateway's own form, so that the app's next request comes through the gateway again. */
    private String secureBrowseForm(String location, URL from) {
        URL to;
        try {
            to = new URL(from, location);
        } catch (IOException e) {
            return location;
        }
        if (!location.startsWith("/") && !location.matches("(?i)https?://.*")) {
            return location;
        }
        return secureBrowse() + to.getProtocol() + "/" + to.getAuthority() + (to.getFile().isEmpty() ? "/" : to.getFile());
    }

    private String secureBrowse() {
        return "/" + secureBrowsePrefix + "/";
    }

    private static String withoutCookie(String header, String name) {
        StringBuilder kept = new StringBuilder();
        for (String part : header.split(";")) {
            String p = part.trim();
            if (!p.isEmpty() && !p.startsWith(name + "=")) {
                kept.append(kept.length() == 0 ? "" : "; ").append(p);
            }
        }
        return kept.toString();
    }

    private static void expired(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().add("X-Citrix-Session-Expired", "true");
        send(ex, 403, "text/plain", "");
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/html", "");
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String p = part.trim();
                    if (p.startsWith(name + "=")) {
                        return p.substring(name.length() + 1);
                    }
                }
            }
        }
        return null;
    }
}
