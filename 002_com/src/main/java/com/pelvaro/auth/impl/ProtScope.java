/*
 * Holds the scheme, host name and port of a service URL together with a service realm string, all
 * fixed at construction. The first constructor takes the URL and realm from an authentication
 * challenge; the second takes them from the caller. Equality and hashing cover all four fields and
 * tolerate nulls, so two instances built from equal parts compare equal and hash alike.
 */
package com.pelvaro.auth.impl;

import static com.pelvaro.auth.impl.Utils.format;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.messages.AuthChallenge;

import java.io.Serializable;

/** A serializable representation of a service URL's scheme, host and port together with a service realm.
 * It is possible to get URL components from an instance.
 */
public class ProtScope implements Serializable
{
    private static final long serialVersionUID = -4295987153654996646L;

    private final String m_scheme; 
    
    private final int m_port;
    
    private final String m_hostname;
    
    /** The service realm, compared as a plain String */
    private final String m_serviceRealm; 
    
    public ProtScope(AuthChallenge authChallenge) throws AuthManException
    {
        // Scheme, port and host come from the challenge's service URL, while the realm comes from
        // the challenge itself rather than the URL.
        AMUrl serviceUrl = authChallenge.getServiceUrl();
        m_scheme       = serviceUrl.getScheme();
        m_port         = serviceUrl.getPort();
        m_hostname     = serviceUrl.getHostName();
        m_serviceRealm = authChallenge.getServiceRealm();
    }
    
    public ProtScope(AMUrl serviceUrl, String serviceRealm) throws AuthManException
    {
        m_scheme       = serviceUrl.getScheme();
        m_port         = serviceUrl.getPort();
        m_hostname     = serviceUrl.getHostName();
        // The realm is stored as given and may be null; equals and hashCode both handle a null
        // realm.
        m_serviceRealm = serviceRealm;
    }
    
    public String getHostName()     { return m_hostname; }
    
    public String getScheme()       { return m_scheme; }

    @Override
    public String toString()        { return asString(); }
    
    private String asString()       { return format("%s://%s:%d/{%s}", m_scheme, m_hostname, m_port, m_serviceRealm); }

    public String getServiceRealm() { return m_serviceRealm; }
    
    @Override
    public int hashCode()
    {
        // Uses the same four fields that equals compares, with a null field counting as 0, which
        // keeps equal instances hashing to the same value.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_hostname == null) ? 0 : m_hostname.hashCode());
        result = prime * result + m_port;
        result = prime * result + ((m_scheme == null) ? 0 : m_scheme.hashCode());
        result = prime * result + ((m_serviceRealm == null) ? 0 : m_serviceRealm.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a plain ProtScope.
        if (getClass() != obj.getClass())
            return false;
        
        ProtScope other = (ProtScope) obj;
        // Host names are compared case-sensitively, so "Host" and "host" give unequal scopes.
        if (m_hostname == null)
        {
            if (other.m_hostname != null)
                return false;
        }
        else if (!m_hostname.equals(other.m_hostname))
            return false;

        if (m_port != other.m_port)
            return false;

        if (m_scheme == null)
        {
            if (other.m_scheme != null)
                return false;
        }
        else if (!m_scheme.equals(other.m_scheme))
            return false;

        if (m_serviceRealm == null)
        {
            if (other.m_serviceRealm != null)
                return false;
        }
        else if (!m_serviceRealm.equals(other.m_serviceRealm))
            return false;

        return true;
    }
}
