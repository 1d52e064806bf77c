/*
 * Handles two kinds of broadcast. For the wipe action it reads the profile id, the alarm setup
 * time and the self-destruct period, converts the period to milliseconds, and wipes every app of
 * that profile once the period has run out. For any other action it takes the package name from
 * the intent data and the REPLACING extra, and passes them with the action to a new
 * PackageBroadcastHandler thread. The receiver itself keeps no state between broadcasts.
 */
package com.pelvaro.mdx.agent.subsystem.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;

public class PackageBroadcast extends BroadcastReceiver {
	
	private static final Logger m_logger = Logger.getLogger(PackageBroadcast.class);
	private String strExtraReplacing = "android.intent.extra.REPLACING";	
	
	@Override
	public void onReceive(final Context appContext, final Intent intent) {
		
		if (intent.getAction().equals("com.pelvaro.MAM.intent.action.WIPE"))
		{
			final int profileId = intent.getExtras().getInt("ProfileId");
			final long alarmSetTime = intent.getExtras().getLong("AlarmSetupTime");
			long containerSelfDestructPeriod = intent.getExtras().getLong("ContainerSelfDestructPeriod");
			
			// A positive period is scaled by the policy unit, and a negative one by the negated
			// testing unit. A zero period stays zero, and the check below then rejects it, so the
			// broadcast is ignored.
			long containerSelfDestructPeriodInMillis = containerSelfDestructPeriod * ((containerSelfDestructPeriod > 0) ? 
																						MDXAgent.CONTAINER_SELF_DESTRUCT_POLICY_UNITS : 
																							-MDXAgent.CONTAINER_SELF_DESTRUCT_POLICY_UNITS_FOR_TESTING);
			
			if ((containerSelfDestructPeriodInMillis != 0) && 
				hasContainerSelfDestructPeriodExceeded(alarmSetTime, containerSelfDestructPeriodInMillis)) {

				MDXAgent.agent.profileAPIs().wipeAllApps(appContext, profileId);
			} else {
				m_logger.d("Invalid broadcast received for wipe, ignore.");
			}			
			return;
		}
		
		boolean extrasReplacing = intent.getBooleanExtra(strExtraReplacing, false);
		String packageName =null;
		if (intent.getData()!=null)
		{
			// Package names are prepended with the string package: in an intent
			// All package names start with package:
			final int beginIndex=8;
			// The data string has the form "package:com.example.app". Because "package:" is 8
			// characters long, substring(8) leaves "com.example.app".
			packageName=intent.getData().toString().substring(beginIndex).trim();
		}
		// Without data the package name stays null, so the broadcast is only logged and no handler
		// thread starts.
		if ( TextUtils.isEmpty(intent.getAction()) || TextUtils.isEmpty(packageName) )
		{
			m_logger.d("Action received = " + intent.getAction() + " Package name = "+packageName);
			//Nothing to do here but return.
			return;
		}
		
		PackageBroadcastHandler broadcastHandlerThread = new PackageBroadcastHandler(appContext, intent.getAction(), packageName, extrasReplacing);
		broadcastHandlerThread.start();
	}	
	
	
	private boolean hasContainerSelfDestructPeriodExceeded(final long alarmSetTime, final long containerSelfDestructPeriod) {

		final long currentTime = System.currentTimeMillis();

		m_logger.d("Checking if the container self-destruct period has been exceeded, params: - " + currentTime + " , " + alarmSetTime + " , " + containerSelfDestructPeriod);

		// The comparison is strict. Elapsed time exactly equal to the period counts as not
		// exceeded.
		if ((currentTime - alarmSetTime) > containerSelfDestructPeriod) 
		{
			return true;
		}
		return false;
	}
}
