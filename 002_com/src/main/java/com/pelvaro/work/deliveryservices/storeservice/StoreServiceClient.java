/*
 * Wraps the store's HTTP endpoints for listing resources, fetching PNG icons, downloading package
 * files, fetching launch data and updating subscriptions, all sent through the get and post
 * helpers inherited from DeliveryServiceClient. Each public call follows the same shape: build a
 * URL, set the request parameters, send, reject a failed response, then switch on the status code.
 * A 200 with the right Content-Type yields a result object, a 404 is mapped through the
 * error-reason header to an AsyncTaskStatus, and any other code becomes a
 * DeliveryServicesException. Every failure path consumes the response before throwing, while some
 * success paths hand the live entity to the result and leave it unconsumed.
 */
package com.pelvaro.work.deliveryservices.storeservice;

import android.os.Environment;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.storeservice.parser.SubscriptionConflictParser;
import com.pelvaro.work.deliveryservices.storeservice.parser.SubscriptionResultParser;
import com.pelvaro.work.deliveryservices.storeservice.results.DSDownloadICAFileResult;
import com.pelvaro.work.deliveryservices.storeservice.results.DSResourcesResult;
import com.pelvaro.work.deliveryservices.storeservice.results.DSSubscriptionResult;
import com.pelvaro.work.deliveryservices.storeservice.results.MamZipFileDownloadResult;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;
import com.pelvaro.work.util.InstallerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;

/**
 * Holds no state of its own; the server address, auth handler and default request parameters used
 * below come from the base class through the constructor.
 */
public class StoreServiceClient extends DeliveryServiceClient {

	//These string values match the values sent to us from the server for the error string when launch fails
	public static final String AppRemovedError = "AppRemoved";
	public static final String DesktopUnavailableError = "UnavailableDesktop";
	public static final String CouldNotConnectToWorkstationError = "CouldNotConnectToWorkstation";
	public static final String NoMoreActiveSessionsError = "NoMoreActiveSessions";
	public static final String NotLicensedError = "NotLicensed";
	public static final String WorkstationInMaintenanceError = "WorkstationInMaintenance";
	public static final String GeneralAppLaunchError = "GeneralAppLaunchError";
	public static final String SubscriptionsDisabledError = "SubscriptionsDisabled";
	/**
	 * Name of the response header read on every 404 branch below; its value is compared against
	 * the private reason strings to choose a specific status.
	 */
	public static final String HeaderCitrixErrorReason = "X-Citrix-Error-Reason";
	public static final String ResourceError = "ResourceError";

	
	/**
	 * Only the seamless display type is sent by this class, as the first argument of the launch
	 * parameters posted in getICAFile.
	 */
	public static final String DISPLAYTYPE_SEAMLESS = "seamless";
	public static final String DISPLAYTYPE_FULLSCREEN = "fullscreen";
	public static final String DISPLAYTYPE_PERCENT = "percent";
	public static final String DISPLAYTYPE_ABSOLUTE = "absolute";
	
	public static final String METHOD_LAUNCH_ICA = "ica";
	public static final String METHOD_LAUNCH_RADE = "rade";
	public static final String METHOD_ICON = "icon";
	/**
	 * Used twice in GetPNGImage: as the Accept type of the request and as the required prefix of
	 * the reply's Content-Type.
	 */
	public static final String PNG_MIMETYPE = "image/png";
	public static final String ZIP_MIMETYPE = "application/zip";
	
	// The data in the response of the resource call.
	private static final String RESOURCES_XML_FORMAT_CONTENT_TYPE = "application/vnd.citrix.resource+xml";
	/**
	 * The two names hold each other's singular and plural media types, but getResources accepts a
	 * reply starting with either one, so the pairing does not change behaviour.
	 */
	private static final String RESOURCE_XML_FORMAT_CONTENT_TYPE = "application/vnd.citrix.resources+xml";

