package com.cisco.anyconnect.vpn.android.localization;

import android.app.ActivityThread;
import android.app.Application;

import com.cisco.anyconnect.vpn.jni.localization.ACTranslator;

/**
 * The user-facing text of a string resource in the VPN client's current language: the app's string,
 * run through the native translation table (ACTranslator). Without the native libraries the app's
 * own string is given.
 */
public final class UITranslator
{
    private UITranslator()
    {
    }

    public static String getString(int resId)
    {
        Application app = ActivityThread.currentApplication();
        String text = app.getString(resId);
        try
        {
            return ACTranslator.INSTANCE.Translate(text);
        }
        catch (LinkageError e)
        {
            return text;
        }
    }
}
