/*
 * Stand-in for a store server whose services need the user's store token, which can't be had here:
 * the store's delivery services (the services part's StoreServerStandIn: roaming accounts,
 * discovery, endpoints, resources, device registration, policies...) on 127.0.0.1, where the
 * services a signed-in user reaches (resources, subscriptions, device registration, policies, the
 * MDM service, keys, tickets, token validation, which names the token's user) answer only a
 * request carrying a live store token in Authorization; any other gets 401 with the challenge of
 * the token side (tokens, a StoreServerStandIn of this part on its own port: store token service,
 * authentication service, forms logon of the given user and password). Roaming accounts,
 * discovery, endpoints and branding stay open. HTTP, or HTTPS with the caller's TLS context.
 * It also serves the web store on the same host, at its own path only (/Citrix/StoreWeb/Tiffany/):
 * GET of the store page (200), and the stock update (.../stocktake), a
 * POST of the JSON list of the user's installed apps, which needs the store token and is kept in
 * stockTakes (204).
 */
package standin.auth;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignInStoreStandIn extends standin.services.StoreServerStandIn {

    private static final String[] PROTECTED = {"/Citrix/Store/resources", "/Citrix/Store/subscriptions",
            "/Citrix/DeviceRegistration", "/Citrix/PolicyService", "/Citrix/MdmService", "/Citrix/KMS", "/Citrix/STA",
            "/Citrix/Authentication/auth/v1/token/validate"};

    private static final String WEB_STORE = "/Citrix/StoreWeb/Tiffany/";

    /** The stock updates received (user, then the JSON list), in order. */
    public final List<String> stockTakes = Collections.synchronizedList(new ArrayList<>());

    /** The token side: its requests list shows the logon. */
    public final StoreServerStandIn tokens;

    public SignInStoreStandIn(String user, String password) throws IOException {
        this(null, user, password);
    }

    /** The store over HTTPS with the given TLS context (its key and certificate). */
    public SignInStoreStandIn(javax.net.ssl.SSLContext tls, String user, String password) throws IOException {
        super(0, tls);
        tokens = new StoreServerStandIn(0, user, password);
    }

    @Override
    protected void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("CitrixAuth ") ? auth.substring(11).trim() : null;
        String user = tokens.storeTokenUser(token);
        boolean stockTake = path.equals(WEB_STORE + "stocktake") && ex.getRequestMethod().equals("POST");
        boolean isProtected = stockTake;
        for (String p : PROTECTED) {
            isProtected |= path.startsWith(p);
        }
        if (isProtected && user == null) {
            readAll(ex.getRequestBody());
            tokens.challengeForStore(ex, getAddress() + "/Citrix/Store", token == null ? "notoken" : "expired");
        } else if (stockTake) {
            stockTakes.add(user + " " + new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            send(ex, 204, "text/plain", "");
        } else if (path.equals(WEB_STORE) && ex.getRequestMethod().equals("GET")) {
            send(ex, 200, "text/html", "<html><body>Store</body></html>");
        } else {
            super.serve(ex);
        }
    }

    /** Token validation names the user of a live store token. */
    @Override
    protected String tokenUser(String token) {
        return tokens.storeTokenUser(token);
    }

    @Override
    public void close() {
        tokens.close();
        super.close();
    }
}
