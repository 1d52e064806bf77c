package com.pelvaro.work.networkservices;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;

import java.io.File;
import java.net.URL;
import java.util.Map;

/**
 * Every request in the implementation goes through the cancellable context, and failures are
 * thrown as DeliveryServicesException carrying a DSHttpResponse with a status, never returned as a
 * normal response.
 */
public interface NetworkServices {

    /**
     * The implementation uses the instance's default request parameters here, or fresh defaults if
     * none are set.
     */
    public abstract DSHttpResponse get(
            DSClientExecutionContext ctx,
            URL url) throws DeliveryServicesException;

    /**
     * Performs a GET request.
     *
     * @param ctx                - deliveryServices execution context used for cancellation
     * @param url                - The url to request
     * @param requestParameters  - The parameters for this GET call, passed in from the caller
     */
    public abstract DSHttpResponse get(
            DSClientExecutionContext ctx,
            URL url,
            HttpRequestParameters requestParameters) throws DeliveryServicesException;

    // Post with no data
    public abstract DSHttpResponse post(
            DSClientExecutionContext ctx,
            URL url,
            HttpRequestParameters requestParameters) throws DeliveryServicesException;

    /**
     * A null producer sends the POST with no body.
     */
    public abstract DSHttpResponse post(
            DSClientExecutionContext ctx,
            URL url,
            HttpRequestParameters requestParameters,
            IXmlDocumentProducer data) throws DeliveryServicesException;

    /**
     * A null string sends no body; otherwise the body is UTF-8 with the parameters' content type,
     * or text/xml if none is given.
     */
    public abstract DSHttpResponse post(
            DSClientExecutionContext ctx,
            URL url,
            HttpRequestParameters requestParameters,
            String data) throws DeliveryServicesException;

    /**
     * Sent as a UTF-8 form-encoded body; a null map sends no body.
     */
    public abstract DSHttpResponse post(
            DSClientExecutionContext ctx,
            URL url,
            HttpRequestParameters requestParameters,
            Map<String, String> data) throws DeliveryServicesException;

    // Uploads a file
    public abstract DSHttpResponse post(
            DSClientExecutionContext ctx,
            URL url,
            HttpRequestParameters requestParameters,
            File file,
            String uploadType) throws DeliveryServicesException;

	/*
	 * Posts metadata as multipart form data.
	 *
	 * @param ctx - deliveryServices execution context (used for cancellation.)
	 * @param URL url of the end point
	 * @param httpRequestParamaters http request parameters 
	 * @param metaData - metadata of the folder
	 * @param folderPath - folder path
	 * @param uploadType- type of the upload
	 **/
    public abstract DSHttpResponse post(
            DSClientExecutionContext ctx,
            URL url,
            HttpRequestParameters requestParameters,
            String metaData,
            String folderPath,
            String uploadType) throws DeliveryServicesException;

}
