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
                    : positiveButton(dialog.getWindow().getDecorView(), "positive", true);
        } else if (!screen.isFinishing()) {
            positive = positiveButton(screen.getWindow().getDecorView(), "agree", false);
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

    /** The shown button whose id names the word; else the last shown one, when asked for. */
    private static View positiveButton(View root, String word, boolean lastOtherwise) {
        List<android.widget.Button> buttons = shown(root, android.widget.Button.class, new ArrayList<>());
        for (View button : buttons) {
            if (button.getId() != View.NO_ID
                    && button.getResources().getResourceEntryName(button.getId()).contains(word)) {
                return button;
            }
        }
        return buttons.isEmpty() || !lastOtherwise ? null : buttons.get(buttons.size() - 1);
    }

    /** The texts that the screen shows, in the order of its views. */
    public static List<String> visibleTexts(Activity screen) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shown(screen.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            CharSequence text = view.getText();
            if (text == null || text.length() == 0) {
                text = view.getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        return texts;
    }

    /** The shown views of the given kind under the root, in the order of the views. */
    private static <T extends View> List<T> shown(View view, Class<T> kind, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (kind.isInstance(view)) {
            found.add(kind.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                shown(group.getChildAt(i), kind, found);
            }
        }
        return found;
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
