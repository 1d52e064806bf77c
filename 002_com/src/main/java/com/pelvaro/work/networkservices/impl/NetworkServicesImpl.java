/*
 * Sends GET and POST requests for a delivery-services client and turns each outcome into a
 * DSHttpResponse. Most requests run through the shared AuthMan instance, which handles
 * authentication around each call. Each get and post overload resolves its request parameters by
 * falling back to the m_httpRequestParameters field and then to a new default object. It then
 * passes on to simpleGet or to an authPost overload, and every POST ends in the HttpEntity
 * variant. Once a request returns, two vault entries are refreshed; failures are wrapped in
 * DeliveryServicesException, with AuthMan errors mapped to an AsyncTaskStatus by
 * dsHttpResponseFromException.
 */
package com.pelvaro.work.networkservices.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.PriorityLevel;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.ClientCertificateException;
import com.pelvaro.auth.exceptions.CredentialTypeNotSupportedException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.InteractionNotAllowedException;
import com.pelvaro.auth.exceptions.NetworkException;
import com.pelvaro.auth.exceptions.OperationAbortedException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;
import com.pelvaro.auth.exceptions.ProtocolException;
import com.pelvaro.auth.exceptions.SSLFailureException;
import com.pelvaro.auth.exceptions.ServerCertificateException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.authcontroller.AuthContextParams;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.DSClientExcecutionContextWrapperAdapter;
import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.http.HttpUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.NetworkServices;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.util.XmlUtils;
import com.pelvaro.work.util.httputilities.UserAgentHelper;
import com.tellelin.monitor.Monitor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Abstract base whose protected fields subclasses can set: m_authHandler goes into the caller
 * context of every authenticated request, and m_httpRequestParameters is the fallback parameter
 * set.
 */
public abstract class NetworkServicesImpl implements NetworkServices {
    /**
     * Executes every authenticated request; filled from AuthManagerSingleton in the constructor
     * and replaceable through setAuthMan.
     */
    private AuthMan oAuthMan = null;

    protected ISFAuthHandler m_authHandler;

    private static final Logger logger = Logger.getLogger(NetworkServicesImpl.class.getSimpleName());

    /**
     * Starts as an empty RequestTokenResponse so it is never null, and setToken keeps it that way
     * by rejecting null.
     */
    protected RequestTokenResponse m_secondaryToken = new RequestTokenResponse();

    /**
     * Fallback for every overload whose parameters argument is null; when this is also null a
     * fresh HttpRequestParameters is made for that call and not stored here.
     */
    protected HttpRequestParameters m_httpRequestParameters;

    /**
     * Static, so one value is shared by all instances; when non-null and non-empty it is sent as a
     * device-ID header on authGet and authPost requests, but not on simpleGet.
     */
    private static String m_DeviceId;

    public NetworkServicesImpl() {
        // The field initializer has just set oAuthMan to null, so this check always passes and
        // each new instance takes the singleton's AuthMan.
        if (oAuthMan == null) {
            oAuthMan = AuthManagerSingleton.get();
        }
    }

    public static String getDeviceId() {
        return m_DeviceId;
    }

    /**
     * Read at request-build time, so it affects requests built afterwards on any instance; null or
     * empty turns the header off.
     */
    public static void setDeviceId(String deviceId) {
        m_DeviceId = deviceId;
    }

    // GET

    @Override
    public DSHttpResponse get(DSClientExecutionContext ctx, URL url) throws DeliveryServicesException {

        // This overload takes no parameter set, so the field is tried first and a new default
        // object second before delegating.
        HttpRequestParameters requestParameters = this.m_httpRequestParameters;

        if (requestParameters == null) {
            requestParameters = new HttpRequestParameters();
        }

        return this.get(ctx, url, requestParameters);
    }

