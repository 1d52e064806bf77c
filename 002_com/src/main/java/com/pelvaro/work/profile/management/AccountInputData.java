package com.pelvaro.work.profile.management;

import com.pelvaro.work.Constants;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;

import java.net.URL;

/**
 * What the user (or discovery) gave for a new account: the server address found by discovery,
 * the address as typed, the server's type, the credentials and domain, and the client
 * certificate's key manager. Account creation overwrites the address with the accounts document
 * URL and the user name with what the server returns.
 */
public class AccountInputData {
    private URL m_serverAddress;
    private final String m_userInputAddress;
    private Constants.ServerType m_serverType;
    private String m_username;
    private String m_password;
    private String m_domain;
    private X509CtxKeyManager m_keyManager;

    public AccountInputData(URL serverAddress, String userInputAddress, Constants.ServerType serverType,
                            String username, String password, String domain, X509CtxKeyManager keyManager) {
        m_serverAddress = serverAddress;
        m_userInputAddress = userInputAddress;
        m_serverType = serverType;
        m_username = username;
        m_password = password;
        m_domain = domain;
        m_keyManager = keyManager;
    }

    public URL getServerAddress() {
        return m_serverAddress;
    }

    public void setServerAddress(URL serverAddress) {
        m_serverAddress = serverAddress;
    }

    public String getUserInputAddress() {
        return m_userInputAddress;
    }

    public Constants.ServerType getServerType() {
        return m_serverType;
    }

    public void setServerType(Constants.ServerType serverType) {
        m_serverType = serverType;
    }

    public String getUsername() {
        return m_username;
    }

    public void setUsername(String username) {
        m_username = username;
    }

    public String getPassword() {
        return m_password;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    public String getDomain() {
        return m_domain;
    }

    public void setDomain(String domain) {
        m_domain = domain;
    }

    public X509CtxKeyManager getKeyManager() {
        return m_keyManager;
    }

    public void setKeyManager(X509CtxKeyManager keyManager) {
        m_keyManager = keyManager;
    }
}
