/*
 * Prepares a store account the way adding one leaves it: a Site pointing at the store server's
 * discovery address, its SiteServices record, and the store's endpoints fetched over HTTP and
 * written into that record. AppManagementController.enumerateResource then runs for that profile.
 * Every app the server holds must then be found as an Application row under its resource id, with
 * its title as the name.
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
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.endpointservice.EndpointServiceClient;
import com.pelvaro.work.deliveryservices.endpointservice.parser.EndpointParser;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.profile.ProfileData;
import com.tellelin.start.DeviceVaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.services.StoreServerStandIn;

/**
 * X3: the controller enumerates the store's apps from the store's resources endpoint and keeps
 * each one the store offers as a row of the account.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAppEnumerationTest {

    @Test
    public void enumerationStoresTheAppsTheStoreOffers() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        DeviceVaults.setUp(context);
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        DSClientExecutionContext ctx = new DSClientExecutionContext(null, context);
        // Starts at -1, so finally deletes rows only when site.create() gave a positive id.
        int profileId = -1;
        // try-with-resources closes the server before the finally block deletes the profile.
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            store.addApp("Store.Mail", "Mail", "com.example.mail");
            store.addApp("Store.Notes", "Notes", "com.example.notes");

            // the store account as adding it leaves it: its site and the store's service endpoints
            Site site = new Site(helper);
            site.m_siteName = "Store";
            site.m_hostName = store.getAddress() + "/Citrix/Store/discovery";
            site.m_siteType = 2;
            // create() returns the new row id, which is narrowed to int and used as the profile id
            // everywhere below.
            profileId = (int) site.create();
            assertTrue(profileId > 0);
            SiteServices services = AccountServicesHelper.getAccountServices(helper, profileId);
            services.create();
            DSServiceEndpoints endpoints = new EndpointServiceClient(
                    store.getAddress() + "/Citrix/Store/endpoints/v1", null, new EndpointParser(), new HttpRequestParameters())
                    .getEndpointServiceInformation(ctx);
            // The fetched endpoints are saved on the services record before the controller is
            // built.
            AccountServicesHelper.updateAccountServicesEndpointInformation(services, endpoints);

            // The controller works for this one profile, read through the same helper.
            AppManagementController controller = new AppManagementController(true, new ProfileData(profileId, helper), helper);
            controller.enumerateResource(ctx, context);

            // Walks the server's own app map, so both Mail and Notes are checked. A missing row,
            // or a name that differs from the title, fails the test.
            for (StoreServerStandIn.App offered : store.apps.values()) {
                com.pelvaro.work.database.Dao.Application row =
                        ApplicationHelper.getApplicationByResourceId(helper, profileId, offered.id);
                assertNotNull("the store's " + offered.id + " is kept", row);
                assertEquals(offered.id, row.m_dsResourceId);
                assertEquals(offered.title, row.m_fName);
            }
        } finally {
            if (profileId > 0) {
                SiteHelper.deleteProfile(helper, profileId);
            }
        }
    }
}
