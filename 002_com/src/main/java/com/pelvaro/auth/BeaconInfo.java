/*
 * Immutable pairing of an environment URL with whether it is an internal or external beacon. The
 * java.net.URL constructor converts through AMUrl, which can throw AuthManException. toString
 * prints the canonical URL followed by the type name.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

import java.net.URL;

/**
 * This object represents a beacon for detecting the liveness of an environment.
 */
//#exclude_from_documentation

public class BeaconInfo
{
    public static enum BeaconType
    {
        Internal,
        External
    }

    public BeaconInfo(BeaconType type, AMUrl url)
    {
        m_type = type;
        m_url = url;
    }

    public BeaconInfo(BeaconType type, URL url) throws AuthManException
    {
        m_type = type;
        m_url = new AMUrl(url);
    }

    public AMUrl getUrl()
    {
        return m_url;
    }

    public BeaconType getBeaconType()
    {
        return m_type;
    }

    public String toString()
    {
        return m_url.getCanonicalURL() + " " + m_type.name();
    }

    private final AMUrl m_url;
    private final BeaconType m_type;
}