    @Override
    public DSHttpResponse get(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParameters)
            throws DeliveryServicesException {
        DSHttpResponse o_response;

        // Handle missing parameters
        if (requestParameters == null) {
            // Falls back to the field, then to a new default, so the branch below always has a
            // non-null object.
            requestParameters = this.m_httpRequestParameters;

            if (requestParameters == null) {
                requestParameters = new HttpRequestParameters();
            }
        }

        // Bypass-gateway requests go straight to a simple client with no AuthMan, no parameter
        // headers and no device-ID or User-Agent header; all others go through authGet.
        if (requestParameters.getBypassGateway()) {
            o_response = this.simpleGet(ctx, url, requestParameters);
        }
        else {
            o_response = this.authGet(ctx, url, requestParameters);
        }
        return o_response;
    }

    // POST
    @Override
    public DSHttpResponse post(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParameters,
                               IXmlDocumentProducer xmlDocument) throws DeliveryServicesException {
        // Handle missing parameters
        if (requestParameters == null) {
            requestParameters = this.m_httpRequestParameters;

            if (requestParameters == null) {
                requestParameters = new HttpRequestParameters();
            }
        }

        // Picks the IXmlDocumentProducer overload, which serializes the document to a string and
        // continues down the String path.
        return this.authPost(ctx, url, requestParameters, xmlDocument);
    }

    @Override
    public DSHttpResponse post(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParameters,
                               Map<String, String> data) throws DeliveryServicesException {
        // Handle missing parameters
        if (requestParameters == null) {
            requestParameters = this.m_httpRequestParameters;
            if (requestParameters == null) {
                requestParameters = new HttpRequestParameters();
            }
        }

        // Picks the Map overload, which turns the data into a UTF-8 form-encoded entity.
        return this.authPost(ctx, url, requestParameters, data);
    }

    @Override
    public DSHttpResponse post(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParameters,
                               String data) throws DeliveryServicesException {
        // Handle missing parameters
        if (requestParameters == null) {
            requestParameters = this.m_httpRequestParameters;
            if (requestParameters == null) {
                requestParameters = new HttpRequestParameters();
            }
        }

        // Picks the String overload, which wraps the data in a UTF-8 StringEntity labelled with
        // the parameter content type or text/xml.
        return this.authPost(ctx, url, requestParameters, data);
    }

    @Override
    public DSHttpResponse post(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParameters)
            throws DeliveryServicesException {
        // Handle missing parameters
        if (requestParameters == null) {
            requestParameters = this.m_httpRequestParameters;
            if (requestParameters == null) {
                requestParameters = new HttpRequestParameters();
            }
        }
        // The cast selects the String overload; with null data no entity is built, so the POST
        // goes out with no body.
        return this.authPost(ctx, url, requestParameters, (String) null); // post with null data
    }

    /**
     * Synchronized so the swap of m_secondaryToken happens under the instance lock; the exception
     * message names the rejected argument.
     */
    public synchronized void setToken(RequestTokenResponse secondaryToken)
    {
        if (secondaryToken == null) {
            throw new IllegalArgumentException("secondaryToken");
        }

        this.m_secondaryToken = secondaryToken;
    }

    /**
     * Copies each map entry into a BasicNameValuePair in the map's iteration order, with the list
     * pre-sized to the map size; the only caller passes a non-null map.
     */
    private static List<NameValuePair> getNameValuePairs(Map<String, String> data) {
        List<NameValuePair> parameterList = new ArrayList<NameValuePair>(data.size());
        for (Map.Entry<String, String> kvPair : data.entrySet()) {
            String key = kvPair.getKey();
            String value = kvPair.getValue();
            parameterList.add(new BasicNameValuePair(key, value));
        }
        return parameterList;
    }

    /**
     * Wraps the request in an AuthMan request with the given parameters and runs it; AuthMan
     * errors propagate as AuthManException, which the callers map to a status.
     */
    private HttpResponse executeRequest(DSClientExecutionContext ctx, HttpRequestBase httpRequest,
                                        AuthManRequestParams requestParams) throws AuthManException {
        return oAuthMan.createRequest(httpRequest, requestParams).execute();
    }

