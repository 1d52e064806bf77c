/*
 * Gives the process a single logger that is created lazily under a lock. On creation it loads the
 * logging plugin class by reflection, obtains the plugin instance from its static getPlugin, and
 * caches Method handles for each level, with and without a Throwable. Each log call invokes the
 * cached handle when one is set and android.util.Log otherwise. If a reflective call throws, the
 * message goes to android.util.Log with a prefix.
 */
package com.pelvaro.MAM.Android.AuthSSO.pkop;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Process-wide logger. It forwards to the com.pelvaro.mdx.plugins.Logging plugin by reflection when
 * that plugin is present, and to android.util.Log when it is not.
 */
public class MITMLogger {

    private static final String TAG          = "MITMLogger";

    /**
     * Marks messages written to android.util.Log because a plugin call failed, which sets them
     * apart from the plain path taken when no plugin was found.
     */
    private static final String FALLBACK_MSG = "(fallback) ";

    /**
     * Singleton instance, guarded by instanceLock.
     */
    private static MITMLogger ms_Logger      = null;
    private static Object   instanceLock   = new Object();

    /**
     * Plugin instance used as the receiver of every cached invoke; it is static and set during
     * initialization.
     */
    private static Object ms_pluginObj     = null;

    /**
     * Cached plugin methods; the fields ending in T take a Throwable, and a null handle means that
     * level uses android.util.Log.
     */
    private Method        mLogErrorT;
    private Method        mLogError;

    private Method        mLogWarningT;
    private Method        mLogWarning;

    private Method        mLogInfoT;
    private Method        mLogInfo;

    private Method        mLogDebugT;
    private Method        mLogDebug;

    /**
     * Clears every handle so that a lookup failing partway leaves none set; for example, if Debug5
     * is missing after Error was found, Error is cleared too and all levels fall back together.
     */
    private void resetObject() {
        mLogErrorT = null;
        mLogError = null;
        mLogWarningT = null;
        mLogWarning = null;
        mLogInfoT = null;
        mLogInfo = null;
        mLogDebugT = null;
        mLogDebug = null;
    }

    private MITMLogger() {
        resetObject();
    }

    /**
     * The check and the creation both happen under the lock, and ms_Logger is assigned only after
     * initializeLogger returns, so no caller receives an instance whose handles are still being
     * filled in.
     */
    public static MITMLogger getLogger() {
        synchronized (instanceLock) {
            if (ms_Logger == null) {
                MITMLogger objLogger = new MITMLogger();
                objLogger.initializeLogger();
                ms_Logger = objLogger;
            }
        }
        return ms_Logger;
    }

