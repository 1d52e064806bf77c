package com.pelvaro.work.profile.management;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;

/**
 * Adds a store account: the delivery-service calls and the account row (ProfileManager), then the
 * screen that the new account opens with.
 */
public class AddAccountClient {
    private static final Logger m_logger = Logger.getLogger(AddAccountClient.class.getSimpleName());

    /**
     * @return the intent of the account's first screen
     * @throws DeliveryServicesException when a delivery-service call fails; a
     *         ProfileCreationException when the account needs an offline PIN first
     */
    public Intent addAccount(DSClientExecutionContext executionContext, HttpRequestParameters httpRequestParameters,
                             AccountInputData inputData, AndroidDatabaseHelper helper, Context context)
            throws DeliveryServicesException {
        ProfileData profile = ProfileManager.getInstance().createProfile(helper, null, httpRequestParameters,
                inputData, executionContext, context.getApplicationContext());
        m_logger.d("addAccount: account created, row " + profile.getProfileRowId());
        return LaunchIntentClient.getLaunchIntent(context.getApplicationContext(), new Intent(), false);
    }
}
