/*
 * Stand-in for the store server's token side (a store service, its token service and the
 * authentication service with forms logon), which can't be had here. HTTP (or HTTPS with the
 * caller's key and certificate) on 127.0.0.1, a port the caller picks (0 for a free one):
 *   GET  /Citrix/Store/discovery            public: 200 XML naming the store's token service
 *   GET  /Citrix/Store/resources/...        a protected resource: with "Authorization: CitrixAuth
 *                                           <secondary token>" 200 text naming the user; else 401
 *                                           with a CitrixAuth challenge for the store's token service
 *   POST /Citrix/Store/auth/v1/token        requesttoken: with a live primary token, 200
 *                                           requesttokenresponse (a secondary token); else 401 with a
 *                                           challenge for the authentication service
 *   POST /Citrix/Authentication/auth/v1/token   requesttoken: 300 requesttokenchoices (ExplicitForms)
 *   POST /Citrix/Authentication/ExplicitAuth/Start        requesttoken: 200 authenticateresponse form
 *                                                         (user name, password, log on button)
 *   POST /Citrix/Authentication/ExplicitAuth/LoginAttempt form-urlencoded: right user and password,
 *                                           200 requesttokenresponse (a primary token); else the form
 *                                           again with an error label
 *   POST any token service with Content-Type destroytoken: the token given in Authorization
 *                                           dies, 200 destroytokenresponse
 *   GET  /Citrix/Store/auth/v1/token/validate             200 with a live secondary token, else 401
 *   GET  /Citrix/Store/aad/clientdetails    the store's app at the sign-in service, for device registration (JSON
 *                                           aadClientId, aadRedirectUri, aadMode)
 *   POST /Citrix/Store/aad/validatetoken    JSON {"code": <access token>}: 200 when the token is for
 *                                           that app and carries a device id (kept in aadDevices),
 *                                           else 401 with the reason
 * Tokens are random; the server keeps which user each one belongs to and whether it is primary.
 * Store (secondary) tokens can be made to run out (expireStoreTokens); a challenge then says "expired".
 */
