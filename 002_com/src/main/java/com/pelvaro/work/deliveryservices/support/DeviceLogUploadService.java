/*
 * Uploads a support bundle in two HTTP steps. It first POSTs to the configured server address to
 * get a one-line JSON reply with a `success` flag and an `uploadURL` path. It then rebuilds a full
 * URL from that path and POSTs the bundle file to it. The result is true only when both requests
 * return 200 and the JSON reports success. Every failure is logged and ends as false.
 */
package com.pelvaro.work.deliveryservices.support;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DeviceLogUploadService extends DeliveryServiceClient {

	/**
	 * Content type sent with the bundle file in the second POST.
	 */
	private static final String m_uploadFileType = "application/zip";
	private static final Logger m_logger = Logger.getLogger(DeviceLogUploadService.class);
	
	public DeviceLogUploadService(String serverAddress, ISFAuthHandler authHandler, HttpRequestParameters baseParameters) {
		super(serverAddress, authHandler, baseParameters);
	}

	/**
	 * Any exception, including a bad JSON reply, a missing key or a malformed URL, is caught below
	 * and logged, so callers only see the boolean.
	 */
	public boolean uploadSupportBundle(DSClientExecutionContext executionContext, File supportBundle, String token, String requestCookies, String fileName) throws DeliveryServicesException {
		DSHttpResponse response = null;
		boolean result = false;
		try {
			URL tokenURL = new URL(m_serverAddress);
			m_logger.i("uploadSupportBundle: requesting upload token from " + tokenURL.toExternalForm());
			response = post(executionContext, tokenURL, null, token, requestCookies, fileName);
			if(response.isSuccess() && response.getStatusCode() == HttpStatus.SC_OK) {
				m_logger.i("uploadSupportBundle: response code " + response.getStatusCode());
                // Only the first line of the body is read, decoded as UTF-8, so a reply split
                // across several lines would fail to parse.
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getContent(), "UTF-8"));
                // the token response is a single JSON line
                String jsonResponse = reader.readLine();
                if(jsonResponse != null) {
        			JSONObject tokenResponse = new JSONObject(jsonResponse.toString());
                    // If the `success` key is missing, `getBoolean` throws, and control passes to
                    // the catch block with the result still false.
                    if(tokenResponse.getBoolean("success")) {
                       	m_logger.i("uploadSupportBundle: token request successful");
                    	String nextAddress = tokenResponse.getString("uploadURL");
                    	URL uploadURL = new URL(tokenURL.getProtocol(), tokenURL.getHost(), tokenURL.getPort(), nextAddress);
                		//Returned address is incomplete so we need to fill in the rest
                    	//Finally, upload the actual support file
                		response.consume();
                		m_logger.i("uploadSupportBundle: uploading support bundle");                		
                		response = post(executionContext, uploadURL, null, supportBundle, m_uploadFileType);
                		if(response.isSuccess() && response.getStatusCode() == HttpStatus.SC_OK) {
                			m_logger.i("Logs uploaded successfully, returned response = " + EntityUtils.toString(response.getEntity()));
                			result = true;
                		}
                		else {
                			m_logger.e("Logs upload request failed with response = " + EntityUtils.toString(response.getEntity()));
                		}
                    } else {
                    	m_logger.e("JSON status says failure. Reason: +" + tokenResponse.getString("reason") + " Response = " + EntityUtils.toString(response.getEntity()));
                    }
                } else {
                	m_logger.e("Null JSON response. Response = " + EntityUtils.toString(response.getEntity()));
                }
			}
			else {
                m_logger.e("Log upload token request failed. Response = " + EntityUtils.toString(response.getEntity()));
			}
		}
		catch(Exception e) {
			Logger.e("Log Upload exception", e.getMessage());
		}
		finally {
			// `response` is still null if building the URL or the first POST threw.
			if(response != null) {
				response.consume();
			}
		}
		return result;
	}
}
