/*
 * Copies every field of an HTTP-library Cookie into final fields when it is built. The snapshot
 * can then be serialized with the saved state and later handed back wherever a Cookie is expected.
 * convertCookies turns a list into such snapshots in the same order. The getters return the stored
 * values, and equalityForTesting compares every field.
 */
package com.pelvaro.auth.impl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * A copy of a web cookie that can be written into the persisted state (the HTTP library's cookies are not
 * Serializable). It is itself a Cookie, so the restored array goes straight back into the cookie store.
 */
public class SerializableCookie implements Cookie, Serializable, EqualityForTesting
{
    private static final long serialVersionUID = 1L;

    private final String m_name;
    private final String m_value;
    private final String m_comment;
    private final String m_commentUrl;
    private final Date m_expiryDate;
    private final boolean m_persistent;
    private final String m_domain;
    private final String m_path;
    private final int[] m_ports;
    private final boolean m_secure;
    private final int m_version;

    public SerializableCookie(Cookie cookie)
    {
        m_name = cookie.getName();
        m_value = cookie.getValue();
        m_comment = cookie.getComment();
        m_commentUrl = cookie.getCommentURL();
        // Date is mutable, so a new Date with the same instant is made; later changes to the
        // source cookie's date do not reach the copy. A null expiry stays null.
        m_expiryDate = cookie.getExpiryDate() == null ? null : new Date(cookie.getExpiryDate().getTime());
        m_persistent = cookie.isPersistent();
        m_domain = cookie.getDomain();
        m_path = cookie.getPath();
        // The port array is cloned for the same reason; null stays null.
        m_ports = cookie.getPorts() == null ? null : cookie.getPorts().clone();
        m_secure = cookie.isSecure();
        m_version = cookie.getVersion();
    }

    /**
     * Index i holds the snapshot of cookies.get(i). An empty list gives an empty array.
     */
    public static SerializableCookie[] convertCookies(List<Cookie> cookies)
    {
        SerializableCookie[] result = new SerializableCookie[cookies.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = new SerializableCookie(cookies.get(i));
        }
        return result;
    }

    @Override
    public String getName() { return m_name; }

    @Override
    public String getValue() { return m_value; }

    @Override
    public String getComment() { return m_comment; }

    @Override
    public String getCommentURL() { return m_commentUrl; }

    @Override
    public Date getExpiryDate() { return m_expiryDate; }

    @Override
    public boolean isPersistent() { return m_persistent; }

    @Override
    public String getDomain() { return m_domain; }

    @Override
    public String getPath() { return m_path; }

    @Override
    public int[] getPorts() { return m_ports; }

    @Override
    public boolean isSecure() { return m_secure; }

    @Override
    public int getVersion() { return m_version; }

    @Override
    public boolean isExpired(Date date)
    {
        // A cookie without an expiry date is never expired. Otherwise it counts as expired from
        // its expiry instant on: an expiry of 1000 ms checked at 1000 ms gives true.
        return m_expiryDate != null && m_expiryDate.getTime() <= date.getTime();
    }

    @Override
    public boolean equalityForTesting(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof SerializableCookie))
            return false;
        SerializableCookie other = (SerializableCookie) o;
        // Dates are compared by equals, which compares the millisecond instant. Ports are compared
        // with Arrays.equals, so two separate arrays holding the same numbers match.
        return eq(m_name, other.m_name) && eq(m_value, other.m_value) && eq(m_comment, other.m_comment)
            && eq(m_commentUrl, other.m_commentUrl) && eq(m_expiryDate, other.m_expiryDate)
            && m_persistent == other.m_persistent && eq(m_domain, other.m_domain) && eq(m_path, other.m_path)
            && Arrays.equals(m_ports, other.m_ports) && m_secure == other.m_secure && m_version == other.m_version;
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    private static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString()
    {
        // Only the name, domain and path are printed, so the cookie's value does not show up where
        // toString is logged.
        return "SerializableCookie[name=" + m_name + ", domain=" + m_domain + ", path=" + m_path + "]";
    }
}
