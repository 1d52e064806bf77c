/*
 * Stand-in for the device-management server's shared-device and user-attribute calls, which no
 * registry serves: plain HTTP on 127.0.0.1 (a free port), for one enrolled device that is shared.
 * The app reaches it through its server settings (FileConn ip 127.0.0.1, port, path <tenant>, SSL off):
 *   POST /<tenant>/shareddevice/doCheckin   JSON {username, userpassword}: 400 when one is missing, 401
 *                                           for a wrong user or password, 409 {sharedStatus 99} while
 *                                           another user is checked in (4 while a check-out is pending),
 *                                           else 200 {sharedStatus 3}
 *   POST /<tenant>/shareddevice/doCheckout  JSON {username}: the checked-in user (or "" for whoever is
 *                                           in) is checked out, pending until the device next asks for
 *                                           its status: 409 {sharedStatus 4}; else 409 {98}
 *   GET  /<tenant>/shareddevice/getshareddevicestatus   {sharedStatus}; a pending check-out completes
 *   POST /Citrix/MDM/v1/user/attributes     JSON {action: getEmsAttributes}: the enrolled user's
 *                                           directory attributes as JSON; 400 for another action
 * Anything else is 404. A device that is not shared answers 409 {sharedStatus 0} to both checks.
 */
package standin.services;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.auth.LoopbackHttpStandIn;

public class SharedDeviceServerStandIn extends LoopbackHttpStandIn {

    private final String tenant;
    private final Map<String, String> users = new HashMap<>();

    /** The directory attributes of the user who enrolled the device. */
    public final Map<String, String> enrolledUserAttributes = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile boolean shared = true;
    /** The user checked in now, or null. */
    public volatile String checkedInUser;
    /** A check-out waits for the device to come back for its status. */
    public volatile boolean checkOutPending;

    public SharedDeviceServerStandIn(String tenant) throws IOException {
        super(0, null);
        this.tenant = tenant.startsWith("/") ? tenant : "/" + tenant;
    }

    public void addUser(String name, String password) {
        users.put(name, password);
    }

    @Override
    protected void handle(HttpExchange exchange, String body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/Citrix/MDM/v1/user/attributes") && method.equals("POST")) {
                if (!"getEmsAttributes".equals(new JSONObject(body).optString("action"))) {
                    send(exchange, 400, "{}");
                } else {
                    send(exchange, 200, new JSONObject(new HashMap<>(enrolledUserAttributes)).toString());
                }
            } else if (path.equals(tenant + "/shareddevice/doCheckin") && method.equals("POST")) {
                checkIn(exchange, new JSONObject(body));
            } else if (path.equals(tenant + "/shareddevice/doCheckout") && method.equals("POST")) {
                checkOut(exchange, new JSONObject(body));
            } else if (path.equals(tenant + "/shareddevice/getshareddevicestatus")) {
                synchronized (this) {
                    if (checkOutPending) {
                        checkOutPending = false;
                        checkedInUser = null;
                    }
                    send(exchange, 200, status(!shared ? 0 : checkedInUser == null ? 1 : 3));
                }
            } else {
                send(exchange, 404, "");
            }
        } catch (JSONException e) {
            send(exchange, 400, "{}");
        }
    }

    private synchronized void checkIn(HttpExchange exchange, JSONObject request) throws IOException {
        String user = request.optString("username", null);
        String password = request.optString("userpassword", null);
        if (user == null || password == null) {
            send(exchange, 400, "{}");
        } else if (!password.equals(users.get(user))) {
            send(exchange, 401, "{}");
        } else if (!shared) {
            send(exchange, 409, status(0));
        } else if (checkOutPending || (checkedInUser != null && !checkedInUser.equals(user))) {
            send(exchange, 409, status(checkOutPending ? 4 : 99));
        } else {
            checkedInUser = user;
            send(exchange, 200, status(3));
        }
    }

    private synchronized void checkOut(HttpExchange exchange, JSONObject request) throws IOException {
        String user = request.optString("username", null);
        if (user == null) {
            send(exchange, 400, "{}");
        } else if (!shared) {
            send(exchange, 409, status(0));
        } else if (checkedInUser != null && (user.isEmpty() || user.equals(checkedInUser))) {
            checkOutPending = true;
            send(exchange, 409, status(4));
        } else {
            send(exchange, 409, status(98));
        }
    }

    private static String status(int sharedStatus) {
        return "{\"sharedStatus\":" + sharedStatus + "}";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body);
    }
}
