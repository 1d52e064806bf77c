package com.pelvaro.auth.impl;

import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;
import com.pelvaro.auth.impl.messages.AuthChoice;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders the logon protocols that the authentication service offers into the ones this client can and may
 * use, and steps to the next one when the server finds a protocol unsuitable.
 * <ul>
 * <li>Through a gateway, single sign-on from the gateway session comes first: CitrixAGBasic needs a password
 * in the session, CitrixAGBasicNoPassword does not; the configured preference decides their order.</li>
 * <li>Certificate logon needs a key manager and a direct route.</li>
 * <li>Forms protocols come last, in the server's order.</li>
 * </ul>
 */
public class ProtocolSelector
{
    private final List<AuthChoice> m_candidates = new ArrayList<AuthChoice>();
    private int m_current = 0;

    public ProtocolSelector(AuthManDependencies dependencies,
                            List<AuthChoice> choices,
                            boolean throughGateway,
                            boolean gatewaySessionHasPassword,
                            boolean gatewaySessionHasAnonymousLogon,
                            boolean haveKeyManager) throws AuthManException
    {
        AuthChoice agBasic = find(choices, "CitrixAGBasic");
        AuthChoice agBasicNoPassword = find(choices, "CitrixAGBasicNoPassword");
        if (throughGateway)
        {
            boolean withPasswordAllowed = agBasic != null && gatewaySessionHasPassword;
            boolean noPasswordAllowed = agBasicNoPassword != null
                && (gatewaySessionHasAnonymousLogon || !gatewaySessionHasPassword || agBasic == null);
            boolean preferNoPassword =
                dependencies.getCitrixAGBasicPreference() == CitrixAGBasicPreference.PreferCitrixAGBasicNoPassword;
            if (preferNoPassword && noPasswordAllowed)
                m_candidates.add(agBasicNoPassword);
            if (withPasswordAllowed)
                m_candidates.add(agBasic);
            if (!preferNoPassword && noPasswordAllowed)
                m_candidates.add(agBasicNoPassword);
        }

        AuthChoice certificate = find(choices, "Certificate");
        if (certificate != null && haveKeyManager && !throughGateway)
        {
            m_candidates.add(certificate);
        }

        for (AuthChoice choice : choices)
        {
            if ("ExplicitForms".equals(choice.m_protocol) || "CustomForms".equals(choice.m_protocol)
                || isFormsVariantProtocolName(choice.m_protocol))
            {
                m_candidates.add(choice);
            }
        }

        Utils.amLog("ProtocolSelector: %d usable protocol(s) of %d offered", m_candidates.size(), choices.size());
        if (m_candidates.isEmpty())
        {
            throw AuthManException.noSuitableLogonProtocol();
        }
    }

    /** The protocol to try now. */
    public AuthChoice current()
    {
        return m_candidates.get(m_current);
    }

    /**
     * Moves on to the next protocol when the server found the current one unsuitable; any other failure,
     * or running out of protocols, rethrows the exception.
     */
    public void moveNextOrThrow(AuthManException ex) throws AuthManException
    {
        boolean unsuitable = ex instanceof PrimaryAuthException
            && ((PrimaryAuthException) ex).getErrorCode() == PrimaryAuthException.ErrorCode.UnsuitableProtocol;
        if (!unsuitable || m_current + 1 >= m_candidates.size())
        {
            throw ex;
        }
        m_current++;
        Utils.amLog("ProtocolSelector: %s was unsuitable; trying %s", m_candidates.get(m_current - 1).m_protocol,
                    current().m_protocol);
    }

    /** Forms protocols other than ExplicitForms and CustomForms, such as AGForms. */
    public static boolean isFormsVariantProtocolName(String protocolName)
    {
        return protocolName != null && protocolName.endsWith("Forms");
    }

    private static AuthChoice find(List<AuthChoice> choices, String protocol)
    {
        for (AuthChoice choice : choices)
        {
            if (protocol.equals(choice.m_protocol))
                return choice;
        }
        return null;
    }
}
