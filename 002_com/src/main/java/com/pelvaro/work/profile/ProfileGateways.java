/*
 * Builds the set of access gateways for one profile, keyed by host name with port, from the
 * gateway rows stored for that profile, and picks out a default gateway. The constructor does all
 * the work: it reads the rows through GatewayHelper, wraps each in AccessGatewayInformation and
 * marks the entry whose host matches the supplied default, or makes a separate default entry when
 * none matches. The query methods then only read the map and the default, so the set stays as it
 * was when the object was built.
 */
package com.pelvaro.work.profile;

import android.text.TextUtils;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Gateway;
import com.pelvaro.work.database.helpers.GatewayHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.UriUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ProfileGateways
{

    /**
     * Maps the host-name-with-port string from UriUtils to its gateway info; rows whose address
     * gives no host name are left out, and a later row with the same key replaces an earlier one.
     */
    private HashMap<String, AccessGatewayInformation> m_configuredGateways;

    private int m_profileRowId = 0;

    private AccessGatewayInformation m_defaultGateway;

    private static final Logger m_logger = Logger.getLogger(ProfileGateways.class);

    public ProfileGateways(int profileRowId, AndroidDatabaseHelper dbHelper, Gateway defaultGateway)
    {
        m_profileRowId = profileRowId;
        m_configuredGateways = new HashMap<>();

        /* Initialize the default gateway */
        String defaultGatewayHostName = UriUtils.getHostNameWithPort(defaultGateway.m_gatewayAddress);
        // A default with no usable host name is only logged, so it matches no configured row and
        // ends up in its own entry below.
        if (defaultGatewayHostName == null)
        {
            m_logger.w("Invalid Host name for Default Gateway :" + defaultGateway.m_gatewayAddress);
        }

        /* Initialize the configured gateways */
        Collection<Gateway> gateways = GatewayHelper.getAllGateways(dbHelper, m_profileRowId);
        for (Gateway gateway : gateways)
        {
            AccessGatewayInformation agInfo = new AccessGatewayInformation(gateway, m_profileRowId, false);
            String gatewayHostName = UriUtils.getHostNameWithPort(gateway.m_gatewayAddress);
            if (gatewayHostName != null)
            {
                m_configuredGateways.put(gatewayHostName, agInfo);
                // When more than one row matches the default host, the last one seen becomes the
                // default; each match is flagged with setDefault(true).
                if (defaultGatewayHostName != null && defaultGatewayHostName.equalsIgnoreCase(gatewayHostName))
                {
                    m_defaultGateway = agInfo;
                    m_defaultGateway.setDefault(true);
                }
            }
            else
            {
                m_logger.w("Invalid Host name for Gateway :" + gateway.m_gatewayAddress);
            }
        }

        /* If the default gateway is not in configured gateway list, create AGInfo for it */
        if(m_defaultGateway == null)
        {
            // After this line m_defaultGateway is never null, so getConfiguredGateway with an
            // empty URI always returns a value.
            m_defaultGateway = new AccessGatewayInformation(defaultGateway, m_profileRowId, true);
        }
    }

    public boolean isGatewayConfigured(String gatewayURL)
    {
        String gatewayHostName = UriUtils.getHostNameWithPort(gatewayURL);
        if (gatewayHostName != null && m_configuredGateways.get(gatewayHostName) != null)
        {
            return true;
        }
        return false;
    }

    public AccessGatewayInformation getConfiguredGateway(String gatewayUri) throws DeliveryServicesException
    {
        AccessGatewayInformation agInfo = null;
        // An empty or null URI selects the default gateway; any other URI must resolve to a key in
        // the map, so a default that was not configured can only be reached this way.
        if (TextUtils.isEmpty(gatewayUri))
        {
            agInfo = m_defaultGateway;
        }
        else
        {
            String gatewayHostName = UriUtils.getHostNameWithPort(gatewayUri);
            if (!TextUtils.isEmpty(gatewayHostName))
            {
                agInfo = m_configuredGateways.get(gatewayHostName);
            }
        }

        if (agInfo == null)
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusGatewayNotConfigured);
        }
        return agInfo;
    }

    public AccessGatewayInformation getDefaultGateway()
    {
        return m_defaultGateway;
    }

    public ArrayList<String> getConfiguredGatewaysOtherThan(String gatewayUrl)
    {
        ArrayList<String> listOfGateways = new ArrayList<>();
        // If the URL gives no host name, equalsIgnoreCase(null) is false for each key, so the
        // addresses of all configured gateways are returned.
        String gatewayHostName = UriUtils.getHostNameWithPort(gatewayUrl);
        Set<String> keys = m_configuredGateways.keySet();
        for (String key : keys)
        {
            if (!key.equalsIgnoreCase(gatewayHostName))
            {
                listOfGateways.add(m_configuredGateways.get(key).getAccessGatewayAddress());
            }
        }
        return listOfGateways;
    }
}
