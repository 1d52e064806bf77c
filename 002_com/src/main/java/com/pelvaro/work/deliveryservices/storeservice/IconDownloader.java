/*
 * Callable that fetches one PNG icon from the store service and returns the bytes together with
 * the group of apps that share its image URL. The request URL is built once as base + "/" + size,
 * so base "b" with size 48 becomes "b/48". call() goes through getPNGImage, which retries once
 * when an IO-status failure was caused by SocketTimeoutException. Any other failure, or a second
 * timeout, propagates out of call, where its Future reports it as an ExecutionException.
 */
package com.pelvaro.work.deliveryservices.storeservice;

import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.storeservice.results.IconDownloadResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.Callable;

public class IconDownloader implements Callable<IconDownloadResult> 
{
	private String m_imageUrl;
	private StoreServiceClient m_storeServiceClient;
	private DSClientExecutionContext m_executionContext;
	private List<Application> m_apps;
		
	public IconDownloader(DSClientExecutionContext executionContext, StoreServiceClient storeServiceClient, String imageBaseUrl, 
			List<Application> apps, int imgSize) 
	{		
		m_executionContext = executionContext;
		m_imageUrl = imageBaseUrl + "/" + imgSize;
		m_storeServiceClient = storeServiceClient;
		m_apps = apps;
	}
	@Override
	public IconDownloadResult call() throws Exception 
	{
		IconDownloadResult result = new IconDownloadResult();
		// If the fetch throws, no result is built, so the caller never receives this group's apps.
		result.pngData = getPNGImage(m_executionContext, m_storeServiceClient);
		result.imageBaseUrl = m_imageUrl;
		result.apps = m_apps;
		return result;
	}
	
	private byte[] getPNGImage(DSClientExecutionContext executionContext,
			StoreServiceClient storeServiceClient)
					throws DeliveryServicesException {
		// Starts with a retry count of 0.
		return getPNGImage(executionContext, storeServiceClient, 0);
	}
 
	// Retries once on a socket timeout
	private byte[] getPNGImage(DSClientExecutionContext executionContext,
			StoreServiceClient storeServiceClient, int numberOfRetries)
					throws DeliveryServicesException {
		byte[] data;
		try {
			// Cancellation is checked on each attempt, including the retry.
			executionContext.throwIfCancelled();
			
			data = m_storeServiceClient.GetPNGImage(
					m_executionContext, m_imageUrl);
		} catch (DeliveryServicesException e) {
			DeliveryServicesResult errorInfo = e.getErrorInfo();
			// Trace: the first attempt times out with count 0, so it recurses with count 1. If
			// that attempt also times out, 1 < 1 is false and the exception is rethrown.
			if(numberOfRetries < 1
					&& errorInfo.getStatus() == AsyncTaskStatus.StatusIOException
					&& errorInfo.getException() instanceof SocketTimeoutException) {
				data = getPNGImage(executionContext, storeServiceClient, numberOfRetries + 1);
			} else {
				throw e;
			}
		}
		return data;
	}	
}
