/*
 * Wraps another AuthRequirementsFulfiller and forwards every call to it unchanged, adding log
 * lines and a TraceTimer around each call. Each method starts a timer, logs, delegates, and ends
 * the timer in a finally block, so a duration is logged even when the wrapped call throws. The
 * logs show requirements, credential types and map keys. User names and passwords appear only as
 * masked markers, and web view results are not printed.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AuthRequirements;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import java.util.ArrayList;

public class TracingAuthRequirementsFulfiller implements AuthRequirementsFulfiller {

    private AuthRequirementsFulfiller m_wrapped;

    public TracingAuthRequirementsFulfiller(AuthRequirementsFulfiller wrapped) {
        m_wrapped = wrapped;
    }

    public void onlineAuthStarting() {
        final TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.onlineAuthStarting");
        Utils.amLog("TracingAuthRequirementsFulfiller.onlineAuthStarting");
        try {
            m_wrapped.onlineAuthStarting();
        }
        finally {
            timer.endTimer();
        }
    }

    public CredentialMap fulfillAuthRequirements(AuthRequirements gfRequirements) throws AuthManException {

        final TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.fulfillAuthRequirements");

        try {
            GenericFormsRequirement[] array = gfRequirements.getRequirements();

            // Collects the credential type of each requirement marked for automatic fulfilment,
            // only for the log line; gfRequirements is passed on unchanged.
            ArrayList<String> autoFulfillCreds = new ArrayList<String>();
            for (GenericFormsRequirement requirement: array) {
                if (requirement.m_AutoFulfill) {
                    autoFulfillCreds.add(requirement.credential.type);
                }
            }
            Utils.amLog("TracingAuthRequirementsFulfiller.fulfillAuthRequirements requirements:\n%s", getRequirementsTraceString(array));
            Utils.amLog("TracingAuthRequirementsFulfiller.fulfillAuthRequirements autoFulfillCreds=%s", autoFulfillCreds);
            CredentialMap map = m_wrapped.fulfillAuthRequirements(gfRequirements);
            // Only the keys of the returned map are logged, not the credential values.
            Utils.amLog("TracingAuthRequirementsFulfiller.fulfillAuthRequirements returned map with keys: %s", map.keySet());
            Utils.amLog("TracingAuthRequirementsFulfiller.fulfillAuthRequirements completed.");
            return map;
        }
        finally {
            timer.endTimer();
        }
    }

    public String fulfillWebViewRequirement(String postDataString, String startLoadingUrlStr, String completedUrlStr)
            throws AuthManException {

        final TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.fulfillWebViewRequirement");

        try {
            String result = m_wrapped.fulfillWebViewRequirement(postDataString, startLoadingUrlStr, completedUrlStr);
            // The result string itself is left out of the log.
            Utils.amLog("TracingAuthRequirementsFulfiller.fulfillWebViewRequirement return a result");
            return result;
        }
        finally {
            timer.endTimer();
        }
    }

    public void erasePassword() {
        final TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.erasePassword");
        try {
            Utils.amLog("TracingAuthRequirementsFulfiller.erasePassword");
            m_wrapped.erasePassword();
        }
        finally {
            timer.endTimer();
        }
    }

    public void onlineAuthSucceeded(String userName, String password) {
        final TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.onlineAuthSucceeded");
        try {
            // Both arguments go through mask, so the log shows only whether each was set.
            Utils.amLog("TracingAuthRequirementsFulfiller.onlineAuthSucceeded username=<%s> password=<%s>", mask(userName), mask(password));
            m_wrapped.onlineAuthSucceeded(userName, password);
        }
        finally {
            timer.endTimer();
        }
    }

    public void onlineAuthFailed(AuthManException authManException) {
        final TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.onlineAuthFailed");
        try {
            Utils.amLog("TracingAuthRequirementsFulfiller.onlineAuthFailed Exception: %s", authManException);
            m_wrapped.onlineAuthFailed(authManException);
        }
        finally {
            timer.endTimer();
        }
    }

    public void onlineAuthFinished() {
        final TraceTimer timer = new TraceTimer("TracingAuthRequirementsFulfiller.onlineAuthFinished");
        try {
            Utils.amLog("TracingAuthRequirementsFulfiller.onlineAuthFinished");
            m_wrapped.onlineAuthFinished();
        }
        finally {
            timer.endTimer();
        }
    }

    /**
     * Builds one line per requirement from its toString, each ending in a newline, for the
     * multi-line requirements log.
     */
    private String getRequirementsTraceString(GenericFormsRequirement[] array) {
        StringBuffer b = new StringBuffer();
        for (GenericFormsRequirement r : array) {
            b.append(r.toString());
            b.append("\n");
        }
        return b.toString();
    }

    private String mask(String s) {
        // Returns null as the text null and any other value, an empty string included, as set.
        return (s == null) ? "null" : "set";
    }
}
