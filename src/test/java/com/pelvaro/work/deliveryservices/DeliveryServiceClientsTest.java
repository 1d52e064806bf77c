/*
 * Exercises each delivery-service client against a local StoreServerStandIn seeded with one app,
 * Store.Mail, and reads the server's public maps to check what each call changed there. Every
 * client is built from the same ISFAuthHandler, which hands out one shared DSHttpClient, and from
 * the same HttpRequestParameters, so a device id or header set on them applies to every later
 * request in that test. Error paths go through failure, which turns a DeliveryServicesException
 * into its AsyncTaskStatus code. setUp and tearDown save and restore the process-wide device id
 * that registeredDevice changes.
 */
package com.pelvaro.work.deliveryservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.branding.BrandingServicesClient;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertResult;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertServiceClient;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementServiceClient;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceRegistrationResult;
import com.pelvaro.work.deliveryservices.discoveryservice.DiscoveryServiceClient;
import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.endpointservice.EndpointServiceClient;
import com.pelvaro.work.deliveryservices.endpointservice.parser.AuthEndpointParser;
import com.pelvaro.work.deliveryservices.endpointservice.parser.EndpointParser;
import com.pelvaro.work.deliveryservices.keymanagementservice.KeyManagementServiceClient;
import com.pelvaro.work.deliveryservices.mdmservice.AppInstallDto;
import com.pelvaro.work.deliveryservices.mdmservice.MDMServiceClient;
import com.pelvaro.work.deliveryservices.policyservice.DSPoliciesResult;
import com.pelvaro.work.deliveryservices.policyservice.PolicyServiceClient;
import com.pelvaro.work.deliveryservices.sharefileconnectorservice.ShareFileConnectorServiceClient;
import com.pelvaro.work.deliveryservices.staticketservice.STATicketServiceClient;
import com.pelvaro.work.deliveryservices.storeservice.StoreServiceClient;
import com.pelvaro.work.deliveryservices.support.DeviceLogUploadService;
import com.pelvaro.work.deliveryservices.tokenvalidationservice.TokenValidationServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.networkservices.impl.NetworkServicesImpl;
import com.pelvaro.work.util.CtxIoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import standin.services.StoreServerStandIn;

