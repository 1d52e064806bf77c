package com.pelvaro.work.rsa.softtoken.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.pelvaro.work.rsa.softtoken.IRSATokenImportCallback;
import com.pelvaro.work.rsa.softtoken.RSATokenManager;
import com.pelvaro.work.rsa.softtoken.asynctasks.params.RSATokenImportTaskParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

/** V5: a token file is imported through the soft-token library's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RSATokenImportTaskTest {

    private static String tokenFile(Context context) throws Exception {
        File f = new File(context.getFilesDir(), "token.sdtid");
        try (FileWriter w = new FileWriter(f)) {
            w.write("serial=000123456789\nseed=00112233445566778899aabbccddeeff\npassword=secret\n");
        }
        return "file://" + f.getAbsolutePath();
    }

    private static int run(RSATokenImportTask task, Context context, String data, String password) {
        int status = task.doInBackground(new RSATokenImportTaskParams(context, data, password,
                RSATokenImportTask.TokenSource.TokenSourceContentUri));
        task.onPostExecute(status);
        return status;
    }

    @Test
    public void importsATokenFileAndReportsTheStatusOfAWrongPassword() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final boolean[] outcome = new boolean[2];
        IRSATokenImportCallback callback = new IRSATokenImportCallback() {
            @Override
            public void onTokenImportSuccess() {
                outcome[0] = true;
            }

            @Override
            public void onTokenImportFailure(Integer errorCode) {
                outcome[1] = true;
            }
        };
        String data = tokenFile(context);

        assertEquals(2, run(new RSATokenImportTask(callback), context, data, "wrong"));
        assertTrue(outcome[1]);
        assertFalse(new RSATokenManager(context).isTokenInstalled());

        assertEquals(0, run(new RSATokenImportTask(callback), context, data, "secret"));
        assertTrue(outcome[0]);
        assertEquals("000123456789", new RSATokenManager(context).getSerialNumber());
    }

    @Test
    public void importsATokenFilePickedThroughAContentUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(
                "serial=000123456789\nseed=00112233445566778899aabbccddeeff\npassword=secret\n".getBytes(StandardCharsets.UTF_8)));
        IRSATokenImportCallback callback = new IRSATokenImportCallback() {
            @Override
            public void onTokenImportSuccess() {
            }

            @Override
            public void onTokenImportFailure(Integer errorCode) {
            }
        };

        assertEquals(0, run(new RSATokenImportTask(callback), context, picked.toString(), "secret"));
        assertEquals("000123456789", new RSATokenManager(context).getSerialNumber());
    }
}
