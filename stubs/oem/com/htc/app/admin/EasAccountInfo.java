/*
 * Stand-in for com.htc.app.admin.EasAccountInfo (the HTC device-management SDK, which no package registry
 * serves): an Exchange account as the app describes it.
 */
package com.htc.app.admin;

public class EasAccountInfo {
    public final String displayName;
    public final String emailAddress;
    public final String serverAddress;
    public final String domainName;
    public final String userName;
    public final String password;
    public final boolean useSsl;

    public EasAccountInfo(String displayName, String emailAddress, String serverAddress, String domainName,
                          String userName, String password, boolean useSsl) {
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.serverAddress = serverAddress;
        this.domainName = domainName;
        this.userName = userName;
        this.password = password;
        this.useSsl = useSsl;
    }
}
