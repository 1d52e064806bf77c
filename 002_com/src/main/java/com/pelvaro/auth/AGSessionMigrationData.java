/*
 * A plain serializable holder whose public fields are filled and read by the code that builds or
 * restores a MigrationData snapshot.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.impl.AGAuthProtocolType;
import com.pelvaro.auth.impl.GatewayProxyMode;

import java.io.Serializable;

/**
 * One gateway session in MigrationData.
 */
public class AGSessionMigrationData implements Serializable
{
    /**
     * Fixed, so Java serialization still reads older snapshots after fields are added or removed.
     */
    private static final long serialVersionUID = 1L;

    public GatewayInfo gateway;
    public GatewayProxyMode proxyMode;
    public String sessionCookie;
    public String storeId;
    public boolean passwordUsed;
    public boolean vpnCapable;
    public String vpnConfigPath;
    public AGAuthProtocolType agProtocolType;
    public AMUrl formsLogoffUrl;
    public String legacyModeSetClientResponseBody;
}