    /**
     * Builds an error response carrying the given status and the original exception, for failures
     * that did not come from AuthMan.
     */
    private DSHttpResponse createDSHttpResponseWithException(AsyncTaskStatus status, Exception exception) {
        DSHttpResponse response = new DSHttpResponse();
        response.setStatus(status);
        response.storeException(exception);
        return response;
    }

    /**
     * Any exception, such as a URI syntax error from toURI or an I/O failure from the simple
     * client, becomes a DeliveryServicesException with StatusErrorOther.
     */
    private DSHttpResponse simpleGet(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParams)
            throws DeliveryServicesException {
        try {
            HttpRequestBase httpRequest = new HttpGet(url.toURI());

            HttpResponse o_response = HttpFactory.createSimpleClient().execute(httpRequest);

            // Reached only once a response came back, whatever its status code.
            updateVaultForMdx(ctx);

            return createDsHttpResponse(o_response);
        }
        catch (Exception e) {
            DSHttpResponse resp = createDSHttpResponseWithException(AsyncTaskStatus.StatusErrorOther, e);
            throw new DeliveryServicesException(resp);
        }
    }


    /**
     * AuthManException is turned into a mapped status, while any other exception becomes
     * StatusErrorOther, including the RuntimeException thrown by applyNonAuthHeaders.
     */
    private DSHttpResponse authGet(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParams)
            throws DeliveryServicesException {
        try {
            AMUrl o_uri = new AMUrl(url);
            HttpRequestBase httpRequest = new HttpGet(o_uri.toURI());

            applyNonAuthHeaders(httpRequest, requestParams);

            // Checked per request, so a later setDeviceId call is picked up without rebuilding
            // anything.
            if ((m_DeviceId != null) && (!m_DeviceId.isEmpty())) {
                httpRequest.setHeader("X-Citrix-Device-ID", m_DeviceId);
            }

            // setHeader replaces a User-Agent header already put on the request by
            // addHeadersToRequest, so this value always wins.
            httpRequest.setHeader("User-Agent", UserAgentHelper.getUserAgentString());

            AuthManRequestParams requestParamsAM = createAuthManRequestParams(ctx, requestParams);
            HttpResponse response = executeRequest(ctx, httpRequest, requestParamsAM);

            // Runs only after AuthMan returned a response; if it throws, the generic catch reports
            // StatusErrorOther even though the request itself went through.
            updateVaultForMdx(ctx);

            return createDsHttpResponse(response);
        }
        catch (AuthManException e) {
            throw new DeliveryServicesException(dsHttpResponseFromException(e));
        }
        catch (Exception e) {
            DSHttpResponse resp = createDSHttpResponseWithException(AsyncTaskStatus.StatusErrorOther, e);

            throw new DeliveryServicesException(resp);
        }
    }

    /**
     * Common end point of every POST path. Parameter headers come first, then the entity, then the
     * device-ID and User-Agent headers, so these two overwrite same-named headers from the
     * parameters.
     */
    private DSHttpResponse authPost(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParams,
                                    HttpEntity entity) throws DeliveryServicesException {
        try {
            AMUrl o_uri = new AMUrl(url);
            HttpRequestBase httpRequest = new HttpPost(o_uri.toURI());

            applyNonAuthHeaders(httpRequest, requestParams);
            setPostRequestEntity((HttpPost) httpRequest, entity, requestParams);

            // Same device-ID rule as authGet: sent only when the static value is non-null and
            // non-empty.
            if ((m_DeviceId != null) && (!m_DeviceId.isEmpty())) {
                httpRequest.setHeader("X-Citrix-Device-ID", m_DeviceId);
            }

            httpRequest.setHeader("User-Agent", UserAgentHelper.getUserAgentString());
            AuthManRequestParams requestParamsAM = createAuthManRequestParams(ctx, requestParams);
            HttpResponse response = executeRequest(ctx, httpRequest, requestParamsAM);

            updateVaultForMdx(ctx);

            return createDsHttpResponse(response);
        }
        catch (AuthManException e) {
            throw new DeliveryServicesException(dsHttpResponseFromException(e));
        }
        catch (Exception e) {
            DSHttpResponse resp = createDSHttpResponseWithException(AsyncTaskStatus.StatusErrorOther, e);

            throw new DeliveryServicesException(resp);
        }
    }

