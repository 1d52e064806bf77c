/*
 * Relays VPN and Access Gateway events to the managed apps of a profile. onCreate stores the
 * service in the static mContext and registers the single VpnCallbacks instance with
 * VpnServiceMessenger; most callbacks call sendServiceCommand, which restarts this service with
 * action "eventVPN" and the event and profile id as extras. onStartCommand then looks up the
 * VPN-allowed apps for that profile and gateway address and starts each app's CtxAppManager with
 * the event as its action. When startService throws IllegalStateException on Android O or later,
 * the code falls back to sendBroadcast. onDestroy clears mContext, after which callbacks send
 * nothing.
 */
package com.pelvaro.work.MAM;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.subsystem.MAMDBHelper;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.vpn.VpnServiceCallbacks;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;

import java.util.ArrayList;
import java.util.Calendar;

public final class ManagedAppHelperService extends Service
{
	public static final String VALUE_PROFILE_ID = "profileId";
	public static final String EXTRA_EVENT = "vpnEvent";
	public static final String ACTION_REFRESH_RESOURCES = "RefreshResources";

	public static final String LOCAL_BINDER = "LOCAL_BINDER";
	public static final String EXTRA_PROFILEID = "profileId";
	public static final String EXTRA_THREAD = "thread";
	public static final String VALUE_PACKAGENAME = "pkgName";

	private static final Logger m_logger = Logger.getLogger(ManagedAppHelperService.class);
	/**
	 * Five minutes in milliseconds (300 × 1000 = 300,000), the least gap between two background
	 * resource refreshes.
	 */
	private static final long TIME_BETWEEN_REFRESHES = 300 * 1000;
	/**
	 * Static, so the throttle is shared by every instance of the service in the process; starting
	 * at 0 lets the first refresh request pass.
	 */
	private static long lastRefresh = 0;

	private MASSAndroidDatabaseHelper mHelper;
	/**
	 * Static so the static callbacks and sendServiceCommand can reach the running service; null
	 * whenever the service is not created.
	 */
	private static Context				mContext = null;
		
	/**
	 * One callback object for the process, so its restarting flag is kept across recreations of
	 * the service.
	 */
	private static VpnCallbacks mVpnCallbacks = new VpnCallbacks();
	
	private static class VpnCallbacks implements VpnServiceCallbacks
	{
		/**
		 * Set by onVPNRestartDemanded and cleared once the following establish event is forwarded.
		 */
		private boolean restarting = false;
		@Override
		public void OnVPNEstablished(int ProfileId)
		{
			/*
			 * Apps are only told about the VPN coming up again after a restart was demanded.
			 */
			
			if(restarting) {
				// Example: onVPNRestartDemanded sets restarting and sends "VpnRestarting"; the
				// next establish sends "VpnRestarted" and clears the flag, so later establish
				// events send nothing.
				ManagedAppHelperService.sendServiceCommand(ManagedAppHelperService.mContext, ProfileId,
						"VpnRestarted", "eventVPN");
				restarting = false;
			}
		}

		@Override
		public void OnVPNDisconnected(int ProfileId)
		{
			ManagedAppHelperService.sendServiceCommand(ManagedAppHelperService.mContext, ProfileId,
					"VpnDisconnected", "eventVPN");
		}

		@Override
		public void OnVPNError(int errorCode, int profileId)
		{
			ManagedAppHelperService.sendServiceCommand(ManagedAppHelperService.mContext, profileId,
					"VpnError", "eventVPN");
		}

		@Override
		public void onVPNInvalidCookie(int profileId)
		{
			//clear the Access Gateway session state kept by the agent
			MDXAgent.agent.authAPIs().clearAccessGatewaySessionState(profileId);
			// The agent's gateway session state for the profile is cleared before the apps get the
			// event.
			ManagedAppHelperService.sendServiceCommand(ManagedAppHelperService.mContext, profileId,"VpnBadCookies","eventVPN");
		}

