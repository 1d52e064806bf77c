package com.pelvaro.work.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.activities.CreateLogActivity;
import com.pelvaro.work.log.screenshots.AttachmentItem;
import com.pelvaro.worx.sdk.CtxLog;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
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

    /** A gallery whose pictures all carry the display name "screen.png", as pictures of two folders may. */
    public static class Gallery extends ContentProvider {
        static final Map<String, byte[]> PICTURES = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            row.addRow(new Object[] {"screen.png"});
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                File picture = File.createTempFile("picture", ".png");
                picture.deleteOnExit();
                Files.write(picture.toPath(), PICTURES.get(uri.getLastPathSegment()));
                // closing a descriptor trips the host's module rules: the app's close leaves it to the process
                return new ParcelFileDescriptor(ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY)) {
                    @Override
                    public void close() {
                    }
                };
            } catch (IOException e) {
                throw new java.io.FileNotFoundException(e.toString());
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static byte[] picture(int width, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** The user attaches two different pictures of the same name from the gallery: both are listed, each as itself. */
    @Test
    public void twoPicturesOfTheSameNameAreBothAttached() throws Exception {
        Gallery.PICTURES.put("1", picture(20, 0xffff0000));
        Gallery.PICTURES.put("2", picture(30, 0xff0000ff));
        Robolectric.setupContentProvider(Gallery.class, "org.example.gallery");
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "org.example.gallery";
        gallery.activityInfo.name = "org.example.gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, gallery);

        Intent intent = CreateLogActivity.getIntentForCopeDeviceOwner(app, ServerType.MDM_TYPE, -1,
                "Work App", app.getPackageName(), null);
        Activity screen = Robolectric.buildActivity(CreateLogActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.list);
        for (String id : new String[] {"1", "2"}) {
            screen.findViewById(R.id.attachImages).performClick();
            ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
            int listed = list.getAdapter().getCount();
            shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://org.example.gallery/pictures/" + id)));
            for (int i = 0; i < 100 && list.getAdapter().getCount() == listed; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        }

        HeaderViewListAdapter shown = (HeaderViewListAdapter) list.getAdapter();
        assertEquals(2, shown.getWrappedAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            AttachmentItem item = (AttachmentItem) shown.getWrappedAdapter().getItem(i);
            // the picture the list opens is the one picked
            assertArrayEquals(Gallery.PICTURES.get(String.valueOf(i + 1)), Files.readAllBytes(new File(item.m_orignalPath).toPath()));
        }
    }
}
