/*
 * Runs in the background to check a bearer token against an AAD device compliance controller, then
 * reports the outcome on the UI side through Callback. doInBackground gets the controller from
 * MSALClientTaskSupport for a numeric compliance key and turns the validation result into an
 * AADTokenValidationResult. onPostExecute reads that status and calls exactly one of the three
 * callback methods. The execution context passed to the controller is built once in the
 * constructor from the same activity callback and context.
 */
package com.pelvaro.work.enrollment.tasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.AADDeviceComplianceController;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enrollment.results.AADTokenValidationResult;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.io.IOException;

/**
 * Task to validate the AAD token for AAD compliance enrollment
 */
public class AADTokenValidateTokenTask extends BaseAsyncTask<String, Void, AADTokenValidationResult> {

    private static final Logger logger = Logger.getLogger(AADTokenValidateTokenTask.class);
    private final Callback callback;
    private final Context context;
    private final MSALClientTaskSupport msalClientTaskSupport;
    private final DSClientExecutionContext dsExecutionContext;

    public AADTokenValidateTokenTask(IUIActivityCallback activityCallback,
                                     Context context,
                                     MSALClientTaskSupport clientTaskSupport,
                                     Callback callback) {
        super(activityCallback, context);
        this.context  = context;
        this.callback = callback;
        this.msalClientTaskSupport = clientTaskSupport;
        // Built once here and reused by the validateToken call in doInBackground.
        dsExecutionContext = new DSClientExecutionContext(activityCallback, context);
    }

    /**
     * Background task logic for validating the AAD token
     *
     * @param params String Array containing: AppDS compliance PK
     *               AAD token
     * @return Result object containing
     * <p>
     * status: AsyncTaskStatus.StatusSuccess => On successful validation.
     * AsyncTaskStatus.StatusErrorOther  => Otherwise.
     * </p>
     *
     */
    @Override
    protected AADTokenValidationResult doInBackground(String... params) {
        // params must hold at least two entries: the compliance key as a decimal string, for
        // example "12" becoming 12 below, and then the bearer token.
        String appDSCompliancePK = params[0];
        String bearerToken = params[1];

        try {
            AADDeviceComplianceController aadDeviceComplianceController = msalClientTaskSupport.getAadDeviceComplianceController(context, Integer.parseInt(appDSCompliancePK));
            // Only TokenValidationResult.SUCCESS yields StatusSuccess; every other validation
            // result falls through to StatusErrorOther.
            if (aadDeviceComplianceController.validateToken(dsExecutionContext, bearerToken) == AADDeviceComplianceController.TokenValidationResult.SUCCESS) {
                return new AADTokenValidationResult(AsyncTaskStatus.StatusSuccess, null);
            }
        } catch (IOException | DeliveryServicesException e) {
            // The exception is only logged and not stored, so the result's exception is null on
            // every path of this method.
            logger.e("Exception occurred while validating the AAD token", e);
        }

        return new AADTokenValidationResult(AsyncTaskStatus.StatusErrorOther, null);
    }

    @Override
    public void onPostExecute(AADTokenValidationResult result) {
        super.onPostExecute(result);

        // Cancellation is checked before the status, so a cancelled task reports onCancelled
        // whatever its result holds.
        if (isCancelled()) {
            logger.i("Fetching IDP configuration was cancelled.");
            callback.onCancelled();
        } else if (result.getStatus() == AsyncTaskStatus.StatusSuccess) {
            logger.i("Fetching IDP was success");
            callback.onSuccess();
        } else {
            logger.w("IDP configuration failed.");
            callback.onFailure();
        }
    }

    /**
     * Callbacks for the result of the AAD token validation.
     */
    public interface Callback {
        /**
         * Each onPostExecute call invokes exactly one of these three methods, and none of them
         * receives the result object.
         */
        void onSuccess();

        void onCancelled();

        void onFailure();
    }
}
