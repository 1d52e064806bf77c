package com.pelvaro.sdk.ssl.androidnative;

import java.security.Principal;

/**
 * A TLS peer or local identity as the SDK reports it: a name and the certificate's common name.
 */
public class CitrixPrincipal implements Principal
{
    private final String m_name;
    private final String m_commonName;

    public CitrixPrincipal(String name, String commonName)
    {
        m_name = name;
        m_commonName = commonName;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    public String getCommonName()
    {
        return m_commonName;
    }

    @Override
    public String toString()
    {
        return "CitrixPrincipal[" + m_name + "]";
    }
}
