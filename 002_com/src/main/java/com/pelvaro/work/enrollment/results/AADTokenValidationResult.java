package com.pelvaro.work.enrollment.results;

import com.pelvaro.work.enums.AsyncTaskStatus;

/**
 * Class to encapsulate status and exception for Azure AD token validation
 */
public class AADTokenValidationResult     {
    // Async task status
    private final AsyncTaskStatus status;
    // Exception that occurred during flow, null if no exception occurred
    private final Exception exception;

    /**
     * Immutable pair. AADTokenValidateTokenTask always passes a null exception, so its failures
     * carry no exception detail.
     */
    public AADTokenValidationResult(AsyncTaskStatus status, Exception exception) {
        this.status = status;
        this.exception = exception;
    }

    public AsyncTaskStatus getStatus() {
        return status;
    }

    public Exception getException() {
        return exception;
    }
}
