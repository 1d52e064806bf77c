/*
 * Holds the app id passed as input to a ShareFile connector lookup.
 */
package com.pelvaro.work.deliveryservices.sharefileconnectorservice.asynctasks.parameters;

public class DSGetShareFileConnectorParams
{
    public String m_appId;

    public DSGetShareFileConnectorParams(String appId)
    {
        m_appId = appId;
    }
}
