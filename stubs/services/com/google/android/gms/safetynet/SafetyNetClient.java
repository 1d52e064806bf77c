/*
 * Stand-in for Play services SafetyNetClient. attest() completes at once with the statement of a
 * device that passes no check: an unsigned JWS (alg "none") whose payload holds the caller's
 * nonce (base64), the app's package, the time, and ctsProfileMatch and basicIntegrity false. A
 * server that checks signatures refuses it, as it would any device that is not attested.
 */
package com.google.android.gms.safetynet;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class SafetyNetClient {

    private static final int JWS_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final Context m_context;

    SafetyNetClient(Context context) {
        m_context = context;
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        try {
            JSONObject header = new JSONObject().put("alg", "none");
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", m_context.getPackageName())
                    .put("ctsProfileMatch", false)
                    .put("basicIntegrity", false);
            String jws = encode(header) + "." + encode(payload) + ".";
            return new Task<>(new SafetyNetApi.AttestationResponse(jws));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(JSONObject part) {
        return Base64.encodeToString(part.toString().getBytes(StandardCharsets.UTF_8), JWS_FLAGS);
    }
}