    /**
     * A null producer sends a POST with no body. Either serialization failure is wrapped as an
     * AuthMan system error and mapped to a status by dsHttpResponseFromException, so callers see
     * one exception type.
     */
    private DSHttpResponse authPost(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParams,
                                    IXmlDocumentProducer dataProducer) throws DeliveryServicesException {

        String stringData = null;
        try {
            if (dataProducer != null) {
                stringData = XmlUtils.getAsXmlString(dataProducer.getAsXmlDocument());
            }
            return this.authPost(ctx, url, requestParams, stringData);
        }
        catch (TransformerException ex) {
            AuthManException amEx = AuthManException
                    .systemError(ex, "authPost XML serialization failed");
            throw new DeliveryServicesException(dsHttpResponseFromException(amEx));
        }
        catch (ParserConfigurationException ex) {
            AuthManException amEx = AuthManException
                    .systemError(ex, "authPost XML serialization failed");
            throw new DeliveryServicesException(dsHttpResponseFromException(amEx));
        }
    }

    /**
     * Form-encodes the map as UTF-8, for example entries a=1 and b=x y give a body like a=1&b=x+y
     * in the map's order; a null map or an encoding failure leaves entity null, so the POST has no
     * body.
     */
    private DSHttpResponse authPost(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParams,
                                    Map<String, String> data) throws DeliveryServicesException {
        UrlEncodedFormEntity entity = null;
        if (data != null) {
            try {
                entity = new UrlEncodedFormEntity(getNameValuePairs(data), "UTF-8");
            }
            catch (UnsupportedEncodingException ignored) {
            }
        }
        return this.authPost(ctx, url, requestParams, entity);
    }

    /**
     * The content type comes from the parameters when set, otherwise text/xml, and is applied only
     * when an entity exists; a null string skips all of this and sends no body.
     */
    private DSHttpResponse authPost(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParams,
                                    String data) throws DeliveryServicesException {
        StringEntity entity = null;
        if (data != null) {
            try {
                entity = new StringEntity(data, "UTF-8");

            }
            catch (UnsupportedCharsetException ignored) {
            }
            String contentType = requestParams.getContentType();
            if (entity != null) {
                if (!TextUtils.isEmpty(contentType)) {
                    entity.setContentType(contentType);
                }
                else {
                    entity.setContentType("text/xml");
                }
            }
        }
        return this.authPost(ctx, url, requestParams, entity);
    }

    /**
     * A non-empty auth token or enabled redirection makes this throw before any header is copied;
     * the caller's generic catch turns that into StatusErrorOther.
     */
    private void applyNonAuthHeaders(HttpRequestBase httpRequest, HttpRequestParameters requestParams){
        if (!TextUtils.isEmpty(requestParams.getCitrixAuthToken())) {
           throw new RuntimeException("X1 auth HttpRequestParameters included a citrix auth token");
        }

        if (requestParams.isRedirectionEnabled()) {
            throw new RuntimeException("X1 auth HttpRequestParameters allows redirects");
        }
        // Only reached once both checks pass, so a rejected parameter set leaves no headers on the
        // request.
        requestParams.addHeadersToRequest(httpRequest);
    }

