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

    private static void importToken(Context context, String serial, String seed) throws Exception {
        File f = new File(context.getFilesDir(), "token.sdtid");
        try (FileWriter w = new FileWriter(f)) {
            w.write("serial=" + serial + "\nseed=" + seed + "\npassword=secret\n");
        }
        RSATokenImportTask task = new RSATokenImportTask(new IRSATokenImportCallback() {
            @Override
            public void onTokenImportSuccess() {
            }

            @Override
            public void onTokenImportFailure(Integer errorCode) {
            }
        });
        assertEquals(Integer.valueOf(0), task.execute(new RSATokenImportTaskParams(context,
                "file://" + f.getAbsolutePath(), "secret", RSATokenImportTask.TokenSource.TokenSourceContentUri)).get());
    }

    /** Waits for the shown screen's timer to tick. */
    private static void tick(Activity screen) throws Exception {
        for (int i = 0; i < 40 && ((TextView) screen.findViewById(R.id.rsadefaultpasscodeTextViewTimeRemaining)).length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The passcode screen after its timer's first tick, then left (its timer stops). */
    private static Activity passcodeScreen(Intent intent) throws Exception {
        ActivityController<RSAShowPinPasscodeActivity> screen = Robolectric.buildActivity(RSAShowPinPasscodeActivity.class, intent).setup();
        tick(screen.get());
        screen.pause();
        return screen.get();
    }

    private static String shownCode(Activity screen) {
        return ((TextView) screen.findViewById(R.id.rsadefaultpasscodeTextViewTokenCode)).getText().toString();
    }

    @Test
    public void generatePinShowsTheTokensCurrentCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        importToken(context, "000123456789", "00112233445566778899aabbccddeeff");

        Activity success = Robolectric.buildActivity(RSATokenImportSuccessActivity.class,
                new Intent(context, RSATokenImportSuccessActivity.class)).setup().get();
        success.findViewById(R.id.tokenimportButtonGeneratePin).performClick();
        assertTrue(success.isFinishing());
        Intent next = shadowOf(success).getNextStartedActivity();
        assertEquals(RSAShowPinPasscodeActivity.class.getName(), next.getComponent().getClassName());

        String before = new RSAPasscodeGenerator(context).getOtp("0000").getOtp();
        Activity screen = passcodeScreen(next);
        String after = new RSAPasscodeGenerator(context).getOtp("0000").getOtp();
        String shown = shownCode(screen);
        assertTrue(shown, shown.equals(before) || shown.equals(after));

        Activity wrongPin = passcodeScreen(new Intent(context, RSAShowPinPasscodeActivity.class).putExtra("Pin", "12"));
        assertEquals("", shownCode(wrongPin));
        assertEquals(context.getString(R.string.strRSAInvalidPinLengthErr),
                ((TextView) wrongPin.findViewById(R.id.rsadefaultpasscodeTextViewTimeRemaining)).getText().toString());
    }

    /** Leaving the passcode screen while its next tick is already posted ends the ticks quietly. */
    @Test
    public void leavingWhileATickIsDueDoesNotCrash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        importToken(context, "000123456789", "00112233445566778899aabbccddeeff");
        ActivityController<RSAShowPinPasscodeActivity> screen = Robolectric.buildActivity(RSAShowPinPasscodeActivity.class,
                new Intent(context, RSAShowPinPasscodeActivity.class).putExtra("Pin", "0000")).setup();
        tick(screen.get());

        // the next tick comes a second after the first, and waits on the main thread
        Thread.sleep(1000);
        for (int i = 0; i < 50 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(100);
        }
        screen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    /** U13: an import while the passcode screen is shown (its success screen broadcasts the refresh) moves the code to the new token. */
    @Test
    public void refreshAfterAnImportMakesTheShownCodeFollowTheNewToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        importToken(context, "000123456789", "00112233445566778899aabbccddeeff");
        ActivityController<RSAShowPinPasscodeActivity> screen = Robolectric.buildActivity(RSAShowPinPasscodeActivity.class,
                new Intent(context, RSAShowPinPasscodeActivity.class).putExtra("Pin", "0000")).setup();
        tick(screen.get());

        importToken(context, "000987654321", "ffeeddccbbaa99887766554433221100");
        Robolectric.buildActivity(RSATokenImportSuccessActivity.class, new Intent(context, RSATokenImportSuccessActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String before = new RSAPasscodeGenerator(context).getOtp("0000").getOtp();
        tick(screen.get());
        String after = new RSAPasscodeGenerator(context).getOtp("0000").getOtp();
        screen.pause();

        String shown = shownCode(screen.get());
        assertTrue(shown, shown.equals(before) || shown.equals(after));
    }
}
