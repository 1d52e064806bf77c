/*
 * Builds launcher broadcasts that add or remove a home screen shortcut for a target intent. When a
 * shortcut is added with a bitmap, getScaledBitmap first resizes it to a square whose edge is
 * chosen from the screen's density bucket. Without a bitmap, the app's launcher icon resource is
 * sent instead.
 */
package com.pelvaro.work.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.tellelin.R;

public class ShortcutsUtil {
    /**
     * Broadcast actions for the launcher; the shortcut name, intent and icon travel as extras.
     */
    private static String ACTION_CREATE_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static String ACTION_REMOVE_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    private static final int DENSITY_LOW = DisplayMetrics.DENSITY_LOW;
    private static final int DENSITY_MEDIUM = DisplayMetrics.DENSITY_MEDIUM;
    private static final int DENSITY_HIGH = DisplayMetrics.DENSITY_HIGH;
    private static final int DENSITY_XHIGH = DisplayMetrics.DENSITY_XHIGH;

    /**
     * Icon edge lengths in pixels, paired in order with the four density constants above.
     */
    private static final int SIZE_LOW = 36;
    private static final int SIZE_MEDIUM = 48;
    private static final int SIZE_HIGH = 72;
    private static final int SIZE_XHIGH = 96;

    public static void addShortCutIcon(Context context, String label, Bitmap bmp, Intent target) {
        Intent shortcut = new Intent();
        shortcut.setAction(ACTION_CREATE_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);

        if (target != null) {
            // The caller's target intent is changed in place, so it opens in a new task and clears
            // activities above an existing instance.
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        }

        if (bmp != null) {
            Bitmap scaledBmp = getScaledBitmap(context, bmp);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBmp);
        } else {
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher));
        }

        context.sendBroadcast(shortcut);
    }


    /**
     * Picks the edge from the default display's densityDpi. For example, 240 up to below 320 gives
     * 72 px, 320 and above gives 96 px, and anything below 120 also gets 36 px. The output is
     * square, so a non-square bitmap is stretched.
     */
    public static Bitmap getScaledBitmap(Context context, Bitmap bmp) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        d.getMetrics(metrics);
        // Make it into proper size
        int width;
        // We only support four major launcher sizes
        if ((metrics.densityDpi >= DENSITY_LOW) &&
                (metrics.densityDpi < DENSITY_MEDIUM)) {
            width = SIZE_LOW;
        } else if ((metrics.densityDpi >= DENSITY_MEDIUM) &&
                (metrics.densityDpi < DENSITY_HIGH)) {
            width = SIZE_MEDIUM;
        } else if ((metrics.densityDpi >= DENSITY_HIGH) &&
                (metrics.densityDpi < DENSITY_XHIGH)) {
            width = SIZE_HIGH;
        } else  if (metrics.densityDpi >= DENSITY_XHIGH) {
            width = SIZE_XHIGH;
        } else { // if none of the above
            width = SIZE_LOW;
        }

        return Bitmap.createScaledBitmap(bmp, width, width, true);
    }
    
    public static void removeShortCut(Context context, String label, Intent target) {
        Intent shortcut = new Intent();
        shortcut.setAction(ACTION_REMOVE_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        if (target != null) {
            // Same flags as in addShortCutIcon, so the target carries the flags it had when the
            // shortcut was added.
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        }
        context.sendBroadcast(shortcut);
    }
}
