/*
 * Wraps an Apache HttpClient to send GET and POST requests with MDM defaults: certificate checking
 * on, redirects on and a timeout of DEFAULT_MDM_HTTP_TIMEOUT. Constructors fill an
 * HttpRequestParameters object, and callers then add headers or a POST entity. On each call, get
 * or post copies every stored header onto a new request and executes it. The client is built from
 * the parameters on the first get or post and reused after that, so settings baked into it then
 * stay fixed, while headers, and the redirect flag in get, are read from the current parameters on
 * every call.
 */
package com.pelvaro.work.networkservices.mdm;

import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.networkservices.impl.NetworkServicesImpl;
import com.pelvaro.work.util.httputilities.UserAgentHelper;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpParams;

// MDM specific client with its own default timeout value
public class MDMNetworkServiceClient extends NetworkServicesImpl
{
	/**
	 * 45 * 1000 gives 45000, the value the no-argument constructor passes to setTimeout.
	 */
	public static final int DEFAULT_MDM_HTTP_TIMEOUT = 45 * 1000;
	protected HttpClient m_httpClient;
	private HttpEntity m_entity = null;
	private HttpRequestParameters m_params;
	protected HttpFactory httpFactory;
	
	public MDMNetworkServiceClient(boolean checkCert, int timeout, boolean fRedirect)
	{
		if(m_params == null)
			m_params = new HttpRequestParameters();
		m_params.setCheckServerCert(checkCert);
		
		m_params.setTimeout(timeout);
		
		m_params.setRedirection(fRedirect);

		m_params.setUserAgent(UserAgentHelper.getUserAgentString());
		//the http client is created by HttpFactory on the first request
		m_httpClient = null;

		if(httpFactory == null)
		{
			httpFactory = new HttpFactory();
		}
		
	}

	
	
	public MDMNetworkServiceClient(){		
		this(true, DEFAULT_MDM_HTTP_TIMEOUT, true);
	}

	
	public MDMNetworkServiceClient(boolean checkCert,  int timeout){
		this(checkCert,  timeout, true);
	}

	
	public void addHeader(String name, String value)
	{
		m_params.addHeader(name, value);
	}

	public void setEntity(HttpEntity entity)
	{
		m_entity = entity;
	}

	/**
	 * Headers added earlier through addHeader lived in the replaced object, so they are gone
	 * unless the given parameters carry them too.
	 */
	public void setHttpRequestParams(HttpRequestParameters params)
	{
		m_params = new HttpRequestParameters(params);;
	}
	
	public HttpResponse get(String url) throws Exception
    {
        if (m_httpClient == null)
            m_httpClient = HttpFactory.getHttpClient(m_params);

        HttpGet request = null;
        request = new HttpGet(url);
       
        //now process all the headers
        Map<String, String> headers = m_params.getHeaders();
        for (String header: headers.keySet())
        {
            String value = headers.get(header);
            request.addHeader(header, value);
       }
       
        
        // The client's parameters are copied before redirect handling is overridden, so the
        // per-request flag from m_params does not change the reused client's defaults.
        HttpParams params = m_httpClient.getParams().copy();
        params.setParameter("http.protocol.handle-redirects", m_params.isRedirectionEnabled()); 
        request.setParams(params);

        HttpResponse response = null;
        // Exceptions from execute reach the caller unchanged, and the response is returned as
        // received.
        response = m_httpClient.execute(request);
  
        return response;
    }
    
    public HttpResponse post(String url) throws Exception
    {
        if (m_httpClient == null)
            m_httpClient = HttpFactory.getHttpClient(m_params);

        HttpPost request = null;
        request = new HttpPost(url);

      //now process all the headers
        Map<String, String> headers = m_params.getHeaders();
        for (String header: headers.keySet())
        {
            String value = headers.get(header);
            request.addHeader(header, value);
       }
         
        // Without an entity the POST has no body; a stored entity is sent again on every later
        // post until setEntity replaces it.
        if (m_entity != null)
            request.setEntity(m_entity);

        HttpResponse response = null;
        response = m_httpClient.execute(request);
       
        return response;
    }
    
}