    /**
     * Looks up the plugin and its methods in order; any of the four caught reflection exceptions
     * logs the error and resets all handles.
     */
    private void initializeLogger() {
        try {
            Class<?> loggingPluginClass = Class
                    .forName("com.pelvaro.mdx.plugins.Logging");
            Method methodGetPlugin = loggingPluginClass
                    .getDeclaredMethod("getPlugin", (Class<?>[]) null);
            ms_pluginObj = methodGetPlugin.invoke(null, (Object[]) null);

            Class<?> pluginClass = ms_pluginObj.getClass();
            mLogError = pluginClass.getDeclaredMethod("Error", String.class,
                    String.class);
            mLogErrorT = pluginClass.getDeclaredMethod("Error", String.class,
                    String.class, Throwable.class);
            mLogWarning = pluginClass.getDeclaredMethod("Warning",
                    String.class, String.class);
            mLogWarningT = pluginClass.getDeclaredMethod("Warning",
                    String.class, String.class, Throwable.class);

            mLogInfo = pluginClass.getDeclaredMethod("Info", String.class,
                    String.class);
            mLogInfoT = pluginClass.getDeclaredMethod("Info", String.class,
                    String.class, Throwable.class);

            // The debug level maps to the plugin's Debug5 method, and v also routes here through
            // d.
            mLogDebug = pluginClass.getDeclaredMethod("Debug5", String.class,
                    String.class);
            mLogDebugT = pluginClass.getDeclaredMethod("Debug5", String.class,
                    String.class, Throwable.class);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "", e);
            resetObject();
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "", e);
            resetObject();
        } catch (IllegalAccessException e) {
            Log.e(TAG, "", e);
            resetObject();
        } catch (InvocationTargetException e) {
            Log.e(TAG, "", e);
            resetObject();
        }
    }

    /**
     * If the plugin call throws IllegalAccessException or InvocationTargetException, the same
     * message is written to android.util.Log with the fallback prefix, so it is not lost.
     */
    public void e(String tag, String message) {
        try {
            if (mLogError != null) {
                mLogError.invoke(ms_pluginObj, tag, message);
            } else {
                Log.e(tag, message);
            }
        } catch (IllegalAccessException e) {
            Log.e(tag, FALLBACK_MSG + message);
        } catch (InvocationTargetException e) {
            Log.e(tag, FALLBACK_MSG + message);
        }
    }

    public void e(String tag, String message, Throwable t) {
        try {
            if (mLogErrorT != null) {
                mLogErrorT.invoke(ms_pluginObj, tag, message, t);
            } else {
                Log.e(tag, message, t);
            }
        } catch (IllegalAccessException e) {
            Log.e(tag, FALLBACK_MSG + message, t);
        } catch (InvocationTargetException e) {
            Log.e(tag, FALLBACK_MSG + message, t);
        }
    }

    public void w(String tag, String message) {
        try {
            if (mLogWarning != null) {
                mLogWarning.invoke(ms_pluginObj, tag, message);
            } else {
                Log.w(tag, message);
            }
        } catch (IllegalAccessException e) {
            Log.w(tag, FALLBACK_MSG + message);
        } catch (InvocationTargetException e) {
            Log.w(tag, FALLBACK_MSG + message);
        }
    }

    public void w(String tag, String message, Throwable t) {
        try {
            if (mLogDebugT != null) {
                mLogWarningT.invoke(ms_pluginObj, tag, message, t);
            } else {
                Log.w(tag, message, t);
            }
        } catch (IllegalAccessException e) {
            Log.w(tag, FALLBACK_MSG + message, t);
        } catch (InvocationTargetException e) {
            Log.w(tag, FALLBACK_MSG + message, t);
        }
    }

    public void i(String tag, String message) {
        try {
            if (mLogInfo != null) {
                mLogInfo.invoke(ms_pluginObj, tag, message);
            } else {
                Log.i(tag, message);
            }
        } catch (IllegalAccessException e) {
            Log.i(tag, FALLBACK_MSG + message);
        } catch (InvocationTargetException e) {
            Log.i(tag, FALLBACK_MSG + message);
        }
    }

    public void i(String tag, String message, Throwable t) {
        try {
            if (mLogInfoT != null) {
                mLogInfoT.invoke(ms_pluginObj, tag, message, t);
            } else {
                Log.i(tag, message, t);
            }
        } catch (IllegalAccessException e) {
            Log.i(tag, FALLBACK_MSG + message, t);
        } catch (InvocationTargetException e) {
            Log.i(tag, FALLBACK_MSG + message, t);
        }
    }

    public void d(String tag, String message) {
        try {
            if (mLogDebug != null) {
                mLogDebug.invoke(ms_pluginObj, tag, message);
            } else {
                Log.d(tag, message);
            }
        } catch (IllegalAccessException e) {
            Log.d(tag, FALLBACK_MSG + message);
        } catch (InvocationTargetException e) {
            Log.d(tag, FALLBACK_MSG + message);
        }
    }

    public void d(String tag, String message, Throwable t) {
        try {
            if (mLogDebugT != null) {
                mLogDebugT.invoke(ms_pluginObj, tag, message, t);
            } else {
                Log.d(tag, message, t);
            }
        } catch (IllegalAccessException e) {
            Log.d(tag, FALLBACK_MSG + message, t);
        } catch (InvocationTargetException e) {
            Log.d(tag, FALLBACK_MSG + message, t);
        }
    }

    /**
     * Has no verbose handle of its own: verbose messages are logged at debug level.
     */
    public void v(String tag, String message) {
        this.d(tag, message);
    }

    public void v(String tag, String message, Throwable t) {
        this.d(tag, message, t);
    }
}
