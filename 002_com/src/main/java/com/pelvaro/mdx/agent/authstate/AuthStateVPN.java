/*
 * Runs the VPN step of store authentication. execute saves the profile id, asks the auth handler
 * to start VPN monitoring and init, and then calls waitHere. executeUI reads the VPN status for
 * the same thread's params and takes one branch: it ends the step at once, starts the VPN, or
 * tears down a wrong-profile VPN. Most status branches and every VpnServiceCallbacks method end by
 * calling stopWaiting. The flags they set (bVpnError, bRetryAfterDisconnect) are read by execute
 * after the wait. execute then removes a registered callback, clears the StartVPN operation bit
 * and moves the thread to its next optional state.
 */
package com.pelvaro.mdx.agent.authstate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.VpnService;
import android.os.Build;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.Constants;
import com.pelvaro.mdx.agent.interfaces.IMDXVPN;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXProfileInfo;
import com.pelvaro.mdx.agent.subsystem.MAMDBHelper;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.vpn.VpnServiceCallbacks;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;
import com.pelvaro.mdx.agent.vpn.VpnServiceUtil;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.MAM.ManagedAppHelperService;

import java.util.ArrayList;

public class AuthStateVPN extends AuthState implements VpnServiceCallbacks
{
	private static final Logger m_logger = Logger.getLogger( AuthStateVPN.class );

	private boolean bSuccess;
	/**
	 * Set by an invalid gateway config status or by OnVPNError; execute copies it into the params
	 * as bVPNTrustFailed.
	 */
	private boolean bVpnError;
	/**
	 * Static, so it is shared by every instance and by launchVpnService; it is set wherever a
	 * callback is registered and decides whether execute calls removeCallback.
	 */
	private static boolean bRegisteredCallback;
	/**
	 * Assigned only in executeUI, and updateMDXAppsWithDns starts the helper service with it, so
	 * VPN events can only be reported once executeUI has run.
	 */
	private Context mAppCtx;
	/**
	 * Copied from the params in execute and sent as the profileId extra with every VPN event.
	 */
	private int profileId = Constants.INVALID_ROW_ID;
	/**
	 * Set only by the VPN_NEEDS_DISCONNECT branch; it makes execute run doVpnInit and waitHere a
	 * second time.
	 */
	private boolean bRetryAfterDisconnect;

	@Override
	public void execute( AuthenticateToStoreThread authenticateToStoreThread, IAuthHandler authhandler )
	{
		MDXAgentParams mdxap = authenticateToStoreThread.getParams();

		profileId = mdxap.profileId;

		synchronized( mObject )
		{
			authhandler.doVpnMonitoring( authenticateToStoreThread );
			authhandler.doVpnInit( authenticateToStoreThread );

			waitHere();
		}

		// Reached after a wrong-profile VPN was stopped: init is issued again and the thread waits
		// a second time for its outcome.
		if( bRetryAfterDisconnect )
		{
			synchronized(mObject)
			{
				authhandler.doVpnInit( authenticateToStoreThread );
				waitHere();
			}
		}

		// A VPN error does not stop the state machine here; it is only recorded on the params, and
		// execute still advances to the next state.
		if( bVpnError )
		{
			mdxap.bVPNTrustFailed = true;
		}

		if( bRegisteredCallback )
		{
			VpnServiceMessenger.instance().removeCallback( this );
		}

		// Clears bit 0x100 from params.operations, e.g. a mask of 0x104 becomes 0x004, so
		// isOperationPresent(StartVPN) reports false afterwards.
		mdxap.removeOperation( MDXAgentParams.AuthenticateToStoreOperations.StartVPN );

		authenticateToStoreThread.setNextOptionalAuthState();
	}