package standin.auth;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class StoreServerStandIn extends LoopbackHttpStandIn {

    public static final String STORE_TOKEN_PATH = "/Citrix/Store/auth/v1/token";
    public static final String AUTH_TOKEN_PATH = "/Citrix/Authentication/auth/v1/token";
    public static final String LOGON_START_PATH = "/Citrix/Authentication/ExplicitAuth/Start";
    public static final String LOGON_ATTEMPT_PATH = "/Citrix/Authentication/ExplicitAuth/LoginAttempt";
    public static final String AAD_CLIENT_DETAILS_PATH = "/Citrix/Store/aad/clientdetails";
    public static final String AAD_VALIDATE_PATH = "/Citrix/Store/aad/validatetoken";
    public static final String STORE_REALM = "Store";
    public static final String AUTH_REALM = "Authentication";

    private static final String FORMS_NS = "http://pelvaro.com/authentication/response/1";
    private static final String DS_NS = "http://pelvaro.com/delivery-services/1-0/auth/";

    private final String user;
    private final String password;
    /** token -> user, for live tokens of each kind */
    private final Map<String, String> primaryTokens = new ConcurrentHashMap<>();
    private final Map<String, String> secondaryTokens = new ConcurrentHashMap<>();
    /** form state context -> the service the logon's token request was for */
    private final Map<String, String> logonStates = new ConcurrentHashMap<>();
    /** The store's app id at the sign-in service; device id -> user of each device registered with a valid token. */
    public final String aadClientId = newId();
    public final Map<String, String> aadDevices = new ConcurrentHashMap<>();

    public StoreServerStandIn(int port, String user, String password) throws IOException {
        this(port, null, user, password);
    }

    /** Over HTTPS with the given TLS context (its key and certificate). */
    public StoreServerStandIn(int port, SSLContext tls, String user, String password) throws IOException {
        super(port, tls);
        this.user = user;
        this.password = password;
    }

    @Override
    protected void handle(HttpExchange ex, String body) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("CitrixAuth ") ? auth.substring(11).trim() : null;
        String type = ex.getRequestHeaders().getFirst("Content-Type");

        if (type != null && type.contains("destroytoken") && method.equals("POST")) {
            boolean known = token != null && (primaryTokens.remove(token) != null | secondaryTokens.remove(token) != null);
            send(ex, 200, "application/vnd.citrix.destroytokenresponse+xml",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><destroytokenresponse xmlns=\"" + DS_NS + "destroytokenresponse\">"
                    + "<status>" + (known ? "success" : "no-such-token") + "</status></destroytokenresponse>");
        } else if (path.equals("/Citrix/Store/discovery")) {
            send(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><discovery><service id=\"token\">"
                    + baseUrl() + STORE_TOKEN_PATH + "</service></discovery>");
        } else if (path.equals(STORE_TOKEN_PATH + "/validate")) {
            send(ex, token != null && secondaryTokens.containsKey(token) ? 200 : 401, "text/plain", "");
        } else if (path.startsWith("/Citrix/Store/resources")) {
            String owner = token == null ? null : secondaryTokens.get(token);
            if (owner == null) {
                challenge(ex, STORE_REALM, STORE_TOKEN_PATH, "/Citrix/Store", token == null ? "notoken" : "expired");
            } else {
                send(ex, 200, "text/plain", "resources of " + owner + " at " + path);
            }
        } else if (path.equals(STORE_TOKEN_PATH) && method.equals("POST")) {
            String owner = token == null ? null : primaryTokens.get(token);
            if (owner == null) {
                challenge(ex, AUTH_REALM, AUTH_TOKEN_PATH, "/Citrix/Authentication", token == null ? "notoken" : "expired");
            } else {
                sendToken(ex, secondaryTokens, owner, element(body, "for-service"));
            }
        } else if (path.equals(AUTH_TOKEN_PATH) && method.equals("POST")) {
            send(ex, 300, "application/vnd.citrix.requesttokenchoices+xml",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><requesttokenchoices xmlns=\"" + DS_NS + "requesttokenchoices\">"
                    + "<choices><choice><protocol>ExplicitForms</protocol><location>" + baseUrl() + LOGON_START_PATH
                    + "</location></choice></choices></requesttokenchoices>");
        } else if (path.equals(LOGON_START_PATH) && method.equals("POST")) {
            String state = newId();
            logonStates.put(state, element(body, "for-service"));
            sendForm(ex, state, null);
        } else if (path.equals(LOGON_ATTEMPT_PATH) && method.equals("POST")) {
            Map<String, String> form = parseForm(body);
            String state = form.get("StateContext");
            String forService = state == null ? null : logonStates.get(state);
            if (forService == null) {
                send(ex, 200, "application/vnd.citrix.authenticateresponse-1+xml", formXml("error-sessionid-expired", "fail", "", null));
            } else if (user.equals(form.get("username")) && password.equals(form.get("password"))) {
                logonStates.remove(state);
                sendToken(ex, primaryTokens, user, forService);
            } else {
                sendForm(ex, state, "Incorrect user name or password.");
            }
        } else if (path.equals(AAD_CLIENT_DETAILS_PATH)) {
            send(ex, 200, "application/json", "{\"aadClientId\":\"" + aadClientId
                    + "\",\"aadRedirectUri\":\"msauth://com.tellelin/store\",\"aadMode\":\"SINGLE\"}");
        } else if (path.equals(AAD_VALIDATE_PATH) && method.equals("POST")) {
            validateAadToken(ex, body);
        } else {
            send(ex, 404, "text/plain", "");
        }
    }

    /** Reads the claims of the token (header.claims.signature, base64url): the app's audience and a device id. */
    private void validateAadToken(HttpExchange ex, String body) throws IOException {
        String[] parts = jsonString(body, "code").split("\\.");
        String claims;
        try {
            claims = parts.length < 2 ? "" : new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            claims = "";
        }
        String device = jsonString(claims, "deviceid");
        if (!aadClientId.equals(jsonString(claims, "aud"))) {
            send(ex, 401, "text/plain", "token not issued for this store's app");
        } else if (device.isEmpty()) {
            send(ex, 401, "text/plain", "token has no device id");
        } else {
            aadDevices.put(device, jsonString(claims, "upn"));
            send(ex, 200, "application/json", "{}");
        }
    }

    private static String jsonString(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /** The store tokens issued so far run out (their lifetime is over); the sign-in's tokens stay live. */
    public void expireStoreTokens() {
        secondaryTokens.clear();
    }

    /** The user of a live store (secondary) token, or null. */
    public String storeTokenUser(String token) {
        return token == null ? null : secondaryTokens.get(token);
    }

    /**
     * Answers 401 with the challenge of a store whose token service is this server's (a store on
     * another server, rooted at storeRoot).
     */
    public void challengeForStore(HttpExchange ex, String storeRoot, String reason) throws IOException {
        ex.getResponseHeaders().add("WWW-Authenticate", "CitrixAuth realm=\"" + STORE_REALM + "\", reqtokentemplate=\"\", reason=\""
                + reason + "\", locations=\"" + baseUrl() + STORE_TOKEN_PATH + "\", serviceroot-hint=\"" + storeRoot + "\"");
        send(ex, 401, "text/plain", "");
    }

    private void challenge(HttpExchange ex, String realm, String tokenPath, String root, String reason) throws IOException {
        ex.getResponseHeaders().add("WWW-Authenticate", "CitrixAuth realm=\"" + realm + "\", reqtokentemplate=\"\", reason=\""
                + reason + "\", locations=\"" + baseUrl() + tokenPath + "\", serviceroot-hint=\"" + baseUrl() + root + "\"");
        send(ex, 401, "text/plain", "");
    }

    private void sendToken(HttpExchange ex, Map<String, String> table, String owner, String forService) throws IOException {
        String token = newId();
        table.put(token, owner);
        send(ex, 200, "application/vnd.citrix.requesttokenresponse+xml",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><requesttokenresponse xmlns=\"" + DS_NS + "requesttokenresponse\">"
                + "<for-service>" + forService + "</for-service><token>" + token + "</token><lifetime>20:00:00</lifetime>"
                + "</requesttokenresponse>");
    }

    private void sendForm(HttpExchange ex, String state, String error) throws IOException {
        send(ex, 200, "application/vnd.citrix.authenticateresponse-1+xml", formXml("success", "more-info", state, error));
    }

    private static String formXml(String status, String result, String state, String error) {
        String errorLabel = error == null ? "" : "<Requirement><Credential><Type>none</Type></Credential><Label><Text>" + error
                + "</Text><Type>error</Type></Label><Input /></Requirement>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AuthenticateResponse xmlns=\"" + FORMS_NS + "\">"
                + "<Status>" + status + "</Status><Result>" + result + "</Result><StateContext>" + state + "</StateContext>"
                + "<AuthenticationRequirements><PostBack>" + LOGON_ATTEMPT_PATH + "</PostBack><Requirements>" + errorLabel
                + "<Requirement><Credential><ID>username</ID><Type>username</Type></Credential><Label><Text>User name</Text>"
                + "<Type>plain</Type></Label><Input><Text><Secret>false</Secret></Text></Input></Requirement>"
                + "<Requirement><Credential><ID>password</ID><Type>password</Type></Credential><Label><Text>Password</Text>"
                + "<Type>plain</Type></Label><Input><Text><Secret>true</Secret></Text></Input></Requirement>"
                + "<Requirement><Credential><ID>loginBtn</ID><Type>none</Type></Credential><Label><Type /></Label>"
                + "<Input><Button>Log On</Button></Input></Requirement>"
                + "</Requirements></AuthenticationRequirements></AuthenticateResponse>";
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(xml);
        return m.find() ? m.group(1) : "";
    }
}
