/*
 * Fetches the policy document for one application from a delivery service endpoint and returns its
 * body wrapped in a DSPoliciesResult. GetPolicy builds the request URL from the inherited server
 * address and the encoded app id and issues a GET. On HTTP 200 it checks the device-state header,
 * and then, through checkAppState, the app-state and Content-Type headers, before it attaches the
 * entity to the result. Each rejected state, status code or I/O failure ends in a
 * DeliveryServicesException. The response is released on failure and left open on success, so the
 * result's stream can still be read until DSPoliciesResult.consumeContent releases it.
 */
package com.pelvaro.work.deliveryservices.policyservice;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceCheckClientCommon;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * PolicyServiceClient --- Client for Policy service operations
 *
 */
public class PolicyServiceClient extends DeliveryServiceClient {
	 /// <summary>
    /// The logger for this class.
    /// </summary>
	private static final Logger m_logger = Logger.getLogger(PolicyServiceClient.class);
	// Policies XML Content Type
    private static final String POLICIES_XML_FORMAT_CONTENT_TYPE = "application/vnd.citrix.policies+xml"; 
    // CharSet
    private static final String URL_ENCODER_CHARSET_NAME = "UTF-8";
	
	/**
     * Create an instance of the Client.
     */
	public PolicyServiceClient(String address, ISFAuthHandler authHandler, HttpRequestParameters httpRequestParameters) {
		super(address, authHandler, httpRequestParameters);
	}
	
	/** 
	 * Performs the Fetch Policy Operations
	 */
	public DSPoliciesResult GetPolicy(DSClientExecutionContext dsClientExecutionContext, String id) throws DeliveryServicesException {
		
		// On success this object is returned as it is. Its entity is set only in checkAppState,
		// after every header check has passed.
		DSPoliciesResult result =  new DSPoliciesResult();
		DSHttpResponse httpResponse = null;
		// This becomes true only at the end of the 200 branch, and the finally block reads it to
		// decide whether to release the response.
		boolean succeeded = false;
		
		try {
			String appUrl = AppendAppID(m_serverAddress, id);
			URL url = new URL(appUrl);
			httpResponse = get(dsClientExecutionContext, url);
			// A response that fails isSuccess is rejected with its own status before the status
			// code is read, so the switch below only sees responses that passed this check.
			if(!httpResponse.isSuccess()){
				throw new DeliveryServicesException(httpResponse.getStatus());
			}
			
			int statusCode = httpResponse.getStatusCode();
			
	        switch (statusCode)
	        {
	            case HttpURLConnection.HTTP_OK:
	                m_logger.d("Received HTTP 200 response with resources");
	                
	                Header deviceStateHeader = httpResponse.getFirstHeader("X-Citrix-Device-State");
	                // A missing device-state header counts as OK. Any other state goes to
	                // checkDeviceState, which throws for every value, so succeeded is reached only
	                // on the OK path.
	                DeviceManagementConstants.DeviceState deviceState = deviceStateHeader == null ? DeviceManagementConstants.DeviceState.OK : DeviceManagementUtility.getDeviceState(deviceStateHeader);
	                if (deviceState == DeviceManagementConstants.DeviceState.OK) {
	                	checkAppState(result, httpResponse, httpResponse.getEntity()); 
	                }else {
	                	checkDeviceState(deviceState);                	
	                }
	                succeeded = true;
	                break;
	            // A 404 is reported as StatusApplicationRemoved rather than as the generic
	            // unexpected-response status used in the default branch.
	            case HttpURLConnection.HTTP_NOT_FOUND:
	                m_logger.e("Received HTTP 404 response");
	                throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
	            default:
	                m_logger.e("Received unexpected HTTP " + statusCode + " response");
	                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
	        }
            
		} catch (UnsupportedEncodingException e) {
            // The two narrower catches come before IOException because both are its subclasses.
            // Every branch wraps the cause the same way, including read failures from the
            // first-byte probe in setEntity.
            throw new DeliveryServicesException(e);

		} catch (MalformedURLException e) {
			throw new DeliveryServicesException(e);

		} catch (IOException e) {
			throw new DeliveryServicesException(e);
		}
		finally {
			// On success the response is left open so the result can read the entity content
			if(!succeeded && httpResponse != null) {
				httpResponse.consume();
			}
		}
		
        return result;
		
	}
	
    /// <summary>
    /// Checks the device state header value and throws an exception for any state other than OK
    /// </summary>
    private static void checkDeviceState(DeviceManagementConstants.DeviceState deviceState) throws DeliveryServicesException
    {
        // Every case throws, so this method never returns normally. DeviceState.OK itself would
        // fall into default as an unexpected response, which is why GetPolicy calls this only for
        // states other than OK.
        switch (deviceState)
        {
            case Wipe:
                m_logger.d("Resource state is wiped");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStatusWiped);

            case Lock:
                m_logger.d("Device state is locked");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStatusLocked);

            case Unknown:
                m_logger.d("Device state is unknown");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceBadState);
                
            default:
                m_logger.d("Unexpected Device State");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
        }
    }

    /// <summary>
    /// Checks the application state header value and throws exceptions if the application state is not enabled
    /// </summary>
    private static void checkAppState(DSPoliciesResult result, DSHttpResponse httpResponse, HttpEntity httpEntity) throws DeliveryServicesException, IOException
    {
        Header appStateHeader = httpResponse.getFirstHeader("X-Citrix-App-State");
        //no header is the same as treating it as enable - OK
        DeviceManagementConstants.AppState appState = appStateHeader == null ? DeviceManagementConstants.AppState.Enable : DeviceCheckClientCommon.getAppState(appStateHeader);

        // Only an enabled app reaches the entity. Any other state throws before the result is
        // touched, so no stream is attached on those paths.
        if(appState == DeviceManagementConstants.AppState.Enable)
        {
        	String encoding = null;
        	Header ctype = httpResponse.getFirstHeader("Content-Type");
        	if (ctype != null) {
        		encoding = ctype.getValue();
        	}	
        	// startsWith lets a Content-Type with trailing parameters, such as a charset suffix,
        	// still match. A missing header is rejected the same way as a wrong type.
        	if (encoding == null || !encoding.startsWith(POLICIES_XML_FORMAT_CONTENT_TYPE))
            {
        		m_logger.e("Unexpected response header :" + (encoding != null ? encoding : "No Content-Type returned"));
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
            }
            // setEntity may read one byte to decide whether a policy is configured, so an empty
            // body still counts as success but reports no policy.
            result.setEntity(httpEntity);
        }else
        {
            switch (appState)
            {
                case Disabled:
                    m_logger.d("Resource is disabled");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceDisabled);

                case NotFound:
                    m_logger.d("Resource not found");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
                default:
                    m_logger.d("Unexpected Application State");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
            }
        }
    }

    /// <summary>
    /// Builds the delivery service policy endpoint for the app
    /// </summary>
    /// <param name="appId">The application identifier.</param>
    /// <returns>delivery service policy endpoint for the app</returns>
    private static String AppendAppID(String serverAddress, String appId) throws UnsupportedEncodingException {
    	// URLEncoder applies form encoding, turning a space into '+' and a literal '+' into %2B,
    	// so the replace only touches encoded spaces. For example, "My App+1" becomes "My+App%2B1"
    	// and then "My%20App%2B1", which is appended after the server address and a slash.
    	String resource = URLEncoder.encode(appId, URL_ENCODER_CHARSET_NAME);
    	// spaces in the appId should be replaced by %20 instead of '+'
    	return serverAddress + "/" + resource.replace("+", "%20");
    }


}