	/**
	 * Returns true only when the VPN consent activity was launched with request code
	 * VPN_LAUNCH_ACTIVITY; every other branch returns false.
	 */
	public boolean executeUI( AuthenticateToStoreThread authenticateToStoreThread )
	{
		boolean isVpnConnected = VpnServiceMessenger.instance().isConnected();
		boolean isAnotherVpnConnected = VpnServiceMessenger.instance().isAnotherProfileConnected(authenticateToStoreThread.getParams().profileId);
		boolean bStartActivity = false;

		// Used if getVPNStatus throws: the exception is logged and the step ends through the
		// no-network branch with bSuccess false.
		IMDXVPN.VPNStatus status = IMDXVPN.VPNStatus.VPN_NEEDS_NETWORK;

		try
		{
			status = MDXAgent.agent.vpnAPIs().getVPNStatus(authenticateToStoreThread.getParams(), isVpnConnected, isAnotherVpnConnected);
		}
		catch( Exception e )
		{
			m_logger.e( "Exception thrown from getVPNStatus call", e );
		}

		mAppCtx = authenticateToStoreThread.getParams().context;

		switch( status )
		{
			case VPN_NOT_CAPABLE:
				m_logger.e( "VPN not capable, build=" + Build.VERSION.SDK_INT );
				bSuccess = false;
				stopWaiting();
				break;

			case VPN_INVALID_AG_CONFIG:
				m_logger.w( "VPN cannot be established, invalid AG config" );
				bVpnError = true;
				stopWaiting();
				break;

			case VPN_NEEDS_NETWORK:
				m_logger.w( "VPN cannot be established, no network connectivity" );
				bSuccess = false;
				stopWaiting();
				break;

			case VPN_ESTABLISHED:
				m_logger.i( "VPN already established" );
				bSuccess = true;
				updateMDXAppsWithDns( "VpnStarted" );
				stopWaiting();
				break;

			// Unlike the other non-start branches this does not call stopWaiting; it stops the
			// running VPN service and sets bRetryAfterDisconnect for execute.
			case VPN_NEEDS_DISCONNECT:
				m_logger.w( "VPN requires teardown, wrong profile" );
				bRetryAfterDisconnect = true;
				VpnServiceMessenger.instance().stopVPNService();
				break;

			case VPN_OK:
				m_logger.i( "VPN start required" );
				// The params context must be an Activity here, because startActivityForResult
				// needs one; any other Context makes this cast throw.
				Activity vpn_activity = (Activity)authenticateToStoreThread.getParams().context;
				// prepare returns an Intent when the user has not yet granted VPN consent, and
				// null when consent is already in place, so the VPN can connect directly.
				Intent intent = VpnService.prepare( vpn_activity );
				if ( intent != null )
				{
					m_logger.i( "VPN calling startActivity" );
					vpn_activity.startActivityForResult( intent, Constants.VPN_LAUNCH_ACTIVITY );
					bStartActivity = true;
				}
				else
				{
					m_logger.i( "VPN calling connect" );
					MDXAgentParams params = authenticateToStoreThread.getParams();

					MDXProfileInfo profileInfo = MDXAgent.agent.profileAPIs().getProfileInfo( params.profileId );

					int profileId = params.profileId;

					// The allowed app list is read from the database for this profile and its
					// gateway address, then handed to connect.
					ArrayList<String> allowed_apps = MAMDBHelper.getVpnAllowedApps( vpn_activity.getApplicationContext(),
							authenticateToStoreThread.getDbHelper().getReadableDatabase(),
							profileId,
							profileInfo.AGAddress );

					// The callback is registered before connect so that the OnVPN* methods of this
					// object can report the outcome and end the wait.
					bRegisteredCallback = true;
					VpnServiceMessenger.instance().registerCallback(this);
					VpnServiceMessenger.instance().connect( vpn_activity, profileId, allowed_apps, authenticateToStoreThread.keyManagerData);
				}
				break;

			default:
				m_logger.w( "VPN invalid status = " + status );
				bSuccess = false;
				stopWaiting();
				break;
		}

		return bStartActivity;
	}