	// The data in the request and response of the launch call.
	private static final String LAUNCH_PARAMETERS_XML = "application/vnd.citrix.launchparams+xml";
	/**
	 * Required prefix of the Content-Type on a 200 reply to the launch POST; anything else is
	 * rejected before the body is parsed.
	 */
	private static final String LAUNCH_RESPONSE_CONTENT_TYPE = "application/vnd.citrix.launchdata+xml";
	/**
	 * Sent as the request media type when posting a subscription update in Subscribe.
	 */
	private static final String SUBSCRIPTION_UPDATE_MIMETYPE = "application/vnd.citrix.subscriptionupdate+xml";
	
	/**
	 * Reason values compared with equals, so case-sensitive, against the error-reason header on a
	 * 404; an unmatched value falls through to a generic not-found status.
	 */
	private static final String ResourceDisabledError = "ResourceDisabled";
	private static final String ResourceNotFoundError = "ResourceNotFound";
	private static final String UnsupportedOperationError = "UnsupportedOperation";
	private static final String SubscriptionStatusInvalidError = "SubscriptionStatusInvalid";
	private static final String SubscriptionStatusUnknownError = "SubscriptionStatusUnknown";
	

	/**
	 * Passes everything to DeliveryServiceClient; nothing else is set up here.
	 */
	public StoreServiceClient(String serverAddress, ISFAuthHandler isfAuthHandlerVal, HttpRequestParameters parameters) {
		super(serverAddress, isfAuthHandlerVal, parameters);
	}

	/**
	 * Lists resources from the address given to the constructor, held in the base class as
	 * m_serverAddress.
	 */
	public DSResourcesResult getResources(DSClientExecutionContext context) throws DeliveryServicesException {
		return getResources(context, m_serverAddress);
	}
	
	/**
	 * Returns a result whose entity is left open for the caller to read, so the caller becomes
	 * responsible for reading and releasing it.
	 */
	public DSResourcesResult getResources(DSClientExecutionContext context, String serverAddress) throws DeliveryServicesException {
		Logger.d("ResourcesClient::GetResources", "Entry");
		
		DSResourcesResult taskresult = new DSResourcesResult();
		URL resourcesURL = null;
		try {
			// Append the query string to the server address
			String queryString = AppendGroupsQueryString(serverAddress); 
			// A malformed address, after the query string is appended, is rethrown as a
			// DeliveryServicesException so callers handle a single exception type.
			resourcesURL = new URL(queryString);
		} catch (MalformedURLException e) {
			DeliveryServicesException ie = new DeliveryServicesException(e);
			throw ie;
		}
		// A fresh HttpRequestParameters is built for each call, from the shared
		// m_httpRequestParameters when that is set and empty otherwise.
		DSHttpResponse response = get(
				context,
				resourcesURL, 
				(m_httpRequestParameters == null) ? new HttpRequestParameters() : new HttpRequestParameters(m_httpRequestParameters));
		// Failures judged by isSuccess are thrown with the whole response attached; the status
		// switch below only sees responses that passed this test.
		if (!response.isSuccess()) {
			response.consume();
			throw new DeliveryServicesException(response);
		} 
		
		int responseCode = response.getStatusCode();
		switch (responseCode) {
		case 200:
			Logger.d("ResourcesClient::GetResources", "Received HTTP 200 response with resources");
			// A bad-credentials marker in this header does not stop the call; it only flags the
			// result, and the resource body is still checked and returned.
			Header apiCharlotteErrorHeader = response.getFirstHeader("X-Citrix-CharlotteError");
			if (apiCharlotteErrorHeader != null && apiCharlotteErrorHeader.getValue().equalsIgnoreCase("CharlotteErrorBadCredentials")){
				Logger.i("ResourcesClient::GetResources", "User password was changed before the enumeration. User must sign off and login again to get resources");
				taskresult.setCharlotteError(true);
			}
				
			Header contentTypeHeader = response.getFirstHeader("Content-Type");
			String contentType = null;
			if (contentTypeHeader != null)
			{
				contentType = contentTypeHeader.getValue();
			}
			// startsWith lets media-type parameters through, so a Content-Type with a charset
			// suffix after either accepted type still passes; a missing header fails the same way
			// as a wrong one.
			if((contentType == null) || (!(contentType.startsWith(RESOURCES_XML_FORMAT_CONTENT_TYPE) || contentType.startsWith(RESOURCE_XML_FORMAT_CONTENT_TYPE)))) {
				response.consume();
				Logger.e("ResourcesClient::GetResources", "Unexpected response header :" + (contentType == null ? "No Content-Type returned" : contentType));
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
			}
			
			try {
				// On a successful 200 path the response is not consumed, because its entity is handed to
				// the result to be read later. Every other branch consumes it before throwing.
				taskresult.setResult(response.getEntity());
			} catch (IllegalStateException e) {
				response.consume();
				DeliveryServicesException ie = new DeliveryServicesException(e);
				throw ie;
			} catch (IOException e) {
				response.consume();
				DeliveryServicesException ie = new DeliveryServicesException(e);
				throw ie;
			}
			break;
		// A 404 on the listing is reported as the application-removed status rather than a generic
		// not-found.
		case 404:
			response.consume();
			Logger.e("ResourcesClient::GetResources", "Received HTTP 404 response");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
		default:
			response.consume();
			Logger.e("ResourcesClient::GetResources", "Received unexpected HTTP " + responseCode +" response");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
		}
		
		return taskresult;
	}

