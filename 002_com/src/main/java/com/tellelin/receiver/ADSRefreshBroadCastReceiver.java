/*
 * Receives refresh and upgrade broadcasts and stores each intent's upgrade flag in private
 * preferences. It then either queues a refresh on ADSRefreshWakefulService or reschedules the
 * repeating alarm. The alarm built by updateADSRefreshAlarm targets this receiver with
 * ACTION_ADS_REFRESH and an interval extra but no reboot flag. Each firing therefore queues a
 * refresh and records its time without rescheduling, and setInexactRepeating keeps the alarm
 * repeating.
 */
package com.tellelin.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.tellelin.service.ADSRefreshWakefulService;

/**
 * Hands the refresh to ADSRefreshWakefulService as job work, which holds its own wake lock while
 * the work runs.
 */
public class ADSRefreshBroadCastReceiver  extends WakefulBroadcastReceiver {
	private static Logger logger = new Logger(ADSRefreshBroadCastReceiver.class.getSimpleName());

	public static final String ACTION_ADS_REFRESH = "com.tellelin.broadcast.UpdateADSValues";
	public static final String KEY_REFRESH_INTERVAL = "Refresh_Interval";
	public static final String KEY_REBOOT_ALARM = "Reboot_Alarm";
	public static final String UPGRADE_STATUS_PREFS = "Upgrade_status";

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.i("Got a broadcast : " +  intent.getAction());
		final boolean bIsUpgrade = intent.getBooleanExtra("com.tellelin.broadcast.upgarde.status", false);
		long refreshInterval = intent.getLongExtra(ADSRefreshBroadCastReceiver.KEY_REFRESH_INTERVAL, -1L);

		SharedPreferences prefs = context.getSharedPreferences(UPGRADE_STATUS_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("com.tellelin.broadcast.upgarde.status", bIsUpgrade);
		// commit writes synchronously before any work is queued, and its boolean result is
		// ignored.
		edit.commit();
		logger.d6("This is upgrade : " + bIsUpgrade);

		// Any action other than the upgrade action, including ACTION_ADS_REFRESH, triggers an
		// immediate refresh.
		if (!"com.tellelin.broadcast.upgarde".equals(intent.getAction())) {
			Intent service = new Intent(context, ADSRefreshWakefulService.class);
			logger.d("Starting service @ " + SystemClock.elapsedRealtime());
			ADSRefreshWakefulService.enqueueWork(context, service);
			// keep track of refresh time
			WorkUtils.setLastRefreshTime(context, System.currentTimeMillis());
			boolean bAlarmReboot = intent.getBooleanExtra(ADSRefreshBroadCastReceiver.KEY_REBOOT_ALARM, false);
			if (bAlarmReboot == true) {
				logger.d("Got the alarm intent after a reboot. Now scheduling repeating alarms : ");
				// With no interval extra, the default of -1 falls back to 259200000 ms, which is
				// 72 hours.
				if (refreshInterval == -1L) {
					refreshInterval = 259200000L;
				}
				updateADSRefreshAlarm(context, refreshInterval);
			}
		} else {
			// An upgrade broadcast queues no refresh and always reschedules with the 72-hour
			// fallback, ignoring any interval extra.
			updateADSRefreshAlarm(context, 259200000L);
		}
	}

	/**
	 * Schedules the repeating refresh alarm, replacing any pending alarm
	 * intent that was set before.
	 */
	public void updateADSRefreshAlarm(Context context, long refreshInterval) {
		logger.d("Setting the alarm: " + refreshInterval);
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context,
				ADSRefreshBroadCastReceiver.class);
		intent.setAction(ADSRefreshBroadCastReceiver.ACTION_ADS_REFRESH);
		intent.putExtra(ADSRefreshBroadCastReceiver.KEY_REFRESH_INTERVAL,
				refreshInterval);
		// Request code 0, this component and this action match the PendingIntent in cancelAlarm,
		// since extras do not affect the match. FLAG_CANCEL_CURRENT drops the earlier
		// PendingIntent so that the new interval extra is used.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + refreshInterval,
				refreshInterval, alarmIntent);
	}

	public void cancelAlarm(Context context) {
		logger.d("Cancel the alarm ");
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context,
				ADSRefreshBroadCastReceiver.class);
		intent.setAction(ADSRefreshBroadCastReceiver.ACTION_ADS_REFRESH);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Cancels by matching component and action, so it removes the alarm set by
		// updateADSRefreshAlarm whatever interval that alarm carried.
		alarmMgr.cancel(alarmIntent);
	}
}
