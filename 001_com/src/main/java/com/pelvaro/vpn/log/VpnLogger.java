/*
 * Wraps CtxLog so each message carries its logger's tag prefix and one process-wide agent name.
 * getLogger makes one instance per tag. Because AGENT is static and read at log time, a later
 * initialize or setLoggerAgent renames the agent for loggers that already exist.
 */
package com.pelvaro.vpn.log;

import android.content.Context;

import com.pelvaro.worx.sdk.CtxLog;

/**
 * VPN logger
 * 
 */
public class VpnLogger {

    private static String               AGENT   = "MDXAgent";

    private String                      PREFIX  = "";


    private VpnLogger(String tag) {
        PREFIX = tag + ": ";
    }

    public static String getApplicationName(Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId).replaceAll(" ", "");
    }

    public static void initialize(Context context) {
        CtxLog.initialize(context, false);
        // The label has its spaces stripped before the suffix is added, so "My App" gives the
        // agent "MyApp-VPN".
        setLoggerAgent(getApplicationName(context));
    }

    public static void setLoggerAgent(String agent) {
        AGENT = agent + "-VPN";
    }

    public static VpnLogger getLogger(String tag) {
        return new VpnLogger(tag);
    }

    public void i(String msg) {
        CtxLog.Info(AGENT, PREFIX + msg);
    }

    public void e(String msg) {
        CtxLog.Error(AGENT, PREFIX + msg);
    }

    public void e(String msg, Throwable e) {
        CtxLog.Error(AGENT, PREFIX + msg, e);
    }

    public void w(String msg) {
        CtxLog.Warning(AGENT, PREFIX + msg);
    }

    public void d(String msg) {
        CtxLog.Detail(AGENT, PREFIX + msg);
    }

}
