/*
 * Calls three MDM endpoints built from getServerAddress() plus a fixed suffix: a GET for the
 * enrollment check, a POST for app install and a POST for app uninstall. Each method first checks
 * isSuccess(), then switches on the HTTP status. A 200 means success, a 500 body is parsed as XML
 * and turned into a status through MDMServiceError, and any other code is treated as an unexpected
 * response. Only app install retries, and it does so once, when the transport times out. In every
 * method, consume() runs on the response in finally, so it also runs when the method throws.
 */
package com.pelvaro.work.deliveryservices.mdmservice;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.mdmservice.results.EnrollmentCheckResult;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.http.HttpUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;
import com.pelvaro.work.util.XMLReadResult;
import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;

/**
 * Client for Delivery Services MDM Service.
 */
public class MDMServiceClient extends DeliveryServiceClient {

    /**
     * Appended directly to getServerAddress(), so the base address should not end with a slash if
     * a double slash is to be avoided.
     */
    private final static String ENROLLMENT_CHECK_SUFFIX = "/device/enrollment";
    private final static String APP_INSTALL_SUFFIX = "/app/install";
    private final static String APP_UNINSTALL_SUFFIX = "/app/uninstall";
    /**
     * Both header names are read only when the enrollment check returns 200.
     */
    private final static String X_CITRIX_MDM_ENROLLED_KEY = "X-Citrix-MDM-enrolled";
    private final static String X_CITRIX_MDM_REQUIRED_KEY = "X-Citrix-MDM-required";

    private final static Logger m_logger = Logger.getLogger(MDMServiceClient.class.getSimpleName());

    /**
     * Hands the token to the inherited setToken; this class does nothing else with it.
     */
    public void setSecondaryToken( RequestTokenResponse tokenResponse)
    {
      setToken(tokenResponse);
    }

    public MDMServiceClient(String serverAddress,
                            ISFAuthHandler authHandler,
                            HttpRequestParameters additionalParameters) {
        super(serverAddress, authHandler, additionalParameters);
    }

    /**
     * This method returns an instance of {@link EnrollmentCheckResult} object
     * detailing the whether this device is enrolled or enrollment is required
     * 
     * @param executionContext
     * @return
     * @throws DeliveryServicesException
     */
    public EnrollmentCheckResult getEnrollmentStatus(DSClientExecutionContext executionContext) throws DeliveryServicesException {
        // When a header is missing, its flag keeps whatever value EnrollmentCheckResult starts
        // with.
        EnrollmentCheckResult result = new EnrollmentCheckResult();
        DSHttpResponse response = null;

        String urlToEnrollmentCheckResource = getServerAddress() + ENROLLMENT_CHECK_SUFFIX;
        try {
            URL url = new URL(urlToEnrollmentCheckResource);
            // Unlike appInstall, this method does not check for cancellation before sending the
            // request.
            response = get(executionContext, url);

            if (!response.isSuccess()) {
                throw new DeliveryServicesException(response);
            }

            int statusCode = response.getStatusCode();
            m_logger.d("Received status " + statusCode + " for " + urlToEnrollmentCheckResource);
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    Header[] headers = response.getAllHeaders();

                    Header header = HttpUtils.getFirstHeader(headers, X_CITRIX_MDM_ENROLLED_KEY);
    
                    if (header != null) {
                        // Boolean.valueOf gives true only for "true", in any letter case. Any
                        // other value, such as "yes" or "1", gives false.
                        result.setDeviceEnrolled(Boolean.valueOf(header.getValue()));
                        m_logger.d("Enrolled: " + result.isDeviceEnrolled());
                    }
    
                    // The header variable is reused for the second lookup, which is done against
                    // the same header array.
                    header = HttpUtils.getFirstHeader(headers, X_CITRIX_MDM_REQUIRED_KEY);
    
                    if (header != null) {
                        result.setDeviceEnrollmentRequired(Boolean.valueOf(header.getValue()));
                        m_logger.d("Enrollment required: "
                                + result.isDeviceEnrollmentRequired());
                        
                    }
                    break;
                // A 500 with a readable XML error body is mapped through MDMServiceError, with
                // StatusErrorMDMServiceUnexpectedResponse as the default. For example, code 909
                // becomes StatusMDMEnrollmentRequired, and code 100 keeps the default.
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    InputStream is = response.getContent();
                    XMLReadResult readResult = XmlUtils.readXml(is);
                    if (readResult.isSuccess()) {
                        try {
                            MDMServiceError error = MDMServiceError.getMDMErrorFromDocument(readResult.getDocument());
                            if(error != null) {
                                m_logger.e(error.getErrorString());
                                throw new DeliveryServicesException(
                                        error.getStatus(AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse));
                            }
                        } catch (XPathExpressionException e) {
                            throw new DeliveryServicesException(e);
                        }
                    
                    }
                    // Reached when the 500 body cannot be read as XML.
                    throw new DeliveryServicesException(
                            AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse);
                default:
                    // Unexpected response - assume error
                    throw new DeliveryServicesException(
                            AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse);
            }
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } finally {
            if (response != null) {
                response.consume();
            }
        }

