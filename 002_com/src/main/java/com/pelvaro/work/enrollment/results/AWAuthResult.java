/*
 * Carries the outcome of an auth-token request: the parsed AWAuthToken, the raw response body or
 * error text, and the AsyncTaskStatus that callers branch on. GenerateAuthenticationToken fills
 * the token only on success.
 */
package com.pelvaro.work.enrollment.results;

import com.pelvaro.work.EMM.AndroidWork.pojo.AWAuthToken;
import com.pelvaro.work.enums.AsyncTaskStatus;

public class AWAuthResult {
    private AWAuthToken awAuthToken;
    private String response;
    private AsyncTaskStatus status;

    public AWAuthResult(AWAuthToken awAuthToken, String response, AsyncTaskStatus status) {
        this.awAuthToken = awAuthToken;
        this.response = response;
        this.status = status;
    }

    public AWAuthToken getAwAuthToken() {
        return awAuthToken;
    }

    public String getResponse() {
        return response;
    }

    public AsyncTaskStatus getStatus() {
        return status;
    }
}
