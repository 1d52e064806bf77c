/*
 * Builds a device status report and its request URL from the stored server mode, the device's
 * unique id and a status passed in by the caller. createSetStatusInfo must run first: it maps the
 * caller's status to a mode-specific status, derives an action from that, and stores the result.
 * createUrl then reads connection settings from the FileConn shared preferences and appends the
 * four values as query parameters.
 */
package com.pelvaro.work.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;
import com.tellelin.Util;

public class SetStatusBuilder {
    private SetStatus setStatusObj = null;
    private static Logger logger = Logger.getLogger(SetStatusBuilder.class.getSimpleName());
    private Context context = null;
    private String status = null;

    public SetStatusBuilder(Context context,
                            String status) {
        this.context = context;
        this.status = status;
    }

    /**
     * Returns this, so the call can be chained into createUrl or getSetStatusInfo.
     */
    public SetStatusBuilder createSetStatusInfo() {
        String id = Util.getUniqueId(context);
        String mode = WorkUtils.getServerMode(context);
        String statusStr = getStatusForMode(context, mode);
        String action = getActionForStatus(statusStr);

        this.setStatusObj = new SetStatus(id,
                                          mode,
                                          statusStr,
                                          action);
        return this;
    }


    /**
     * mode must not be null, because switching on a null String throws NullPointerException. In
     * ENT mode, MDM_ENROLL_DONE passes through, and MAM_ENROLL_DONE becomes FULL_ENROLL_DONE once
     * the device is also MDM-enrolled. MDM mode reports FULL_ENROLL_DONE and MAM mode reports
     * MAM_ENROLL_DONE. In these three modes a wipe status wins, while any other mode reports
     * MAM_ENROLL_DONE even during a wipe.
     */
    public String getStatusForMode(Context context,
                                   String mode) {
        switch(mode) {
            case "ENT":
                if("MDM_ENROLL_DONE".equals(status))
                    return "MDM_ENROLL_DONE";
                else if("MAM_ENROLL_DONE".equals(status)) {
                    if (WorkUtils.isMDMEnrolled(context))
                        return "FULL_ENROLL_DONE";
                }

                return fullOrPartialWipe(status,
                                         "MAM_ENROLL_DONE");
            case "MDM":
                return fullOrPartialWipe(status,
                                         "FULL_ENROLL_DONE");
            case "MAM":
                return fullOrPartialWipe(status,
                                         "MAM_ENROLL_DONE");
        }

        return "MAM_ENROLL_DONE";
    }

    /**
     * Returns the status unchanged when it is a full or partial wipe, and otherwise the given
     * fallback; a null status also gives the fallback.
     */
    private String fullOrPartialWipe(String status,
                                     String returnStatus) {
        if ("FULL_WIPE_STARTED".equals(status))
            return "FULL_WIPE_STARTED";
        else if ("PARTIAL_WIPE_STARTED".equals(status))
            return "PARTIAL_WIPE_STARTED";

        return returnStatus;
    }

    /**
     * Only FULL_ENROLL_DONE maps to PUSH_ALL, and the two wipe statuses are echoed as their own
     * action. Every other status, including MAM_ENROLL_DONE and MDM_ENROLL_DONE, maps to NONE.
     */
    private String getActionForStatus(String status) {
        switch(status) {
            case "FULL_ENROLL_DONE":
                return "PUSH_ALL";

            case "FULL_WIPE_STARTED":
                return "FULL_WIPE_STARTED";

            case "PARTIAL_WIPE_STARTED":
                return "PARTIAL_WIPE_STARTED";
        }

        return "NONE";
    }

    /**
     * Null until createSetStatusInfo has run.
     */
    public SetStatus getSetStatusInfo() {
        return this.setStatusObj;
    }

    /**
     * Throws IllegalStateException when the report was never built or any of its values is null,
     * for example when the unique id lookup returned null.
     */
    public String createUrl() throws IllegalStateException {
        if (setStatusObj == null)
            throw new IllegalStateException("Did you call createSetStatusInfo?");

        if (setStatusObj.getId() == null
            || setStatusObj.getStatus() == null
            || setStatusObj.getMode() == null
                || setStatusObj.getAction() == null)
            throw new IllegalStateException("Did you call createSetStatusInfo?");


        SharedPreferences sharedPreferences = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        int port = sharedPreferences.getInt("port", 443);
        String portStr = (port == -1) ? "" : ":" + port;
        boolean usePortSSL = sharedPreferences.getBoolean("usePortSSL", true);
        String server = sharedPreferences.getString("ip", "");
        String url = "http" + (usePortSSL ? "s" : "")
                     + "://" + server
                     + portStr;

        url = url + "/Citrix/Device/SetStatus?id=" + setStatusObj.getId()
              + "&mode=" + setStatusObj.getMode()
              + "&action=" + setStatusObj.getAction()
              + "&status=" + setStatusObj.getStatus();

        logger.d("Set Status URL is: " + url);
        return url;
    }
}
