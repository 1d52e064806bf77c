package com.tellelin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The host's part of the app's start, as a phone's launcher and system do it under Robolectric: the
 * Application from the manifest is already created; this taps the launcher icon, answers the
 * permission dialog as a user who allows, and follows each screen that the app starts until the app
 * stops moving on. It supplies no class or resource of the app's own.
 */
public final class AppHost {
    private AppHost() {}

    private static Object answered;

    /** Launches the app's launcher activity and returns the screen that the user ends up on. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        screens.push(Robolectric.buildActivity(activityClass(intent.getComponent()), intent).setup());
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Activity screen = screens.peek().get();
            if (allow(screen)) {
                quietSince = System.currentTimeMillis();
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screens.peek().pause();
                screens.push(Robolectric.buildActivity(activityClass(next.getComponent()), next).setup());
                quietSince = System.currentTimeMillis();
            } else if (screen.isFinishing() && screens.size() > 1) {
                screens.pop().pause().stop().destroy();
                screens.peek().resume();
                quietSince = System.currentTimeMillis();
            } else {
                sleep(50);
            }
        }
        return screens.peek().get();
    }

    /**
     * A user who allows: taps the positive button of a dialog, or the agree button of a screen that
     * asks for consent, then grants what the app asks the system for.
     */
    private static boolean allow(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View positive = null;
        if (dialog != null && dialog.isShowing()) {
            positive = dialog instanceof AlertDialog
                    ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                    : positiveButton(dialog.getWindow().getDecorView(), "positive");
        } else if (!screen.isFinishing()) {
            positive = positiveButton(screen.getWindow().getDecorView(), "agree");
        }
        if (positive != null) {
            positive.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        var request = shadowOf(screen).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            return true;
        }
        return positive != null;
    }

    /** The button named by the given word; in a dialog, else the last one shown. */
    private static View positiveButton(View view, String word) {
        List<View> buttons = new ArrayList<>();
        collectButtons(view, buttons);
        for (View button : buttons) {
            if (button.getId() != View.NO_ID
                    && button.getResources().getResourceEntryName(button.getId()).contains(word)) {
                return button;
            }
        }
        return buttons.isEmpty() || !"positive".equals(word) ? null : buttons.get(buttons.size() - 1);
    }

    private static void collectButtons(View view, List<View> buttons) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.Button) {
            buttons.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectButtons(group.getChildAt(i), buttons);
            }
        }
    }

    /** The texts that the screen shows, in the order of its views. */
    public static List<String> visibleTexts(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown == null || shown.length() == 0) {
                shown = ((TextView) view).getHint();
            }
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen as the phone would show it and writes it as a PNG. */
    public static void screenshot(Activity screen, String path) throws IOException {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ComponentName component) {
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the app starts a screen that it does not have: " + component, e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
