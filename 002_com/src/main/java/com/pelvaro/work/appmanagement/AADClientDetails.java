/*
 * Mutable holder for the three strings that the compliance controller reads from the server's
 * client-details JSON: client id, redirect URI and mode, each with its own getter and setter.
 */
package com.pelvaro.work.appmanagement;

public class AADClientDetails {

    private String clientId;
    private String redirectURI;
    private String mode;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return this.clientId;
    }

    public void setRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
    }

    public String getRedirectURI() {
        return this.redirectURI;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