	/**
	 * gets PNG image from specified address and returns it.
	 * @param context
	 * @param url the image address
	 * @return the byte array of the received image
	 */
	public byte[] GetPNGImage(DSClientExecutionContext context, String url) throws DeliveryServicesException {
		Logger.d("ResourcesClient::GetPNGImage", "Entry");
		URL resourcesURL = null;
		DSHttpResponse response = null;
		try {
			resourcesURL = new URL(url);
			// Only PNG is requested through the Accept type, and the reply's Content-Type is
			// checked again below because the server may still send something else.
			HttpRequestParameters httpRequestParmeters = new HttpRequestParameters();
			httpRequestParmeters.setAcceptType(PNG_MIMETYPE);
			response = get(
					context,
					resourcesURL, 
					httpRequestParmeters);  
			// Unlike getResources, this and every later throw inside the try leave consumption to
			// the finally block, so the response is released exactly on the way out.
			if (!response.isSuccess()) {
				throw new DeliveryServicesException(response);
			} 

			int responseCode = response.getStatusCode();
			// Only 200 returns data here; a 404 has no special mapping and ends in the default
			// branch.
			switch (responseCode) {
			case 200:
				Header contentTypeHeader = response.getFirstHeader("Content-Type");
				String contentType = null;
				if (contentTypeHeader != null)
				{
					contentType = contentTypeHeader.getValue();
				}
				if((contentType == null) || (!(contentType.startsWith(PNG_MIMETYPE)))) {
					Logger.e("ResourcesClient::GetPNGImage", "Unexpected response header :" + (contentType == null ? "No Content-Type returned" : contentType));
					throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
				}

				
				// The whole body is read into memory before returning, so the image size is
				// bounded only by available memory; the stream is closed here and the response is
				// still consumed in finally.
				InputStream inputStream = response.getContent();
				byte[] imageBuffer = CtxIoUtils.toByteArray(inputStream);
				inputStream.close();
				return imageBuffer;

			default:
				Logger.e("ResourcesClient::GetPNGImage", "Received unexpected HTTP " + responseCode);
				throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
			}
		} catch (MalformedURLException e) {
			DeliveryServicesException ie = new DeliveryServicesException(e);
			throw ie;
		} catch (IOException e) {
			DeliveryServicesException ie = new DeliveryServicesException(e);
			throw ie;
		} 
		finally {
			// Runs after the return in the 200 case as well as after every throw; the null check
			// covers a malformed URL, which fails before any request is sent.
			if (response != null) {
				response.consume();
			}
		}
	
	}
	

