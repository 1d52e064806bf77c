package com.pelvaro.work;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Background work starts a screen through the screen on top and waits for its result; the screen
 * on top closes before any result comes. Background work posted to the screen on top, which closes
 * before the work runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenResultWaitTest {

    /** A screen of the app's base class with nothing of its own. */
    public static class PlainScreen extends UICallbackActivity {
    }

    @Test
    public void aScreenClosedBeforeTheResultGivesTheWaitingWorkNoResult() throws Exception {
        ActivityController<DrawerUICallbackActivity> screen = Robolectric.buildActivity(DrawerUICallbackActivity.class).setup();
        FutureTask<Integer> work = new FutureTask<>(() -> screen.get().startActivityAndWaitForResult(new Intent(Intent.ACTION_VIEW)));
        new Thread(work).start();
        for (int i = 0; i < 100 && shadowOf(screen.get()).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen.pause().stop().destroy();
        try {
            fail("result " + work.get(10, TimeUnit.SECONDS));
        } catch (ExecutionException e) {
            assertTrue(e.getCause().toString(), e.getCause() instanceof DeliveryServicesException);
        }
    }

    @Test
    public void workPostedToAScreenThatClosesBeforeItRunsFails() throws Exception {
        ActivityController<PlainScreen> screen = Robolectric.buildActivity(PlainScreen.class).setup();
        FutureTask<Void> work = new FutureTask<>(() -> {
            screen.get().runOnUiThread((callback, done) -> done.notifyBackgroundThreadOnCompletion());
            return null;
        });
        new Thread(work).start();
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        screen.get().finish();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            work.get(10, TimeUnit.SECONDS);
            fail("the work returned though it never ran");
        } catch (ExecutionException e) {
            assertTrue(e.getCause().toString(), e.getCause() instanceof DeliveryServicesException);
        }
    }
}
