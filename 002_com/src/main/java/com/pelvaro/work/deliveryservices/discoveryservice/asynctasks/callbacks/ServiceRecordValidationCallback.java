package com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.callbacks;

import com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.results.ServiceRecordValidationResult;

/**
 * The outcome of a service-record validation, on the UI thread.
 */
public interface ServiceRecordValidationCallback {
    void onServiceRecordValidationSucceeded(ServiceRecordValidationResult result);

    void onServiceRecordValidationFailed(ServiceRecordValidationResult result);

    void onServiceRecordValidationCancelled();
}
