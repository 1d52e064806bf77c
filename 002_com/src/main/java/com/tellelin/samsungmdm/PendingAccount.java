/*
 * Value object holding four strings, email, user, domain and server, set once in the constructor
 * and read only through getters; nothing is validated, so any of them may be null.
 */
package com.tellelin.samsungmdm;

public class PendingAccount {
    private String email;
    private String user;
    private String domain;
    private String server;

    public PendingAccount(String email, String user, String domain, String server) {
        this.email = email;
        this.user = user;
        this.domain = domain;
        this.server = server;
    }

    public String getEmail() {
        return email;
    }

    public String getUser() {
        return user;
    }

    public String getDomain() {
        return domain;
    }

    public String getServer() {
        return server;
    }
}
