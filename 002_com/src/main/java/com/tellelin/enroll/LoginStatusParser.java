package com.tellelin.enroll;

import com.pelvaro.work.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginStatusParser {

    private final Logger logger;

    private final String JSON_RESULT_KEY = "result";
    private final String JSON_BOOL_ANSWER_KEY = "booleanAnswer";
    private final String JSON_LOGIN_KEY = "checkLogin";
    private final String JSON_ANSWER_KEY = "answer";
    private final String JSON_SHARED_KEY = "isShared";
    private final String JSON_STATUS_KEY = "status";
    private final String JSON_AW_KEY = "aw";
    private final String JSON_USERNAME_KEY = "username";
    private final String JSON_AW_VERSION_KEY = "awversion";
    private final String JSON_AW_MANAGEMENTTYPE_KEY = "awmanagedtype";
    private final String JSON_ENROLLMENT_MODE_KEY = "enrollmentMode";
    private final String JSON_AW_COSU_DEVICE_ID_KEY = "cosuDeviceId";

    public LoginStatusParser() {
        logger = Logger.getLogger(LoginStatusParser.class);
    }

    public LoginStatusResult parse(String resultJson) throws JSONException {

        boolean isAuthorized, isSharedDevice = false, isAWEnabled = false;
        String username = null;
        // Initialize AW Parameters to null
        String awVersion = null;
        String awMgmtType = null;
        String cosuDeviceId = null;
        String enrollmentMode = "unknown";

        JSONObject jObj = new JSONObject(resultJson);
        JSONObject resultObj = jObj.getJSONObject(JSON_RESULT_KEY);

        // Determine the type of the response message received
        if (!resultObj.isNull(JSON_BOOL_ANSWER_KEY)) {
            isAuthorized = resultObj.getJSONObject(JSON_BOOL_ANSWER_KEY).getBoolean(JSON_ANSWER_KEY);
        } else if (!resultObj.isNull(JSON_LOGIN_KEY)) {
            isAuthorized = resultObj.getJSONObject(JSON_LOGIN_KEY).getBoolean(JSON_ANSWER_KEY);
            isSharedDevice = resultObj.getJSONObject(JSON_LOGIN_KEY).getBoolean(JSON_SHARED_KEY);
            isAWEnabled = resultObj.getJSONObject(JSON_LOGIN_KEY).optBoolean(JSON_AW_KEY, false);
            username = resultObj.getJSONObject(JSON_LOGIN_KEY).optString(JSON_USERNAME_KEY);
            enrollmentMode = resultObj.getJSONObject(JSON_LOGIN_KEY).optString(JSON_ENROLLMENT_MODE_KEY, "unknown");
            if (isAWEnabled) {
                awVersion = resultObj.getJSONObject(JSON_LOGIN_KEY).optString(JSON_AW_VERSION_KEY, "v1");
                awMgmtType = resultObj.getJSONObject(JSON_LOGIN_KEY).optString(JSON_AW_MANAGEMENTTYPE_KEY, "google");
            }
            cosuDeviceId = resultObj.getJSONObject(JSON_LOGIN_KEY).optString(JSON_AW_COSU_DEVICE_ID_KEY, null);
        } else {
            throw new JSONException("Invalid json format: neither " + JSON_BOOL_ANSWER_KEY + " or " + JSON_LOGIN_KEY + " keys are defined");
        }

        LoginStatusResult loginStatusResult;

        // AW-enabled results carry the AW parameters
        if(isAWEnabled) {
            loginStatusResult = new LoginStatusResultBuilder(isAuthorized, isSharedDevice, username).setAw(true)
                    .setAwVersion(awVersion)
                    .setAwMgmtType(awMgmtType)
                    .setEnrollmentMode(enrollmentMode)
                    .setCosuDeviceId(cosuDeviceId)
                    .createLoginStatusResult();
        }
        else {
            loginStatusResult = new LoginStatusResultBuilder(isAuthorized, isSharedDevice, username).createLoginStatusResult();
        }

        return loginStatusResult;
    }
}