	/**
	 * Takes a full download address rather than using the constructor's server address, and
	 * returns the entity unconsumed on success.
	 */
	public MamZipFileDownloadResult downloadMAMZipFile(DSClientExecutionContext context, String serverAddress) throws DeliveryServicesException {

		MamZipFileDownloadResult taskresult = new MamZipFileDownloadResult();
		// Anything from the first '#' on is dropped before the URL is built; for example
		// "pkg/app.zip#part" becomes "pkg/app.zip", and an address without '#' is used unchanged.
		int urlSeparatorIndex = serverAddress.indexOf("#");
		if(urlSeparatorIndex != -1)
		{
			serverAddress = serverAddress.substring(0, urlSeparatorIndex);
		}
		URL resourcesURL = null;
		try {
			resourcesURL = new URL(serverAddress);
		} catch (MalformedURLException e) {
			DeliveryServicesException ie = new DeliveryServicesException(e);
			throw ie;
		}
		
		HttpRequestParameters httpRequestParmeters = new HttpRequestParameters();		
		httpRequestParmeters.setAcceptType(ZIP_MIMETYPE);
		
		// No gateway headers are sent for CDN downloads
		if(isCdnUrl(resourcesURL))
		{
			httpRequestParmeters.setBypassGateway(true);
		}
		
		DSHttpResponse response = get(
				context,
				resourcesURL, 
				httpRequestParmeters);    

		// The failed response's details are copied into a DeliveryServicesResult, with
		// StatusErrorOther as the fallback status, before the response is consumed, since
		// consuming first could lose what is copied.
		if (!response.isSuccess()) {
			DeliveryServicesResult result = new DeliveryServicesResult();
			result.copyResult(response, AsyncTaskStatus.StatusErrorOther);
			response.consume();
			throw new DeliveryServicesException(result);
		} 
		

		int responseCode = response.getStatusCode();
		switch (responseCode) {
		case 200:
			Logger.d("ResourcesClient::downloadMAMZipFile", "Received HTTP 200 response ");

			try {
				// The result keeps a reference to the live entity, so the response is not consumed
				// on this path; consuming it would leave the caller nothing to read.
				taskresult.setResult(response.getEntity());
				//record whether the zip file that we downloaded is actually an APK file
				taskresult.setAPKFileType(InstallerUtils.isDownloadedFileApk(response));
				
				return taskresult;

			} catch (IllegalStateException e) {
				response.consume();
				DeliveryServicesException ie = new DeliveryServicesException(e);
				throw ie;
			} catch (IOException e) {
				response.consume();
				DeliveryServicesException ie = new DeliveryServicesException(e);
				throw ie;
			}
		case 404:
			Logger.e("ResourcesClient::downloadMAMZipFile", "Received 404 response ");
			// The reason header is read before consuming, because after consumption only the
			// extracted String value is used.
			Header reasonHeader = response.getFirstHeader(HeaderCitrixErrorReason);
			if(null == reasonHeader)
			{
				response.consume();
				throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
			}		
			 
			String errorReason = reasonHeader.getValue();	
			response.consume();

			// Both subscription-status reasons map to the same Unknown status here; an
			// unrecognised reason falls back to not-found.
			if(ResourceNotFoundError.equals(errorReason))
				throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
			else if (ResourceDisabledError.equals(errorReason))
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceDisabled);
			else if (UnsupportedOperationError.equals(errorReason))
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnsupportedLaunchProtocol);		
			else if (SubscriptionStatusInvalidError.equals(errorReason))
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceSubscriptionStatusUnknown);
			else if (SubscriptionStatusUnknownError.equals(errorReason))
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceSubscriptionStatusUnknown);
			else
				throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
			
		default:
			Logger.e("ResourcesClient::downloadMAMZipFile", "Received HTTP " + responseCode + " response");
			// Any other status code that isSuccess accepted, for example a 204, is treated as a
			// generic error.
			response.consume();
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
		}

	}

	
	
	/**
	 * Same flow as downloadMAMZipFile but with default request parameters: no Accept type, no '#'
	 * trimming, no CDN gateway bypass and no APK-type flag on the result.
	 */
	public MamZipFileDownloadResult downloadPublicStoreAPKFile(DSClientExecutionContext context, String serverAddress) throws DeliveryServicesException {

		MamZipFileDownloadResult taskresult = new MamZipFileDownloadResult();
		// The download folder sits under the external storage root; mkdirs creates it together
		// with any missing parent folders.
		String downloadFolderPath = Environment.getExternalStorageDirectory() + "/download/";
		File downloadDir = new File(downloadFolderPath);
		downloadDir.mkdirs();
		
		URL resourcesURL = null;

		Logger.d("StoreServiceClient.downloadPublicStoreAPKFile", "Attempting download of APK file from: " + serverAddress);

		try {
			resourcesURL = new URL(serverAddress);
		} catch (MalformedURLException e) {
			DeliveryServicesException ie = new DeliveryServicesException(e);
			throw ie;
		}
		
		// An empty parameter set means this request carries none of the shared defaults held in
		// m_httpRequestParameters.
		HttpRequestParameters httpRequestParmeters = new HttpRequestParameters();		
		
		DSHttpResponse response = get(
				context,
				resourcesURL, 
				httpRequestParmeters);    

		// Same failure handling as in downloadMAMZipFile: the response details are copied into a
		// result with StatusErrorOther before the response is consumed.
		if (!response.isSuccess()) {
			DeliveryServicesResult result = new DeliveryServicesResult();
			result.copyResult(response, AsyncTaskStatus.StatusErrorOther);
			response.consume();
			throw new DeliveryServicesException(result);
		} 


		int responseCode = response.getStatusCode();
		switch (responseCode) {
		case 200:
			Logger.d("StoreServiceClient.downloadPublicStoreAPKFile", "Received HTTP 200 response ");

			try {
				// On success the live entity goes into the result and the response is left
				// unconsumed, exactly as in downloadMAMZipFile.
				taskresult.setResult(response.getEntity());
				return taskresult;

			} catch (IllegalStateException e) {
				DeliveryServicesException ie = new DeliveryServicesException(e);
				throw ie;
			} catch (IOException e) {
				DeliveryServicesException ie = new DeliveryServicesException(e);
				throw ie;
			}
		case 404:
			Logger.e("StoreServiceClient.downloadPublicStoreAPKFile", "Received 404 response ");
			Header reasonHeader = response.getFirstHeader(HeaderCitrixErrorReason);
			if(null == reasonHeader)
			{
				response.consume();
				throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
			}		

			String errorReason = reasonHeader.getValue();	
			response.consume();

			// The mapping is identical to downloadMAMZipFile, including both subscription reasons
			// ending in the Unknown status.
			if(ResourceNotFoundError.equals(errorReason))
				throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
			else if (ResourceDisabledError.equals(errorReason))
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceDisabled);
			else if (UnsupportedOperationError.equals(errorReason))
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnsupportedLaunchProtocol);		
			else if (SubscriptionStatusInvalidError.equals(errorReason))
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceSubscriptionStatusUnknown);
			else if (SubscriptionStatusUnknownError.equals(errorReason))
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceSubscriptionStatusUnknown);
			else
				throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);

		default:
			Logger.e("StoreServiceClient.downloadPublicStoreAPKFile", "Received HTTP " + responseCode + " response");
			response.consume();
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
		}

	}
	
	/**
	 * Adds a slash only when one is missing, so "store/v2" and "store/v2/" both become
	 * "store/v2/?group=core&group=launch&group=keywords&group=sub&group=fta".
	 */
	private static String AppendGroupsQueryString(String url) {
		String appendString = "";

		if(url.endsWith("/") == false) {
			appendString += "/";
		}

		// The query string starts with '?', so an input URL that already carries a query would end
		// up with two; callers pass a bare resource address.
		appendString += "?group=core&group=launch&group=keywords&group=sub&group=fta";
		
		return url + appendString;
	}

	/**
	 * POSTs launch parameters to the given URL and parses the launch data in the reply into the
	 * returned result, which owns no open stream afterwards.
	 */
	public DSDownloadICAFileResult getICAFile(final DSClientExecutionContext context, String url, String iconResolution, String iconFormat) throws DeliveryServicesException {
		Logger.d("ResourcesClient::getICAFile", "Entry");
		URL icaFileURL = null;	
		try {
			icaFileURL = new URL(url);
		} catch (MalformedURLException e) {
			DeliveryServicesException ie = new DeliveryServicesException(e);
			throw ie;
		}
		
		
		DSDownloadICAFileResult taskResult = new DSDownloadICAFileResult();
		
		Logger.d("ResourcesClient::getICAFile", "Ica file url=" + url);
		InputStream inputStream = null;
		DSHttpResponse response = null;

		// The post is sent before the try block, so response is never null by the time the finally
		// block dereferences it.
		response = post(
				context,
				icaFileURL, 
				new HttpRequestParameters(null, LAUNCH_PARAMETERS_XML, null),
				new LaunchParametersDto(DISPLAYTYPE_SEAMLESS, iconResolution, iconFormat));

		try {
			if (!response.isSuccess()) {
				// returned an unexpected response.
				throw new DeliveryServicesException(response);
			} 

			

			int responseCode = response.getStatusCode();
			switch (responseCode) {
			case 200:    
				Logger.d("ResourcesClient::getICAFile", "Received HTTP 200 response for request for " + url);				
				
				Header contentTypeHeader = response.getFirstHeader("Content-Type");	
				String contentType = null;
				if (contentTypeHeader != null)
				{
					contentType = contentTypeHeader.getValue();
				}
				if((contentType == null) || (!contentType.startsWith(LAUNCH_RESPONSE_CONTENT_TYPE))) {
					Logger.e("ResourcesClient::getICAFile", "Unexpected response header :" + (contentType == null ? "No Content-Type returned" : contentType));
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);

				}
				// The body stream is kept in a local variable so the finally block can close it
				// even when parsing throws.
				inputStream = response.getEntity().getContent();				
				/*
				 * Parse the XML in ICA file
				 */
				taskResult.parseICAInputStream(inputStream);
				
				// Consumed here after parsing and again in finally, so releasing the response must
				// tolerate being repeated.
				response.consume();
				break;
			case 404:
				//If error code is 404 (Not Found)
				//Then the the X-Citrix-Error-Reason header will contain the reason
				Logger.e("ResourcesClient::getICAFile", "Received HTTP 404 error for " + url);
			    // The 404 reason mapping here differs from the download methods in one case: an
			    // invalid subscription status gets its own Invalid status instead of Unknown.
			    Header reasonHeader = response.getFirstHeader(HeaderCitrixErrorReason);
			    if(null == reasonHeader)
			    	throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
			    String errorReason = reasonHeader.getValue();	
			    if(ResourceNotFoundError.equals(errorReason))
			    	throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
			    else if (ResourceDisabledError.equals(errorReason))
			    	throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceDisabled);
			    else if (UnsupportedOperationError.equals(errorReason))
			    	throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnsupportedLaunchProtocol);		
			    else if (SubscriptionStatusInvalidError.equals(errorReason))
			    	throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceSubscriptionStatusInvalid);
			    else if (SubscriptionStatusUnknownError.equals(errorReason))
			    	throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceSubscriptionStatusUnknown);
			    else
			    	throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);			    
			// Any other accepted status code is reported as an unexpected launch-data response.
			default:
				Logger.e("ResourcesClient::getICAFile", "Received HTTP " + responseCode + " response to request for " + url);
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedICAFileResponse);					
			}


		} catch (IllegalStateException e) {
			DeliveryServicesException ie = new DeliveryServicesException(e);
			throw ie;
		} catch (IOException e) {
			DeliveryServicesException ie = new DeliveryServicesException(e);
			throw ie;
		}
		finally {				
			response.consume();
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {				
					e.printStackTrace();
				}
			}
		}

		return taskResult;

	}	
	
	/**
	 * Subscribe resource operation performed by post call. 
	 * @param context
	 * @param subscriptionUrl
	 * @param subscriptionUpdateDto
	 * @return the subscription or conflict response
	 */
	public DSSubscriptionResult Subscribe(final DSClientExecutionContext context, String subscriptionUrl, SubscriptionUpdateDto subscriptionUpdateDto) 
			throws DeliveryServicesException {
		// The result has two slots, subscriptionResponse and conflictResponse; after a successful
		// call at most one of them is set, and after a 202 with an unmatched Content-Type neither
		// is.
		DSSubscriptionResult taskResult = new DSSubscriptionResult();
		Logger.d("ResourcesClient::Subscribe", "Entry");
		URL url = null;
		Logger.v("ResourcesClient::Subscribe", "subscription url=" + subscriptionUrl);
		DSHttpResponse response = null;
		try {		
			url = new URL(subscriptionUrl);
			// Only media-type parameters are passed, so the shared defaults in
			// m_httpRequestParameters are not applied to this post.
			response = post(	context,	url, 
								new HttpRequestParameters(null, SUBSCRIPTION_UPDATE_MIMETYPE, null),
								subscriptionUpdateDto);
			if (!response.isSuccess()) {
				throw new DeliveryServicesException(response);
			}


			int responseCode = response.getStatusCode();
			Logger.d("ResourcesClient::Subscribe", "Received HTTP " + responseCode + " response for " + subscriptionUrl);			
			// 200 must carry a subscription result or a conflict body; 202 is accepted with or
			// without a body it can parse; 404 maps the reason header; anything else is an
			// unexpected-subscribe error.
			switch(responseCode) {
			case 200:

				Header contentTypeHeader = response.getFirstHeader("Content-Type");
				String contentType = null;
				if (contentTypeHeader != null) {
					contentType = contentTypeHeader.getValue();			
					// Content-Type picks the parser; for example a 200 whose type starts with the
					// conflict media type fills conflictResponse and leaves subscriptionResponse
					// unset.
					if(contentType.startsWith("application/vnd.citrix.subscriptionresult+xml")) {
						taskResult.subscriptionResponse = SubscriptionResultParser.createFromStream(response.getContent());
					}
					else if(contentType.startsWith("application/vnd.citrix.subscriptionconflict+xml")) {
						taskResult.conflictResponse = SubscriptionConflictParser.createFromStream(response.getContent());
					}
					else {
						Logger.d("ResourcesClient::Subscribe", "Unexpected Response header Content-Type : " + contentType);
						// returned an unexpected response. 
						throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
					}

				}
				else {
					Logger.d("ResourcesClient::Subscribe", "No response header Content-Type received");
					// returned an unexpected response. 
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
				}
				break;

			// Here contentType is the variable declared in the 200 case; Java switch cases share
			// one scope, so it is assigned before use and is not read from the 200 branch.
			case 202://accepted
				Header contentTypeHeader2 = response.getFirstHeader("Content-Type");

				if(contentTypeHeader2 == null) {
					// returned an unexpected response. 
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);						
				} else {
					// A 202 whose type is not the subscription-result type is not an error: the
					// switch breaks and an empty result is returned.
					contentType = contentTypeHeader2.getValue();	
					if(contentType.startsWith("application/vnd.citrix.subscriptionresult+xml")) {
						taskResult.subscriptionResponse = SubscriptionResultParser.createFromStream(response.getContent());
					}
				}
				break;

			// The 404 reasons checked here differ from the launch methods: subscriptions-disabled
			// has its own status, and unsupported-operation and the subscription-status reasons
			// fall back to not-found.
			case 404:
				Logger.e("ResourcesClient::Subscribe", "Received HTTP 404 error for " + subscriptionUrl);
				Header reasonHeader2 = response.getFirstHeader(HeaderCitrixErrorReason);
				if(null == reasonHeader2)
					throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
				String errorReason = reasonHeader2.getValue();	
				if(ResourceNotFoundError.equals(errorReason)) {
					throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
				} else if (ResourceDisabledError.equals(errorReason)) {
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceDisabled);
				} else if (SubscriptionsDisabledError.equals(errorReason)) {
					throw new DeliveryServicesException(AsyncTaskStatus.SubscriptionsDisabledError);					
				} else {
					throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);			    
				}

			default:
				Logger.e("ResourcesClient::Subscribe", "Received HTTP " + responseCode + " response to request for " + subscriptionUrl);
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedSubscribeResponse);
			}



		} catch (MalformedURLException e) {
			DeliveryServicesException ie = new DeliveryServicesException(e);
			throw ie;
		} catch (IOException e) {
			DeliveryServicesException ie = new DeliveryServicesException(e);
			throw ie;
		} finally {
			// Consumes on every exit, including a normal return after parsing; the null check
			// covers a malformed URL that fails before anything is posted.
			if(response != null) {
				response.consume();	
			}
		}
		return taskResult;
	}	

	/**
	 * Maps a server launch-error string to a status using case-sensitive equals, so errorString
	 * must not be null. For example "NotLicensed" gives StatusNotLicensed, while
	 * "GeneralAppLaunchError", "ResourceError" or any unknown text keeps the default
	 * StatusErrorUnexpectedICAFileResponse.
	 */
	public static AsyncTaskStatus mapErrorStringToSpecificTaskResult(String errorString)
	{
		AsyncTaskStatus taskResult = AsyncTaskStatus.StatusErrorUnexpectedICAFileResponse;
		if(errorString.equals(DesktopUnavailableError)) {
			taskResult =  AsyncTaskStatus.StatusDesktopUnavailable; 
		}
		else if(errorString.equals(AppRemovedError)) {
			taskResult =  AsyncTaskStatus.StatusApplicationRemoved;			
		}
		else if(errorString.equals(CouldNotConnectToWorkstationError)) {
			taskResult =  AsyncTaskStatus.StatusWorkstationConnectionRefused;			
		}		
		else if(errorString.equals(NoMoreActiveSessionsError)) {
			taskResult =  AsyncTaskStatus.StatusActiveSessionLimitReached;			
		}	
		else if(errorString.equals(NotLicensedError)) {
			taskResult =  AsyncTaskStatus.StatusNotLicensed;			
		}			
		else if(errorString.equals(WorkstationInMaintenanceError)) {
			taskResult =  AsyncTaskStatus.StatusWorkstationInMaintenance;			
		}		
		return taskResult;
	}

	
	
	/**
	 * Returns true if the URL's host is on the Cloudfront CDN.
	 */
	public static boolean isCdnUrl(URL url)
	{
		// Returns false for a null URL or a URL without a host, so callers can pass either without
		// checking first.
		boolean returnValue = false;
		
		if(url != null && url.getHost() != null)
		{
			// The host is lowercased before a substring test, so a mixed-case host name matches,
			// and any host whose name contains the domain string, including longer names that
			// embed it, counts as CDN.
			String urlAsString = url.getHost().toLowerCase();
			if(urlAsString.contains("cloudfront.net") == true)
			{
				returnValue = true;
			}
		}
		return returnValue;
		
	}
	
	
}
