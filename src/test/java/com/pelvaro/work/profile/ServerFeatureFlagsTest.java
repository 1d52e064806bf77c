package com.pelvaro.work.profile;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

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
 * database (Enrollment.db), which an older install's version-1 file is migrated into.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFeatureFlagsTest {

    private static <T> T offMainThread(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private static AccountInfo account(Application app, StoreServerStandIn store) throws Exception {
        return new AccountServicesClient(store.getAddress(), null, new HttpRequestParameters())
                .GetAccountRecord(new DSClientExecutionContext(null, app)).getDefaultAccount();
    }

    @Test
    public void accountFlagsAreKeptBesideTheFlagsOfAnOlderDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the version-1 database of an earlier install, holding one flag
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Enrollment.db"), null);
        v1.execSQL("CREATE TABLE IF NOT EXISTS `ServerFeatureFlag` (`name` TEXT NOT NULL, `status` TEXT NOT NULL, "
                + "`updated` INTEGER NOT NULL, PRIMARY KEY(`name`))");
        v1.execSQL("INSERT INTO ServerFeatureFlag VALUES (?, ?, ?)", new Object[]{"afw.policy.vpn_always_on_lockdown", "DISABLED", 1L});
        v1.setVersion(1);
        v1.close();

        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            store.accountProperties.put("serverFeatureFlag:afw.policy.hide_vpn_always_on", "ENABLED");
            AccountInfo first = account(app, store);
            final ServerFeatureFlagsRepository flags = RepositoryFactory.buildServerFlagsRepository();

            offMainThread(() -> {
                ProfileHelper.updateServerFeatureFlags(first);
                return null;
            });
            assertEquals(Status.ENABLED, offMainThread(() -> flags.getFeatureFlagStatus(FlagName.AE_POLICY_HIDE_VPN_ALWAYS_ON)));
            assertEquals(Status.DISABLED, offMainThread(() -> flags.getFeatureFlagStatus(FlagName.AE_POLICY_VPN_ALWAYS_ON_LOCK_DOWN)));

            // a value the app does not know reads as unknown
            store.accountProperties.put("serverFeatureFlag:afw.policy.hide_vpn_always_on", "enabled");
            AccountInfo second = account(app, store);
            offMainThread(() -> {
                ProfileHelper.updateServerFeatureFlags(second);
                return null;
            });
            assertEquals(Status.UNKNOWN, offMainThread(() -> flags.getFeatureFlagStatus(FlagName.AE_POLICY_HIDE_VPN_ALWAYS_ON)));
        }
    }
}
