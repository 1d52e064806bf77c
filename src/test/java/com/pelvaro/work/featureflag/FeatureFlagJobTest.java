package com.pelvaro.work.featureflag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.start.DeviceCaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.mdm.ManagementServerStandIn;
import standin.services.FeatureFlagServerStandIn;
import standin.services.StoreServerStandIn;

/**
 * V3/V6: the feature-flag refresh job, scheduled once as an upgrade schedules it and run by the job
 * library through the app's job creator: the client flags come from the flag service as it evaluates
 * them for this device, and the device's flag states go back to the service as events; flags already
 * kept stay when the service refuses, and a government customer's device does not ask the service.
 * The shared flags are asked of the management server over HTTPS through the TLS SDK: a server whose
 * CA is in the device's CA store gives them and its id (the customer the flag service is told of); a
 * self-signed one is refused, and the client-flag tests take that one. The server is HTTPS so that the
 * job's HTTP-MDM probe ends at once (a plain-HTTP server never answers the TLS hello, and the JDK's
 * connection waits without a read timeout).
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureFlagJobTest {

    private static Job.Result runWhenDue(Context context, int jobId) {
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("FeatureFlagJobTest"), jobId);
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    /** The enrolled server, the device's own id and the flag service's address. */
    private static void pointAt(Context context, ManagementServerStandIn server, FeatureFlagServerStandIn flags) {
        context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit().putString("ip", "127.0.0.1")
                .putInt("port", server.getPort()).putBoolean("usePortSSL", true).putString("path", "zdm").commit();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c31d7e04b18");
        context.getSharedPreferences(LaunchDarklyFeatureAgent.FLAG_SERVER_PREFS, Context.MODE_PRIVATE).edit()
                .putString(LaunchDarklyFeatureAgent.FLAG_SERVER_KEY, flags.baseUrl()).commit();
    }

    @Test
    public void refreshKeepsTheClientFlagsTheServiceGivesThisDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (ManagementServerStandIn server = new ManagementServerStandIn(0, StoreServerStandIn.loopbackTls(new byte[1][]),
                "zdm", "alice", "secret");
             FeatureFlagServerStandIn flags = new FeatureFlagServerStandIn(LaunchDarklyFeatureAgent.API_KEY)) {
            pointAt(context, server, flags);

            String device = new LaunchDarklyFeatureAgent(context).getDeviceIdHash();
            flags.flag(FeatureFlagConstants.DEVICE_ADMIN_DEPRECATED, false);
            flags.target(FeatureFlagConstants.DEVICE_ADMIN_DEPRECATED, device, true);
            flags.flag(FeatureFlagConstants.WHTEST_FLAG, false);
            flags.flag("not.a.client.flag", true);

            assertEquals(Job.Result.SUCCESS, runWhenDue(context, FeatureFlagJob.scheduleOneTimeJob()));

            assertEquals(FeatureFlagConstants.FLAG_STATE_ENABLED,
                    FeatureFlagController.getFlagStatus(FeatureFlagConstants.DEVICE_ADMIN_DEPRECATED));
            assertEquals(FeatureFlagConstants.FLAG_STATE_DISABLED, FeatureFlagController.getFlagStatus(FeatureFlagConstants.WHTEST_FLAG));
            assertEquals(FeatureFlagConstants.FLAG_STATE_UNKNOWN, FeatureFlagController.getFlagStatus(FeatureFlagConstants.TEST1_FLAG));
            assertEquals(FeatureFlagConstants.FLAG_STATE_UNKNOWN, FeatureFlagController.getFlagStatus("not.a.client.flag"));

            // the service was asked for this device
            assertEquals(device, flags.users.get(0).getString("key"));
            // one event a client flag, with the state now kept
            assertEquals(FeatureFlagConstants.CLIENT_FEATURE_FLAGS.size(), flags.events.size());
            for (JSONObject event : flags.events) {
                assertEquals(event.getString("key").equals(FeatureFlagConstants.DEVICE_ADMIN_DEPRECATED), event.getBoolean("value"));
                assertEquals(device, event.getJSONObject("user").getString("key"));
            }
            assertTrue(FlagSchedulerUtils.getLastClientFlagRefreshTime() != null);
        } finally {
            FeatureFlagController.clearFeatureFlagSettings();
        }
    }

    @Test
    public void refreshKeepsTheSharedFlagsOfAServerWithATrustedCa() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[][] ca = new byte[1][];
        try (ManagementServerStandIn server = new ManagementServerStandIn(0, StoreServerStandIn.loopbackTls(ca), "zdm", "alice", "secret");
             FeatureFlagServerStandIn flags = new FeatureFlagServerStandIn(LaunchDarklyFeatureAgent.API_KEY);
             DeviceCaStore caStore = DeviceCaStore.trust(ca[0])) {
            pointAt(context, server, flags);
            server.sharedFlags.put(FeatureFlagConstants.REQUIRED_APPS_PUSH, "ENABLED");
            server.sharedFlags.put("XMESD", "DISABLED");

            assertEquals(Job.Result.SUCCESS, runWhenDue(context, FeatureFlagJob.scheduleOneTimeJob()));

            assertEquals(FeatureFlagConstants.FLAG_STATE_ENABLED, FeatureFlagController.getFlagStatus(FeatureFlagConstants.REQUIRED_APPS_PUSH));
            assertEquals(FeatureFlagConstants.FLAG_STATE_DISABLED, FeatureFlagController.getFlagStatus("XMESD"));
            // the flag service was told the customer by the id the management server gave
            assertEquals(server.serverId, flags.users.get(0).getJSONObject("custom").getString("CustomerId"));
        } finally {
            FeatureFlagController.clearFeatureFlagSettings();
        }
    }

    @Test
    public void flagsAreKeptWhenTheServiceRefusesAndAGovernmentCustomerDoesNotAsk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (ManagementServerStandIn server = new ManagementServerStandIn(0, StoreServerStandIn.loopbackTls(new byte[1][]),
                "zdm", "alice", "secret");
             FeatureFlagServerStandIn refusing = new FeatureFlagServerStandIn("api_key another app's key");
             FeatureFlagServerStandIn flags = new FeatureFlagServerStandIn(LaunchDarklyFeatureAgent.API_KEY)) {
            // as an earlier refresh left it
            FeatureFlagController.setOpsFlagInSharedPreferences(FeatureFlagConstants.WHTEST_FLAG, FeatureFlagConstants.FLAG_STATE_ENABLED);
            refusing.flag(FeatureFlagConstants.WHTEST_FLAG, false);
            pointAt(context, server, refusing);
            assertEquals(Job.Result.SUCCESS, runWhenDue(context, FeatureFlagJob.scheduleOneTimeJob()));
            assertEquals(FeatureFlagConstants.FLAG_STATE_ENABLED, FeatureFlagController.getFlagStatus(FeatureFlagConstants.WHTEST_FLAG));

            WorkUtils.setCustomerEnvironment(context, "US_Government");
            flags.flag(FeatureFlagConstants.WHTEST_FLAG, false);
            pointAt(context, server, flags);
            assertEquals(Job.Result.SUCCESS, runWhenDue(context, FeatureFlagJob.scheduleOneTimeJob()));
            assertEquals(FeatureFlagConstants.FLAG_STATE_ENABLED, FeatureFlagController.getFlagStatus(FeatureFlagConstants.WHTEST_FLAG));
            assertTrue(flags.users.isEmpty());
        } finally {
            WorkUtils.setCustomerEnvironment(context, "commercial");
            FeatureFlagController.clearFeatureFlagSettings();
        }
    }
}
