/*
 * Schedules a wakeup broadcast of WAKEUP_INTENT through AlarmManager and, outside direct boot,
 * also schedules a WakeupJob. init must run first to store the AlarmManager, PendingIntent and
 * context that set uses; until then set only logs an error.
 */
package com.tellelin.configuration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.job.WakeupJob;
import com.pelvaro.work.log.Logger;
import com.tellelin.Util;

public class Alarm
{
	static private Logger logger = Logger.getLogger("Alarm");

	static private AlarmManager am			= null;
	static private PendingIntent pi	= null;
	static private Context mContext = null;
	
	public static final String WAKEUP_INTENT = "melveren.EveryWAN.WAKEUP";

	/**
	 * Initializes the Alarm class.
	 * 
	 * @param context
	 */
	public static void init( Context context )
	{
		am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

		Intent intent = new Intent( WAKEUP_INTENT );
		// Request code 0 with the same intent yields the same PendingIntent each time, so each set
		// replaces the previous alarm instead of adding one.
		pi = PendingIntent.getBroadcast( context, 0, intent, 0 );
		mContext = context;
	}

	/**
	 * Tests if the Alarm class is initialized.
	 * 
	 * @return True if the alarm class is initialized. False otherwise.
	 */
	public static boolean isInit()
	{
		return am != null;
	}

	public static void set( long fireInNSeconds)
	{
		if (!isInit()) {
			logger.e("not initialized");
			return;
		}
		synchronized (am) {
			// Adds 10 seconds, then converts to milliseconds from elapsedRealtime: set(50) fires
			// 60000 ms from now, waking the device if it is asleep.
			fireInNSeconds += 10;
			logger.d("set to " + fireInNSeconds);
			fireInNSeconds *= 1000;
			long futurems = SystemClock.elapsedRealtime() + fireInNSeconds;
			if(Util.ATLEAST_OREO)
		    am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, futurems, pi);
			else am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futurems, pi);
			logger.i("Starting a job scheduler to wake up Kernel Service");

			if (!WorkUtils.isDirectBoot(mContext))
			WakeupJob.scheduleJob();
		}
	}

}
