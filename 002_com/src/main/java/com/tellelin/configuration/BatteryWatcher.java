/*
 * Reads the battery state once per call into the shared static fields percent and plugged.
 */
package com.tellelin.configuration;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.pelvaro.work.log.Logger;

public class BatteryWatcher
{
	static private Logger logger = Logger.getLogger( "Battery" );
	static final private IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

	/**
	 * Both fields stay at -1 when the status cannot be read.
	 */
	static public int percent = -1;
	static public int plugged = -1;
	
	static public void get( Context context )
	{
		try
		{
			percent = -1;
			plugged = -1;
			// A null receiver returns the last sticky battery broadcast without registering
			// anything.
			Intent batteryStatus = context.registerReceiver(null, filter);
			int capacity = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			if (capacity == -1 || scale == 0)
				return;
			// For example, level 45 at scale 50 gives percent 90.
			percent = capacity * 100 / scale;
			plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		}
		catch( Exception e )
		{
			logger.w( "", e );
		}
	}
}
