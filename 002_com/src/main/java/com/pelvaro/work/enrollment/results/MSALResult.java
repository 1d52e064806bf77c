package com.pelvaro.work.enrollment.results;

import com.pelvaro.work.enums.AsyncTaskStatus;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;

/**
 * Immutable result of an MSAL setup task: the single-account application, the task status and any
 * exception.
 */
public class MSALResult {

    // ISingleAccountPublicClientApplication object for scenario where single tenant exists in MSAL library
    final private ISingleAccountPublicClientApplication singleAccountApp;
    // Async task status, status is status code indicating result of async task
    final private AsyncTaskStatus status;
    // Exception that occurred during flow, null if no exception occurred
    final private Exception exception;

    /**
     * Any argument may be null; a failed setup is expected to pass a null application with a
     * non-success status.
     */
    public MSALResult(ISingleAccountPublicClientApplication singleAccountApplication,
                      AsyncTaskStatus asyncTaskStatus,
                      Exception exception) {
        this.singleAccountApp = singleAccountApplication;
        this.status = asyncTaskStatus;
        this.exception = exception;
    }

    public ISingleAccountPublicClientApplication getMSingleAccountApp() {
        return singleAccountApp;
    }

    public AsyncTaskStatus getStatus() {
        return status;
    }

    public Exception getException() {
        return exception;
    }
}
