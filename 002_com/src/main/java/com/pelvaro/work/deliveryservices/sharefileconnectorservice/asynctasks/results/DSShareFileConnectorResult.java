/*
 * A delivery services result that adds the connector string, null until set.
 */
package com.pelvaro.work.deliveryservices.sharefileconnectorservice.asynctasks.results;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class DSShareFileConnectorResult extends DeliveryServicesResult
{
    public String m_connector = null;
}