	private void updateMDXAppsWithDns( String sVpnEvent )
	{
		//
		// Notifies the MDX apps of a VPN event through ManagedAppHelperService.
		//
		Intent serviceIntent = new Intent( mAppCtx, ManagedAppHelperService.class);
		// The action and extras carry the event name and the profileId field copied in execute,
		// not the row id handed to the callback.
		serviceIntent.setAction( "eventVPN" );
		serviceIntent.putExtra( "vpnEvent", sVpnEvent );
		serviceIntent.putExtra( "profileId", profileId );

		// Starting the service can fail while the app is in the background;
		// in that case the event is sent to the MDX apps directly.
		try
		{
			mAppCtx.startService( serviceIntent );
		}
		catch ( IllegalStateException e )
		{
			m_logger.e( "Failed to start Secure Hub ManagedAppHelperService, sending VPN Event " + sVpnEvent + " directly to MDX apps" );
			ManagedAppHelperService.sendServiceCommand( mAppCtx, profileId, sVpnEvent, "eventVPN" );
		}
	}

	@Override
	public void OnVPNEstablished( int profileRowId )
	{
		m_logger.i( "VPN Established" );
		bSuccess = true;
		updateMDXAppsWithDns( "VpnStarted" );
		stopWaiting();
	}

	/**
	 * Ends the wait without setting bVpnError; if bRetryAfterDisconnect is set, execute then runs
	 * init a second time.
	 */
	@Override
	public void OnVPNDisconnected( int profileRowId )
	{
		m_logger.w( "VPN Disconnected" );
		updateMDXAppsWithDns( "VpnDisconnected" );
		stopWaiting();
	}

	/**
	 * Sets bVpnError, so execute marks the params with bVPNTrustFailed before advancing.
	 */
	@Override
	public void OnVPNError( int code, int profileRowId )
	{
		m_logger.e( "VPN Error code = " + code );
		bVpnError = true;
		updateMDXAppsWithDns( "VpnError" );
		stopWaiting();
	}

	/**
	 * Reports the event and ends the wait but sets neither bSuccess nor bVpnError.
	 */
	@Override
	public void onVPNInvalidCookie(int profileROWID )
	{
		m_logger.e( "onVPNInvalidCookie for profileRowId=" + profileROWID );
		updateMDXAppsWithDns( "VpnBadCookies" );
		stopWaiting();
	}

	/**
	 * Like onVPNInvalidCookie, this sets no flag; only the event name sent to the apps differs.
	 */
	@Override
	public void onVPNSessionTimeout(int profileROWID )
	{
		m_logger.e( "onVPNSessionTimeout for profileRowId=" + profileROWID );
		updateMDXAppsWithDns( "VpnTimeout" );
		stopWaiting();
	}

	/**
	 * Sets no flag; it reports a restart event under the profile id field and ends the wait.
	 */
	@Override
	public void onVPNRestartDemanded( int profileId )
	{
		m_logger.w( "onVpnRestartDemanded for profileId = " + profileId );
		updateMDXAppsWithDns( "VpnRestarted" );
		stopWaiting();
	}

	/**
	 * Static way to start the VPN outside execute. It looks up the profile's gateway address,
	 * reads the allowed apps from db and registers the given callback, which also sets the shared
	 * bRegisteredCallback flag. It then hands off to VpnServiceUtil rather than
	 * VpnServiceMessenger.connect.
	 */
	public static void launchVpnService( Activity callingActivity,
										 SQLiteDatabase db,
										 int profileId,
										 VpnServiceCallbacks callback,
										 IMDXVPN.KeyManagerData keyManagerData)
	{
		MDXProfileInfo profileInfo = MDXAgent.agent.profileAPIs().getProfileInfo(profileId );

		ArrayList<String> allowed_apps = MAMDBHelper.getVpnAllowedApps(callingActivity.getApplicationContext(), db, profileId, profileInfo.AGAddress );

		bRegisteredCallback = true;
		VpnServiceMessenger.instance().registerCallback(callback);

		VpnServiceUtil.launchVpnService(callingActivity, profileId, allowed_apps, callback, keyManagerData);
	}
}
