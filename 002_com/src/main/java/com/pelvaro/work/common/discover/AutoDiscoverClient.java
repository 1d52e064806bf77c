/*
 * Turns a user-entered email or server address into an AutoDiscoveryResult that carries the server
 * type, URL, server info and account-service data. autodiscover classifies the trimmed input, then
 * sends it down one of two paths. Email addresses go through a Tellelin database lookup, or
 * through an account-service lookup on the mail domain. Server addresses go through ZDM, old MAM
 * or account-service detection. ZDM servers pass through doCommonProcessing, which may run a
 * workspace mode check and multi-mode enrollment setup before marking the result as an XMS server.
 * Most paths record the user's query once in shared preferences, and failures other than
 * certificate and network-discovery ones surface as DeliveryServicesException.
 */
package com.pelvaro.work.common.discover;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.Utils;
import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.discover.automation.AutomationProvider;
import com.pelvaro.work.common.discover.multimode.MultiModeClient;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesHelper;
import com.pelvaro.work.deliveryservices.accountservice.results.DSAccountServiceDetectionResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.SFAuthHandlerSingleton;
import com.pelvaro.work.profile.UserInputData;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.tellelin.autodiscovery.NetworkDiscoveryException;
import com.tellelin.autodiscovery.ServerInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.Map;

public class AutoDiscoverClient {

    private static final Logger logger = new Logger(AutoDiscoverClient.class.getSimpleName());
    /**
     * Decides whether multi-mode enrollment applies, whether it is IDP-based, and fetches the
     * enrollment profile for non-IDP enrollments.
     */
    private final MultiModeClient multiModeClient;
    /**
     * Receives the server info found for an email address and supplies the URL that is used as the
     * saved query and, for UPN domains, as the username.
     */
    private final AutomationProvider automationProvider;

    public AutoDiscoverClient(MultiModeClient multiModeClient,
                              AutomationProvider automationProvider) {
        this.multiModeClient = multiModeClient;
        this.automationProvider = automationProvider;
    }

    /**
     * Passes null user input, so doCommonProcessing can only set first-time-use credentials
     * through the UPN branch.
     */
    public AutoDiscoveryResult autodiscover(DSClientExecutionContext context, String addressOrEmail,
                                            boolean isStringVerificationNeeded) throws DeliveryServicesException, NetworkDiscoveryException, CertificateException {
        return autodiscover(context, addressOrEmail, isStringVerificationNeeded, null);
    }

