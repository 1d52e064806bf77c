/*
 * Stand-in for the push service's instance id (Firebase). With no push server reachable it hands
 * out a local token for each sender, random and kept until deleteInstanceId. getToken() is the
 * token of the app's own (default) sender.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String DEFAULT_SENDER = "default";
    private final Map<String, String> tokens = new HashMap<>();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = authorizedEntity + "|" + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.put(key, token);
        }
        return token;
    }

    public String getToken() {
        try {
            return getToken(DEFAULT_SENDER, "*");
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void deleteInstanceId() throws IOException {
        tokens.clear();
    }
}
