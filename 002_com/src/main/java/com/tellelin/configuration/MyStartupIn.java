package com.tellelin.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.pelvaro.work.job.KernelServiceHelper;
import com.pelvaro.work.log.Logger;
import com.tellelin.Util;
import com.tellelin.monitor.AppMonitorService;
import com.tellelin.monitor.Monitor;

/**
 * Starts the agent again on the system's events: after boot and after an update of this app it
 * starts the agent service, on the wake-up alarm and on a network change it wakes the running
 * service, and when the agent or the app monitor stopped while its restart flag is on it starts
 * them again. Nothing is started while the restart flag is off or no server configuration is
 * stored.
 */
public class MyStartupIn extends BroadcastReceiver {
	private static final Logger logger = Logger.getLogger("MyStartupIn");

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		logger.d("received " + action);
		if (action == null) {
			return;
		}
		boolean agentMayRun = MDMUtils.isKernelServiceRestartEnabled(context) && ReadConfig.haveConfig(context);

		if (Alarm.WAKEUP_INTENT.equals(action) || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			if (agentMayRun) {
				KernelServiceHelper.startForTask(context, "kernel_service_job_wakeup");
			}
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
			if (agentMayRun) {
				KernelServiceHelper.startForTask(context, "kernel_service_job_up");
			}
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			Uri data = intent.getData();
			if (agentMayRun && data != null && context.getPackageName().equals(data.getSchemeSpecificPart())) {
				KernelServiceHelper.startForTask(context, "kernel_service_job_up");
			}
		} else if (AppMonitorService.INTENT_ACTION_MONITOR_STOP.equals(action)) {
			Monitor monitor = Monitor.getHandle();
			if (monitor != null && "true".equals(monitor.getDorestart())) {
				if (monitor.isAppMonPolicyValidToRun() && !Util.ATLEAST_OREO) {
					context.startService(new Intent(context, AppMonitorService.class));
				}
				if (agentMayRun) {
					KernelServiceHelper.startForTask(context, "kernel_service_job_up");
				}
			}
		}
	}
}
