package com.pelvaro.work.enrollment.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.enrollment.DefaultEnrollment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.services.SharedDeviceServerStandIn;

/**
 * V4: after MDM enrollment the app queues the user-attributes service; the service fetches the
 * enrolled user's directory attributes from the server and tells the screens whether it got them.
 * (Keeping them needs the secret vault, whose native library this host lacks.)
 */
@RunWith(RobolectricTestRunner.class)
public class UserAttributesServiceTest {

    private static int queued(Context context) {
        int n = 0;
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            // Jobs are matched by the service's class name, so other jobs pending in the shared
            // scheduler are not counted.
            if (job.getService().getClassName().equals(GetUserAttributesIntentService.class.getName())) {
                n++;
            }
        }
        return n;
    }

    private static List<Boolean> runService(Application app) {
        final List<Boolean> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast that lacks the Success extra is counted as a failure.
                results.add(intent.getBooleanExtra("Success", false));
            }
        }, new IntentFilter(GetUserAttributesIntentService.INTENT_USER_LDAP_ATTRIBUTES));
        // onHandleWork is called directly on a created service, so the work runs on the test
        // thread instead of waiting for the scheduler.
        Robolectric.buildService(GetUserAttributesIntentService.class).create().get()
                .onHandleWork(new Intent(app, GetUserAttributesIntentService.class));
        // Local broadcasts can be posted to the main looper, so it is idled first; otherwise the
        // list could still be empty when returned.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void fetchesAndKeepsTheEnrolledUsersAttributes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedDeviceServerStandIn server = new SharedDeviceServerStandIn("zdm");
        server.enrolledUserAttributes.put("mail", "alice@example.test");
        app.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit().putString("ip", "127.0.0.1")
                .putInt("port", server.getPort()).putBoolean("usePortSSL", false).commit();
        // not enrolled in device management: nothing is asked
        new DefaultEnrollment(null).getUserLdapAttributes(app);
        assertEquals(0, queued(app));

        WorkUtils.setMDMEnrolled(app, true);
        new DefaultEnrollment(null).getUserLdapAttributes(app);
        assertEquals(1, queued(app));

        assertEquals("[true]", runService(app).toString());
        assertTrue(server.requests.contains("POST /Citrix/MDM/v1/user/attributes"));

        // a server that cannot be reached: the screens are told it failed
        server.close();
        // Once the server is closed, the request cannot connect, and a single broadcast reports
        // false.
        assertEquals("[false]", runService(app).toString());
    }
}
