/*
 * Stand-in for the device-management discovery service (the agent's fixed discovery hosts), which no
 * registry serves: a plain HTTP server on 127.0.0.1 (a free port) holding a directory of e-mail
 * domains, each with the management server that serves it. The agent reaches it through the setting
 * DiscoveryManager.DISCOVERY_SERVER_KEY ("http://127.0.0.1:<port>"). It answers
 *   GET /discovery/api/j?upn=<e-mail>              the domain's server (legacy JSON), or errorCode
 *   GET /discovery/api/j?host=<host>&port=<port>   the record of that server, or errorCode
 *   GET /ads/root/domain/<domain>/                 the domain's record (vNext JSON), else 404
 *   GET /ads/root/host/<host>:<port>/product/cem   the record of that server (vNext JSON), else 404
 *   GET /discovery/api/pubCerts?certDomain=<domain> the certificates the domain's devices pin (JSON array), else 404
 * A record with certificates to pin (PEM, pinnedCertificates) says that pinning is required, and its
 * vNext record carries them.
 * Anything else is 404.
 */
package standin.mdm;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import standin.auth.LoopbackHttpStandIn;

public class DiscoveryServiceStandIn extends LoopbackHttpStandIn {

    /** One domain's management server, as the service's administrator registered it. */
    public static class Record {
        public final String domain;
        public final String host;
        public final int port;
        public final String instance;
        public final boolean ssl;
        public volatile boolean requireTrustedCA = true;
        public volatile boolean displayReenrollLink = false;
        /** The certificates (PEM) whose public keys the domain's devices pin for its hosts. */
        public final List<String> pinnedCertificates = new CopyOnWriteArrayList<>();

        Record(String domain, String host, int port, String instance, boolean ssl) {
            this.domain = domain;
            this.host = host;
            this.port = port;
            this.instance = instance;
            this.ssl = ssl;
        }
    }

    private final Map<String, Record> domains = new ConcurrentHashMap<>();

    public DiscoveryServiceStandIn() throws IOException {
        super(0, null);
    }

    /** The address the agent's discovery setting takes. */
    public String getAddress() {
        return baseUrl();
    }

    public Record register(String domain, String host, int port, String instance, boolean ssl) {
        Record record = new Record(domain.toLowerCase(Locale.US), host, port, instance, ssl);
        domains.put(record.domain, record);
        return record;
    }

    @Override
    protected void handle(HttpExchange ex, String body) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        if (path.equals("/discovery/api/j")) {
            String upn = param(query, "upn");
            Record record = upn != null ? byDomain(upn.substring(upn.indexOf('@') + 1))
                    : byHost(param(query, "host"), param(query, "port"));
            if (record == null) {
                answer(ex, 200, "{\"errorCode\":\"1001\",\"errorMessage\":\"No discovery record\"}");
            } else {
                answer(ex, 200, "{\"hostName\":\"" + record.host + "\",\"portNumber\":" + record.port
                        + ",\"instanceName\":\"" + record.instance + "\",\"useSSL\":" + record.ssl
                        + ",\"domainName\":\"" + record.domain + "\",\"domainType\":\"UPN\""
                        + ",\"requireTrustedCA\":" + record.requireTrustedCA
                        + ",\"requireCertPinning\":" + !record.pinnedCertificates.isEmpty()
                        + ",\"displayReenrollLink\":" + record.displayReenrollLink + "}");
            }
        } else if (path.equals("/discovery/api/pubCerts")) {
            String domain = param(query, "certDomain");
            Record record = domain == null ? null : byDomain(domain);
            if (record == null) {
                answer(ex, 404, "");
                return;
            }
            StringBuilder certs = new StringBuilder("[");
            int id = 0;
            for (String pem : record.pinnedCertificates) {
                certs.append(id++ == 0 ? "" : ",").append("{\"id\":").append(id).append(",\"domainName\":\"")
                        .append(record.domain).append("\",\"certName\":\"cert").append(id)
                        .append("\",\"certContent\":").append(JSONObject.quote(pem)).append('}');
            }
            answer(ex, 200, certs.append(']').toString());
        } else if (path.startsWith("/ads/root/domain/")) {
            vNext(ex, byDomain(URLDecoder.decode(path.substring("/ads/root/domain/".length()), "UTF-8")
                    .replace("/", "")));
        } else if (path.startsWith("/ads/root/host/") && path.endsWith("/product/cem")) {
            String hostPort = URLDecoder.decode(path.substring("/ads/root/host/".length(),
                    path.length() - "/product/cem".length()), "UTF-8");
            int colon = hostPort.lastIndexOf(':');
            vNext(ex, colon < 0 ? null : byHost(hostPort.substring(0, colon), hostPort.substring(colon + 1)));
        } else {
            answer(ex, 404, "");
        }
    }

    private void vNext(HttpExchange ex, Record record) throws IOException {
        if (record == null) {
            answer(ex, 404, "");
            return;
        }
        answer(ex, 200, "{\"domain\":{\"name\":\"" + record.domain + "\"},\"cem\":{\"instance\":{\"name\":\""
                + record.instance + "\",\"useSSL\":" + record.ssl + ",\"portNumber\":" + record.port
                + ",\"hostName\":\"" + record.host + "\"},\"requireTrustedCA\":" + record.requireTrustedCA
                + ",\"requireCertPinning\":" + !record.pinnedCertificates.isEmpty() + ",\"certs\":" + vNextCerts(record)
                + ",\"displayReenrollLink\":" + record.displayReenrollLink + "}}");
    }

    private static String vNextCerts(Record record) {
        StringBuilder certs = new StringBuilder("[");
        int id = 0;
        for (String pem : record.pinnedCertificates) {
            certs.append(id++ == 0 ? "" : ",").append("{\"name\":\"cert").append(id)
                    .append("\",\"certContent\":").append(JSONObject.quote(pem)).append('}');
        }
        return certs.append(']').toString();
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

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json", json);
    }
}
