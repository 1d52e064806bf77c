package com.pelvaro.work.rsa.softtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.work.common.permissions.PermissionUtil;
import com.tellelin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * V5: a token file the user opens (a VIEW of a .sdtid file, which the manifest routes to the token
 * file handler) asks for the token's password and imports the token; a wrong password says so and
 * asks again. A link of a scheme it does not take ends in the import-failure message.
 */
@RunWith(RobolectricTestRunner.class)
public class RSATokenFileHandlerTest {

    /** The dialog shown last once it differs from the one before, after the UI and worker threads ran. */
    private static Dialog nextDialog(Dialog before) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != before && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }

    private static void answer(Dialog passwordForm, String password) {
        ((EditText) passwordForm.findViewById(R.id.firstEditField)).setText(password);
        ((AlertDialog) passwordForm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Before
    public void permissionsAllowed() {
        // a user who allowed what the app asks for at its start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.ENROLLMENT_PERMISSIONS.toArray(new String[0]));
    }

    @Test
    public void anOpenedTokenFileIsImportedWithItsPasswordAfterAWrongOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a download folder (the filter's path pattern takes no dot before the file's extension)
        File downloads = Files.createTempDirectory("Download").toFile();
        File file = new File(downloads, "token.sdtid");
        try (FileWriter w = new FileWriter(file)) {
            w.write("serial=000123456789\nseed=00112233445566778899aabbccddeeff\npassword=secret\n");
        }
        try {
            // as a file manager opens the file
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
            List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(view, 0);
            assertEquals(1, handlers.size());
            assertEquals(RSATokenFileHandler.class.getName(), handlers.get(0).activityInfo.name);

            Activity handler = Robolectric.buildActivity(RSATokenFileHandler.class, view).setup().get();
            Dialog form = nextDialog(null);
            answer(form, "wrong");
            Dialog error = nextDialog(form);
            assertEquals(app.getString(R.string.strRSAInvalidPasswordErr),
                    ((TextView) error.findViewById(R.id.msg)).getText().toString());
            error.findViewById(R.id.positive_btn).performClick();

            answer(nextDialog(error), "secret");
            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                next = shadowOf(handler).getNextStartedActivity();
            }
            assertEquals(RSATokenImportSuccessActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(handler.isFinishing());
            assertEquals("000123456789", new RSATokenManager(app).getSerialNumber());
        } finally {
            file.delete();
            downloads.delete();
        }
    }

    @Test
    public void aLinkOfAnotherSchemeEndsInTheImportFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity handler = Robolectric.buildActivity(RSATokenFileHandler.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/token.sdtid"))).setup().get();
        Dialog failure = nextDialog(null);
        assertEquals(app.getString(R.string.strRSATokenImportFailedErr),
                ((TextView) failure.findViewById(R.id.msg)).getText().toString());
        failure.findViewById(R.id.positive_btn).performClick();
        assertTrue(handler.isFinishing());
        assertFalse(new RSATokenManager(app).isTokenInstalled());
    }
}
