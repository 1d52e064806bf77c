/*
 * Stand-in for the outside feature-flag service that the app's client flags come from (the agent in
 * com.pelvaro.work.featureflag.LaunchDarklyFeatureAgent), which can't be had here: plain HTTP on
 * 127.0.0.1 (a free port). The app reaches it through the setting LaunchDarklyFeatureAgent.FLAG_SERVER_KEY.
 * It holds flags (a value for everyone, and values for single user keys) and answers, for the mobile key
 * it was given in the Authorization header:
 *   GET  /msdk/eval/users/<base64 of the user's JSON>   the flags it holds, evaluated for that user's "key":
 *                                                       {"flag":true|false,...}; 400 {"message":...} for a
 *                                                       user that can't be read or has no key
 *   POST /mobile/events/bulk                             a JSON array of events, kept in `events`: 202
 * A wrong or missing mobile key is 401 {"message":...}; anything else is 404.
 */
package standin.services;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.auth.LoopbackHttpStandIn;

public class FeatureFlagServerStandIn extends LoopbackHttpStandIn {

    private final String mobileKey;
    private final Map<String, Boolean> flags = new LinkedHashMap<>();
    private final Map<String, Map<String, Boolean>> targets = new HashMap<>();

    /** The users the flags were evaluated for (their JSON), in order. */
    public final List<JSONObject> users = Collections.synchronizedList(new ArrayList<>());
    /** The events the app sent, in order. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());

    public FeatureFlagServerStandIn(String mobileKey) throws IOException {
        super(0, null);
        this.mobileKey = mobileKey;
    }

    /** A flag and its value for every user. */
    public synchronized void flag(String name, boolean value) {
        flags.put(name, value);
    }

    /** The flag's value for the user of that key; the flag must be held. */
    public synchronized void target(String name, String userKey, boolean value) {
        if (!flags.containsKey(name)) {
            throw new IllegalArgumentException("no flag " + name);
        }
        targets.computeIfAbsent(name, n -> new HashMap<>()).put(userKey, value);
    }

    @Override
    protected void handle(HttpExchange ex, String body) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        if (!mobileKey.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "application/json", error("invalid mobile key"));
        } else if (path.startsWith("/msdk/eval/users/") && method.equals("GET")) {
            JSONObject user;
            try {
                String encoded = path.substring("/msdk/eval/users/".length()).replace('-', '+').replace('_', '/');
                user = new JSONObject(new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException | JSONException e) {
                send(ex, 400, "application/json", error("user can't be read"));
                return;
            }
            String key = user.optString("key", "");
            if (key.isEmpty()) {
                send(ex, 400, "application/json", error("user has no key"));
                return;
            }
            users.add(user);
            send(ex, 200, "application/json", evaluate(key).toString());
        } else if (path.equals("/mobile/events/bulk") && method.equals("POST")) {
            try {
                JSONArray list = new JSONArray(body);
                for (int i = 0; i < list.length(); i++) {
                    events.add(list.getJSONObject(i));
                }
            } catch (JSONException e) {
                send(ex, 400, "application/json", error("events can't be read"));
                return;
            }
            send(ex, 202, "application/json", "");
        } else {
            send(ex, 404, "text/plain", "");
        }
    }

    private synchronized JSONObject evaluate(String userKey) {
        JSONObject answer = new JSONObject();
        try {
            for (Map.Entry<String, Boolean> f : flags.entrySet()) {
                Map<String, Boolean> byUser = targets.get(f.getKey());
                Boolean value = byUser == null ? null : byUser.get(userKey);
                answer.put(f.getKey(), value != null ? value : f.getValue());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    private static String error(String message) {
        return "{\"message\":\"" + message + "\"}";
    }
}