/**
 * V2: each delivery-service client family against the store stand-in, built as the account's
 * profile builds them (one auth handler over one DS HTTP client, the account's request parameters).
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryServiceClientsTest {

    /**
     * A new server for each test, closed in tearDown; tests change its apps, devices, limits and
     * tokens directly between calls.
     */
    private StoreServerStandIn store;
    private DSClientExecutionContext ctx;
    private HttpRequestParameters params;
    private ISFAuthHandler auth;
    /**
     * The device id NetworkServicesImpl held before the test; registeredDevice replaces it
     * process-wide, so tearDown writes this back.
     */
    private String deviceIdBefore;

    @Before
    public void setUp() throws Exception {
        deviceIdBefore = NetworkServicesImpl.getDeviceId();
        store = new StoreServerStandIn(0);
        store.addApp("Store.Mail", "Mail", "com.example.mail");
        Context app = RuntimeEnvironment.getApplication();
        // Execution context holding only the application, with null as its first argument.
        ctx = new DSClientExecutionContext(null, app);
        params = new HttpRequestParameters();
        params.setTimeout(10000);
        // The single HTTP client of the test, since getDSHttpClient below returns it whatever
        // context is passed.
        final DSHttpClient client = new DSHttpClient(params, null);
        auth = new ISFAuthHandler() {
            @Override
            public DSHttpClient getDSHttpClient(DSClientExecutionContext context) {
                return client;
            }

            @Override
            public Map<String, String> x1GetUserAccount() {
                // Every client that asks for the account gets alice with password secret.
                return StoreFrontUtilities.createDataMap("alice", "secret", "");
            }

            // Left empty: nothing the tests check depends on storing a first-time account.
            @Override
            public void x1SetFtuUserAccount(String userName, String userPassword) {
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        NetworkServicesImpl.setDeviceId(deviceIdBefore);
        store.close();
    }

    private String url(String path) {
        return store.getAddress() + path;
    }

    /**
     * Returns the error code of the DeliveryServicesException the call throws. Any other exception
     * becomes an AssertionError with it as the cause, and a call that returns normally fails the
     * test. The final return null is never reached, because fail throws, but the method must
     * return on every path.
     */
    private static AsyncTaskStatus failure(ThrowingCall call) {
        try {
            call.run();
        } catch (DeliveryServicesException e) {
            return e.getErrorCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("the call must fail");
        return null;
    }

    /**
     * Lets failure take lambdas whose calls throw checked exceptions, which Runnable does not
     * allow.
     */
    private interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void discoveryAndEndpointsNameTheStoresServices() throws Exception {
        // Discovery at the store path reports one store and the end-point service at the store's
        // endpoints/v1. The same record also gives the authentication end-point address, which is
        // queried below with AuthEndpointParser.
        ServiceRecord record = new DiscoveryServiceClient(url("/Citrix/Store"), auth, params).getServiceRecord(ctx);
        assertEquals(1, record.m_stores.size());
        assertEquals(url("/Citrix/Store/endpoints/v1"), record.m_endPointServiceUrl);

        // Both end-point documents are fetched with EndpointServiceClient; only the parser passed
        // in differs.
        DSServiceEndpoints endpoints = new EndpointServiceClient(record.m_endPointServiceUrl, auth,
                new EndpointParser(), params).getEndpointServiceInformation(ctx);
        assertEquals(url("/Citrix/Store/resources/v2"), endpoints.getResourcesEndpoint().endpointUrl.toExternalForm());
        assertEquals(url("/Citrix/PolicyService"), endpoints.getDevicePolicyServiceEndpoint().endpointUrl.toExternalForm());
        assertEquals(url("/Citrix/KMS"), endpoints.getDeviceKeyManagementServiceEndpoint().endpointUrl.toExternalForm());

        DSServiceEndpoints authEndpoints = new EndpointServiceClient(record.m_authEndPointServiceUrl, auth,
                new AuthEndpointParser(), params).getEndpointServiceInformation(ctx);
        assertEquals(url("/Citrix/Authentication/Certificate"),
                authEndpoints.getClientCertServiceEndpoint().endpointUrl.toExternalForm());

        // a store without an end-point is not a discovery document
        assertEquals(AsyncTaskStatus.StatusErrorUnexpectedServiceRecordResponse,
                failure(() -> new DiscoveryServiceClient(url("/nowhere"), auth, params).getServiceRecord(ctx)));
    }

    @Test
    public void resourcesListThePublishedAppsAndTheirIcons() throws Exception {
        StoreServiceClient client = new StoreServiceClient(url("/Citrix/Store/resources/v2"), auth, params);
        // The resources reply is read as text and checked for the app's id and its package name.
        String xml = CtxIoUtils.toString(client.getResources(ctx).getContent());
        assertTrue(xml, xml.contains("<id>Store.Mail</id>") && xml.contains("com.example.mail"));
        // The icon comes back byte for byte as the server's PNG constant.
        assertArrayEquals(StoreServerStandIn.PNG, client.GetPNGImage(ctx, url("/Citrix/Store/resources/v2/Store.Mail/image")));
    }

    @Test
    public void policiesFollowTheAppState() throws Exception {
        PolicyServiceClient client = new PolicyServiceClient(url("/Citrix/PolicyService"), auth, params);
        DSPoliciesResult result = client.GetPolicy(ctx, "Store.Mail");
        assertTrue(result.isPolicyConfigured());
        result.consumeContent();

        // Changing the app record on the server between calls switches the same policy request to
        // the disabled-resource code. An id the server does not hold gives the removed-app code.
        store.apps.get("Store.Mail").appState = "Disabled";
        assertEquals(AsyncTaskStatus.StatusErrorResourceDisabled, failure(() -> client.GetPolicy(ctx, "Store.Mail")));
        assertEquals(AsyncTaskStatus.StatusApplicationRemoved, failure(() -> client.GetPolicy(ctx, "Store.Gone")));
    }

    @Test
    public void deviceRegistersOnceAndIsRefusedPastTheLimit() throws Exception {
        DeviceManagementServiceClient client = new DeviceManagementServiceClient(url("/Citrix/DeviceRegistration"), auth, params);
        DSDeviceRegistrationResult result = client.registerDevice(ctx);
        assertTrue(store.devices.containsKey(result.deviceID));
        assertEquals(result.deviceToken, store.devices.get(result.deviceID).token);

        // With no registered devices and a limit of zero, even a first registration is refused
        // with the limit code.
        store.devices.clear();
        store.maxDevices = 0;
        assertEquals(AsyncTaskStatus.StatusErrorMaxDevicesRegistrationReached, failure(() -> client.registerDevice(ctx)));
    }

    /** Registers the device and hands its id on as the registration's success does: to the account's client and to every request. */
    private String registeredDevice(DeviceManagementServiceClient client) throws Exception {
        // Because the auth handler returns this same client to every service client, setting the
        // id once covers the policy and device-check clients built afterwards; tearDown undoes the
        // static setter.
        String deviceId = client.registerDevice(ctx).deviceID;
        auth.getDSHttpClient(ctx).setDeviceId(deviceId);
        NetworkServicesImpl.setDeviceId(deviceId);
        return deviceId;
    }

    /** The device check answers the state the store keeps for the device; a device the store forgot is not found. */
    @Test
    public void deviceCheckAnswersTheStateTheStoreKeeps() throws Exception {
        DeviceManagementServiceClient client = new DeviceManagementServiceClient(url("/Citrix/DeviceRegistration"), auth, params);
        String deviceId = registeredDevice(client);
        // A freshly registered device reads OK, and after the server's state string is set to Lock
        // the same check reads DeviceState.Lock.
        assertEquals(DeviceState.OK, client.getDeviceStatusUsingDeviceId(ctx).deviceState);
        store.devices.get(deviceId).state = "Lock";
        assertEquals(DeviceState.Lock, client.getDeviceStatusUsingDeviceId(ctx).deviceState);
        // Once the server has forgotten its devices, the same check fails with the not-found code
        // instead of returning a state.
        store.devices.clear();
        assertEquals(AsyncTaskStatus.StatusErrorDeviceCheckAddressNotFound,
                failure(() -> client.getDeviceStatusUsingDeviceId(ctx)));
    }

    /** A device the store wiped or locked gets no policies: the client says which. */
    @Test
    public void policiesAreRefusedToAWipedOrLockedDevice() throws Exception {
        String deviceId = registeredDevice(new DeviceManagementServiceClient(url("/Citrix/DeviceRegistration"), auth, params));
        PolicyServiceClient client = new PolicyServiceClient(url("/Citrix/PolicyService"), auth, params);
        // Only the server-side state of the registered device changes between the two calls: Wipe
        // gives the wiped code and Lock the locked code.
        store.devices.get(deviceId).state = "Wipe";
        assertEquals(AsyncTaskStatus.StatusErrorDeviceStatusWiped, failure(() -> client.GetPolicy(ctx, "Store.Mail")));
        store.devices.get(deviceId).state = "Lock";
        assertEquals(AsyncTaskStatus.StatusErrorDeviceStatusLocked, failure(() -> client.GetPolicy(ctx, "Store.Mail")));
    }

    @Test
    public void mdmServiceReportsEnrollmentAndInstallsOnlyKnownApps() throws Exception {
        MDMServiceClient client = new MDMServiceClient(url("/Citrix/MdmService"), auth, params);
        // With mdmRequired set on the server, the enrollment status reports enrollment as required
        // and the device as not enrolled.
        store.mdmRequired = true;
        assertTrue(client.getEnrollmentStatus(ctx).isDeviceEnrollmentRequired());
        assertFalse(client.getEnrollmentStatus(ctx).isDeviceEnrolled());

        client.appInstall(ctx, new AppInstallDto("MDXApp", "Store.Mail"));
        // The server records each install as the word install followed by the app id; an app id
        // the server does not hold gives the removed-app code.
        assertEquals("[install Store.Mail]", store.installs.toString());
        assertEquals(AsyncTaskStatus.StatusApplicationRemoved,
                failure(() -> client.appInstall(ctx, new AppInstallDto("MDXApp", "Store.Gone"))));
    }

    @Test
    public void keysAndTicketsAreIssuedForTheApp() throws Exception {
        KeyManagementServiceClient kms = new KeyManagementServiceClient(url("/Citrix/KMS"), auth, params);
        // The key service lists one vault. The key fetched from it equals the one the server holds
        // for Store.Mail, and asking again returns the same key.
        List<String> vaults = kms.getVaultServerURLs(ctx);
        assertEquals(1, vaults.size());
        String key = kms.retrieveKey(ctx, vaults.get(0), "Store.Mail");
        assertEquals(store.keys.get("Store.Mail"), key);
        assertEquals(key, kms.retrieveKey(ctx, vaults.get(0), "Store.Mail"));

        STATicketServiceClient sta = new STATicketServiceClient(url("/Citrix/STA"), auth, params);
        // The ticket is a key into the server's tickets map, which names the app it was issued
        // for.
        String ticket = sta.GetSTATicket(ctx, "Store.Mail");
        assertEquals("Store.Mail", store.tickets.get(ticket));
        assertEquals(AsyncTaskStatus.StatusApplicationRemoved, failure(() -> sta.GetSTATicket(ctx, "Store.Gone")));
    }

    /** The ShareFile connector of an app is the one the store's administrator set; an app without one is reported removed. */
    @Test
    public void shareFileConnectorOfTheApp() throws Exception {
        // The connector address is set on the server's app record before the call, and the client
        // returns it unchanged.
        store.apps.get("Store.Mail").shareFileConnector = "https://files.example/connector";
        ShareFileConnectorServiceClient client = new ShareFileConnectorServiceClient(url("/Citrix/ShareFileConnector"), auth, params);
        assertEquals("https://files.example/connector", client.GetShareFileConnector(ctx, "Store.Mail"));
        assertEquals(AsyncTaskStatus.StatusApplicationRemoved, failure(() -> client.GetShareFileConnector(ctx, "Store.Gone")));
    }

    @Test
    public void clientCertificateOpensWithTheKeyTheClientSent() throws Exception {
        ClientCertResult cert = new ClientCertServiceClient(url("/Citrix/Authentication/Certificate"), auth, params)
                .getClientCert(ctx, "device");
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // The PKCS12 blob opens with the password returned alongside it and holds a key entry
        // under the alias passed to getClientCert, device.
        p12.load(new ByteArrayInputStream(cert.mCertBlob), cert.mPassword);
        assertTrue(p12.isKeyEntry("device"));
    }

    /** Token validation names the user of the token sent; a token the store no longer knows is refused. */
    @Test
    public void tokenValidationNamesTheTokensUserAndRefusesAnUnknownToken() throws Exception {
        store.tokens.put("t0k3n", "alice");
        // The header is added to the shared params after setUp, so the validation client sends the
        // token the server maps to alice.
        params.addHeader("Authorization", "CitrixAuth t0k3n");
        TokenValidationServiceClient client = new TokenValidationServiceClient(
                url("/Citrix/Authentication/auth/v1/token/validate"), auth, params);
        assertEquals("alice", client.getUserName(ctx));

        // With the token gone from the server, the same request fails with the unexpected-response
        // code.
        store.tokens.clear();
        assertEquals(AsyncTaskStatus.StatusErrorUnexpectedTokenValidationServiceResponse, failure(() -> client.getUserName(ctx)));
    }

    @Test
    public void brandingCatalogueAndItsImages() throws Exception {
        // Built from the server's root address rather than a service path, with null for its other
        // two arguments.
        BrandingServicesClient client = new BrandingServicesClient(store.getAddress(), null, null);
        Map<String, String> catalogue = client.getBrandingCatalogue(ctx);
        // The catalogue maps logo to a relative path, which getBrandingResources then fetches as
        // image/png from the same server.
        assertEquals("branding/iPhone/logo.png", catalogue.get("logo"));
        assertArrayEquals(StoreServerStandIn.PNG, client.getBrandingResources(ctx, catalogue.get("logo"), "image/png"));
    }

    @Test
    public void logUploadSendsTheBundleToTheAddressTheServerGives() throws Exception {
        File bundle = new File(RuntimeEnvironment.getApplication().getCacheDir(), "support.zip");
        try (FileOutputStream out = new FileOutputStream(bundle)) {
            // Seven bytes are written, so the single upload the server records must be seven bytes
            // long, the whole bundle.
            out.write(new byte[]{'P', 'K', 3, 4, 1, 2, 3});
        }
        assertTrue(new DeviceLogUploadService(url("/Citrix/Store/logupload"), auth, params)
                .uploadSupportBundle(ctx, bundle, "", "", "support.zip"));
        assertEquals(1, store.uploads.size());
        assertEquals(7, store.uploads.values().iterator().next().length);
    }
}
