package com.pelvaro.auth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of the gateway sessions and primary tokens, to hand AuthMan's logon state from one instance
 * (or app version) to another.
 */
public class MigrationData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final List<AGSessionMigrationData> gatewaySessions = new ArrayList<AGSessionMigrationData>();
    public final List<PrimaryTokenMigrationData> primaryTokens = new ArrayList<PrimaryTokenMigrationData>();
}