		@Override
		public void onVPNSessionTimeout(int profileId)
		{
			//clear the Access Gateway session state kept by the agent
			MDXAgent.agent.authAPIs().clearAccessGatewaySessionState(profileId);
			ManagedAppHelperService.sendServiceCommand(ManagedAppHelperService.mContext, profileId,"VpnTimeout","eventVPN");
		}
		
		@Override
		public void onVPNRestartDemanded(int profileId)
		{
			m_logger.d("onVpnRestartDemanded");
			restarting = true;
			ManagedAppHelperService.sendServiceCommand(ManagedAppHelperService.mContext, profileId,
					"VpnRestarting", "eventVPN");
		}
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		mContext = this;
		mHelper = MASSAndroidDatabaseHelper.getHelper(this);
		VpnServiceMessenger.instance().registerCallback(mVpnCallbacks);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A sticky service can be restarted by the system with a null intent, which is handled as
		// an unknown action and does nothing.
		String action = (intent == null ? null : intent.getAction());
		if ("startVPN".equals(action))
		{
			m_logger.i("VPN Monitoring started");
		}
		else if ("eventVPN".equals(action))
		{
			String vpnEvent = intent.getStringExtra(EXTRA_EVENT);
			// -1 stands for a missing profile id extra.
			int profileId = intent.getIntExtra(VALUE_PROFILE_ID, -1);
			String agAddress = VpnServiceMessenger.instance().getAGAddress();
			// The app list is filtered by gateway address, so the event is dropped when no address
			// is known.
			if(!TextUtils.isEmpty(agAddress))
				broadcastVpnEvent(this, mHelper, profileId, vpnEvent,agAddress,VpnServiceMessenger.instance().getDnsServerIp());
		}
		else if (ACTION_REFRESH_RESOURCES.equals(action))
		{
			m_logger.d("Got Refresh Resources action");
			long time = Calendar.getInstance().getTimeInMillis();
			// Example: with lastRefresh at 1,000,000, a request at 1,200,000 (gap 200,000) is
			// skipped, one at 1,400,000 (gap 400,000) runs; skipped requests do not move
			// lastRefresh.
			if(time - lastRefresh > TIME_BETWEEN_REFRESHES)
			{
				lastRefresh = time;
				int profileId = intent.getIntExtra(VALUE_PROFILE_ID, -1);
				String pkgName = intent.getStringExtra("pkgName");
				SilentAuthHandler.backgroundRefreshResources(mContext, pkgName, profileId);
			}
		}
		else if ("eventAG".equals(action))
		{
			String agEvent = intent.getStringExtra(EXTRA_EVENT);
			int profileId = intent.getIntExtra(VALUE_PROFILE_ID, -1);
			// Matching ignores case; a null or other event falls through to the log line.
			if(("AGCertRevoked").equalsIgnoreCase(agEvent))
			{
				m_logger.d("Got AG cert revoked event");
				broadcastAGCertRevokedEvent(agEvent, profileId);
			}
			else if(("AGCookieExpired").equalsIgnoreCase(agEvent))
			{
				m_logger.d("Got AG cookie expired event");
				broadcastAGCookieExpiredEvent(agEvent, profileId);
			}
			else
				m_logger.i("Got unknown AG event = " + agEvent);
		}

		// Asks the system to recreate the service after it is killed, which is why a null intent
		// is possible above.
		return START_STICKY;
	}
	
	private void broadcastAGCertRevokedEvent(String vpnEvent, int profileId)
	{
		SQLiteDatabase db = mHelper.getReadableDatabase();
		ArrayList<String> apps = MAMDBHelper.getAllMAMApps(mContext,db,profileId);
		// Every MAM app of the profile is told about the revoked certificate, not only the
		// VPN-allowed ones.
		for(String pkg : apps)
		{
			Intent in = new Intent();
			in.setClassName(pkg, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
			in.setAction(vpnEvent);
			try{
				startService(in);
			} catch (IllegalStateException ex){
				// Here each app whose start fails gets its own broadcast, unlike the two methods
				// below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					sendBroadcast(in);
				}
			}
		}
	}

