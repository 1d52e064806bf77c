/*
 * Provides static helpers that start the VPN through the shared controller's connect and stop it
 * by stopping the service, then polling the running process list until this package's ":Vpn"
 * process is gone. Process lookups scan ActivityManager's running app processes, matching by pid
 * or by case-insensitive name.
 */
package com.pelvaro.mdx.agent.vpn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXVPN;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import java.util.ArrayList;
import java.util.List;

public class VpnServiceUtil {

    private static final Logger m_logger = Logger.getLogger(VpnServiceUtil.class);

    /**
     * Launches the VPN service for the given profile.
     * 
     * @return True if the VPN was launched successfully;
     */
    public static boolean launchVpnService(Context ctx, int profileRowId, ArrayList<String> sharedDomains, VpnServiceCallbacks callbacks, IMDXVPN.KeyManagerData km) {
        boolean ret;

        m_logger.d("VpnServiceUtil:launchVpnService - Starting vpn service");
        // The result is exactly connect's: true only when the service component started.
        ret = VpnServiceMessenger.instance().connect(ctx, profileRowId, sharedDomains, km);

        return ret;
    }

    /**
     * Helper function to stop the VPN service. This function can take some time
     * to complete.
     * 
     * @param appContext
     */
    public static void waitForVpnToStop(Context appContext) {
        // The application context is used so the stop and the process queries do not depend on the
        // caller's component lifetime.
        Context ctx = appContext.getApplicationContext();
        Intent intent = new Intent(ctx, CitrixVpnServiceWrapper.class);
        ctx.stopService(intent);
        String myPackage = ctx.getPackageName();
        m_logger.d("Package for WH : " + myPackage);
        // The process name is the package name plus ":Vpn". If it is not found (-1), the polling
        // loop is skipped entirely.
        int pidOfProc = VpnServiceUtil.getPidForProcName(ctx, myPackage + ":Vpn");
        m_logger.d("Pid found for vpnProcess is " + pidOfProc);
        // Polls once a second with no timeout and blocks the caller. An interrupt is logged, the
        // interrupt flag is restored and the method returns without waiting further.
        while (pidOfProc != -1 && VpnServiceUtil.ifProcessExist(ctx, pidOfProc)) {
            try {
                m_logger.d("Waiting for vpn proc to exit.");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                m_logger.e("Wait for VPN process interruped. ", e);
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Runs after the process has exited or was never found, but not after an interrupt, which
        // returns earlier.
        VpnServiceMessenger.instance().setDisconnected();
    }

    /**
     * Matches by pid among the running app processes. A null context gives false.
     */
    public static boolean ifProcessExist(Context ctx, int pid) {
        if (ctx != null) {
            ActivityManager actMgr = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProc = actMgr.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo procInfo : runningProc) {
                if (procInfo.pid == pid) {
                    m_logger.d("Found a process with pid : " + pid);
                    return true;
                }
            }
            return false;
        } else {
            m_logger.d(" Context provided is null.");
            return false;
        }
    }

    /**
     * Returns the pid of the first process whose name matches ignoring case, or -1 for a null
     * context or no match.
     */
    public static int getPidForProcName(Context ctx, String procName) {
        if (ctx == null) {
            return -1;
        } else {
            ActivityManager actMgr = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProc = actMgr.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo procInfo : runningProc) {
                if (procInfo.processName.equalsIgnoreCase(procName)) {
                    return procInfo.pid;
                }
            }
        }
        return -1;
    }

    /**
     * Same name match as getPidForProcName, but it answers only yes or no and treats a null
     * process list as no match.
     */
    public static boolean ifProcessExist(Context ctx, String procName) {

        if (ctx == null) {
            return false;
        }

        ActivityManager actMgr = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProc = actMgr.getRunningAppProcesses();
        if (runningProc != null) {
            for (ActivityManager.RunningAppProcessInfo procInfo : runningProc) {
                if (procInfo.processName.equalsIgnoreCase(procName)) {
                    return true;
                }
            }
        }
        return false;
    }

}
