/*
 * Stand-in for the store server's delivery services, which no registry serves: a plain HTTP server on
 * 127.0.0.1 (a free port, or the one given) that keeps its state in memory and answers:
 *   GET  /AGServices/discover                 404 (this is not a gateway)
 *   GET  /Citrix/Roaming/accounts             the roaming accounts document: one account whose store's
 *                                             discovery address and service properties point back here
 *   GET  /Citrix/Store/discovery              the discovery document (store, End-point, AuthEnd-point)
 *   GET  /Citrix/Store/endpoints/v1           the store's endpoints (less those the store turned off,
 *                                             turnedOff); /Citrix/Authentication/endpoints/v1
 *                                             the auth endpoints (token, token validation, certificate)
 *   GET  /Citrix/Store/resources/v2/          the published apps (addApp); .../<id> the one app (its details
 *                                             link); .../<id>/image/<size> a PNG; .../<id>/download the app's
 *                                             package file (App.packageFile; an MDX file for a wrapped app,
 *                                             App.wrapped) to a subscribed user, else 404;
 *                                             an app may name a public store page (App.publicStoreUrl);
 *                                             the list carries X-Citrix-CharlotteError when the user's
 *                                             directory password changed since the sign-in
 *   GET  /Citrix/Store/resources/autoprovision/v2/  the same list (the store's ListResourcesWithAutoProvision,
 *                                             the address the app enumerates), after subscribing the user to
 *                                             each app the store provisions on its own (App.autoProvision)
 *   POST /Citrix/Store/subscriptions/<id>     subscribe: the subscription is kept, the result returned
 *   GET  /Citrix/PolicyService/<appId>        the app's policies (X-Citrix-Device-State/App-State as set)
 *   POST /Citrix/DeviceRegistration/Register  registers the device by its X-Citrix-Device-Token: a new
 *                                             device id header and the device name; /Update keeps the new
 *                                             properties; GET /DeRegister forgets it; GET /Check its state
 *   GET  /Citrix/MdmService/device/enrollment the enrolled/required headers; POST /app/install, /app/uninstall
 *   POST /Citrix/KMS                          the vault list; POST /Citrix/KMS/vault with an app id: the
 *                                             app's key, made on first X-Citrix-KMS-Create: yes
 *   POST /Citrix/STA                          a new ticket for the X-Citrix-AppID, kept in tickets
 *   GET  /Citrix/ShareFileConnector           the connector the administrator set for the X-Citrix-AppID's
 *                                             app (App.shareFileConnector); 404 for an app without one
 *   POST /Citrix/Authentication/Certificate   form key=&label=: a new client certificate and key as a
 *                                             PKCS#12 protected by the key
 *   POST /Citrix/Authentication/auth/v1/token form username, password: a bearer token for the user
 *   GET  /Citrix/Authentication/auth/v1/token/validate  the claims identity of the bearer token sent
 *   POST .../$login                           the multi-mode token login, form username, pin: {success,
 *                                             token, username} when pin is the user's loginTokens entry,
 *                                             else {success:false, message}
 *   GET  /Citrix/StoreWeb/Tiffany/branding/list/iPhone|iPad  the branding catalogue; /Tiffany/<location> a PNG
 *   POST /Citrix/Store/logupload              {success, uploadURL}; POST the zip to uploadURL (as a
 *                                             multipart file or plain): kept in uploads
 * Anything else is 404. The app reaches it when the user types http://127.0.0.1:<port> (https:// when
 * made with a TLS side, e.g. loopbackTls).
 */
package standin.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import standin.auth.Certificates;
import standin.auth.LoopbackHttpStandIn;

public class StoreServerStandIn extends LoopbackHttpStandIn {

