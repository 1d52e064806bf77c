/*
 * Stand-in for com.htc.app.admin.mdmapi.HtcEasAccountInfo (the HTC device-management SDK, v2, which no
 * package registry serves): an Exchange account as the app describes it.
 */
package com.htc.app.admin.mdmapi;

public class HtcEasAccountInfo {
    final String easId;
    final String description;
    final String server;
    final String domain;
    final String userName;
    final String password;
    final boolean ssl;

    public HtcEasAccountInfo(String easId, String description, String server, String domain, String userName,
                             String password, boolean ssl) {
        this.easId = easId;
        this.description = description;
        this.server = server;
        this.domain = domain;
        this.userName = userName;
        this.password = password;
        this.ssl = ssl;
    }
}
