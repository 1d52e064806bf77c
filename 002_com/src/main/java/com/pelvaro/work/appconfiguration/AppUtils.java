package com.pelvaro.work.appconfiguration;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the app-configuration intents that the server's policies have configured, so that a
 * selective wipe can remove each one's configuration again.
 */
public class AppUtils
{
    private static final String PREFS = "AppConfigIntents";
    private static final String KEY_INTENTS = "intents";

    public static void addAppIntent(Context context, String intent)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> intents = new HashSet<String>(prefs.getStringSet(KEY_INTENTS, new HashSet<String>()));
        intents.add(intent);
        prefs.edit().putStringSet(KEY_INTENTS, intents).apply();
    }

    public static Set<String> getAllAppIntents(Context context)
    {
        return new HashSet<String>(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY_INTENTS, new HashSet<String>()));
    }
}
