/*
 * Checks that server feature flags from the account record are stored in the Room flags repository
 * and updated from later records. Flags arrive as account properties named "serverFeatureFlag:"
 * plus the flag's key. ProfileHelper.updateServerFeatureFlags writes them and the repository reads
 * them back by FlagName. Every write and read runs on a worker thread through offMainThread, and
 * the second record tests an unknown value and a flag that has been removed.
 */
package com.pelvaro.work.profile;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesClient;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.profile.persistence.RepositoryFactory;
import com.pelvaro.work.profile.persistence.flags.FlagName;
import com.pelvaro.work.profile.persistence.flags.ServerFeatureFlagsRepository;
import com.pelvaro.work.profile.persistence.flags.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import standin.services.StoreServerStandIn;

/**
 * V6: the server feature flags that the store's account carries are kept in the app's Room
 * database (Enrollment.db) and updated from each new account record.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFeatureFlagsTest {

    /**
     * Room refuses database access on the main thread by default, so each call runs on a new
     * single-thread executor; get blocks until it ends and rethrows a failure wrapped in
     * ExecutionException.
     */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /**
     * Fetches the account record from the store's address and returns its default account, whose
     * properties carry the flags.
     */
    private static AccountInfo account(Application app, StoreServerStandIn store) throws Exception {
        return new AccountServicesClient(store.getAddress(), null, new HttpRequestParameters())
                .GetAccountRecord(new DSClientExecutionContext(null, app)).getDefaultAccount();
    }

    @Test
    public void accountFlagsAreKeptAndUpdated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            // Each property's name is "serverFeatureFlag:" followed by the flag's key, and its
            // value is the status.
            store.accountProperties.put("serverFeatureFlag:afw.policy.hide_vpn_always_on", "ENABLED");
            store.accountProperties.put("serverFeatureFlag:afw.policy.vpn_always_on_lockdown", "DISABLED");
            AccountInfo first = account(app, store);
            final ServerFeatureFlagsRepository flags = RepositoryFactory.buildServerFlagsRepository();

            offMainThread(() -> {
                ProfileHelper.updateServerFeatureFlags(first);
                return null;
            });
            // The two keys map to FlagName.AE_POLICY_HIDE_VPN_ALWAYS_ON and
            // FlagName.AE_POLICY_VPN_ALWAYS_ON_LOCK_DOWN, and each reads back the value sent.
            assertEquals(Status.ENABLED, offMainThread(() -> flags.getFeatureFlagStatus(FlagName.AE_POLICY_HIDE_VPN_ALWAYS_ON)));
            assertEquals(Status.DISABLED, offMainThread(() -> flags.getFeatureFlagStatus(FlagName.AE_POLICY_VPN_ALWAYS_ON_LOCK_DOWN)));

            // a value the app does not know reads as unknown; a flag the account no longer names is kept
            store.accountProperties.put("serverFeatureFlag:afw.policy.hide_vpn_always_on", "enabled");
            store.accountProperties.remove("serverFeatureFlag:afw.policy.vpn_always_on_lockdown");
            AccountInfo second = account(app, store);
            offMainThread(() -> {
                ProfileHelper.updateServerFeatureFlags(second);
                return null;
            });
            // The value is matched case-sensitively: "enabled" does not read as ENABLED.
            assertEquals(Status.UNKNOWN, offMainThread(() -> flags.getFeatureFlagStatus(FlagName.AE_POLICY_HIDE_VPN_ALWAYS_ON)));
            // The second update drops this flag from the record, yet the DISABLED stored by the
            // first update still reads back.
            assertEquals(Status.DISABLED, offMainThread(() -> flags.getFeatureFlagStatus(FlagName.AE_POLICY_VPN_ALWAYS_ON_LOCK_DOWN)));
        }
    }
}
