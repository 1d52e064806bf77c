/*
 * Routes MSALClientTask's two outside dependencies through one replaceable object: the
 * compliance-controller lookup and MSAL's single-account application factory, each passed straight
 * through.
 */
package com.pelvaro.work.enrollment.tasks;

import android.content.Context;

import com.pelvaro.work.appmanagement.AADDeviceComplianceController;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.io.File;

public class MSALClientTaskSupport {
    /**
     * Hands the config file to MSAL's factory, whose MsalException and InterruptedException
     * propagate unchanged to the caller.
     */
    public ISingleAccountPublicClientApplication getmSingleAccountApp(Context context, File configJson) throws MsalException, InterruptedException {
        return PublicClientApplication.createSingleAccountPublicClientApplication(context, configJson);
    }

    public AADDeviceComplianceController getAadDeviceComplianceController(Context context, int licenseId) throws DeliveryServicesException {
        return AADDeviceComplianceController.getInstance(context, licenseId);
    }
}
