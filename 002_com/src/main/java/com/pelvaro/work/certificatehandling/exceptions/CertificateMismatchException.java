/*
 * Checked certificate exception that carries the DeliveryServicesException, and with it the async
 * task status, that a certificate mismatch should end with; callers read it back through
 * getException.
 */
package com.pelvaro.work.certificatehandling.exceptions;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

import java.security.cert.CertificateException;

public class CertificateMismatchException extends CertificateException
{
    private static final long serialVersionUID = 4585700210411202123L;

    // Holds the status code that the Async task should fail with
    private DeliveryServicesException mException = null;

    public DeliveryServicesException getException()
    {
        return mException;
    }

    public void setException(DeliveryServicesException exception)
    {
        mException = exception;
    }

    /**
     * With no argument the carried status is StatusSSLCertificateMismatchError, so getException is
     * non-null unless setException later replaces it.
     */
    public CertificateMismatchException()
    {
        // Default exception with StatusSSLCertificateMismatchError
        setException(new DeliveryServicesException(AsyncTaskStatus.StatusSSLCertificateMismatchError));
    }

    public CertificateMismatchException(DeliveryServicesException exception)
    {
        setException(exception);
    }
}
