/*
 * Turns DOMAIN\name into name@DOMAIN, splitting at the last backslash, and reads the domain after
 * the first '@'.
 */
package com.melveren.npcommon.util;

public class User {
    public static String normalize(String user) {
        if (user == null)
            return null;
        int backslash = user.lastIndexOf('\\');
        if (backslash != -1) {
            user = user.substring(backslash + 1, user.length()) + "@"+ user.substring(0, backslash);
        }
        return user;
    }

    public static String getDomain(String user) {
        user = normalize(user);
        if (user == null)
            return null;
        int at = user.indexOf('@');
        if (at == -1)
            return null;
        return user.substring(at + 1);
    }

}