    /**
     * Collects the per-request AuthMan settings: a caller context holding ctx and m_authHandler, a
     * canceller backed by ctx, and optional route, gateway, UI, priority, store and auth-domain
     * values.
     */
    private AuthManRequestParams createAuthManRequestParams(DSClientExecutionContext ctx, HttpRequestParameters requestParams){
        AuthManRequestParams amRequestParams = new AuthManRequestParams();
        amRequestParams.setCallerContext(new AuthContextParams(ctx, m_authHandler));
        amRequestParams.setOperationCanceller(new DSClientExcecutionContextWrapperAdapter(ctx));
        // getForcedRoute is called twice with the same application context; the setter is called
        // only when the route is non-null.
        if (requestParams.getForcedRoute(ctx.getApplicationContext()) != null){
            amRequestParams.setForcedRoute(requestParams.getForcedRoute(ctx.getApplicationContext()));
        }
        if (requestParams.getGatewayInfo() != null){
            amRequestParams.setGatewayForOnGatewayResourceRequest(requestParams.getGatewayInfo());
        }
        // When ctx carries no custom args, setAllowUI is not called and the AuthManRequestParams
        // default stands.
        AuthCustomArgs args = ctx.getCustomAuthArgs();
        // check to see if custom authentication args parameters was provided
        if (args != null) {
            amRequestParams.setAllowUI(args.getAllowUI());
            logger.d("allowUI is set to " + args.getAllowUI());
        }
        else {
            logger.d("allowUI is not set");
        }
        // if resetPin flow is active, raise the priority
        if (AuthControllerPresenterImpl.getInstance().isResetPinFlow()) {
            // change priority level
            amRequestParams.setPriorityLevel(PriorityLevel.High);
            logger.d("Setting auth priority level to high");
        }
        else {
            logger.d("Setting auth priority level to normal");
        }
        // Set the active store id
        amRequestParams.setStoreId(AuthManagerSingleton.getActiveStoreId());
        // The store id comes from AuthManagerSingleton rather than from ctx, so it reflects
        // whichever store is active when the request is built.
        amRequestParams.setAthenaAuthDomain(requestParams.getAthenaAuthDomain());

        return amRequestParams;
    }

    /**
     * A null entity leaves the POST without a body; setEntity is only called for a non-null
     * entity.
     */
    private void setPostRequestEntity(HttpPost post, HttpEntity entity, HttpRequestParameters requestParams) throws AuthManException {
        if (entity != null){
            post.setEntity(entity);
        }
    }

    /**
     * Wraps the raw response as is; unlike the error paths, no status is set here.
     */
    private DSHttpResponse createDsHttpResponse(HttpResponse response) {
        DSHttpResponse dsResponse = new DSHttpResponse();
        dsResponse.setHttpResponse(response);
        return dsResponse;
    }

    /**
     * Replaces the AuthMan for later authenticated requests on this instance; passing null makes
     * executeRequest throw a NullPointerException, which callers report as StatusErrorOther.
     */
    public void setAuthMan(AuthMan rAuthMan) {
        oAuthMan = rAuthMan;
    }

    /**
     * Marks the clock valid using the application context from ctx, while the two vault writes
     * below use a separately obtained app context.
     */
    private void updateVaultForMdx(DSClientExecutionContext ctx) {
        MDXAgent.setValidClock(ctx.getApplicationContext());
        // UpdatedTime gets a 64-byte array: the first 8 bytes hold the current epoch milliseconds
        // in big-endian order and the other 56 stay zero.
        ByteBuffer longBuf = ByteBuffer.allocate(64);
        long time = Calendar.getInstance().getTimeInMillis();
        longBuf.putLong(time);
        byte[] value = longBuf.array();
        GenericSecretVault.setValue(Monitor.getAppContext(), "UpdatedTime", value);
        // enterpriseLogonReason gets 32 zero bytes, because putInt(0) writes zeros into a buffer
        // that is already zeroed.
        ByteBuffer logon = ByteBuffer.allocate(32);
        logon.putInt(0);
        value = logon.array();
        GenericSecretVault.setValue(Monitor.getAppContext(), "enterpriseLogonReason", value);
    }

