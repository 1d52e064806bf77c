package com.pelvaro.auth;

import java.io.Serializable;

/**
 * One primary token in MigrationData, with the gateway session it was got through (single sign-on), if any.
 */
public class PrimaryTokenMigrationData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String primaryTokenValue;
    public AMUrl tokenServiceUrl;
    public String tokenServiceRealm;
    public String protocolName;
    public String storeId;
    public AGSessionMigrationData agSessionUsedForSSOn;
}