	private void broadcastAGCookieExpiredEvent(String vpnEvent, int profileId)
	{
		SQLiteDatabase db = mHelper.getReadableDatabase();
		ArrayList<String> apps = MAMDBHelper.getSBEnabledApps(mContext,db,profileId);
		boolean broadCast = false;
		for(String pkg : apps)
		{
			Intent in = new Intent();
			in.setClassName(pkg, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
			in.setAction(vpnEvent);
			try{
				startService(in);
			} catch (IllegalStateException ex){
				// Only the first failing app gets a broadcast; the flag is set even below Android
				// O, where nothing is sent.
				if(!broadCast)
				{
					broadCast = true;
					m_logger.i("Sending Cookie Expired broadcast");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							sendBroadcast(in);
						}
				}
			}
		}
	}
	

	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onDestroy()
	{
		m_logger.w("VPN Monitoring stopped");
		// Clearing the static context turns later sendServiceCommand calls from the callbacks into
		// no-ops.
		mContext = null;

		if (mHelper != null)
			mHelper.close();

		super.onDestroy();
	}

	private static void broadcastVpnEvent(Context context, MASSAndroidDatabaseHelper helper,
			int profileId, String vpnEvent,String agAddress,int dnsServerIp)
	{
		SQLiteDatabase db = helper.getReadableDatabase();
		// Only apps allowed to use the VPN for this profile and gateway address are notified.
		ArrayList<String> apps = MAMDBHelper.getVpnAllowedApps(mContext,db, profileId,agAddress);
		boolean broadCast = false;
		for (String pkg : apps)
		{
			Intent in = new Intent();
			in.setClassName(pkg, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
			in.setAction(vpnEvent);
			try
			{
				context.startService(in);
			} catch(IllegalStateException ex) {
				// At most one broadcast per call: the flag is set only after a broadcast is
				// actually sent.
				if (!broadCast && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					m_logger.w( "Did not send startService call for VPN Event " +
							vpnEvent + " to MDX App " + pkg + ", sending broadcast event" );
                    context.sendBroadcast(in);
					broadCast = true;
				}
			}
		}
	}

	public static void sendServiceCommand( Context context, int profileID, String vpnEvent,
		String serviceCommand )
	{
		// A null context, as passed while the service is not running, drops the event.
		if ( context != null )
		{
		    Intent intent = new Intent();
		    intent.setClass( context, ManagedAppHelperService.class );
		    intent.setAction( serviceCommand );
		    intent.putExtra( EXTRA_EVENT, vpnEvent );
		    intent.putExtra( ManagedAppHelperService.EXTRA_PROFILEID, profileID );
		    try
		    {
		        // On success the event reaches onStartCommand, which for the "eventVPN" action
		        // fans it out to the apps.
		        context.startService( intent );
		    }
		    catch ( IllegalStateException ex )
		    {
		        /*
		         * Starting the service can be refused on Android O (API level 26) and later.
		         * In that case the VPN event is broadcast to the MDX apps directly.
		         */
		        
		        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		        {
		        	m_logger.w( "Did not send startService call for VPN Event " + vpnEvent + " to SH Service" );
		        	 
		            // Without the service, the fan-out runs here in the caller's context with its
		            // own database helper, closed once the apps are notified.
		            String agAddress=VpnServiceMessenger.instance().getAGAddress();
		            if(!TextUtils.isEmpty(agAddress))
		            {
		              MASSAndroidDatabaseHelper massHelper = null;
		              massHelper = MASSAndroidDatabaseHelper.getHelper(context);
		              broadcastVpnEvent( context, massHelper, profileID, vpnEvent,agAddress, VpnServiceMessenger.instance().getDnsServerIp() );
		              massHelper.close();
		            }
		        }
		    }
		}
	}
}
