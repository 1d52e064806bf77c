/*
 * Turns a JSON response body into a LoginStatusResult. The body must contain a "result" object,
 * and inside it a non-null "booleanAnswer" object yields only the authorized flag. Failing that, a
 * non-null "checkLogin" object yields the full set of flags plus optional AW details. With neither
 * present it throws JSONException. The parser keeps no state, so one instance can serve any number
 * of calls.
 */
package com.tellelin.enroll.checklogin;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginStatusParser {
    private static final String JSON_RESULT_KEY = "result";
    private static final String JSON_STATUS_KEY = "status";
    private static final String JSON_BOOL_ANSWER_KEY = "booleanAnswer";
    private static final String JSON_LOGIN_KEY = "checkLogin";
    private static final String JSON_ANSWER_KEY = "answer";
    private static final String JSON_SHARED_KEY = "isShared";
    private static final String JSON_AW_KEY = "aw";
    private static final String JSON_ENROLLMENT_MODE_KEY = "enrollmentMode";
    private static final String JSON_USERNAME_KEY = "username";
    private static final String JSON_AW_VERSION_KEY = "awversion";
    private static final String JSON_AW_MANAGEMENTTYPE_KEY = "awmanagedtype";
    private static final String JSON_AW_COSU_DEVICE_ID_KEY = "cosuDeviceId";
    private static final String JSON_AE_REQUIREMENTS_NOT_MET = "aeReqNotMet";
    private static final String JSON_DEVICE_LIMIT_EXCEEDED = "deviceLimitExceeded";
    /**
     * JSON key "twoFactorPinResult"; when absent, the parsed value falls back to
     * LoginStatusResult.SKIPPED.
     */
    private static final String TWO_FACTOR_PIN_MISMATCH = "twoFactorPinResult";

    /**
     * Throws JSONException for a malformed body, a missing or non-object "result", or a missing
     * required field, so callers get either a complete result or an exception.
     */
    public LoginStatusResult parse(String responseBody) throws JSONException {
        JSONObject json = new JSONObject(responseBody);
        JSONObject jsonResult = json.getJSONObject(JSON_RESULT_KEY);
        // isNull is true both for an absent key and for a JSON null, so either form skips this
        // branch. If both keys are present, booleanAnswer wins and checkLogin is ignored.
        if (!jsonResult.isNull(JSON_BOOL_ANSWER_KEY)) {
            boolean authorized =
                    jsonResult.getJSONObject(JSON_BOOL_ANSWER_KEY).getBoolean(JSON_ANSWER_KEY);
            return new LoginStatusResult.Builder()
                    .withAuthorized(authorized)
                    .build();
        } else if (!jsonResult.isNull(JSON_LOGIN_KEY)) {
            // "answer" and "isShared" use getBoolean, so either one missing or non-boolean throws.
            // The remaining fields use opt readers that fall back to defaults.
            boolean authorized = jsonResult.getJSONObject(JSON_LOGIN_KEY).getBoolean(JSON_ANSWER_KEY);
            boolean sharedDevice =
                    jsonResult.getJSONObject(JSON_LOGIN_KEY).getBoolean(JSON_SHARED_KEY);
            boolean aw =
                    jsonResult.getJSONObject(JSON_LOGIN_KEY).optBoolean(JSON_AW_KEY, false);
            // optString without a default gives an empty string, not null, when the key is absent.
            String username =
                    jsonResult.getJSONObject(JSON_LOGIN_KEY).optString(JSON_USERNAME_KEY);
            // Read on every checkLogin response but passed to the builder only in the aw branch;
            // otherwise the result keeps the builder's "unknown".
            String enrollmentMode = jsonResult
                    .getJSONObject(JSON_LOGIN_KEY)
                    .optString(JSON_ENROLLMENT_MODE_KEY, "unknown");
            // Explicit null default, so an absent key leaves cosuDeviceId null rather than empty.
            String cosuDeviceId = jsonResult
                    .getJSONObject(JSON_LOGIN_KEY)
                    .optString(JSON_AW_COSU_DEVICE_ID_KEY, null);

            boolean aeReqNotMet = jsonResult
                    .getJSONObject(JSON_LOGIN_KEY)
                    .optBoolean(JSON_AE_REQUIREMENTS_NOT_MET, false);

            boolean deviceLimitExceeded = jsonResult
                    .getJSONObject(JSON_LOGIN_KEY)
                    .optBoolean(JSON_DEVICE_LIMIT_EXCEEDED, false);

            String twoFactorPinResult = jsonResult
                    .getJSONObject(JSON_LOGIN_KEY)
                    .optString(TWO_FACTOR_PIN_MISMATCH, LoginStatusResult.SKIPPED);

            LoginStatusResult.Builder builder = new LoginStatusResult.Builder()
                    .withAuthorized(authorized)
                    .withSharedDevice(sharedDevice)
                    .withUsername(username)
                    .withAeReqNotMet(aeReqNotMet)
                    .withDeviceLimitExceeded(deviceLimitExceeded)
                    .withTwoFactorPinResult(twoFactorPinResult);

            // With aw false or absent, awVersion, awMgmtType and cosuDeviceId stay null in the
            // result. With aw true and no version or type keys, they become "v1" and "google".
            if (aw) {
                String version = jsonResult
                        .getJSONObject(JSON_LOGIN_KEY)
                        .optString(JSON_AW_VERSION_KEY, LoginStatusResult.VERSION_1);
                String mgmtType = jsonResult
                        .getJSONObject(JSON_LOGIN_KEY)
                        .optString(JSON_AW_MANAGEMENTTYPE_KEY, LoginStatusResult.GOOGLE_MANAGED);
                builder.withAw(true)
                        .withAwVersion(version)
                        .withAwMgmtType(mgmtType)
                        .withEnrollmentMode(enrollmentMode)
                        .withCosuDeviceId(cosuDeviceId);
            }

            return builder.build();
        } else {
            // Reached when "result" has neither key, for example {"result":{}}.
            throw new JSONException("Invalid json format: neither booleanAnswer or checkLogin keys are defined");
        }
    }
}