    /**
     * Posts metadata as multipart form data.
     *
     * @param ctx               deliveryServices execution context (used for cancellation.)
     * @param url               The URL to use to Post the data to
     * @param requestParameters The HttpRequestParameters object to use
     * @param metaData          The metadata to be posted
     * @param folderPath        The folder path
     * @param uploadType        The upload type
     * @return the response
     */
    public DSHttpResponse post(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParameters,
                               String metaData, String folderPath,
                               String uploadType) throws DeliveryServicesException {
        // Same parameter fallback as the other posts; when the field is used, authPost adds its
        // Content-Type header to the shared field object.
        if (requestParameters == null) {
            requestParameters = this.m_httpRequestParameters;

            if (requestParameters == null) {
                requestParameters = new HttpRequestParameters();
            }
        }
        return this.authPost(ctx, url, requestParameters, metaData, folderPath, uploadType);
    }

    @Override
    public DSHttpResponse post(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParameters, File file,
                               String uploadType) throws DeliveryServicesException {
        if (requestParameters == null) {
            requestParameters = this.m_httpRequestParameters;

            if (requestParameters == null) {
                requestParameters = new HttpRequestParameters();
            }
        }
        // For a non-null file the called authPost deletes files afterwards, so callers should not
        // rely on the file existing after this returns.
        return this.authPost(ctx, url, requestParameters, file, uploadType);

    }

    /**
     * Builds a multipart body from folder path, upload type and metadata via HttpUtils and posts
     * it. The Content-Type header with a fixed boundary is added to requestParameters itself, so
     * it stays on that object for later requests. Null metadata or a null entity throws before any
     * request is sent.
     */
    public DSHttpResponse authPost(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParameters, String metaData, String folderpath, String uploadType) throws DeliveryServicesException {
        StringEntity entity = null;
        requestParameters.addHeader("Content-Type",
                "multipart/form-data; boundary=---------------------------56334505861032440161347821130");
        if (metaData != null) {
            entity = HttpUtils.getStringEntity(folderpath, uploadType, metaData);
            // The entity's own content type is the parameter content type when set, otherwise
            // plain multipart/form-data; the boundary appears only in the header added above.
            String contentType = requestParameters.getContentType();
            if (entity != null) {
                if (!TextUtils.isEmpty(contentType)) {
                    entity.setContentType(contentType);
                }
                else {
                    entity.setContentType("multipart/form-data");
                }
            }
            else {
                throw new DeliveryServicesException(new Exception("invalid string entity"));
            }
        }
        else {
            throw new DeliveryServicesException(new Exception("invalid meta data"));
        }
        return this.authPost(ctx, url, requestParameters, entity);
    }

