/*
 * Registers, updates, deregisters and checks the state of a device against a device management
 * service. Every call forms its resource URL by appending a fixed suffix to the server address
 * held by the base class. Most calls also build a new request parameter object from the client's
 * base parameters before adding their own headers. Registration hashes a device token, posts
 * device properties gathered from the platform, and reads back a device ID header and a device
 * name from the XML body. The three state-check entry points all end in getDeviceStatus, which
 * maps response headers to device and app states. Each request releases its HTTP response in a
 * finally block and turns failures into DeliveryServicesException values carrying a specific
 * AsyncTaskStatus.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.devicemanagement.parser.DevicePropertiesParser;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceRegistrationResult;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckResult;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XMLReadResult;
import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;

/*
 * DeviceManagementServiceClient according to citrix DeviceManagementService. Encapsulates sending requests to Device management
 * Service and registering the device for MAM.
 */
public class DeviceManagementServiceClient extends DeliveryServiceClient {

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / <Constants>
    // ////////////////////////////////////////////////////////////////////////////////////////////

    protected static final String HEADER_NAME_DEVICE_ID = "X-Citrix-Device-ID";
    /**
     * Header names shared with subclasses. The device ID header is read from the registration
     * response, and the app ID header is sent on combined device and app state checks.
     */
    protected static final String HEADER_NAME_APP_ID = "X-Citrix-AppID";
    /**
     * Sent only when a combined check passes isFti as true, and then always with the value 1.
     */
    private static final String HEADER_NAME_FTI = "X-Citrix-FTI";

    /**
     * Each suffix is appended to m_serverAddress by plain concatenation. An address that already
     * ends in a slash would therefore produce a double slash before the resource name.
     */
    private static final String DEVICE_MANAGEMENT_SVC_REGISTER_RESOURCE_SUFFIX = "/Register";
    private static final String DEVICE_MANAGEMENT_SVC_UPDATE_RESOURCE_SUFFIX = "/Update";
    private static final String DEVICE_MANAGEMENT_SVC_DEREGISTER_RESOURCE_SUFFIX = "/DeRegister";
    private static final String DEVICE_MANAGEMENT_SVC_DEVICECHECK_RESOURCE_SUFFIX = "/Check";

    /**
     * Set as the content type on the register and update posts, whose bodies carry device property
     * XML.
     */
    private static final String DEVICE_PROPERTY_CONTENT_TYPE = "application/vnd.citrix.deviceproperties+xml";

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / </Constants>
    // ////////////////////////////////////////////////////////////////////////////////////////////

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / <Members>
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private static final Logger m_logger = Logger.getLogger("DeviceManagementServiceClient");

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / </Members>
    // ////////////////////////////////////////////////////////////////////////////////////////////

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / <Initialization>
    // ////////////////////////////////////////////////////////////////////////////////////////////