    public AutoDiscoveryResult autodiscover(DSClientExecutionContext context,
                                            String addressOrEmail,
                                            boolean isStringVerificationNeeded,
                                            UserInputData userInputData)
            throws DeliveryServicesException, NetworkDiscoveryException, CertificateException {
        // The capture context is closed on every exit from this block, whether a result is
        // returned or an exception is thrown.
        try (SFAuthHandlerSingleton.CaptureContext captureContext = SFAuthHandlerSingleton.capture()) {
            AutoDiscoveryResult result = new AutoDiscoveryResult();

            // A null address throws NullPointerException here, which the generic catch below wraps
            // into DeliveryServicesException.
            final String trimmedAddressOrEmail = addressOrEmail.trim();
            Constants.AddressType addrType = DiscoverUtils.getAddressType(trimmedAddressOrEmail);
            logger.d("Address type: " + addrType.name());

            switch (addrType) {
                case EMAIL_ADDRESS:
                    return processEmailAddress(context, isStringVerificationNeeded, userInputData, result, trimmedAddressOrEmail);

                case SERVER_ADDRESS:
                    return processUrl(context, isStringVerificationNeeded, userInputData, result, trimmedAddressOrEmail);

                // Invalid input and any enum constant without its own case both end as
                // StatusInvalidAddress.
                case INVALID_ADDRESS:
                default:
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusInvalidAddress);
            }
        } catch (CertificateException | NetworkDiscoveryException ex) {
            // Rethrown unchanged so callers can tell certificate and network-discovery failures
            // apart from delivery-service errors.
            throw ex;

        } catch (MalformedURLException e) {
            // Raised by the address-to-URL conversion or by building the ZDM URL, and wrapped with
            // the original as cause.
            throw new DeliveryServicesException(e);

        } catch (Exception e) {
            // The cause is checked first, so even a DeliveryServicesException caused by a
            // certificate mismatch is replaced by the SSL mismatch status.
            if (e.getCause() instanceof CertificateMismatchException) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusSSLCertificateMismatchError);

            } else if (e instanceof DeliveryServicesException) {
                // Rethrown as-is so its status, such as StatusInvalidAddress, reaches the caller
                // intact.
                throw (DeliveryServicesException) e;

            } else {
                throw new DeliveryServicesException(e);
            }
        }
    }

    private AutoDiscoveryResult processUrl(DSClientExecutionContext context,
                                           boolean isStringVerificationNeeded,
                                           UserInputData userInputData, AutoDiscoveryResult result,
                                           String address) throws Exception {
        // Converting first makes a malformed address fail before any lookup is made.
        URL serverUrl = Utils.addressToUrl(address.trim());

        // The lookup uses the raw address string, not the URL, and the server info is stored
        // before the server type is known.
        ServerInfo si = TellelinHelper.getServerInfoFromTellelinDatabase(context.getApplicationContext(), address);
        result.setServerInfo(si);

        if (TellelinHelper.isZDMServer(context.getApplicationContext(), address)) {
            context.throwIfCancelled();
            logger.d("Discovered ZDM server: " + address);

            // If the enrollment modes cannot be loaded, discovery stops here instead of continuing
            // with incomplete ZDM attributes.
            if (!TellelinHelper.loadZDMAttributesFromXMS(context.getApplicationContext(), address)) {
                throw new DeliveryServicesException(new IllegalStateException("Failed to load enrollment modes!"));
            }

            // Passes null server info, so the info set above is kept and the UPN credential branch
            // cannot apply.
            doCommonProcessing(context, isStringVerificationNeeded, userInputData, result, address, serverUrl, null);

        } else if (TellelinHelper.isOldMAMServer(context.getApplicationContext(), address)) {
            // Nothing more is detected here, so the result carries only the server info set above.
            logger.w("Old MAM server detected.");

        } else {
            logger.d("Discovered server address as not XMS, trying for AG or SF ");
            context.throwIfCancelled();
            // Replaces the result with a fresh one, so the server info set above is not part of
            // what is returned.
            result = detectAccountService(context, serverUrl);
            saveADSQueryParam(context.getApplicationContext(), address);
        }

        logResult(result);
        return result;
    }

    private AutoDiscoveryResult processEmailAddress(DSClientExecutionContext context,
                                                    boolean isStringVerificationNeeded,
                                                    UserInputData userInputData,
                                                    AutoDiscoveryResult result,
                                                    String emailAddress)
            throws Exception {
        // A non-null value means the database knows a server for this email; otherwise the mail
        // domain is queried directly.
        final ServerInfo zdmServerAddr = TellelinHelper.getZDMServerAddressFromTellelinDatabase(context.getApplicationContext(), emailAddress);
        if (zdmServerAddr != null) {
            automationProvider.updateServerInfo(emailAddress, zdmServerAddr);

            // Read after updateServerInfo, so the provider already holds the server info when
            // asked for the URL.
            String configureServerUrl = automationProvider.getUrl(emailAddress);

            // With an empty host, ZDM probing is skipped and only the AppC/AG fallback below can
            // fill the result.
            if (zdmServerAddr.getHost() != null && !zdmServerAddr.getHost().isEmpty()) {
                URL serverUrl = getZdmServerAddress(zdmServerAddr);

                if (TellelinHelper.isZDMServer(context.getApplicationContext(), serverUrl.toExternalForm())) {
                    context.throwIfCancelled();
                    logger.d("Discovered ZDM server: " + serverUrl.toExternalForm());

                    if (!TellelinHelper.loadZDMAttributesFromXMS(context.getApplicationContext(), serverUrl.toExternalForm())) {
                        throw new DeliveryServicesException(new IllegalStateException("Failed to load enrollment modes!"));
                    }

                    // Passes the provider URL as the configure URL, while the probed ZDM URL
                    // becomes the result's URL.
                    doCommonProcessing(context, isStringVerificationNeeded, userInputData, result, configureServerUrl, serverUrl, zdmServerAddr);
                }
            }

            // doCommonProcessing always sets a URL, so a null URL here means the ZDM step did not
            // run.
            if (result.getUrl() == null && zdmServerAddr.getAppcOrAGUrl() != null) {
                context.throwIfCancelled();
                logger.d("Discovered email domain type and appc/ag url " + zdmServerAddr.getAppcOrAGUrl());

                result = detectAccountService(context, Utils.addressToUrl(zdmServerAddr.getAppcOrAGUrl()));
                // detectAccountService builds a new result, so the database server info has to be
                // attached again.
                result.setServerInfo(zdmServerAddr);
                saveADSQueryParam(context.getApplicationContext(), configureServerUrl);
            }
        } else {
            context.throwIfCancelled();
            // Takes the text after the first '@'; if there is no '@', indexOf returns -1 and the
            // whole string is used.
            DSAccountServiceDetectionResult discoverSrvResult = AccountServicesHelper.getAccountServiceDetails(context, emailAddress.substring(emailAddress.indexOf('@') + 1));
            result.setServerType(discoverSrvResult.serverType);
            result.setUrl(discoverSrvResult.accountServiceAddress);
            result.setAgAuthResult(discoverSrvResult.agAuthResult);
            result.setKeyManager(discoverSrvResult.keyManager);
            // The full email address, not the domain, is saved as the query.
            saveADSQueryParam(context.getApplicationContext(), emailAddress);
        }

        logResult(result);
        return result;
    }

    private URL getZdmServerAddress(ServerInfo serverInfo) throws MalformedURLException {
        // the URL's file starts with "/": the discovered instance name comes without it
        String tenant = serverInfo.getTenant();
        return new URL(serverInfo.getSsl() ? "https" : "http", serverInfo.getHost(), serverInfo.getPort(),
                tenant.startsWith("/") ? tenant : "/" + tenant);
    }

    /**
     * Runs the workspace check first, then sets any credentials before the enrollment profile is
     * fetched, and fills the result last.
     */
    void doCommonProcessing(DSClientExecutionContext context,
                            boolean isStringVerificationNeeded,
                            UserInputData userInputData,
                            AutoDiscoveryResult result,
                            String configureServerUrl,
                            URL serverUrl,
                            ServerInfo zdmSrvInfo) throws Exception {
        performWorkspaceModeCheck(context, isStringVerificationNeeded, serverUrl);

        if (multiModeClient.shouldEnrollMultiMode()) {
            if (userInputData != null) {
                // Credentials typed by the user take precedence over the UPN fallback.
                SFAuthHandlerSingleton.instance(null).x1SetFtuUserAccount(userInputData.getUsername(), userInputData.getPassword());

            } else if (zdmSrvInfo != null && zdmSrvInfo.getDomainType() == ServerInfo.DomainType.UPN) {
                // For UPN domains, the configure URL is stored as the username with an empty
                // password.
                SFAuthHandlerSingleton.instance(null).x1SetFtuUserAccount(configureServerUrl, "");
            }

            // IDP enrollments skip the profile fetch here, so authentication happens later.
            if (multiModeClient.isIdp()) {
                logger.i("doCommonOperations(): IDP enrollment, deferring authentication.");

            } else {
                logger.i("doCommonOperations(): Not an IDP enrollment, proceeding with EP.");
                multiModeClient.fetchAndSaveEnrollmentProfile(context, serverUrl);
            }

        }

        if (!WorkUtils.isWorkspaceEnabled(context.getApplicationContext())) {
            // Reads back the account held by the singleton, which may include credentials set just
            // above; a missing key yields null for that field.
            Map<String, String> map = SFAuthHandlerSingleton.instance(null).x1GetUserAccount();

            UserInputData uid = new UserInputData.Builder().withServerUrlOrEmailAddress("")
                    .withUserName(map.get("username"))
                    .withPassword(map.get("password"))
                    .build();
            result.setUserInputData(uid);
        }

        result.setServerType(com.pelvaro.work.Constants.ServerType.X1_XMS_SERVER);
        result.setUrl(serverUrl);
        // Server info is replaced only when supplied, so the URL path keeps the info looked up
        // from the database.
        if (zdmSrvInfo != null)
            result.setServerInfo(zdmSrvInfo);
        saveADSQueryParam(context.getApplicationContext(), configureServerUrl);
    }

    private void logResult(AutoDiscoveryResult result) {
        logger.d("Server type: " + result.getServerType().name());

        if (result.getUrl() != null) {
            logger.d("Server address: " + result.getUrl().toExternalForm());
        }
    }

    /**
     * The first call wins: once "adsQuery" exists, later calls only log. apply() writes to disk
     * asynchronously.
     */
    public void saveADSQueryParam(Context applicationContext, String queryParam) {
        final SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("PREF_AUTOD", Context.MODE_PRIVATE);
        if (!sharedPreferences.contains("adsQuery")) {
            sharedPreferences.edit().putString("adsQuery", queryParam).apply();
            logger.d("Saving the ADS query param " + queryParam);
        } else {
            logger.d("the ADS query param already exists.");
        }
    }

    /**
     * The check runs only when the caller's flag is true and all three workspace conditions hold.
     * URL.getPort() returns -1 when the URL has no explicit port, and that value is passed on
     * unchanged.
     */
    private void performWorkspaceModeCheck(DSClientExecutionContext context, boolean doWorkspaceModeCheckOnly, URL serverUrl) throws Exception {
        if (doWorkspaceModeCheckOnly && shouldFetchWorkspaceModeInfo(context.getApplicationContext())) {
            WorkspaceUtility workspaceUtility = new WorkspaceUtility();
            String workspaceModeInfoFromUrl = workspaceUtility.getWorkspaceModeInfo(context.getApplicationContext(), serverUrl.getHost(), serverUrl.getPort(), true);
            workspaceUtility.parseWorkspaceModeInfo(context.getApplicationContext(), workspaceModeInfoFromUrl, serverUrl.toString());
        }
    }

    boolean shouldFetchWorkspaceModeInfo(Context context) {
        // True only when Mobile Workspace Experience V1 is on, workspace is not yet enabled, and
        // the Mobile App Aggregation V2 indicator is set.
        return WorkUtils.isMobileWorkspaceExperienceV1Enabled(context) && !WorkUtils.isWorkspaceEnabled(context) && WorkUtils.isMobileAppAggregationV2IndicatorSet(context);
    }

    /**
     * Used for an already known AG or AppC URL: it neither saves the ADS query nor sets server
     * info.
     */
    public AutoDiscoveryResult autodiscoverAGOrAppCServer(DSClientExecutionContext context, URL url) throws DeliveryServicesException {
        context.throwIfCancelled();
        final AutoDiscoveryResult discoverResult = detectAccountService(context, url);

        logger.d("Server type: " + discoverResult.getServerType().name());
        if (discoverResult.getUrl() != null) {
            logger.d("Server address: " + discoverResult.getUrl().toExternalForm());
        }

        return discoverResult;
    }

    /**
     * Copies only the server type, URL, AG auth result and key manager from the helper, so the
     * caller must add any server info.
     */
    private AutoDiscoveryResult detectAccountService(DSClientExecutionContext context, URL url) throws DeliveryServicesException {
        AutoDiscoveryResult result = new AutoDiscoveryResult();
        DSAccountServiceDetectionResult tmpResult = AccountServicesHelper.getAccountServiceDetails(context, url);

        logger.d("Detected server type == " + tmpResult.serverType);
        result.setServerType(tmpResult.serverType);
        result.setUrl(tmpResult.accountServiceAddress);
        result.setAgAuthResult(tmpResult.agAuthResult);
        result.setKeyManager(tmpResult.keyManager);
        return result;
    }

}
