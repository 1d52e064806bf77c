/*
 * Subscribes a store app end to end against a local store server, then checks both the server and
 * the database. The account record gives the store's discovery URL. Discovery gives the endpoint
 * service URL, and that service gives the resources endpoint, so each step depends on the one
 * before. A site row and its service endpoints are written, and the store's resource list is
 * parsed into one application row. The controller then subscribes that row. The site's row id
 * serves as the profile id throughout and is deleted in finally only when it was created.
 */
package com.pelvaro.work.appmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesClient;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.discoveryservice.DiscoveryServiceClient;
import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;
import com.pelvaro.work.deliveryservices.endpointservice.EndpointServiceClient;
import com.pelvaro.work.deliveryservices.endpointservice.parser.EndpointParser;
import com.pelvaro.work.deliveryservices.storeservice.parser.Resource;
import com.pelvaro.work.deliveryservices.storeservice.parser.ResourcesContentHandler;
import com.pelvaro.work.deliveryservices.storeservice.results.DSSubscriptionResult;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.profile.ProfileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.pelvaro.work.util.ContentHandlersUtils;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import standin.services.StoreServerStandIn;

/**
 * X3: a user subscribes to a store app. The account's profile and the app's row are set up as the
 * sign-in and the enumeration leave them (the enumeration itself stops at the absent vault
 * library's random source); the controller then subscribes through the store's subscription action.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAppSubscriptionTest {

    @Test
    public void subscribingStoresTheServersSubscription() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        DSClientExecutionContext ctx = new DSClientExecutionContext(null, context);
        // Stays -1 until site.create succeeds, so the finally block deletes nothing when setup
        // fails earlier.
        int profileId = -1;
        // The port argument is 0; every later call reads the server's real address through
        // getAddress or the URLs derived from it.
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            // Exactly one app is registered, which is why the parsed listing must hold exactly one
            // resource.
            store.addApp("Store.Mail", "Mail", "com.example.mail");

            // the account: its site and the store's service endpoints, as the store's account record names them
            HttpRequestParameters params = new HttpRequestParameters();
            // The first store of the default account supplies both the discovery URL and the site
            // name used below.
            StoreInfo storeInfo = new AccountServicesClient(store.getAddress(), null, params)
                    .GetAccountRecord(ctx).getDefaultAccount().getFirstStore();
            ServiceRecord record = new DiscoveryServiceClient(storeInfo.getDiscoveryUrl().toExternalForm(), null, params).getServiceRecord(ctx);
            Site site = new Site(helper);
            site.m_siteName = storeInfo.getName();
            site.m_hostName = storeInfo.getDiscoveryUrl().toExternalForm();
            // create returns the new row id as a long; it is cast to int and reused as the profile
            // id for the services row, the app row, the controller and cleanup.
            profileId = (int) site.create();
            assertTrue(profileId > 0);
            DSServiceEndpoints endpoints = new EndpointServiceClient(record.m_endPointServiceUrl, null, new EndpointParser(), params)
                    .getEndpointServiceInformation(ctx);
            // The services row for this profile is created before the endpoint information is
            // written into it.
            SiteServices services = AccountServicesHelper.getAccountServices(helper, profileId);
            services.create();
            AccountServicesHelper.updateAccountServicesEndpointInformation(services, endpoints);

            // the app's row as the store lists it
            final List<Resource> listed = new ArrayList<>();
            XMLReader reader = ContentHandlersUtils.getSaxParserFactoryInstance().newSAXParser().getXMLReader();
            // Each Resource the handler finishes parsing is appended to listed.
            reader.setContentHandler(new ResourcesContentHandler(listed::add));
            // A trailing "/" is appended to the resources endpoint URL, and the body is decoded as
            // UTF-8 before it is parsed from a StringReader.
            String xml = new String(readAll(new URL(endpoints.getResourcesEndpoint().endpointUrl.toExternalForm() + "/")), "UTF-8");
            reader.parse(new InputSource(new StringReader(xml)));
            assertEquals(1, listed.size());
            // The returned row's m_id is the id the controller subscribes.
            com.pelvaro.work.database.Dao.Application app = ApplicationHelper.updateOrInsertResource(helper, profileId, listed.get(0), null);

            AppManagementController controller = new AppManagementController(true, new ProfileData(profileId, helper), helper);
            DSSubscriptionResult result = controller.subcribe(ctx, context, app.m_id, null, null);

            assertNotNull(result.subscriptionResponse);
            // subscriptions is keyed by app id; null here means the server never received a
            // subscription for "Store.Mail".
            String subscriptionId = store.subscriptions.get("Store.Mail");
            assertNotNull("the store keeps the subscription", subscriptionId);
            // Re-reading the row from the database shows that the controller persisted the status
            // and id, not only set them in memory.
            com.pelvaro.work.database.Dao.Application saved = ApplicationHelper.getApplication(helper, app.m_id);
            assertEquals("subscribed", saved.m_dSSubscriptionStatus);
            assertEquals(subscriptionId, saved.m_dsSubscriptionId);
        } finally {
            if (profileId > 0) {
                SiteHelper.deleteProfile(helper, profileId);
            }
        }
    }

    /**
     * Reads the whole stream in chunks of up to 4096 bytes until read returns -1; for example,
     * 10000 bytes might arrive as 4096, 4096 and 1808. The stream is closed by try-with-resources.
     */
    private static byte[] readAll(URL url) throws Exception {
        try (java.io.InputStream in = url.openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