    public DeviceManagementServiceClient(String serverAddress, ISFAuthHandler authHandler, HttpRequestParameters httpRequestParameters) {
        super(serverAddress, authHandler, httpRequestParameters);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / </Initialization>
    // ////////////////////////////////////////////////////////////////////////////////////////////

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / <Interface>
    // ////////////////////////////////////////////////////////////////////////////////////////////

    public DSDeviceRegistrationResult registerDevice(DSClientExecutionContext clientExecutionContext)
            throws DeliveryServicesException {
        // Its fields are filled only on a 200 response that carries both a device ID header and a
        // device name in the body.
        DSDeviceRegistrationResult deviceRegistrationResult = new DSDeviceRegistrationResult();
        String deviceToken;
        try {
            Context applicationContext = clientExecutionContext.getApplicationContext();
            // The hash is computed from the application context together with the server address.
            // If the digest algorithm is unavailable, the error surfaces as the
            // token-hashing-failed status instead of a generic error.
            deviceToken = DeviceManagementUtility.getHashedDeviceTokenForDeviceManagement(applicationContext,
                    m_serverAddress);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationTokenHashingFailed);
        }

        // Checked before any parameters or URL are built, so no request is sent without a token.
        if (TextUtils.isEmpty(deviceToken)) {
            m_logger.e("Device token is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationFailed);
        }

        HttpRequestParameters httpRequestParameters;
        // A new parameter object is built for this call so the content type and token header added
        // below belong to this request. Defaults are used when the client has no base parameters.
        if (m_httpRequestParameters == null) {
            httpRequestParameters = new HttpRequestParameters();
        } else {
            httpRequestParameters = new HttpRequestParameters(m_httpRequestParameters);
        }
        httpRequestParameters.setContentType(DEVICE_PROPERTY_CONTENT_TYPE);
        // Registration identifies the device by this token header; getDeviceStatusUsingDeviceToken
        // sends the same header name.
        httpRequestParameters.addHeader("X-Citrix-Device-Token", deviceToken);

        // Get the resource URL
        URL deviceServiceAddress = getDeviceManagementServiceAddressWithSuffix(m_serverAddress,
                DEVICE_MANAGEMENT_SVC_REGISTER_RESOURCE_SUFFIX);

        if (deviceServiceAddress != null) {
            // Properties are gathered from the platform at call time. On success this same object
            // is stored in the result, with the server-assigned name written into it.
            DevicePropertiesDto devicePropertiesDto = getDeviceProperties(
                    clientExecutionContext.getApplicationContext(), deviceToken);

            DSHttpResponse httpResponse = null;
            try {
                httpResponse = post(clientExecutionContext, deviceServiceAddress, httpRequestParameters,
                        devicePropertiesDto);

                // A successful response can still carry an error status such as 400, so the status
                // code is examined separately below.
                if (httpResponse.isSuccess()) {
                    int responseCode = httpResponse.getStatusCode();

                    m_logger.d("Received response code " + responseCode + " for "
                            + deviceServiceAddress.toExternalForm());

                    if (responseCode == 200) {
                        // The device ID comes only from this header, never from the body. Without
                        // it, registration fails even though the status was 200.
                        Header deviceIdHeader = httpResponse.getFirstHeader(HEADER_NAME_DEVICE_ID);
                        if (deviceIdHeader == null) {
                            m_logger.e("Did not receive device Id from server");
                            throw new DeliveryServicesException(
                                    AsyncTaskStatus.StatusErrorDeviceRegistrationIDNotReceived);
                        }

                        // The body must parse as XML; a failed read is rethrown carrying the read
                        // result's status.
                        XMLReadResult readXmlResult = XmlUtils.readXml(httpResponse.getContent());
                        if (readXmlResult.getStatus() != AsyncTaskStatus.StatusSuccess)
                            throw new DeliveryServicesException(readXmlResult);

                        DevicePropertiesParser devicePropertiesParser = DevicePropertiesParser
                                .createFromDocument(readXmlResult.getDocument());
                        String deviceName = devicePropertiesParser.getDeviceName();
                        // A name missing from the parsed properties fails registration with its
                        // own status, distinct from a missing ID.
                        if (deviceName == null) {
                            m_logger.e("Did not receive device name from server");
                            throw new DeliveryServicesException(
                                    AsyncTaskStatus.StatusErrorDeviceRegistrationDeviceNameNotReceived);
                        }

                        // The result holds the properties sent in the request, now named by the
                        // server, along with the header device ID and the token that was used.
                        deviceRegistrationResult.deviceProperties = devicePropertiesDto;
                        deviceRegistrationResult.deviceProperties.setName(deviceName);
                        deviceRegistrationResult.deviceID = deviceIdHeader.getValue();
                        deviceRegistrationResult.deviceToken = deviceToken;

                        m_logger.d("Received device name and id from server successfully");

                        m_logger.i("Device Registration successful. MAM registration complete");

                    } else if (responseCode == 400) {
                        m_logger.e("Received HTTP 400 error for " + deviceServiceAddress.toExternalForm());
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationBadRequest);
                    } else if (responseCode == 404) {
                        m_logger.e("Received HTTP " + responseCode + " response to request for "
                                + deviceServiceAddress.toExternalForm());
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationAddressNotFound);
                    } else if (responseCode == 409) {
                        m_logger.e("Receiver HTTP " + responseCode + "response to request for "
                                + deviceServiceAddress.toExternalForm());
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorMaxDevicesRegistrationReached);
                    } else {
                        m_logger.e("Received HTTP " + responseCode + " response to request for "
                                + deviceServiceAddress.toExternalForm());
                        throw new DeliveryServicesException(
                                AsyncTaskStatus.StatusErrorDeviceRegistrationUnexpectedResponse);
                    }
                } else {
                    // A non-success response is wrapped whole, so the caller sees its transport
                    // status.
                    throw new DeliveryServicesException(httpResponse);
                }
            } catch (XPathExpressionException e) {
                // XPath and I/O failures from reading the body are wrapped. A
                // DeliveryServicesException thrown by the checks above passes through unchanged.
                throw new DeliveryServicesException(e);
            } catch (IOException e) {
                throw new DeliveryServicesException(e);
            } catch (DeliveryServicesException e) {
                throw e;
            } finally {
                // Runs on every path, including the throws inside the 200 branch, so the response
                // is consumed whatever the outcome.
                if (httpResponse != null)
                    httpResponse.consume();
            }
        }
        return deviceRegistrationResult;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / </Interface>
    // ////////////////////////////////////////////////////////////////////////////////////////////

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / <Utility>
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private static URL getDeviceManagementServiceAddressWithSuffix(String urlToUse, String suffix) throws DeliveryServicesException {
        // For example, an address ending in /svc with the suffix /Check gives one ending in
        // /svc/Check. A malformed result, such as an address with no scheme, is wrapped into
        // DeliveryServicesException.
        try {
            return new URL(urlToUse + suffix);
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / </Utility>
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("SameParameterValue")
	public void updateDevice(DSClientExecutionContext clientExecutionContext, IXmlDocumentProducer xmlDocProducer)
            throws DeliveryServicesException {
        // Parameters are built before the device ID check, but a missing ID still stops the call
        // before any request is sent.
        HttpRequestParameters httpRequestParameters;
        if (m_httpRequestParameters == null)
            httpRequestParameters = new HttpRequestParameters();
        else
            httpRequestParameters = new HttpRequestParameters(m_httpRequestParameters);

        // An update requires a device ID in the execution context, checked through
        // isDeviceIdEmpty. The ID itself is not added to the parameters here.
        if (isDeviceIdEmpty(clientExecutionContext)) {
            m_logger.d("Device ID is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceUpdateFailed);
        }
        httpRequestParameters.setContentType(DEVICE_PROPERTY_CONTENT_TYPE);

        URL deviceServiceAddress = getDeviceManagementServiceAddressWithSuffix(m_serverAddress,
                DEVICE_MANAGEMENT_SVC_UPDATE_RESOURCE_SUFFIX);

        DSHttpResponse httpResponse = null;
        try {
            if (deviceServiceAddress == null)
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceUpdateUnexpectedResponse);

            // The body is produced by the supplied xmlDocProducer, and the response body is never
            // read.
            httpResponse = post(clientExecutionContext, deviceServiceAddress, httpRequestParameters, xmlDocProducer);
            if (!httpResponse.isSuccess())
                throw new DeliveryServicesException(httpResponse);

            int responseCode = httpResponse.getStatusCode();
            m_logger.d("Received response code " + responseCode + " for " + deviceServiceAddress.toExternalForm());

            // Both 200 and 304 count as success. A 304 means the server already held these
            // details, so nothing is thrown.
            if (responseCode == 200) {
                m_logger.d("Successfully updated device details");
            } else if (responseCode == 400) {
                m_logger.d("Received HTTP 400 error for " + deviceServiceAddress.toExternalForm());
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceUpdateBadRequest);
            } else if (responseCode == 304) {
                m_logger.d("Device details are already upto date on server. No data modified");
            } else if (responseCode == 404) { // device not found
                // In an update, a 404 means the server does not know the device and fails the
                // call. Deregistration handles 404 differently.
                m_logger.d("Received HTTP " + responseCode + " response to request for "
                        + deviceServiceAddress.toExternalForm());
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceUpdateDeviceNotFound);
            } else {
                m_logger.d("Received HTTP " + responseCode + " response to request for "
                        + deviceServiceAddress.toExternalForm());
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceUpdateUnexpectedResponse);
            }
        } finally {
            if (httpResponse != null)
                httpResponse.consume();
        }
    }

    /**
     * Returns true whenever it returns at all. Every failure is signalled by an exception, never
     * by false.
     */
    public boolean deRegisterDevice(DSClientExecutionContext clientExecutionContext) throws DeliveryServicesException {
        if (isDeviceIdEmpty(clientExecutionContext)) {
            m_logger.d("Device ID is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceDeRegisterFailed);
        }

        // Get the resource URL
        URL deviceDeRegistrationAddress = getDeviceManagementServiceAddressWithSuffix(m_serverAddress,
                DEVICE_MANAGEMENT_SVC_DEREGISTER_RESOURCE_SUFFIX);
        DSHttpResponse httpResponse = null;
        try {

            // A GET with no request parameters built here and no body.
            httpResponse = get(clientExecutionContext, deviceDeRegistrationAddress);

            if (!httpResponse.isSuccess())
                throw new DeliveryServicesException(httpResponse);

            int responseCode = httpResponse.getStatusCode();

            m_logger.d("Received response code " + responseCode + " for " + deviceDeRegistrationAddress.toExternalForm());

            if (responseCode == 200) {
                m_logger.d("Successfully de-registered the device");
            } else if (responseCode == 400) {
                m_logger.d("Received HTTP 400 error for " + deviceDeRegistrationAddress.toExternalForm());
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceDeRegisterBadRequest);
            } else if (responseCode == 404) {
                // A 404 is only logged, so a device the server does not find still counts as
                // deregistered and the method returns true.
                m_logger.d("Received HTTP " + responseCode + " response to request for "
                        + deviceDeRegistrationAddress.toExternalForm());
            } else {
                m_logger.d("Received HTTP " + responseCode + " response to request for "
                        + deviceDeRegistrationAddress.toExternalForm());
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceDeRegisterUnexpectedResponse);
            }
        } finally {
            if (httpResponse != null)
                httpResponse.consume();
        }
        return true;
    }

    /**
     * Sends the token in the same header that registration uses. An empty token fails with the
     * state-check status before any request is made.
     */
    public DSDeviceStateCheckResult getDeviceStatusUsingDeviceToken(DSClientExecutionContext clientExecutionContext,
                                                                    String deviceToken) throws DeliveryServicesException {
        if (TextUtils.isEmpty(deviceToken)) {
            m_logger.e("getDeviceStatusUsingDeviceToken: Device token is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
        }

        HttpRequestParameters httpRequestParameters;
        if (m_httpRequestParameters == null)
            httpRequestParameters = new HttpRequestParameters();
        else
            httpRequestParameters = new HttpRequestParameters(m_httpRequestParameters);

        httpRequestParameters.addHeader("X-Citrix-Device-Token", deviceToken);
        return getDeviceStatus(clientExecutionContext, httpRequestParameters);
    }

    public DSDeviceStateCheckResult getDeviceStatusUsingDeviceId(DSClientExecutionContext clientExecutionContext)
            throws DeliveryServicesException {
        if (isDeviceIdEmpty(clientExecutionContext)) {
            m_logger.e("getDeviceStatusUsingDeviceId: Device ID is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
        }
        // Passes null parameters, so getDeviceStatus adds no headers of its own; only a non-empty
        // device ID in the context is required.
        return getDeviceStatus(clientExecutionContext, null);
    }

	@SuppressWarnings("SameParameterValue")
	protected DSDeviceStateCheckResult getDeviceAndAppStatusUsingDeviceId(DSClientExecutionContext clientExecutionContext,
                                                                          String appId, boolean isFti) throws DeliveryServicesException {
        // The device ID is checked before the app ID, but both failures report the same
        // state-check status.
        if (isDeviceIdEmpty(clientExecutionContext)) {
            m_logger.e("getDeviceAndAppStatusUsingDeviceId: Device ID is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
        }

        HttpRequestParameters httpRequestParameters;
        if (m_httpRequestParameters == null)
            httpRequestParameters = new HttpRequestParameters();
        else
            httpRequestParameters = new HttpRequestParameters(m_httpRequestParameters);

        if (TextUtils.isEmpty(appId)) {
            m_logger.e("getDeviceAndAppStatusUsingDeviceId: App ID is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
        }
        httpRequestParameters.addHeader(HEADER_NAME_APP_ID, appId);

        // When isFti is false the header is left out entirely rather than sent as 0.
        if (isFti)
            httpRequestParameters.addHeader(HEADER_NAME_FTI, "1");

        return getDeviceStatus(clientExecutionContext, httpRequestParameters);
    }

    /**
     * Performs a GET on the check resource with the given parameters, which may be null, and maps
     * the reply to states. Several outcomes leave the device state OK instead of failing: a 200
     * without a state header, any status other than 200 or 404, and an I/O failure.
     */
    protected DSDeviceStateCheckResult getDeviceStatus(DSClientExecutionContext clientExecutionContext,
                                                       HttpRequestParameters httpRequestParameters) throws DeliveryServicesException {
        DSDeviceStateCheckResult deviceCheckResult = new DSDeviceStateCheckResult();
        DSHttpResponse httpResponse = null;
        try {
            URL deviceCheckServiceAddress = getDeviceManagementServiceAddressWithSuffix(m_serverAddress,
                    DEVICE_MANAGEMENT_SVC_DEVICECHECK_RESOURCE_SUFFIX);

            httpResponse = get(clientExecutionContext, deviceCheckServiceAddress, httpRequestParameters);
            if (httpResponse.isSuccess()) {
                int responseCode = httpResponse.getStatusCode();
                m_logger.d("Received HTTP " + responseCode + " response for " + deviceCheckServiceAddress);
                if (responseCode == 200) {
                    Header deviceStateHeader = httpResponse
                            .getFirstHeader("X-Citrix-Device-State");
                    // A 200 without the device state header is read as OK.
                    if (deviceStateHeader != null)
                        deviceCheckResult.deviceState = DeviceManagementUtility
                                .getDeviceState(deviceStateHeader);
                    else
                        deviceCheckResult.deviceState = DeviceManagementConstants.DeviceState.OK;
                    m_logger.d("Recieved device state: " + deviceCheckResult.deviceState.name());

                    Header appStateHeader = httpResponse
                            .getFirstHeader("X-Citrix-App-State");
                    // App state is set only when its header is present; otherwise the result keeps
                    // its default.
                    if (appStateHeader != null)
                        deviceCheckResult.appState = DeviceCheckClientCommon.getAppState(appStateHeader);
                } else if (responseCode == 404) {
                    m_logger.d("Received HTTP " + responseCode + " response to request for "
                            + deviceCheckServiceAddress.toExternalForm());
                    // Among received status codes, only 404 fails, signalling that the check
                    // address itself was not found.
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceCheckAddressNotFound);
                } else {
                    // Any other code, for example 403 or 500, leaves the device state OK with only
                    // a debug log.
                    deviceCheckResult.deviceState = DeviceManagementConstants.DeviceState.OK;
                    m_logger.d("Received HTTP " + responseCode + " response to request for "
                            + deviceCheckServiceAddress.toExternalForm());
                }
            } else {
                // An I/O failure is also read as OK. Every other non-success status is rethrown
                // with the response.
                if (httpResponse.getStatus() == AsyncTaskStatus.StatusIOException) {
                    m_logger.w("Error in doing device check, AsyncTaskStatus.StatusIOException.Ignoring this.");
                    deviceCheckResult.deviceState = DeviceManagementConstants.DeviceState.OK;
                } else {
                    // Not a SF and unforseen error.
                    throw new DeliveryServicesException(httpResponse);
                }
            }
        } finally {
            if (httpResponse != null)
                httpResponse.consume();
        }
        return deviceCheckResult;
    }

    private static DevicePropertiesDto getDeviceProperties(Context context, String deviceToken) {
        // The platform name is fixed to Android. Passcode and root checks go in as 1 or 0 integers
        // through the helpers below, and encryption is set afterwards through its own setter.
        DevicePropertiesDto devicePropertiesDto = new DevicePropertiesDto("Android", Build.MODEL,
                StoreFrontUtilities.getCurrentOSVersion(), getMobileIdentity(context, deviceToken),
                getDevicePasscodeLockStatus(context), getDeviceRootedStatus(context));
        devicePropertiesDto.setDeviceEncryptionStatus(getDeviceEncryptionStatus(context));
        return devicePropertiesDto;
    }

    /**
     * Prefers the device ID from WorkUtils when the device is MDM enrolled or the server mode
     * equals "MAM". In every other case the given token is returned: a null context, neither
     * condition holding, or an empty ID.
     */
    public static String getMobileIdentity(Context context, String deviceToken) {
        String deviceId;

        if (context != null && (WorkUtils.isMDMEnrolled(context) || "MAM".equals(WorkUtils.getServerMode(context)))) {
            deviceId = WorkUtils.getDeviceId(context);
        } else {
            deviceId = deviceToken;
        }

        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        return deviceToken;
    }

    // Used while registering the device
    private static int getDeviceRootedStatus(Context context) {
        // Returns 1 when the rooted check reports true, else 0, matching the integer fields of the
        // properties object.
        return (WorkUtils.isRooted(context) ? 1 : 0);
    }
    
    // Used while registering the device
    private static int getDevicePasscodeLockStatus(Context context) {
        // Returns 1 when isDeviceSecured reports true, else 0.
        return (WorkUtils.isDeviceSecured(context) ? 1 : 0);
    }
    
    // Used while registering the device
    private static int getDeviceEncryptionStatus(Context context) {
        // Returns 1 when storage encryption is active, else 0. The value is applied to the
        // properties after construction, not passed to the constructor.
        return (WorkUtils.isStorageEncryptionActive(context) ? 1 : 0);
    }
}
