/*
 * Result of an agent operation: an int code, an optional AsyncTaskStatus and exception, and a
 * Bundle holding extra values such as device and app state under string keys.
 */
package com.pelvaro.mdx.agent.interfaces;

import android.os.Bundle;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;

public class MDXAgentResult
{
    public static final int MDX_AGENT_SUCCESS = 0;
    public static final int MDX_AGENT_FAILURE = 1;
    public static final int MDX_AGENT_NOT_INITIALIZED = -1;

    public static final int MDX_AGENT_LOCATION_DISABLED = 2;

    public static final String MDX_AGENT_DEVICE_STATE = "deviceState";
    public static final String MDX_AGENT_APP_STATE = "appState";

    public static final String MDX_AGENT_SESSION_STATE = "sessionState";
    public static final String MDX_AGENT_SAML_TOKEN = "samlToken";
    public static final String MDX_AGENT_STA_TICKET = "staTicket";
    public static final String MDX_AGENT_SHAREFILE_CONNECTOR = "ShareFileConnector";

    public Bundle bundle;
    public int iResult;
    public AsyncTaskStatus asyncTaskStatus;
    public Exception exception;

    /**
     * Only code 0 counts as success, so NOT_INITIALIZED (-1) and LOCATION_DISABLED (2) fail this
     * check just as FAILURE (1) does.
     */
    public boolean isSuccess()
    {
        return iResult == MDX_AGENT_SUCCESS;
    }

    /**
     * The bundle is created in the constructor, so these accessors work on a fresh result; the
     * getters return null when the key was never set.
     */
    public void setDeviceState(MAMAppInfo.DeviceState deviceState) {
        bundle.putSerializable(MDX_AGENT_DEVICE_STATE, deviceState);
    }

    public MAMAppInfo.DeviceState getDeviceState() {
        return (MAMAppInfo.DeviceState) bundle.getSerializable(MDX_AGENT_DEVICE_STATE);
    }

    public void setAppState(MAMAppInfo.AppState appState) {
        bundle.putSerializable(MDX_AGENT_APP_STATE, appState);
    }

    public MAMAppInfo.AppState getAppState() {
        return (MAMAppInfo.AppState) bundle.getSerializable(MDX_AGENT_APP_STATE);
    }


    @Override
    public String toString()
    {
        // Formats as code, colon, status; e.g. a failure with no status and no exception prints
        // {1:}, a status adds its enum name after the colon, and an exception appends its message.
        StringBuilder sb = new StringBuilder();
        sb.append( "{" );
        sb.append( this.iResult );
        sb.append( ":" );
        sb.append( null == asyncTaskStatus ? "" : asyncTaskStatus.name() );
        if ( null != exception )
        {
            sb.append(" exception=").append(exception.getMessage());
        }
        sb.append( "}" );
        return sb.toString();
    }

    public static final String MDX_AGENT_POLICIES_XML = "policiesXML";
    public static final String MDX_AGENT_UPDATE_LAST_APP_LAUNCH = "updateAppLaunchTime";

    public MDXAgentResult()
    {
        bundle = new Bundle();
    }
}
