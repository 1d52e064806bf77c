package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.impl.Utils;

import java.util.Arrays;

/**
 * Holds the configuration of a store: its gateways, routing option, beacons and token service URLs.
 */
public final class StoreConfiguration
{
	/**
	 * Method of routing per store
	 */
	public enum RouteOption
	{
		/**
		 * Requests are not fixed to a single route.
		 */
		Roaming,

		/**
		 * All traffic goes via the preferred gateway, which must therefore be set.
		 */
		FixedViaGateway,
		/**
		 * Traffic goes directly, without a gateway.
		 */
		FixedDirect,
	}

	private final String m_Storeid;
	private final String m_DebugName;
	private final GatewayInfo m_AllGateways[];
	private final GatewayInfo m_PreferredGateway;
	private final RouteOption m_RouteOption;
	private final BeaconInfo[] m_Beacons;
	private final AMUrl m_TokenServiceUrl;
	private final AMUrl m_TokenValidationServiceUrl;

	/**
	 * Constructs a new StoreConfiguration object.
	 * 
	 * @param storeId
	 *            The ID of the store - must not be null or empty.
	 * @param debugName
	 *            A short friendly name for the store (this is potentially logged - so avoid including sensitive information).
	 *            Null or "" results in "unknown".
	 * @param gateways
	 *            all the gateways that the config service knows about for the store - may be null - if so a zero len list will be created instead
	 * @param preferredGateway
	 *            must be null if there are no gateways, otherwise must not be null and must be in the 'gateways' array
	 * @param routeOption
	 *            Selects routing option by type. The argument cannot be null
	 * @param beacons
	 *            (optional) all the beacon URLs that the config service knows about for the store - may be null
	 * @param tokenServiceUrl
	 *            A {@link AMUrl} instance for the token service - may be null if not configured
	 * @param tokenValidationServiceUrl
	 *            A {@link AMUrl} instance for the token validation service - may be null if not configured
	 * @exception BadArgumentException
	 */
	public StoreConfiguration(String storeId,
			String debugName,
			GatewayInfo[] gateways,
			GatewayInfo preferredGateway,
			RouteOption routeOption,
			BeaconInfo[] beacons,
			AMUrl tokenServiceUrl,
			AMUrl tokenValidationServiceUrl)
			throws BadArgumentException
	{
		// Only null or zero-length ids are rejected; a whitespace-only id passes. This check runs
		// before any field is set, so a bad id is reported ahead of every other argument error.
		if (storeId == null || 0 == storeId.length())
			throw AuthManException.badArgument("storeId is null or empty");

		m_Storeid = storeId;
		// Null or empty becomes "unknown", so getDebugName never returns null or empty.
		m_DebugName = (debugName == null || 0 == debugName.length()) ? "unknown" : debugName;
		// Null becomes a zero-length array, so the checks below can use length without a null
		// test. A non-null array is cloned shallowly: later changes to the caller's array do not
		// reach this object, but the GatewayInfo elements are shared.
		if (gateways == null)
			m_AllGateways = new GatewayInfo[0];
		else
			m_AllGateways = gateways.clone(); // make safe copy

		// Together with the next check, this makes preferredGateway non-null exactly when there is
		// at least one gateway.
		if (preferredGateway != null && 0 == m_AllGateways.length)
			throw AuthManException.badArgument("preferredGateway is set but gateways are null / empty.");

		if (preferredGateway == null && m_AllGateways.length > 0)
			throw AuthManException.badArgument("preferredGateway is null but gateways are specified.");

		m_PreferredGateway = preferredGateway;

		if (preferredGateway != null)
		{
			boolean match = false;
			for (GatewayInfo gw : m_AllGateways)
			{
				// Membership is tested with hasEqualUrl, not identity. A separate instance with
				// the same URL matches, and the caller's instance is the one stored.
				if (m_PreferredGateway.hasEqualUrl(gw))
				{
					match = true;
					break;
				}
			}
			if (!match)
				throw AuthManException.badArgument("preferredGateway is not in the gateways specified.");
		}

		// Null is only checked after the gateway checks, so gateway errors are reported first when
		// several arguments are bad.
		m_RouteOption = routeOption;
		if (m_RouteOption == null)
		{
			throw AuthManException.badArgument("routeOption must not be null!");
		}

		// By the rules above, FixedViaGateway also implies at least one gateway. Roaming and
		// FixedDirect accept no gateways.
		if (m_RouteOption == RouteOption.FixedViaGateway && m_PreferredGateway == null)
		{
			throw AuthManException.badArgument("routeOption is FixedViaGateway but no preferred gateway is specified!");
		}

		// Same handling as gateways: null gives a zero-length array and a non-null array is
		// cloned.
		if (beacons == null)
			m_Beacons = new BeaconInfo[0];
		else
			m_Beacons = beacons.clone();

		// Neither token URL is checked; both may be null.
		m_TokenServiceUrl = tokenServiceUrl;
		m_TokenValidationServiceUrl = tokenValidationServiceUrl;
	}

	/**
	 * Returns the store ID.
	 * 
	 * @return a string representing the store ID.
	 */
	public String getStoreId()
	{
		return m_Storeid;
	}

	/**
	 * Returns the "Debugging name" of the store.
	 * 
	 * @return a string representing the store's debug friendly name.
	 */
	public String getDebugName()
	{
		return m_DebugName;
	}

	/**
	 * Returns a list of Gateways that the config service knows about for the store.
	 * 
	 * @return the list of all known Gateways for the store. 0 length if there were none specified - will never be null
	 */
	public GatewayInfo[] getAllGateways()
	{
		return m_AllGateways;
	}

	/**
	 * Returns the preferred gateway for the store.
	 * 
	 * @return the preferred gateway information for the store.
	 */
	public GatewayInfo getPreferredGateway()
	{
		return m_PreferredGateway;
	}

	/**
	 * Returns the routing option for the store.
	 * 
	 * @return the routing option for the store.
	 */
	public RouteOption getRouteOption()
	{
		return m_RouteOption;
	}

	/**
	 * Returns the list of beacons for the store.
	 * 
	 * @return the list of beacons details for the store. If no beacons specified the list is zero length (never null)
	 */
	public BeaconInfo[] getBeacons()
	{
		return m_Beacons;
	}

	/**
	 * Returns the Token Service Url of the store.
	 * 
	 * @return the Token Service Url for the store.
	 */
	public AMUrl getTokenServiceUrl()
	{
		return m_TokenServiceUrl;
	}

	/**
	 * Returns the Token Validation Service Url of the store.
	 * 
	 * @return the Token Validation Service Url for the store.
	 */
	public AMUrl getTokenValidationServiceUrl()
	{
		return m_TokenValidationServiceUrl;
	}

	@Override
	public String toString()
	{
		String gateways_as_string = Arrays.toString(m_AllGateways);
		String beacons_as_string = Arrays.toString(m_Beacons);
		// getRouteOption().name() cannot throw here because the constructor rejects a null route
		// option. The token service URLs are not included.
		return Utils.format("StoreConfiguration: Id (%s) DebugName (%s) Gateways(%s) PreferredGW (%s) RouteOption (%s) Beacons (%s)",
				getStoreId(), getDebugName(), gateways_as_string, getPreferredGateway(), getRouteOption().name(),
				beacons_as_string);
	}

}
