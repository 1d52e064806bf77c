/*
 * Fetches the endpoint service document with an HTTP GET to the server address, checks the
 * response status and content type, and passes the XML to the parser it was given to build a
 * DSServiceEndpoints. Each failure leaves the method as a DeliveryServicesException, and a
 * response that was received is always consumed in the finally block. The Accept type is set on a
 * request parameter object made for this call only, not on the stored one.
 */
package com.pelvaro.work.deliveryservices.endpointservice;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.endpointservice.parser.BaseEndpointParser;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XMLReadResult;
import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;

public class EndpointServiceClient extends DeliveryServiceClient
{
    /**
     * Both constants hold the same media type: this one goes out as the Accept type, and the other
     * is the prefix the Content-Type must start with.
     */
    public static final String AcceptEndpointsHeader = "application/vnd.citrix.endpoints+xml";
    
    public static final String EndpointContentType = "application/vnd.citrix.endpoints+xml";
	private static final Logger m_logger = Logger.getLogger(EndpointServiceClient.class);
			
	private BaseEndpointParser m_endpointParser;

	public EndpointServiceClient (String serverAddress, 
	                              ISFAuthHandler authHandler, 
	                              BaseEndpointParser endpointParser, 
	                              HttpRequestParameters httpRequestParameters)
	{
		super(serverAddress, authHandler, httpRequestParameters);
		
		m_endpointParser = endpointParser;
	}
	

	/**
	 * Get EndpointServiceInformation
	 * 
	 * @param dsClientExecutionContext execution context of the request
	 * @return DSServiceEndpoints parsed from the endpoint service response
	 * @throws DeliveryServicesException
	 */
	public DSServiceEndpoints getEndpointServiceInformation(DSClientExecutionContext dsClientExecutionContext) throws DeliveryServicesException
	{
		HttpRequestParameters requestParams;
		// With no stored parameters, the request uses a default HttpRequestParameters.
		if (m_httpRequestParameters == null)
		{
		    requestParams = new HttpRequestParameters();
		} else
		{
		    requestParams = new HttpRequestParameters(m_httpRequestParameters);
		}
		
		requestParams.setAcceptType(AcceptEndpointsHeader);
		
		DSHttpResponse resp = null;		
		
		try
		{
            // A malformed server address fails here, before any request is sent, and is wrapped in
            // the MalformedURLException handler below.
            resp = get(dsClientExecutionContext, new java.net.URL(m_serverAddress), requestParams);
			
            if (!resp.isSuccess())
            {
                throw new DeliveryServicesException(resp.getStatus());
            }
            
            int nHttpStatusCode = resp.getStatusCode();
			// This check is separate from isSuccess, so a response that passes isSuccess but has
			// any other code, such as 204, still fails here.
			if (nHttpStatusCode != 200)
			{	
				m_logger.e ("EndpointClient::getEndpointServiceInformationReceived unexpected HTTP " + nHttpStatusCode + " response");
				
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
			}
			
			// Check for a Content-Type header	
			Header contentTypeHeader = resp.getFirstHeader("Content-Type");
			if (contentTypeHeader == null)
			{
				m_logger.e ("EndpointClient::getEndpointServiceInformation" + "Content-Type" + " header not returned");
				
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
			}
			
			String resourcePackageContentType = contentTypeHeader.getValue();
			// A prefix test, so a header value such as the media type followed by ";
			// charset=utf-8" still passes.
			if (!resourcePackageContentType.startsWith(EndpointContentType))
			{
				m_logger.e ("EndpointClient::getEndpointServiceInformation" 
				         + "Content-Type of " + resourcePackageContentType + " invalid for endpoint service response");
				
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
			}
				
			// Read the XML stream
			XMLReadResult xmlReadResult = XmlUtils.readXml(resp.getContent());
			
			// The response is still consumed in finally after the parser returns, so the parser
			// must finish reading everything from the document before this returns.
			return m_endpointParser.parseEndpointDocument(xmlReadResult.getDocument());
		}
		catch (MalformedURLException mex)
		{
		    throw new DeliveryServicesException(mex);
		}
		catch (XPathExpressionException xpex)
        {
		    throw new DeliveryServicesException(xpex);
        }
		catch (IOException ioex)
		{
		    throw new DeliveryServicesException(ioex);
		}
		finally
		{
    		// resp stays null if URL construction or get threw, so consume runs only once a
    		// response exists.
    		if (resp != null) {
    		   resp.consume();
    		}
		}
	}
}
