/*
 * Stand-in for the device-management discovery service (the agent's fixed discovery hosts), which no
 * registry serves: a plain HTTP server on 127.0.0.1 (a free port) holding a directory of e-mail
 * domains, each with the management server that serves it. The agent reaches it through the setting
 * DiscoveryManager.DISCOVERY_SERVER_KEY ("http://127.0.0.1:<port>"). It answers
 *   GET /discovery/api/j?upn=<e-mail>              the domain's server (legacy JSON), or errorCode
 *   GET /discovery/api/j?host=<host>&port=<port>   the record of that server, or errorCode
 *   GET /ads/root/domain/<domain>/                 the domain's record (vNext JSON), else 404
 *   GET /ads/root/host/<host>:<port>/product/cem   the record of that server (vNext JSON), else 404
 * Anything else is 404.
 */
package standin.mdm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DiscoveryServiceStandIn implements AutoCloseable {

    /** One domain's management server, as the service's administrator registered it. */
    public static class Record {
        public final String domain;
        public final String host;
        public final int port;
        public final String instance;
        public final boolean ssl;
        public volatile boolean requireTrustedCA = true;
        public volatile boolean displayReenrollLink = false;

        Record(String domain, String host, int port, String instance, boolean ssl) {
            this.domain = domain;
            this.host = host;
            this.port = port;
            this.instance = instance;
            this.ssl = ssl;
        }
    }

    private final ServerSocket socket;
    private final Map<String, Record> domains = new ConcurrentHashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public DiscoveryServiceStandIn() throws IOException {
        socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::acceptLoop, "discovery-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The address the agent's discovery setting takes. */
    public String getAddress() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public Record register(String domain, String host, int port, String instance, boolean ssl) {
        Record record = new Record(domain.toLowerCase(Locale.US), host, port, instance, ssl);
        domains.put(record.domain, record);
        return record;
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
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        String[] first = in.readLine().split(" ");
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            // headers: none needed
        }
        String target = first.length > 1 ? first[1] : "/";
        requests.add(first[0] + " " + target);
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);

        OutputStream out = client.getOutputStream();
        if (path.equals("/discovery/api/j")) {
            String upn = param(query, "upn");
            Record record = upn != null ? byDomain(upn.substring(upn.indexOf('@') + 1))
                    : byHost(param(query, "host"), param(query, "port"));
            if (record == null) {
                answer(out, 200, "{\"errorCode\":\"1001\",\"errorMessage\":\"No discovery record\"}");
            } else {
                answer(out, 200, "{\"hostName\":\"" + record.host + "\",\"portNumber\":" + record.port
                        + ",\"instanceName\":\"" + record.instance + "\",\"useSSL\":" + record.ssl
                        + ",\"domainName\":\"" + record.domain + "\",\"domainType\":\"UPN\""
                        + ",\"requireTrustedCA\":" + record.requireTrustedCA + ",\"requireCertPinning\":false"
                        + ",\"displayReenrollLink\":" + record.displayReenrollLink + "}");
            }
        } else if (path.startsWith("/ads/root/domain/")) {
            vNext(out, byDomain(URLDecoder.decode(path.substring("/ads/root/domain/".length()), "UTF-8")
                    .replace("/", "")));
        } else if (path.startsWith("/ads/root/host/") && path.endsWith("/product/cem")) {
            String hostPort = URLDecoder.decode(path.substring("/ads/root/host/".length(),
                    path.length() - "/product/cem".length()), "UTF-8");
            int colon = hostPort.lastIndexOf(':');
            vNext(out, colon < 0 ? null : byHost(hostPort.substring(0, colon), hostPort.substring(colon + 1)));
        } else {
            answer(out, 404, "");
        }
    }

    private void vNext(OutputStream out, Record record) throws IOException {
        if (record == null) {
            answer(out, 404, "");
            return;
        }
        answer(out, 200, "{\"domain\":{\"name\":\"" + record.domain + "\"},\"cem\":{\"instance\":{\"name\":\""
                + record.instance + "\",\"useSSL\":" + record.ssl + ",\"portNumber\":" + record.port
                + ",\"hostName\":\"" + record.host + "\"},\"requireTrustedCA\":" + record.requireTrustedCA
                + ",\"requireCertPinning\":false,\"displayReenrollLink\":" + record.displayReenrollLink + "}}");
    }

    private Record byDomain(String domain) {
        return domains.get(domain.toLowerCase(Locale.US));
    }

    private Record byHost(String host, String port) {
        for (Record record : domains.values()) {
            if (record.host.equalsIgnoreCase(host) && String.valueOf(record.port).equals(port)) {
                return record;
            }
        }
        return null;
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void answer(OutputStream out, int status, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: application/json\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }
}
