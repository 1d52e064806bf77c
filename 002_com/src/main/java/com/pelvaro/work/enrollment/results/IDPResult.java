/*
 * Carries the outcome of fetching an IDP configuration: the response body or error text, the
 * AsyncTaskStatus, and the parsed IDPConfiguration. GetIDPConfigurationTask sets the configuration
 * only when the status is StatusSuccess.
 */
package com.pelvaro.work.enrollment.results;

import com.pelvaro.work.enrollment.IDPConfiguration;
import com.pelvaro.work.enums.AsyncTaskStatus;

public class IDPResult {
    private String response;
    private AsyncTaskStatus status;
    private IDPConfiguration idpConfiguration;

    public IDPResult(String response, AsyncTaskStatus status, IDPConfiguration idpConfiguration) {
        this.response = response;
        this.status = status;
        this.idpConfiguration = idpConfiguration;
    }

    /**
     * Leaves idpConfiguration null; GetIDPConfigurationTask uses this form for every failure
     * status.
     */
    public IDPResult(String response, AsyncTaskStatus status) {
        this.response = response;
        this.status = status;
    }

    public String getResponse() {
        return response;
    }

    public AsyncTaskStatus getStatus() {
        return status;
    }

    public IDPConfiguration getIdpConfiguration() {
        return idpConfiguration;
    }
}