    /**
     * Uploads the file through the HttpEntity authPost, or posts EMPTY_FILE_UPLOAD_ENTITY_STRING
     * when the file is null or missing. For a non-null file, the finally block then deletes the
     * temp upload file and, on success, the original.
     */
    public DSHttpResponse authPost(DSClientExecutionContext ctx, URL url, HttpRequestParameters requestParameters, File file,
                                   String uploadType) throws DeliveryServicesException {
        // This local logger shadows the class logger, so messages here go under the HttpHelpers
        // tag.
        final Logger logger = Logger.getLogger("HttpHelpers");
        DSHttpResponse response = new DSHttpResponse();
        try
        {
            String contentType = requestParameters.getContentType();

            if (file != null && file.exists())
            {
                FileEntity entity = HttpUtils.getHttpEntityForFileUpload(file, uploadType);
                if (entity == null)
                {
                    logger.e("FileToUpload file entity error");
                    // Not caught by the UnsupportedEncodingException handler, so it leaves the
                    // method after the finally cleanup has run.
                    throw new DeliveryServicesException(new Exception("FileToUpload file entity error"));
                }

                if (!TextUtils.isEmpty(contentType))
                {
                    entity.setContentType(contentType);
                }
                else
                {
                    entity.setContentType("multipart/form-data");
                }

                response = this.authPost(ctx, url, requestParameters, entity);
            }
            else
            {
                // no file to upload: post an empty document
                StringEntity emptyentity = new StringEntity(HttpUtils.EMPTY_FILE_UPLOAD_ENTITY_STRING);
                // The StringEntity constructor can throw UnsupportedEncodingException, which is
                // caught below and leaves response as the blank one created at the start.
                response = this.authPost(ctx, url, requestParameters, emptyentity);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // On an encoding failure the blank response is returned instead of an exception.
            e.printStackTrace();
        }
        finally
        {
            // Runs on success and on failure alike; if authPost threw, response is still the blank
            // one created at the start.
            if (file != null)
            {
                // always delete the temp upload file
                HttpUtils.getTempFileToUpload(file).delete();

                // Only a 200 status counts as success; any other code, including other 2xx codes
                // such as 201, keeps the original file.
                if (response.getStatusCode() == HttpStatus.SC_OK)
                {
                   file.delete(); // upload succeeded, delete the original file
                }
            }
        }
        return response;
    }

    /**
     * Tests subclasses in order, so the first match wins, and returns a response carrying the
     * status and the exception. Anything unmatched falls to StatusDSAuthFailed, as does a server
     * certificate error with no cause or another cause. Static and public, so error paths such as
     * the XML serialization failure map errors the same way.
     */
    public static DSHttpResponse dsHttpResponseFromException(AuthManException exception) {
        AsyncTaskStatus status;

        if (exception instanceof InteractionNotAllowedException) {
            status = AsyncTaskStatus.StatusErrorSilentAuthFailed;
        }
        else if (exception instanceof FormatException) {
            // Server response is irregular
            status = AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse;
        }
        else if (exception instanceof ProtocolException) {
            // Server response is unexpected
            status = AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse;
        }
        else if (exception instanceof SystemException) {
            status = AsyncTaskStatus.StatusDSAuthFailed;
        }
        else if (exception instanceof CancelledByUserException) {
            status = AsyncTaskStatus.StatusUserCancelled; //user clicks Cancel button
        }
        else if (exception instanceof OperationAbortedException) {
            status = AsyncTaskStatus.StatusDSAuthFailed;
        }
        else if (exception instanceof PrimaryAuthException) {
            PrimaryAuthException pae = (PrimaryAuthException) exception;
            // Example: a PrimaryAuthException with GatewayOutOfLicenses gives
            // StatusAGLicenseExceeded; any other error code gives StatusDSAuthFailed.
            if (pae.getErrorCode() == PrimaryAuthException.ErrorCode.GatewayOutOfLicenses) {
                status = AsyncTaskStatus.StatusAGLicenseExceeded;
            }
            else {
                status = AsyncTaskStatus.StatusDSAuthFailed; // Could not authenticate
            }
        }
        else if (exception instanceof CredentialTypeNotSupportedException) {
            status = AsyncTaskStatus.StatusErrorUnsupportedServer;
        }
        else if (exception instanceof NetworkException) {
            status = AsyncTaskStatus.StatusIOException;
        }
        else if (exception instanceof ClientCertificateException) {
            // Client-certificate and SSL failures share StatusSSLProtocolException.
            status = AsyncTaskStatus.StatusSSLProtocolException;
        }
        else if (exception instanceof SSLFailureException) {
            status = AsyncTaskStatus.StatusSSLProtocolException;
        }

        else if (exception instanceof ServerCertificateException) {
            ServerCertificateException sce = (ServerCertificateException) exception;
            // The wrapped CertificateException decides the status: a mismatch and a user rejection
            // each get their own status.
            CertificateException ce = sce.getCertificateException();
            if (ce != null) {
                if (ce instanceof CertificateMismatchException)
                    status = AsyncTaskStatus.StatusSSLCertificateMismatchError;
                else if (ce instanceof CertificateRejectedByUserException)
                    status = AsyncTaskStatus.StatusSSLCertificateRejected;
                else {
                    status = AsyncTaskStatus.StatusDSAuthFailed; // Could not authenticate
                }
            }
            else
                status = AsyncTaskStatus.StatusDSAuthFailed; // Could not authenticate
        }
        else {
            status = AsyncTaskStatus.StatusDSAuthFailed; // Could not authenticate
        }
        logger.d("Returning Status ==  " + status);
        DSHttpResponse response = new DSHttpResponse();
        response.setStatus(status);
        response.storeException(exception);
        return response;
    }

}