    /** A 1x1 PNG, the art of every icon and branding image. */
    public static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R',
            0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 0x1f, 0x15, (byte) 0xc4, (byte) 0x89, 0, 0, 0, 10, 'I', 'D', 'A', 'T',
            0x78, (byte) 0x9c, 0x63, 0, 1, 0, 0, 5, 0, 1, 0x0d, 0x0a, 0x2d, (byte) 0xb4, 0, 0, 0, 0, 'I', 'E', 'N', 'D',
            (byte) 0xae, 0x42, 0x60, (byte) 0x82};

    /** A published app. */
    public static class App {
        public final String id;
        public final String title;
        public final String packageName;
        public String appState = "Enable";
        public String policiesXml = "<Policies><AppPolicies><PolicySchemaVersion>1.0</PolicySchemaVersion></AppPolicies></Policies>";
        /** The Android package the store hands out for the app; null: the store has no package for it. */
        public volatile byte[] packageFile;
        /** A wrapped app: its listing carries its policies (MamPolicies, in Base64) and its package file is named <packageName>.mdx. */
        public volatile boolean wrapped;
        /** The public store page the store sends the user to for the app instead; null: none. */
        public volatile String publicStoreUrl;
        /** The ShareFile connector the administrator set for the app; null: none. */
        public volatile String shareFileConnector;
        /** The store subscribes the user to the app when its list is asked for with auto-provisioning. */
        public volatile boolean autoProvision;

        App(String id, String title, String packageName) {
            this.id = id;
            this.title = title;
            this.packageName = packageName;
        }
    }

    /** A registered device. */
    public static class Device {
        public final String id;
        public final String token;
        public String properties;
        public String state = "OK";

        Device(String id, String token, String properties) {
            this.id = id;
            this.token = token;
            this.properties = properties;
        }
    }

    private static final String AUTO_PROVISION = "/Citrix/Store/resources/autoprovision/v2";

    private final String base;
    private final Map<String, String> users = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public final Map<String, App> apps = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Device> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<>());
    /** Each user's token for the multi-mode login. */
    public final Map<String, String> loginTokens = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, String> keys = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, String> tickets = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, String> subscriptions = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> installs = Collections.synchronizedList(new ArrayList<>());
    /** The account properties sent in the roaming accounts document, beside the service addresses. */
    public final Map<String, String> accountProperties = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile boolean mdmEnrolled;
    public volatile boolean mdmRequired;
    public volatile int maxDevices = 10;
    /** The ids of the store's services the administrator turned off: its endpoints document leaves them out. */
    public final Set<String> turnedOff = Collections.synchronizedSet(new HashSet<>());
    /** The user's directory password changed since the store signed the user in: it can't enumerate for the user. */
    public volatile boolean passwordChangedSinceSignIn;

    public StoreServerStandIn(int port) throws IOException {
        this(port, null);
    }

    /** The same over HTTPS when tls is given. */
    public StoreServerStandIn(int port, SSLContext tls) throws IOException {
        super(port, tls);
        this.base = baseUrl();
    }

    /** A TLS side for 127.0.0.1 (and localhost) whose certificate a new CA signed; the CA's DER goes to caOut[0]. */
    public static SSLContext loopbackTls(byte[][] caOut) throws Exception {
        KeyPair caKeys = Certificates.keys();
        KeyPair keys = Certificates.keys();
        X509Certificate ca = Certificates.ca("CN=store stand-in CA", caKeys);
        // both names of the loopback: the app's Apache client names the peer by its reverse lookup
        X509Certificate cert = Certificates.certificate(new X500Principal("CN=127.0.0.1"), keys.getPublic(),
                ca.getSubjectX500Principal(), caKeys.getPrivate(), 1, "127.0.0.1", "localhost");
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(new KeyManager[] {Certificates.keyManager(keys.getPrivate(), cert, ca)}, null, null);
        caOut[0] = ca.getEncoded();
        return tls;
    }

    public String getAddress() {
        return base;
    }

    public void addUser(String name, String password) {
        users.put(name, password);
    }

    public App addApp(String id, String title, String packageName) {
        App app = new App(id, title, packageName);
        apps.put(id, app);
        return app;
    }

    @Override
    protected void serve(HttpExchange ex) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String name : ex.getRequestHeaders().keySet()) {
            headers.put(name.toLowerCase(Locale.US), ex.getRequestHeaders().getFirst(name));
        }
        Reply reply;
        try {
            reply = handle(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), headers, readAll(ex.getRequestBody()));
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        send(ex, reply.status, reply.type, reply.body);
    }

    private Reply handle(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
        String text = new String(body, "UTF-8");
        if (path.equals("/AGServices/discover")) {
            return Reply.notFound();
        } else if (path.equals("/Citrix/Roaming/accounts")) {
            return Reply.xml("application/vnd.citrix.roamingaccounts+xml", accounts());
        } else if (path.equals("/Citrix/Store/discovery")) {
            return Reply.xml("application/vnd.citrix.discovery+xml", discovery());
        } else if (path.equals("/Citrix/Store/endpoints/v1")) {
            return Reply.xml("application/vnd.citrix.endpoints+xml", storeEndpoints());
        } else if (path.equals("/Citrix/Authentication/endpoints/v1")) {
            return Reply.xml("application/vnd.citrix.endpoints+xml", authEndpoints());
        } else if (path.equals(AUTO_PROVISION) || path.equals(AUTO_PROVISION + "/")) {
            synchronized (apps) {
                for (App app : apps.values()) {
                    if (app.autoProvision) {
                        subscriptions.computeIfAbsent(app.id, a -> randomText(8));
                    }
                }
            }
            return resources("");
        } else if (path.startsWith("/Citrix/Store/resources/v2")) {
            return resources(path.substring("/Citrix/Store/resources/v2".length()));
        } else if (path.startsWith("/Citrix/Store/subscriptions/") && method.equals("POST")) {
            return subscribe(path.substring("/Citrix/Store/subscriptions/".length()), text);
        } else if (path.startsWith("/Citrix/PolicyService/")) {
            return policies(URLDecoder.decode(path.substring("/Citrix/PolicyService/".length()), "UTF-8"), headers);
        } else if (path.startsWith("/Citrix/DeviceRegistration/")) {
            return deviceRegistration(path.substring("/Citrix/DeviceRegistration".length()), headers, text);
        } else if (path.startsWith("/Citrix/MdmService/")) {
            return mdmService(path.substring("/Citrix/MdmService".length()), method, text);
        } else if (path.equals("/Citrix/KMS") && method.equals("POST")) {
            return Reply.text("1\n" + base + "/Citrix/KMS/vault\n");
        } else if (path.equals("/Citrix/KMS/vault") && method.equals("POST")) {
            String appId = text.trim();
            if (!keys.containsKey(appId) && !"yes".equals(headers.get("x-citrix-kms-create"))) {
                return Reply.notFound();
            }
            return Reply.text(keys.computeIfAbsent(appId, a -> randomText(32)));
        } else if (path.equals("/Citrix/STA") && method.equals("POST")) {
            String appId = headers.get("x-citrix-appid");
            if (appId == null || !apps.containsKey(appId)) {
                return Reply.notFound();
            }
            String ticket = "STA" + randomText(12);
            tickets.put(ticket, appId);
            return Reply.text(ticket);
        } else if (path.equals("/Citrix/ShareFileConnector")) {
            App app = apps.get(String.valueOf(headers.get("x-citrix-appid")));
            return app == null || app.shareFileConnector == null ? Reply.notFound() : Reply.text(app.shareFileConnector);
        } else if (path.equals("/Citrix/Authentication/Certificate") && method.equals("POST")) {
            Map<String, String> form = parseForm(text);
            if (form.get("key") == null) {
                return new Reply(400, "text/plain", new byte[0]);
            }
            return new Reply(200, "application/pkcs-12", clientCertificate(form.get("key"), form.get("label")));
        } else if (path.equals("/Citrix/Authentication/auth/v1/token") && method.equals("POST")) {
            Map<String, String> form = parseForm(text);
            String user = form.get("username");
            if (user == null || !users.containsKey(user) || !users.get(user).equals(form.get("password"))) {
                return new Reply(401, "text/plain", new byte[0]);
            }
            String token = randomText(24);
            tokens.put(token, user);
            return Reply.text(token);
        } else if (path.equals("/Citrix/Authentication/auth/v1/token/validate")) {
            String user = tokenUser(bearer(headers));
            if (user == null) {
                return new Reply(403, "text/plain", new byte[0]);
            }
            return Reply.xml("application/vnd.citrix.claimsidentity+xml", "<claimsPrincipal><identity name=\""
                    + user + "\"/></claimsPrincipal>");
        } else if (path.endsWith("/$login") && method.equals("POST")) {
            Map<String, String> form = parseForm(text);
            String user = form.get("username");
            if (user == null || form.get("pin") == null || !form.get("pin").equals(loginTokens.get(user))) {
                return new Reply(200, "application/json",
                        "{\"success\":false,\"message\":\"invalid token\"}".getBytes("UTF-8"));
            }
            String token = randomText(24);
            tokens.put(token, user);
            return new Reply(200, "application/json", ("{\"success\":true,\"token\":\"" + token
                    + "\",\"username\":\"" + user + "\"}").getBytes("UTF-8"));
        } else if (path.startsWith("/Citrix/StoreWeb/Tiffany/branding/list/")) {
            String form = path.substring("/Citrix/StoreWeb/Tiffany/branding/list/".length());
            if (!form.equals("iPhone") && !form.equals("iPad")) {
                return Reply.notFound();
            }
            return new Reply(200, "application/json", ("{\"results\":[{\"name\":\"logo\",\"location\":\"branding/"
                    + form + "/logo.png\"},{\"name\":\"header\",\"location\":\"branding/" + form
                    + "/header.png\"}]}").getBytes("UTF-8"));
        } else if (path.startsWith("/Citrix/StoreWeb/Tiffany/branding/") && path.endsWith(".png")) {
            return new Reply(200, "image/png", PNG);
        } else if (path.equals("/Citrix/Store/logupload") && method.equals("POST")) {
            String id = randomText(8);
            uploads.put(id, null);
            return new Reply(200, "application/json", ("{\"success\":true,\"uploadURL\":\"/Citrix/Store/logupload/"
                    + id + "\"}").getBytes("UTF-8"));
        } else if (path.startsWith("/Citrix/Store/logupload/") && method.equals("POST")) {
            String id = path.substring("/Citrix/Store/logupload/".length());
            if (!uploads.containsKey(id) || body.length == 0) {
                return new Reply(400, "text/plain", new byte[0]);
            }
            uploads.put(id, filePart(body, headers.get("content-type")));
            return Reply.text("");
        }
        return Reply.notFound();
    }

    /** The user of a token this store issued, or null. */
    protected String tokenUser(String token) {
        return tokens.get(token);
    }

    private String accounts() {
        StringBuilder props = new StringBuilder();
        Map<String, String> all = new LinkedHashMap<>();
        all.put("PolicyServiceV1", base + "/Citrix/PolicyService");
        all.put("DeviceRegistrationServiceV1", base + "/Citrix/DeviceRegistration");
        all.put("MdmServiceV1", base + "/Citrix/MdmService");
        all.put("STATicketServiceV1", base + "/Citrix/STA");
        all.put("KeyManagementServiceV1", base + "/Citrix/KMS");
        synchronized (accountProperties) {
            all.putAll(accountProperties);
        }
        for (Map.Entry<String, String> e : all.entrySet()) {
            props.append("<property name=\"").append(e.getKey()).append("\" value=\"").append(e.getValue()).append("\"/>");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><accounts><account><id>" + accountId() + "</id>"
                + "<name>Store</name><description>Stand-in store</description><published>true</published>"
                + "<updaterType>none</updaterType><contentHash>1</contentHash><details><annotatedServices>"
                + "<annotatedService>" + serviceRecord() + "<metadata><properties>" + props + "</properties></metadata>"
                + "</annotatedService></annotatedServices><metadata><properties>" + props
                + "</properties></metadata></details></account></accounts>";
    }

    private String accountId() {
        return UUID.nameUUIDFromBytes(base.getBytes()).toString();
    }

    private String serviceRecord() {
        return "<Service type=\"store\"><SRID>" + accountId() + "</SRID><Name>Store</Name><Address>" + base
                + "/Citrix/Store/discovery</Address></Service>";
    }

    private String discovery() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Discovery><Services>" + serviceRecord() + "</Services>"
                + "<End-point>" + base + "/Citrix/Store/endpoints/v1</End-point>"
                + "<AuthEnd-point>" + base + "/Citrix/Authentication/endpoints/v1</AuthEnd-point>"
                + "<ServerID>" + accountId() + "</ServerID></Discovery>";
    }

    private String storeEndpoints() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><endpoints>"
                + endpoint("ListResources", "/Citrix/Store/resources/v2")
                + endpoint("ListResourcesWithAutoProvision", AUTO_PROVISION)
                + endpoint("DeviceRegistrationServiceV1", "/Citrix/DeviceRegistration")
                + endpoint("MdmServiceV1", "/Citrix/MdmService")
                + endpoint("PolicyServiceV1", "/Citrix/PolicyService")
                + endpoint("STATicketServiceV1", "/Citrix/STA")
                + endpoint("KeyManagementServiceV1", "/Citrix/KMS")
                + endpoint("DeviceLogUploadService", "/Citrix/Store/logupload")
                + endpoint("ShareFileConnectorServiceV1", "/Citrix/ShareFileConnector")
                + "</endpoints>";
    }

    private String authEndpoints() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><endpoints xmlns=\"http://pelvaro.com/authentication/endpoints\">"
                + endpoint("TokenService", "/Citrix/Authentication/auth/v1/token")
                + endpoint("TokenValidationService", "/Citrix/Authentication/auth/v1/token/validate")
                + endpoint("CertificateService", "/Citrix/Authentication/Certificate")
                + "</endpoints>";
    }

    private String endpoint(String id, String path) {
        if (turnedOff.contains(id)) {
            return "";
        }
        return "<endpoint id=\"" + id + "\"><url>" + base + path + "</url><capabilities><capability>SupportAppVersion"
                + "</capability></capabilities></endpoint>";
    }

    private Reply resources(String rest) throws IOException {
        if (rest.equals("") || rest.equals("/")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><resources>");
            synchronized (apps) {
                for (App app : apps.values()) {
                    resource(xml, app);
                }
            }
            Reply list = Reply.xml("application/vnd.citrix.resources+xml", xml.append("</resources>").toString());
            if (passwordChangedSinceSignIn) {
                list.headers.put("X-Citrix-CharlotteError", "CharlotteErrorBadCredentials");
            }
            return list;
        }
        String[] parts = rest.split("/");
        App app = parts.length >= 2 ? apps.get(parts[1]) : null;
        if (app == null) {
            return Reply.notFound();
        }
        if (parts.length == 2) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><resources>");
            resource(xml, app);
            return Reply.xml("application/vnd.citrix.resources+xml", xml.append("</resources>").toString());
        }
        if (parts.length >= 3 && parts[2].equals("image")) {
            return new Reply(200, "image/png", PNG);
        }
        if (parts.length == 3 && parts[2].equals("download") && app.packageFile != null && subscriptions.containsKey(app.id)) {
            Reply file = new Reply(200, "application/vnd.android.package-archive", app.packageFile);
            file.headers.put("Content-Disposition", "attachment; filename=\"" + app.packageName + (app.wrapped ? ".mdx" : ".apk") + "\"");
            return file;
        }
        return Reply.notFound();
    }

    private void resource(StringBuilder xml, App app) {
        String sub = subscriptions.containsKey(app.id) ? "subscribed" : "unsubscribed";
        String at = base + "/Citrix/Store/resources/v2/" + app.id;
        xml.append("<resource><id>").append(app.id).append("</id><title>").append(app.title)
                .append("</title><link>").append(at).append("</link><enabled>true</enabled>")
                .append("<image>").append(at)
                .append("/image</image><clienttypes><clienttype>application/android</clienttype></clienttypes>")
                .append("<subscriptionstatus>").append(sub).append("</subscriptionstatus>")
                .append("<subscriptionactions>").append(base).append("/Citrix/Store/subscriptions/")
                .append(app.id).append("</subscriptionactions><properties>")
                .append("<property propertyId=\"MamPackageID\"><value>").append(app.packageName)
                .append("</value></property><property propertyId=\"MamAppID\"><value>").append(app.packageName)
                .append("</value></property><property propertyId=\"MamAppType\"><value>MDXApp</value></property>");
        if (app.packageFile != null) {
            xml.append("<property propertyId=\"MamDownloadURL\"><value>").append(at).append("/download</value></property>");
        }
        if (app.wrapped) {
            xml.append("<property propertyId=\"MamPolicies\"><value>")
                    .append(java.util.Base64.getEncoder().encodeToString(app.policiesXml.getBytes(java.nio.charset.StandardCharsets.UTF_8))).append("</value></property>");
        }
        if (app.publicStoreUrl != null) {
            xml.append("<property propertyId=\"MamPublicStoreURL\"><value>").append(app.publicStoreUrl).append("</value></property>");
        }
        xml.append("</properties></resource>");
    }

    private Reply subscribe(String appId, String body) throws IOException {
        if (!apps.containsKey(appId)) {
            return Reply.notFound();
        }
        String id = subscriptions.computeIfAbsent(appId, a -> randomText(8));
        return Reply.xml("application/vnd.citrix.subscriptionresult+xml", "<subscriptionResult><subscriptionid>" + id
                + "</subscriptionid><resourceid>" + appId + "</resourceid><status>subscribed</status></subscriptionResult>");
    }

    private Reply policies(String appId, Map<String, String> headers) throws IOException {
        Device device = devices.get(headers.get("x-citrix-device-id"));
        App app = apps.get(appId);
        Reply reply = app == null ? new Reply(200, "text/plain", new byte[0])
                : Reply.xml("application/vnd.citrix.policies+xml", app.policiesXml);
        if (device != null && !device.state.equals("OK")) {
            reply.headers.put("X-Citrix-Device-State", device.state);
        }
        reply.headers.put("X-Citrix-App-State", app == null ? "NotFound" : app.appState);
        return reply;
    }

    private Reply deviceRegistration(String call, Map<String, String> headers, String body) throws IOException {
        if (call.equals("/Register")) {
            String token = headers.get("x-citrix-device-token");
            if (token == null || !body.contains("<Device")) {
                return new Reply(400, "text/plain", new byte[0]);
            }
            Device known = null;
            synchronized (devices) {
                for (Device d : devices.values()) {
                    if (d.token.equals(token)) {
                        known = d;
                    }
                }
                if (known == null && devices.size() >= maxDevices) {
                    return new Reply(409, "text/plain", new byte[0]);
                }
                if (known == null) {
                    known = new Device(UUID.randomUUID().toString(), token, body);
                    devices.put(known.id, known);
                }
            }
            known.properties = body;
            String name = between(body, "name>", "</");
            Reply reply = Reply.xml("application/vnd.citrix.deviceproperties+xml", "<Device><name>"
                    + (name == null || name.isEmpty() ? "device-" + known.id.substring(0, 8) : name) + "</name></Device>");
            reply.headers.put("X-Citrix-Device-ID", known.id);
            return reply;
        }
        Device device = devices.get(headers.get("x-citrix-device-id"));
        if (device == null) {
            return Reply.notFound();
        }
        if (call.equals("/Update")) {
            device.properties = body;
            return Reply.text("");
        } else if (call.equals("/DeRegister")) {
            devices.remove(device.id);
            return Reply.text("");
        } else if (call.equals("/Check")) {
            Reply reply = Reply.text("");
            if (!device.state.equals("OK")) {
                reply.headers.put("X-Citrix-Device-State", device.state);
            }
            App app = apps.get(headers.get("x-citrix-appid"));
            reply.headers.put("X-Citrix-App-State", app == null ? "NotFound" : app.appState);
            return reply;
        }
        return Reply.notFound();
    }

    private Reply mdmService(String call, String method, String body) throws IOException {
        if (call.equals("/device/enrollment")) {
            Reply reply = Reply.text("");
            reply.headers.put("X-Citrix-MDM-enrolled", String.valueOf(mdmEnrolled));
            reply.headers.put("X-Citrix-MDM-required", String.valueOf(mdmRequired));
            return reply;
        } else if ((call.equals("/app/install") || call.equals("/app/uninstall")) && method.equals("POST")) {
            String resId = between(body, "<resId>", "</resId>");
            if (resId == null || !apps.containsKey(resId)) {
                // 914: the store has no such app
                return Reply.xml("application/xml", "<error><code>914</code><description>No such app</description></error>")
                        .status(500);
            }
            installs.add(call.substring(5) + " " + resId);
            return Reply.text("");
        }
        return Reply.notFound();
    }

    private byte[] clientCertificate(String key, String label) throws Exception {
        KeyPair pair = Certificates.keys();
        String alias = label == null || label.isEmpty() ? "client" : label;
        X500Principal name = new X500Principal("CN=" + alias);
        X509Certificate certificate = Certificates.certificate(name, pair.getPublic(), name, pair.getPrivate(), 365);
        return Certificates.pkcs12(alias, pair.getPrivate(), key.toCharArray(), certificate);
    }

    /** The first part's content of a multipart body, or the body itself. */
    private static byte[] filePart(byte[] body, String type) throws IOException {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return body;
        }
        String text = new String(body, "ISO-8859-1");
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return text.substring(start, end).getBytes("ISO-8859-1");
    }

    private static String bearer(Map<String, String> headers) {
        String auth = headers.get("authorization");
        if (auth == null) {
            return null;
        }
        String[] words = auth.trim().split("[ ,=\"]+");
        return words[words.length - 1];
    }

    private static String between(String text, String from, String to) {
        int start = text.indexOf(from);
        if (start < 0) {
            return null;
        }
        start += from.length();
        int end = text.indexOf(to, start);
        return end < 0 ? null : text.substring(start, end);
    }

    private String randomText(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static class Reply {
        int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply notFound() {
            return new Reply(404, "text/plain", new byte[0]);
        }

        static Reply text(String text) throws IOException {
            return new Reply(200, "text/plain", text.getBytes("UTF-8"));
        }

        static Reply xml(String type, String xml) throws IOException {
            return new Reply(200, type + "; charset=utf-8", xml.getBytes("UTF-8"));
        }

        Reply status(int s) {
            status = s;
            return this;
        }
    }
}
