/*
 * Posts data to a URL through DeliveryServiceClient's post helper and returns the response body as
 * a string, which callers treat as the URL carrying an SSO token. Each call builds its own
 * HttpRequestParameters, from the client's parameters when it has any. A 200 status returns the
 * body, 404 maps to StatusDeliveryServicesErrorNotFound, and any other status maps to an
 * unexpected-response error. URL and IO failures are wrapped in DeliveryServicesException, and the
 * response is consumed on every exit path.
 */
package com.pelvaro.work.deliveryservices.storeservice;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class SSOPreLaunchClient extends DeliveryServiceClient 
{
	private static final Logger m_logger = Logger
			.getLogger(SSOPreLaunchClient.class);
		
	public SSOPreLaunchClient(String webEndPoint, ISFAuthHandler authHandler, HttpRequestParameters httpRequestParameters) {
		super(webEndPoint, authHandler, httpRequestParameters);
	}

	public String getURLWithSSOToken(DSClientExecutionContext executionContext,
			String url, final String postData) throws DeliveryServicesException 
	{
		m_logger.d("getURLWithSSOToken Entry");
		DSHttpResponse response = null;
		// Returned as an empty string when the response is not a success, with no exception
		// thrown.
		String returnUrl = new String();
		try 
		{
			HttpRequestParameters httpRequestParameters = m_httpRequestParameters == null ? new HttpRequestParameters() : new HttpRequestParameters(m_httpRequestParameters);
			
			response = post(executionContext, new URL(url), httpRequestParameters, postData);
			
			// When isSuccess is false the status switch is skipped and the empty default is
			// returned.
			if (response.isSuccess()) 
			{	
				int httpStatusCode = response.getStatusCode();
				
				switch (httpStatusCode) 
				{
	      			case 200:							
							m_logger.d("Received HTTP 200 response with resources");
							returnUrl = CtxIoUtils.toString(response.getContent());
	      					break;
							      			
					case 404:
							m_logger.d("Received HTTP 404 response");
							throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
							
					default:
							m_logger.e("Received unexpected HTTP " + httpStatusCode + " response");
							throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedAccountServiceResponse);
				}			 
			}
		} 
		catch (MalformedURLException malformedUrlException) 
		{			
			throw new DeliveryServicesException(malformedUrlException);
		}
		catch (IOException ioException) 
		{
			throw new DeliveryServicesException(ioException);
		} 
		finally 
		{
            // Runs on every path, including the exceptions thrown for 404 and unexpected statuses,
            // so the response is always released.
            if (response != null)
                    response.consume();
		}
		
		return returnUrl;	
	}	
}
