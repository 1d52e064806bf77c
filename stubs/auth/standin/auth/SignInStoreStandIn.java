/*
 * Stand-in for a store server whose services need the user's store token, which can't be had here:
 * the store's delivery services (the services part's StoreServerStandIn: roaming accounts,
 * discovery, endpoints, resources, device registration, policies...) on 127.0.0.1, where the
 * services a signed-in user reaches (resources, subscriptions, device registration, policies, the
 * MDM service, keys, tickets) answer only a request carrying a live store token in Authorization;
 * any other gets 401 with the challenge of the token side (tokens, a StoreServerStandIn of this
 * part on its own port: store token service, authentication service, forms logon of the given
 * user and password). Roaming accounts, discovery, endpoints and branding stay open.
 */
package standin.auth;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class SignInStoreStandIn extends standin.services.StoreServerStandIn {

    private static final String[] PROTECTED = {"/Citrix/Store/resources", "/Citrix/Store/subscriptions",
            "/Citrix/DeviceRegistration", "/Citrix/PolicyService", "/Citrix/MdmService", "/Citrix/KMS", "/Citrix/STA"};

    /** The token side: its requests list shows the logon. */
    public final StoreServerStandIn tokens;

    public SignInStoreStandIn(String user, String password) throws IOException {
        super(0);
        tokens = new StoreServerStandIn(0, user, password);
    }

    @Override
    protected void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        for (String p : PROTECTED) {
            if (path.startsWith(p)) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("CitrixAuth ") ? auth.substring(11).trim() : null;
                if (tokens.storeTokenUser(token) == null) {
                    readAll(ex.getRequestBody());
                    tokens.challengeForStore(ex, getAddress() + "/Citrix/Store", token == null ? "notoken" : "expired");
                    return;
                }
                break;
            }
        }
        super.serve(ex);
    }

    @Override
    public void close() {
        tokens.close();
        super.close();
    }
}
