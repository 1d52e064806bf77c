/*
 * Imports a token file through RSATokenImportTask, then opens the success screen and follows its
 * "generate PIN" button to RSAShowPinPasscodeActivity. The passcode screen is built from the
 * intent the success screen started. The test waits until the screen's timer has filled its
 * time-remaining text, then pauses the screen to stop that timer. The shown code is compared with
 * codes that RSAPasscodeGenerator computes for PIN "0000". A second screen, given a two-character
 * PIN, must leave the code empty and show the PIN-length error instead.
 */
package com.pelvaro.work.rsa.softtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pelvaro.work.rsa.softtoken.asynctasks.RSATokenImportTask;
import com.pelvaro.work.rsa.softtoken.asynctasks.params.RSATokenImportTaskParams;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/**
 * V5: after a token file is imported, the success screen's "generate PIN" opens the passcode screen,
 * which shows the token's current code for the default PIN; a PIN of the wrong length shows the error.
 */
@RunWith(RobolectricTestRunner.class)
public class RSASoftTokenScreensTest {

    private static void importToken(Context context) throws Exception {
        File f = new File(context.getFilesDir(), "token.sdtid");
        try (FileWriter w = new FileWriter(f)) {
            w.write("serial=000123456789\nseed=00112233445566778899aabbccddeeff\npassword=secret\n");
        }
        RSATokenImportTask task = new RSATokenImportTask(new IRSATokenImportCallback() {
            @Override
            public void onTokenImportSuccess() {
            }

            @Override
            public void onTokenImportFailure(Integer errorCode) {
            }
        });
        // execute(...).get() blocks until the import ends, and the test requires the result 0
        // before the screens are opened.
        assertEquals(Integer.valueOf(0), task.execute(new RSATokenImportTaskParams(context,
                "file://" + f.getAbsolutePath(), "secret", RSATokenImportTask.TokenSource.TokenSourceContentUri)).get());
    }

    /** The passcode screen after its timer's first tick, then left (its timer stops). */
    private static Activity passcodeScreen(Intent intent) throws Exception {
        // Loops at most 40 times, each time sleeping 100 ms and running 100 ms of main-looper
        // time, until the time-remaining view has text. The wrong-PIN screen writes its error into
        // that same view, so the loop ends for it too.
        ActivityController<RSAShowPinPasscodeActivity> screen = Robolectric.buildActivity(RSAShowPinPasscodeActivity.class, intent).setup();
        for (int i = 0; i < 40 && ((TextView) screen.get().findViewById(R.id.rsadefaultpasscodeTextViewTimeRemaining)).length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Pausing stops the timer, so later looper time in the test does not change the screen.
        screen.pause();
        return screen.get();
    }

    @Test
    public void generatePinShowsTheTokensCurrentCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        importToken(context);

        Activity success = Robolectric.buildActivity(RSATokenImportSuccessActivity.class,
                new Intent(context, RSATokenImportSuccessActivity.class)).setup().get();
        success.findViewById(R.id.tokenimportButtonGeneratePin).performClick();
        // The success screen finishes itself when it starts the passcode screen.
        assertTrue(success.isFinishing());
        Intent next = shadowOf(success).getNextStartedActivity();
        assertEquals(RSAShowPinPasscodeActivity.class.getName(), next.getComponent().getClassName());

        // Codes are read just before and just after the screen opens, since the token's code can
        // change between the two; the shown code must equal one of them.
        String before = new RSAPasscodeGenerator(context).getOtp("0000").getOtp();
        Activity screen = passcodeScreen(next);
        String after = new RSAPasscodeGenerator(context).getOtp("0000").getOtp();
        String shown = ((TextView) screen.findViewById(R.id.rsadefaultpasscodeTextViewTokenCode)).getText().toString();
        assertTrue(shown, shown.equals(before) || shown.equals(after));

        // "12" is passed as the "Pin" extra and is too short, so no code is shown and the
        // time-remaining view holds the length error.
        Activity wrongPin = passcodeScreen(new Intent(context, RSAShowPinPasscodeActivity.class).putExtra("Pin", "12"));
        assertEquals("", ((TextView) wrongPin.findViewById(R.id.rsadefaultpasscodeTextViewTokenCode)).getText().toString());
        assertEquals(context.getString(R.string.strRSAInvalidPinLengthErr),
                ((TextView) wrongPin.findViewById(R.id.rsadefaultpasscodeTextViewTimeRemaining)).getText().toString());
    }
}
