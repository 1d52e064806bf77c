package com.pelvaro.work.appmanagement;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

/**
 * The outcome of WebStoreLaunchTask: the profile whose web store is opened (-1 when none was
 * found).
 */
public class WebStoreLaunchResult extends DeliveryServicesResult {
    private static final long serialVersionUID = 1L;

    public int m_profileId = -1;
}
