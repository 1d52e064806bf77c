package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.FormatException;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * GatewayInfo holds information about a given logon point (ie Gateway).  This information is used to determine the authentication type
 * of the Gateway which in turn determines how you logon to that Gateway.
 */
public class GatewayInfo implements Serializable
{
    /**
     * The different types of Gateway this library understands.
     */
    public enum GatewayType
    {
        /**
         * fromInt maps these numbers explicitly, so renumbering a constant means updating fromInt
         * to match.
         */
        Unknown(0),
        NotConfigured(1),
        NSG(2),
        NGS(3);

        private int value;

        private GatewayType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Any value outside 0..3 maps to Unknown rather than failing.
         */
        public static GatewayType fromInt(int intValue)
        {
            switch (intValue)
            {
            case 0:
                return Unknown;
            case 1:
                return NotConfigured;
            case 2:
                return NSG;
            case 3:
                return NGS;
            default:
                return Unknown;
            }
        }
    };

    public enum AuthenticationType
    {
        /**
         * Login is Username & Domain.
         */
        DOMAIN,
        /**
         * Login is Username, Passcode, Domain.
         */
        DOMAIN_AND_RSA,
        /**
         * Gateway is anonymous so no login is required.
         */
        NONE,
        /**
         * Login is via RSA SecurId but no domain is required just Username, Passcode.
         */
        RSA,
        /**
         * Login is Domain, One time password.
         */
        SMS,
        /**
         * Authentication type is unknown until authentication is performed.
         */
        GATEWAY_KNOWS,

        /**
         * Login is by certificate only
         */
        CERT,
        /**
         * Login is by certificate followed by domain/password
         */
        CERT_AND_DOMAIN,
        /**
         * Login is by certificate followed by RSA
         */
        CERT_AND_RSA;

        /**
         * Case-insensitive lookup, so "domain", "DOMAIN" and "Domain" all parse to DOMAIN. "Anon"
         * is the spelling that yields NONE.
         */
        private static Map<String, AuthenticationType> s_parseMap = new TreeMap<String, AuthenticationType>(String.CASE_INSENSITIVE_ORDER);

        static
        {
            s_parseMap.put("Domain", AuthenticationType.DOMAIN);
            s_parseMap.put("DomainAndRSA", AuthenticationType.DOMAIN_AND_RSA);
            s_parseMap.put("Anon", AuthenticationType.NONE);
            s_parseMap.put("RSA", AuthenticationType.RSA);
            s_parseMap.put("SMS", AuthenticationType.SMS);
            s_parseMap.put("GatewayKnows", AuthenticationType.GATEWAY_KNOWS);

            s_parseMap.put("Cert", AuthenticationType.CERT);
            s_parseMap.put("CertAndDomain", AuthenticationType.CERT_AND_DOMAIN);
            s_parseMap.put("CertAndRSA", AuthenticationType.CERT_AND_RSA);
        }

        /**
         * Drops the certificate step: CERT→NONE, CERT_AND_DOMAIN→DOMAIN, CERT_AND_RSA→RSA. Every
         * other type maps to itself.
         */
        public AuthenticationType getAuthTypeWithoutCert()
        {
            AuthenticationType result = NONE;
            switch (this)
            {
            case DOMAIN:
                result = DOMAIN;
                break;
            case DOMAIN_AND_RSA:
                result = DOMAIN_AND_RSA;
                break;
            case NONE:
                result = NONE;
                break;
            case RSA:
                result = RSA;
                break;
            case SMS:
                result = SMS;
                break;
            case GATEWAY_KNOWS:
                result = GATEWAY_KNOWS;
                break;
            case CERT:
                result = NONE;
                break;
            case CERT_AND_DOMAIN:
                result = DOMAIN;
                break;
            case CERT_AND_RSA:
                result = RSA;
                break;
            // Reachable only if a constant is added without a case here.
            default:
                throw new IllegalArgumentException("AuthenticationType.getAuthTypeWithoutCert called with unexpected value");
            }
            return result;
        }

        /**
         * True only for CERT, CERT_AND_DOMAIN and CERT_AND_RSA.
         */
        public boolean requiresUserCert()
        {
            boolean result = false;
            switch (this)
            {
            case DOMAIN:
                result = false;
                break;
            case DOMAIN_AND_RSA:
                result = false;
                break;
            case NONE:
                result = false;
                break;
            case RSA:
                result = false;
                break;
            case SMS:
                result = false;
                break;
            case GATEWAY_KNOWS:
                result = false;
                break;
            case CERT:
                result = true;
                break;
            case CERT_AND_DOMAIN:
                result = true;
                break;
            case CERT_AND_RSA:
                result = true;
                break;
            // Reachable only if a constant is added without a case here.
            default:
                throw new IllegalArgumentException("AuthenticationType.requiresUserCert called with unexpected value");
            }
            return result;
        }

        /**
         * An unknown string throws FormatException. A null string throws NullPointerException,
         * because the case-insensitive comparator cannot compare null.
         */
        static public AuthenticationType Parse(String authTypeStr) throws FormatException
        {
            if (s_parseMap.containsKey(authTypeStr) == false)
            {
                throw AuthManException.formatError("Unrecognised or unsupported AuthenticationType string %s", authTypeStr);
            }

            return s_parseMap.get(authTypeStr);
        }
    };

    /**
     * This method creates a new GatewayInfo.
     * <BR>
     *
     * @param logonPointUrl Represents the Gateway URL to use to obtain information about the Gateway.
     * @param at The authentication type for the Gateway described by logonPointUrl.
     * @throws BadArgumentException if logonPointUrl is null
     */
    public GatewayInfo(AMUrl logonPointUrl, AuthenticationType at) throws BadArgumentException
    {
        // The gateway type defaults to Unknown.
        this(logonPointUrl, at, GatewayType.Unknown);
    }

    public GatewayInfo(AMUrl logonPointUrl, AuthenticationType at, GatewayType gwType) throws BadArgumentException
    {
        // Only the URL is checked. A null auth type is accepted but makes toString throw.
        if (null == logonPointUrl)
        {
            throw AuthManException.badArgument("logonPointUrl");
        }

        m_authenticationType = at;
        m_logonPointUrl = logonPointUrl;
        m_gatewayType = gwType;
    }


    public AMUrl getLogonPointUrl()
    {
        return m_logonPointUrl;
    }

    public AuthenticationType getAuthenticationType()
    {
        return m_authenticationType;
    }

    public GatewayType getGatewayType()
    {
        // Any null gateway type reads back as Unknown.
        return (m_gatewayType != null) ? m_gatewayType : GatewayType.Unknown;
    }

    public boolean hasEqualUrl(GatewayInfo other)
    {
        if (other == null)
        {
            return false;
        }

        // Compares canonical URL forms only. Auth type and gateway type are ignored.
        return getLogonPointUrl().isCanonicalFormEqual(other.getLogonPointUrl());
    }

    @Override
    public String toString()
    {
        return m_logonPointUrl.getCanonicalURL() + " " + m_authenticationType.toString();
    }

    /**
     * A fixed serialVersionUID keeps instances serialized before compatible field changes
     * readable.
     */
    private static final long serialVersionUID = -6815025092700515572L;

    private final AuthenticationType    m_authenticationType;
    private final AMUrl                 m_logonPointUrl;
    private final GatewayType           m_gatewayType;
}
