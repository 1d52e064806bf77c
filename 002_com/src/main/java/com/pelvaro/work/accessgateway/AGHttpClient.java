/*
 * Holds the header map and the HttpRequestParameters given at construction, and hands the
 * parameters back through getHttpRequestParameters.
 */
package com.pelvaro.work.accessgateway;

import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;

import java.util.HashMap;
import java.util.Map;

public class AGHttpClient
{
    public Map<String, String> m_AGHeaders = null;
    
    private HttpRequestParameters m_httpRequestParameters;

    public AGHttpClient(Map<String, String> AGHeaders, HttpRequestParameters httpRequestParams)
    {
        // A null header map is replaced by an empty HashMap, so m_AGHeaders is not null right
        // after construction.
        if (AGHeaders == null) {
            AGHeaders = new HashMap<String, String>();
        }

        m_AGHeaders = AGHeaders;

        m_httpRequestParameters = httpRequestParams;
    }

    public HttpRequestParameters getHttpRequestParameters() {
        return m_httpRequestParameters;
    }
}
