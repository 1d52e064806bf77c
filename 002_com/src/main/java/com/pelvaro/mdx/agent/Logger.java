/*
 * Sends log lines to CtxLog under one tag shared by every Logger, with each instance putting its
 * class name in front of the message. Calling initialize first sets that tag from the application
 * label; until then, lines use "MDX-Logger".
 */
package com.pelvaro.mdx.agent;

import android.content.Context;

import com.pelvaro.worx.sdk.CtxLog;

public class Logger {
    private static String AGENT = "MDX-Logger";
    private String PREFIX = "";
    public final static int INVALID_LOG_LEVEL = -1;

    /**
     * Anonymous and local classes have no canonical name, so their prefix becomes "null: ".
     */
    private Logger(Class<?> clazz) {
        PREFIX = clazz.getCanonicalName() + ": ";
    }

    public static String getApplicationName(Context context){
        // This default is kept when the label is not a string resource (labelRes 0); otherwise
        // spaces are stripped, so a label "My App" yields "MyApp".
        String name = "MASSTEST";
        if (context.getApplicationInfo().labelRes != 0){
            name = context.getString(context.getApplicationInfo().labelRes);
            name = name.replaceAll(" ", "");
        }
        return name;

    }

    public static void initialize(Context context){
        CtxLog.initialize(context, false);
        setLoggerAgent(getApplicationName(context));
    }

    /**
     * The tag is static, so the change applies at once to every existing Logger; "MyApp" becomes
     * "MyApp-MASS".
     */
    public static void setLoggerAgent(String prefix){
        AGENT = prefix + "-MASS";
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    public void i(String msg) {
        CtxLog.Info(AGENT, PREFIX + msg);
    }

    public void e(String msg) {
        CtxLog.Error(AGENT, PREFIX + msg);
    }

    public void w(String msg) {
        CtxLog.Warning(AGENT, PREFIX + msg);
    }

    public void d(String msg) {
        CtxLog.Detail(AGENT, PREFIX + msg);
    }

    public void c(String msg) {
        CtxLog.Critical(AGENT, PREFIX + msg);
    }

    public void c(String msg, Throwable tr) {
        CtxLog.Critical(AGENT, PREFIX + msg, tr);
    }
    public void e(String msg, Throwable tr) {
        CtxLog.Error(AGENT, PREFIX + msg, tr);
    }
}
