package com.pelvaro.work.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.EditText;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.activities.CreateLogActivity;
import com.pelvaro.worx.sdk.CtxLog;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The user describes a problem and taps send: the logs are zipped, the mail app gets a message to
 * the support address with the log provider's URI attached, and the provider serves the zip.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogsByMailTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sendMailsTheZippedLogsThroughTheLogProvider() throws Exception {
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
        WorkUtils.setSupportEmail(app, "help@example.test");
        Logger.getLogger(SendLogsByMailTest.class).e("a line the support desk should see");

        Intent intent = CreateLogActivity.getIntentForCopeDeviceOwner(app, ServerType.MDM_TYPE, -1,
                "Work App", app.getPackageName(), null);
        Activity screen = Robolectric.buildActivity(CreateLogActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.problemDescription)).setText("mail <stops> syncing");
        screen.findViewById(R.id.sendLogsButton).performClick();

        Intent sent = null;
        for (int i = 0; i < 100 && sent == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sent = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull("no mail was composed", sent);
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertArrayEquals(new String[] {"help@example.test"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("mail  stops  syncing"));
        ArrayList<Uri> attached = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(WorxHomeLogProvider.getCompressedLogsUri(), attached.get(0));
        assertEquals(CreateLogActivity.ACTIVITY_RESULT_OK, shadowOf(screen).getResultCode());

        Uri logs = Uri.parse("content://com.pelvaro.work.log.v2.WorxHomeLogProvider/CompressedAppLogs");
        assertEquals("application/zip", app.getContentResolver().getType(logs));
        try (Cursor row = app.getContentResolver().query(logs, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Logs.zip", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        boolean hasCtxLogs = false;
        // read through the descriptor the provider hands out (closing it trips the host's module rules)
        ParcelFileDescriptor served = app.getContentResolver().openFileDescriptor(logs, "r");
        ZipInputStream zip = new ZipInputStream(new FileInputStream(served.getFileDescriptor()));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            hasCtxLogs |= entry.getName().endsWith(".zip");
        }
        assertTrue("the bundle lacks the app's own log zip", hasCtxLogs);
    }

    /** The managed mail app is installed, its compose screen as it ships: the logs go to it directly. */
    @Test
    public void withTheManagedMailAppInstalledTheLogsGoToIt() throws Exception {
        PackageInfo mailApp = new PackageInfo();
        mailApp.packageName = "com.pelvaro.mail";
        mailApp.applicationInfo = new ApplicationInfo();
        mailApp.applicationInfo.packageName = mailApp.packageName;
        shadowOf(app.getPackageManager()).installPackage(mailApp);
        ActivityInfo compose = new ActivityInfo();
        compose.packageName = mailApp.packageName;
        compose.name = "com.pelvaro.email.activity.MessageCompose";
        compose.exported = true;
        compose.applicationInfo = mailApp.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(compose);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(compose.packageName, compose.name), send);

        Intent intent = CreateLogActivity.getIntentForCopeDeviceOwner(app, ServerType.MDM_TYPE, -1,
                "Work App", app.getPackageName(), null);
        Activity screen = Robolectric.buildActivity(CreateLogActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.problemDescription)).setText("mail stops syncing");
        screen.findViewById(R.id.sendLogsButton).performClick();
        Intent sent = null;
        for (int i = 0; i < 100 && sent == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sent = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull("no mail was composed", sent);
        assertEquals("com.pelvaro.mail", ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }
}
