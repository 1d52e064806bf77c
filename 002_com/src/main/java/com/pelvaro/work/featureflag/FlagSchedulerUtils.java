/*
 * Persists feature-flag bookkeeping as strings in the private preferences file
 * featureFlagAuxSettings: the last shared and client refresh times, the last attempted refresh
 * time and a server-supplied id. Each getter returns null while its key has never been written.
 * Each setter writes one key with apply(). Callers choose the string format; the client refresh
 * time, for example, is stored as locale-dependent date-time text.
 */
package com.pelvaro.work.featureflag;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;
import com.tellelin.monitor.Monitor;

public class FlagSchedulerUtils {
    private static final Logger mLogger = Logger.getLogger(FlagSchedulerUtils.class);
    private static int jobId = 0;

    /**
     * Each accessor fetches the app context from Monitor itself, so callers need not pass a
     * context.
     */
    public static String getLastSharedFlagRefreshTime() {
        Context context = Monitor.getAppContext();
        SharedPreferences aux = context.getSharedPreferences("featureFlagAuxSettings",
                Context.MODE_PRIVATE);
        return aux.getString("sharedflagLastRefreshTime", null);
    }

    public static void setLastSharedFlagRefreshTime(String time) {
        Context context = Monitor.getAppContext();
        SharedPreferences aux = context.getSharedPreferences("featureFlagAuxSettings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = aux.edit();
        edit.putString("sharedflagLastRefreshTime", time);
        // apply() saves to disk in the background and reports no write failure, but a read right
        // after it already sees the new value.
        edit.apply();
    }

    public static String getLastClientFlagRefreshTime() {
        Context context = Monitor.getAppContext();
        SharedPreferences aux = context.getSharedPreferences("featureFlagAuxSettings",
                Context.MODE_PRIVATE);
        return aux.getString("clientflagLastRefreshTime", null);
    }

    public static void setLastClientFlagRefreshTime(String time) {
        Context context = Monitor.getAppContext();
        SharedPreferences aux = context.getSharedPreferences("featureFlagAuxSettings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = aux.edit();
        edit.putString("clientflagLastRefreshTime", time);
        edit.apply();
    }

    public static String getLastFlagRefreshAttemptedTime() {
        Context context = Monitor.getAppContext();
        SharedPreferences aux = context.getSharedPreferences("featureFlagAuxSettings",
                Context.MODE_PRIVATE);
        return aux.getString("lastAttemptedFlagRefresh", null);
    }

    public static void setLastFlagRefreshAttemptedTime(String time) {
        Context context = Monitor.getAppContext();
        SharedPreferences aux = context.getSharedPreferences("featureFlagAuxSettings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = aux.edit();
        edit.putString("lastAttemptedFlagRefresh", time);
        edit.apply();
    }

    /**
     * The flag agent reads this as the customer id and uses a stored value as is, without hashing
     * it.
     */
    public static String getServerId() {
        Context context = Monitor.getAppContext();
        SharedPreferences aux = context.getSharedPreferences("featureFlagAuxSettings",
                Context.MODE_PRIVATE);
        return aux.getString("serverId", null);
    }

    public static void setServerId(String serverId) {
        Context context = Monitor.getAppContext();
        SharedPreferences aux = context.getSharedPreferences("featureFlagAuxSettings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = aux.edit();
        edit.putString("serverId", serverId);
        edit.apply();
    }
}
