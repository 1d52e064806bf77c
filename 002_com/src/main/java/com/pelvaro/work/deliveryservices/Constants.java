/*
 * Names and values of the HTTP headers used by delivery services requests. These cover the
 * standard Content-Type, Authorization, Accept and Accept-Language headers, plus custom X- headers
 * for an authentication domain and an error code.
 */
package com.pelvaro.work.deliveryservices;

public class Constants
{
	//Http header keys
	public static final String CONTENT_TYPE              				   = "Content-Type";
	public static final String AUTHORIZATION                            = "Authorization";
	
    // Header Key for Accepted Response
    public static final String ACCEPT                            = "Accept";
    /**
     * Media range that accepts any response type.
     */
    public static final String ACCEPT_ALL                        = "*/*";   	
	
	public static final String CITRIXAUTH                         = "CitrixAuth";
	
	public static final String HEADER_KEY_CITRIX_ERROR_CHARLOTTE            = "X-Citrix-CharlotteError";
	/**
	 * Value of the error header above that signals rejected credentials.
	 */
	public static final String CITRIX_ERROR_VALUE_CHARLOTTE_BAD_CREDENTIALS = "CharlotteErrorBadCredentials";
    public static final String ACCEPT_LANGUAGE_HEADER            = "Accept-Language";
    public static final String X_CITRIX_ATHENA_AUTH_DOMAIN = "X-Citrix-Athena-Auth-Domain";

}
