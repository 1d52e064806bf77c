/*
 * Reports a failed delivery services operation by holding a DeliveryServicesResult, built from a
 * status, built from an exception, or taken from the caller.
 */
package com.pelvaro.work.deliveryservices.utilities;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.enums.AsyncTaskStatus;

public class DeliveryServicesException extends Exception {

    private static final long serialVersionUID = 1L;
    private DeliveryServicesResult m_Result;

    public DeliveryServicesException(AsyncTaskStatus subStatus) {
        m_Result = new DeliveryServicesResult();
        m_Result.setStatus(subStatus);
    }

    public DeliveryServicesException(Exception operationException) {
        m_Result = new DeliveryServicesResult();
        m_Result.processException(operationException);
    }


    public DeliveryServicesException(DeliveryServicesResult operationResult) {
        // The caller's result object itself is kept, so getErrorCode reads whatever status it
        // carries.
        m_Result = operationResult;
    }

    public AsyncTaskStatus getErrorCode() {
        return m_Result.getStatus();
    }

    public DeliveryServicesResult getErrorInfo() {
        return m_Result;
    }
}
