package com.pelvaro.work.MAM;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.mdx.agent.interfaces.IMDXVPN;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.vpn.config.IVPNConfiguration;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgUtility;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.util.ConnectivityUtils;

import java.util.ArrayList;

/**
 * IMDXVPN implementation providing VPN status, VPN configuration and key manager data for a profile.
 */
public class MDXVPNHelper implements IMDXVPN
{
	private static final Logger m_logger = Logger.getLogger(MDXVPNHelper.class);

	/**
	 * vpnConnected means a VPN is already up; otherVpnConnected is read only when it is. Checks run in order,
	 * and the first missing piece leaves the result at VPN_NOT_CAPABLE.
	 */
	@Override
	public VPNStatus getVPNStatus(MDXAgentParams params, boolean vpnConnected, boolean otherVpnConnected)
	{
		// Stays VPN_NOT_CAPABLE for missing profile data, missing AG info, no authentication, or
		// an AG that is not VPN-capable.
		VPNStatus status = VPNStatus.VPN_NOT_CAPABLE;
		ProfileData profileData;

		profileData = (ProfileData) params.authInfo.wProfileData;
		if (profileData == null)
		{
			m_logger.d("VPNStatus: profileData is null; assuming not VPN-capable");
		}
		else
		if (profileData.m_agInfo == null)
		{
			m_logger.d("VPNStatus: profileData.m_agInfo is null; assuming not VPN-capable");
		}
		else
		if (!profileData.m_agInfo.getAGAuthInfo().isAuthenticated())
		{
			m_logger.d("VPNStatus: profileData.m_agInfo.m_authResult is null; assuming not VPN-capable");
		}
		else
		if (profileData.m_agInfo.getAGAuthInfo().isVPNCapable())
		{
		    //check if VPN is already established
		    if (!vpnConnected)
		    {
				//check that we have network connectivity
				if (!ConnectivityUtils.isOnline(params.context))
				{
					// Offline takes precedence: the VPN config is only read once the device is
					// online, so a missing config is not reported without network.
					status = VPNStatus.VPN_NEEDS_NETWORK;
					m_logger.d("VPNStatus: no network connectivity");
				}
				else
				{
				    // Provisional; downgraded to VPN_INVALID_AG_CONFIG when AgUtility returns no
				    // config.
				    status = VPNStatus.VPN_OK;
					if (profileData.m_agInfo != null)
					{
						IVPNConfiguration vpnConfig = AgUtility.getVpnConfig(params.context);
						if (vpnConfig == null)
						{
                            m_logger.d("VPNStatus: no VPN Config");
							status = VPNStatus.VPN_INVALID_AG_CONFIG;
						}
					}
				}
		    }
		    else
		    {
		        // With a VPN already up, otherVpnConnected decides whether it belongs to another profile
		        // and must be disconnected first.
		        if (otherVpnConnected)
		        {
		            status = VPNStatus.VPN_NEEDS_DISCONNECT;
                    m_logger.d("VPNStatus: connected to another profile");
		        }
		        else
		        {
		            status = VPNStatus.VPN_ESTABLISHED;
                    m_logger.d("VPNStatus: already established");
		        }
		    }
		}

		return status;
	}

	/**
	 * Returns null for an unknown profile, a profile without AG info, an unauthenticated profile,
	 * or on DeliveryServicesException.
	 */
	@Override
	public IVPNConfiguration getVPNConfig(Context context, int profileID)
	{
		AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
		IVPNConfiguration vpnConfig = null;
		try
		{
			ProfileData profileData = ProfileManager.getProfile(helper, profileID);
			// The short-circuit order keeps getAGAuthInfo from running on a null m_agInfo.
			if ((profileData != null) && (profileData.m_agInfo != null) && profileData.m_agInfo.getAGAuthInfo().isAuthenticated())
			{
				vpnConfig = AgUtility.getVpnConfig(context);
			}
		}
		catch (DeliveryServicesException e)
		{
			e.printStackTrace();
		}
		// Reached both after a normal lookup and after a caught DeliveryServicesException.
		helper.close();
		return vpnConfig;
	}

	@Override
	public KeyManagerData getKeyManagerData(Context context, int profileID)
	{
		return getKeyManagerDataHelper(context, profileID);
	}

	@Override
	public void restartVPNService(Context context, int profileId)
	{
		// Does nothing for an unknown profile or a profile without AG info.
		AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
		try
		{
			ProfileData prof = ProfileManager.getProfile(helper, profileId);
			if ((prof != null) && (prof.m_agInfo != null))
			{
				// Hold new list
				ArrayList<String> vpnAllowedApps = null;

				// Get the apps allowed to use the VPN of the current profile
				vpnAllowedApps = MDXAgent.getVpnAllowedApps(context.getApplicationContext(), prof.getProfileRowId(), prof.m_agInfo.getAccessGatewayAddress());

				// restart VPN with current handle
				ProfileHelper.restartVPNService(new DSClientExecutionContext(null, context), prof, vpnAllowedApps );
			}

		}
		catch (DeliveryServicesException e)
		{
			e.printStackTrace();
		}
		helper.close();
	}

	/**
	 * Builds the key manager data of a profile. Must not be called from the main UI thread.
	 * @param context Application Context Provided
	 * @param profileID profile to read the key manager data from
	 * @return the key manager data, or null when called from the main thread or on error
	 */
	public static KeyManagerData getKeyManagerDataHelper(Context context, int profileID)
	{
		// Stays null when called on the main thread or when the profile lookup throws
		// DeliveryServicesException.
		KeyManagerData kmd = null;

		// check if called from main UI thread
		if (Looper.myLooper() == Looper.getMainLooper())
			m_logger.e("Cannot get KeyManagerData from Main UI Thread:", new Throwable());
		else
		{
			try
			{
				ProfileData profdata = ProfileManager.getProfile(AndroidDatabaseHelper.getHelper(context), profileID);
				if (profdata == null)
					return null;
				// The intent is always wrapped, so callers get a non-null KeyManagerData with null
				// certificate fields when the profile has no key manager data.
				Intent intent = new Intent();

				DSClientExecutionContext eCtx = new DSClientExecutionContext(null, context);
				com.pelvaro.work.certificatehandling.keymanager.KeyManagerData com_pelvaro_work_keymanager_kmd = profdata.getKeyManagerData(eCtx);
				if (com_pelvaro_work_keymanager_kmd != null)
				{
					// Fills the intent before it is wrapped, so the returned data carries these
					// params.
					com_pelvaro_work_keymanager_kmd.addIntentParams(context, intent);
					
					kmd = new KeyManagerData(com_pelvaro_work_keymanager_kmd.getCertAlias(),
						com_pelvaro_work_keymanager_kmd.getPrivateKey(),
						com_pelvaro_work_keymanager_kmd.getCertChain(),
						intent);
				}
				else
					kmd = new KeyManagerData(null, null, null, intent);
			}
			catch (DeliveryServicesException e)
			{
				e.printStackTrace();
			}
		}

		return kmd;
	}

}
