package com.pelvaro.mdx.plugins;

import android.util.Log;

/**
 * The logging plugin of the MDX code: one process-wide instance whose levels write to the
 * platform log. Debug5 is the usual debug level, Debug10 the most detailed one.
 */
public class Logging {
    private static final Logging sPlugin = new Logging();

    public static Logging getPlugin() {
        return sPlugin;
    }

    public void Error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void Error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public void Warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public void Warning(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public void Info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void Info(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    public void Debug5(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void Debug5(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public void Debug10(String tag, String msg) {
        Log.v(tag, msg);
    }
}
