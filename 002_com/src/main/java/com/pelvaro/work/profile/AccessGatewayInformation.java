package com.pelvaro.work.profile;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.accessgateway.AGEnterpriseEdition;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.database.Dao.Gateway;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.log.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class AccessGatewayInformation
{
	/**
	 * Log entries are tagged with ProfileData rather than this class.
	 */
	private static final Logger m_logger = Logger.getLogger(ProfileData.class);

	// AG server address

	private String m_ServerAddress;

	// AG type

	private int m_agType = -1;

	// AG auth mode

	private int m_agAuthMode;

	// AG authentication info obtained after authentication with AG

	private AGAuthenticationInfo m_AGAuthInfo;
	private boolean m_isDefault;

	/**
	 * Constructor which intializes the various members of this class
	 *
	 * @param agDbInfo
	 *            Gateway record providing the address, edition and auth mode
	 * @param agIndex
	 *            Index of the gateway (unused)
	 * @param isDefault
	 *            Whether this is the default gateway
	 */
	public AccessGatewayInformation(Gateway agDbInfo, int agIndex, boolean isDefault) {

		// agIndex is not stored. m_AGAuthInfo gets a default instance below and is never
		// reassigned, so the accessors dereference it without null checks.
		this.m_ServerAddress = agDbInfo.m_gatewayAddress;
		this.m_agType = agDbInfo.m_gatewayEdition;
		this.m_agAuthMode = agDbInfo.m_gatewayAuth;
		// Set the default AG auth info
		m_AGAuthInfo = getAGAuthInfoFromResult(null);
		m_isDefault = isDefault;
	}

	public boolean isDefaultGateway()
	{
		return m_isDefault;
	}

	/**
	 * Returns whether the AG authentication is valid
	 */
	public boolean isAuthenticated()
	{
		//Setting the rule to use store route specified by the user if Access Gateway authentication is used
		SiteManager.setStoreRouteToFixedViaGateway();
		// The route change above happens on every call, even when this returns false.
		return m_AGAuthInfo.isAuthenticated();
	}

	/**
	 * @return m_ServerAdress - Host address of the access gateway
	 */
	public String getAccessGatewayAddress()
	{
		return m_ServerAddress;
	}

	/**
	 * Returns the AGAuthenticationInfo for the AG
	 */
	public AGAuthenticationInfo getAGAuthInfo()
	{
		return m_AGAuthInfo;
	}

	/**
	 * Returns the AGAuthenticationInfo initialized with the specified AG auth result
	 *
	 * @param result
	 *            AG auth result, or null for a default instance
	 * @return the AG authentication info
	 */
	public static AGAuthenticationInfo getAGAuthInfoFromResult(
			AgAuthResult result)
	{
		AGAuthenticationInfo agAuthInfo;
		// Null gives a default instance, as the constructor uses; otherwise the info is built from
		// the result.
		if (result == null) {
			agAuthInfo = new AGAuthenticationInfo();
		} else {
			agAuthInfo = new AGAuthenticationInfo(result);
		}
		return agAuthInfo;
	}

	public int getAgAuthMode()
	{
		return m_agAuthMode;
	}

	protected void setAgAuthResult(AgAuthResult newResult)
	{
		// Updates the existing info in place, so the object already returned by getAGAuthInfo is
		// the one that changes.
		m_AGAuthInfo.setAuthResult(newResult);
	}

	@Override
	public String toString()
	{
		// Omits the server address and the default flag.
		return " agType =" + m_agType + ", agAuthMode =" + m_agAuthMode + ";";

	}

	/**
	 * Whether this AG is VPN capable.
	 */
	public boolean isVPNCapable()
	{
		return m_AGAuthInfo.isVPNCapable();
	}

	/**
	 * Does this AG support full VPN tunnelling.
	 */
	public boolean supportsFullVPN()
	{
		return m_AGAuthInfo.supportFullVPN();
	}

	public static void clearAGSessionState(DSClientExecutionContext serviceContext,
			HttpRequestParameters requestParameters, String hostName, AgAuthResult authResult)
	{
		try {
			// Does nothing when hostName is empty or authResult is null. hostName must be a full
			// URL with a scheme, or the URL constructor throws.
			if (!TextUtils.isEmpty(hostName) && authResult != null) {
				URL agUrl = new URL(hostName);

				// Tear down AG session info
				AGEnterpriseEdition.clearSessionState(serviceContext, requestParameters, agUrl, authResult);
			}
		} catch (DeliveryServicesException e) {
			// Failures are logged and swallowed; callers get no signal that teardown failed.
			m_logger.e("Error in clearing the session state", e);
		} catch (MalformedURLException e) {
			m_logger.e("Error in clearing the session state", e);
		}
	}

	/**
	 * Only mode 4 skips user input. Modes 5 and 6 also use a certificate but still return true
	 * here.
	 */
	public boolean authRequiresUserInput() {
		// Auth mode 4 is certificate-only authentication
		return getAgAuthMode() != 4;
	}

	public void setDefault(boolean aFlag) {
		this.m_isDefault = aFlag;
	}

	public boolean isClientCertEnabled() {
		// Auth modes 4, 5 and 6 use a client certificate
		return (getAgAuthMode() == 4) || (getAgAuthMode() == 5) || (getAgAuthMode() == 6);
	}
}
