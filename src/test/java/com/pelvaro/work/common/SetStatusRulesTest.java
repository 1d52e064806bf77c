package com.pelvaro.work.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tellelin.start.DeviceVaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * U14: the status that the device reports follows the server's mode: in ENT mode a finished MAM
 * enrollment counts as full only once MDM is enrolled too, wipe statuses pass through, an unknown mode
 * reports MAM; the report goes to the server's address over HTTPS unless SSL is off, without a port
 * when the port is -1; a URL asked for before the status is worked out is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SetStatusRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private String url(String status) {
        return new SetStatusBuilder(ctx, status).createSetStatusInfo().createUrl();
    }

    private String query(String status) {
        String url = url(status);
        return url.substring(url.indexOf("/Device/SetStatus?") + 18);
    }

    @Test
    public void statusFollowsTheServerModeAndTheUrlTheServerSettings() {
        DeviceVaults.setDeviceId(ctx);
        ctx.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit().putString("ip", "mdm.example.com").commit();
        assertTrue(url("MAM_ENROLL_DONE").startsWith("https://mdm.example.com:443/"));
        String base = "id=5f3a9c2e81d4b607";

        WorkUtils.setServerMode(ctx, "ENT");
        assertEquals(base + "&mode=ENT&action=NONE&status=MAM_ENROLL_DONE", query("MAM_ENROLL_DONE"));
        assertEquals(base + "&mode=ENT&action=NONE&status=MDM_ENROLL_DONE", query("MDM_ENROLL_DONE"));
        WorkUtils.setMDMEnrolled(ctx, true);
        assertEquals(base + "&mode=ENT&action=PUSH_ALL&status=FULL_ENROLL_DONE", query("MAM_ENROLL_DONE"));

        WorkUtils.setServerMode(ctx, "MAM");
        assertEquals(base + "&mode=MAM&action=PARTIAL_WIPE_STARTED&status=PARTIAL_WIPE_STARTED",
                query("PARTIAL_WIPE_STARTED"));
        WorkUtils.setServerMode(ctx, "MDM");
        assertEquals(base + "&mode=MDM&action=FULL_WIPE_STARTED&status=FULL_WIPE_STARTED", query("FULL_WIPE_STARTED"));
        WorkUtils.setServerMode(ctx, "LEGACY_MAM");
        assertEquals(base + "&mode=LEGACY_MAM&action=NONE&status=MAM_ENROLL_DONE", query("FULL_WIPE_STARTED"));

        ctx.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit()
                .putInt("port", -1).putBoolean("usePortSSL", false).commit();
        assertTrue(url("MAM_ENROLL_DONE").startsWith("http://mdm.example.com/"));

        try {
            new SetStatusBuilder(ctx, "MAM_ENROLL_DONE").createUrl();
            fail("a URL before the status");
        } catch (IllegalStateException expected) {
            // refused
        }
    }
}
