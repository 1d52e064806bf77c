package com.pelvaro.work.deliveryservices.utilities;

import android.os.Build;
import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class StoreFrontUtilities {

	public enum StoreInformationSource
	{
		SourceServiceRecord,
		SourceDiscoveryDocument
	}
	
	public static String getCurrentOSVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * If a subscription is subscribed, approved, subscribedPendingUnsubscribe, pending, pendingUnsubscribe, or in a denied state 
	 * then we typically badge it.
	 * @param subscriptionState
	 * @return whether the subscription state counts as a favorite
	 */
	public static boolean isFavoriteBasedOnSubscriptionState(String subscriptionState)
	{
		// Each comparison puts the constant first, so a null state returns false rather than
		// throwing.
		return "subscribed".equals(subscriptionState) ||
				"approved".equals(subscriptionState) ||
				"subscribedPendingUnsubscribe".equals(subscriptionState) ||
				"pending".equals(subscriptionState) || 
				"pendingUnsubscribe".equals(subscriptionState) ||
				"denied".equals(subscriptionState);
	}
	
	public static boolean isSubscriptionDenied(String subscriptionState)
	{
		return "denied".equals(subscriptionState);
	}
	
	public static boolean isSubscribedOrApproved(String subscriptionState)
	{
		return "approved".equals(subscriptionState) ||
				"subscribed".equals(subscriptionState);
	}
	
	/**
	 * Get the device state from an http response's headers, and get the corresponding AsyncTaskstatus. 
	 * @param headers The headers sent with the http response from the Server
	 * @param defaultAsyncTaskstatus the status that will be returned when the device state is neither Lock nor Wipe
	 * @return the resulting AsyncTaskStatus
	 */
	public static AsyncTaskStatus getDeviceStateAsyncTaskStatus (Header[] headers, AsyncTaskStatus defaultAsyncTaskstatus) {
	
		DeviceManagementConstants.DeviceState deviceState = DeviceManagementConstants.DeviceState.Unknown;
		AsyncTaskStatus asyncTaskstatus = defaultAsyncTaskstatus;
		
		// If the state cannot be read from the headers, the exception's error code replaces the
		// default status.
		try {
			deviceState  = DeviceManagementUtility.getDeviceStateFromHeaders(headers);
			Logger.d("getAsyncTaskStatusFromForbiddenResponse", "Received device state: " + deviceState.name());
		
			// we need to find whether or not device state is Lock or Wipe. 
			switch (deviceState)
			{
				case Wipe:
					asyncTaskstatus = AsyncTaskStatus.StatusErrorDeviceStatusWiped;
					break;
					
				case Lock:
					asyncTaskstatus = AsyncTaskStatus.StatusErrorDeviceStatusLocked;
					break;
					
				default:
					break;
			}
		}
		catch  (DeliveryServicesException e1) {
			asyncTaskstatus  = e1.getErrorCode ();
			e1.printStackTrace ();
		}
		
		return asyncTaskstatus;
	}
	
	/**
	 * Create a new DeliveryServicesException exception object from an HTTP response. In case of a forbidden response, 
	 * return an error that needs to be sent to the UI layer instead.
	 * The wiped and locked device states are signaled in http header data. 
	 * @param response
	 * @return the exception carrying the resulting status
	 */
	public static DeliveryServicesException getDSExceptionForForbiddenResponse (HttpResponse response, AsyncTaskStatus defaultAsyncTaskstatus) {
		// The response must be non-null, since its headers are read directly.
		AsyncTaskStatus asyncTaskStatus = getDeviceStateAsyncTaskStatus (response.getAllHeaders (), defaultAsyncTaskstatus);
		return new DeliveryServicesException(asyncTaskStatus);
	}

	public static Map<String, String> createDataMap(String userName, String password, String domain)
	{
		Map<String, String> postParams = new HashMap<String, String>();
		
		if (!TextUtils.isEmpty(userName))
		{
			// For example, domain "CORP" and user "alice" give "CORP\alice". A user name that
			// already contains "CORP\" anywhere is sent unchanged. The check is case-sensitive.
			if (!TextUtils.isEmpty(domain) && !userName.contains(domain + "\\"))
			{
				postParams.put("username", domain.concat("\\").concat(userName));
			}
			else 
			{
				postParams.put("username", userName);
			}
		}
		
		// An empty password is left out, so empty inputs can yield an empty map.
		if(!TextUtils.isEmpty(password))
		{
			postParams.put("password", password);
		}
		
		return postParams;
	}

    /**
     * A null or empty expiry counts as expired, and so does an expiry equal to the current time.
     * Text not in the pattern, which includes milliseconds and a numeric zone offset such as
     * +0000, throws ParseException.
     */
    public static boolean isTokenExpired(String expiry) throws ParseException {

        if (!TextUtils.isEmpty(expiry))
		{
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            // Get the current time
            Date date  = new Date();
            
            // compute the expiry time.
			Date expiryDate = dateFormat.parse(expiry);
			
			if (expiryDate.compareTo(date) > 0)
			{
				return false;
			}
		}
		
		return true;
	}
}