        // Returned only after a 200, because every other status throws.
        return result;
    }

    /**
     * This method invokes the DEL/MDM pair service for App install by sending
     * data object.
     * 
     * @param executionContext
     * @param appInstallDto
     * @throws DeliveryServicesException
     */
    public void appInstall(DSClientExecutionContext executionContext, AppInstallDto appInstallDto) throws DeliveryServicesException {
        // Starts the attempt count at 0, which leaves room for exactly one retry.
        appInstall(executionContext, appInstallDto, 0);
    }


    /**
     * attempts is 0 on the first call and 1 on the retry. No higher value is reached, because the
     * retry condition requires attempts < 1.
     */
    private void appInstall(DSClientExecutionContext executionContext, AppInstallDto appInstallDto, int attempts) throws DeliveryServicesException {
        String urlToAppInstallResource = getServerAddress() + APP_INSTALL_SUFFIX;

        DSHttpResponse response = null;
        try {
            // Checked on every attempt, so a cancellation made during the first timeout stops the
            // retry.
            executionContext.throwIfCancelled();
            HttpRequestParameters additionalParameters;
            if (m_httpRequestParameters == null) {
                additionalParameters = new HttpRequestParameters();
            } else {
                additionalParameters = new HttpRequestParameters(m_httpRequestParameters);
            }
            // The body is XML, so the content type comes from AppInstallDto.
            additionalParameters.setContentType(AppInstallDto.CONTENT_TYPE);

            URL url = new URL(urlToAppInstallResource);

            response = post(executionContext, url, additionalParameters, appInstallDto);

            // When the first attempt times out (status StatusIOException with a
            // SocketTimeoutException), the method calls itself with attempts set to 1. A second
            // timeout, or any other failure, throws. The retry's finally consumes its own
            // response, and this frame's finally consumes the first response after the retry
            // returns.
            if (!response.isSuccess()) {
                // Retry once on a socket timeout
                if (attempts < 1 && response.getStatus() == AsyncTaskStatus.StatusIOException
                        && (response.getException() instanceof SocketTimeoutException)) {
                    appInstall(executionContext, appInstallDto, attempts + 1);
                    // Returns at once so the failed first response is never run through the status
                    // switch.
                    return;
                } else {
                    throw new DeliveryServicesException(response);
                }
            }
    
            int statusCode = response.getStatusCode();
            m_logger.d("Received status " + statusCode + " for " + urlToAppInstallResource);
            switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                // The body is read to the end and the resulting string is thrown away. Only a 200
                // status matters here.
                InputStream is = response.getContent();
                if (is != null) {
                    CtxIoUtils.toString(is);
                }
                
                m_logger.i("App install request completed successfully");
                break;
            // A parsed error maps its code with StatusMDMInstallFailed as the default. For
            // example, 915 becomes StatusErrorResourceDisabled and any unlisted code becomes
            // StatusMDMInstallFailed. XPath failures are wrapped as they are.
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                InputStream errorStream = response.getContent();
                XMLReadResult readResult = XmlUtils.readXml(errorStream);
                if (readResult.isSuccess()) {
                    try {
                        MDMServiceError error = MDMServiceError.getMDMErrorFromDocument(readResult.getDocument());
                        if(error != null) {
                            m_logger.e(error.getErrorString());
                            throw new DeliveryServicesException(
                                    error.getStatus(AsyncTaskStatus.StatusMDMInstallFailed));
                        } else {
                            m_logger.e("MDM installation failed");
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusMDMInstallFailed);
                        }
                    } catch (XPathExpressionException e) {
                        throw new DeliveryServicesException(e);
                    }
                
                }
                // An unreadable 500 body is reported as an unexpected response, not as an install
                // failure.
                m_logger.e("MDM installation failed due to unexpected response");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse);
            default:
                // Unexpected response - assume error
                m_logger.e("MDM installation failed due to unexpected response...");
                throw new DeliveryServicesException(
                        AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse);
                }
        } catch (MalformedURLException e) {
            // Checked failures from URL building and I/O are rethrown as
            // DeliveryServicesException.
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } finally {
            if (response != null) {
                response.consume();
            }
        }
   }

    /**
     * This method invokes the DEL/MDM pair service for App Un-install by sending
     * data object.
     * 
     * @param executionContext
     * @param appUninstallDto
     * @throws DeliveryServicesException
     */
    public void appUninstall(DSClientExecutionContext executionContext, AppUninstallDto appUninstallDto) throws DeliveryServicesException {
        // Unlike appInstall, this method checks for no cancellation and makes no retry. One failed
        // request throws at once.
        String urlToAppInstallResource = getServerAddress() + APP_UNINSTALL_SUFFIX;
        DSHttpResponse response = null;
        try {
            HttpRequestParameters additionalParameters;
            if (m_httpRequestParameters == null) {
                additionalParameters = new HttpRequestParameters();
            } else {
                additionalParameters = new HttpRequestParameters(m_httpRequestParameters);
            }
            additionalParameters.setContentType(AppUninstallDto.CONTENT_TYPE);

            URL url = new URL(urlToAppInstallResource);
            response = post(executionContext, url, additionalParameters, appUninstallDto);

            if (!response.isSuccess()) {
                throw new DeliveryServicesException(response);
            }

            int statusCode = response.getStatusCode();
            m_logger.d("Received status " + statusCode + " for " + urlToAppInstallResource);
            switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                InputStream is = response.getContent();
                if (is != null) {
                    CtxIoUtils.toString(is);
                }
                
                m_logger.i("App un-install request completed successfully");
                break;
            // The default status here is StatusMDMUninstallFailed. An XPath failure also becomes
            // StatusMDMUninstallFailed instead of being wrapped as it is.
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                InputStream errorStream = response.getContent();
                XMLReadResult readResult = XmlUtils.readXml(errorStream);
                if (readResult.isSuccess()) {
                    try {
                        MDMServiceError error = MDMServiceError.getMDMErrorFromDocument(readResult.getDocument());
                        if(error != null) {
                            m_logger.e(error.getErrorString());
                            throw new DeliveryServicesException(
                                    error.getStatus(AsyncTaskStatus.StatusMDMUninstallFailed));
                        } else {
                            m_logger.e("MDM uninstall failed");
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusMDMUninstallFailed);
                        }
                    } catch (XPathExpressionException e) {
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusMDMUninstallFailed);
                    }
                
                }
                // Unlike install, an unreadable 500 body is still reported as
                // StatusMDMUninstallFailed.
                m_logger.e("MDM uninstall failed...");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusMDMUninstallFailed);
            // Any other status, such as 404, counts as an unexpected service response.
            default:
                // Unexpected response - assume error
                throw new DeliveryServicesException(
                        AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse);
            }
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } finally {
            if (response != null) {
                response.consume();
            }
        }
    }
    
    
}
