/*
 * Builds AppPolicies objects from a SAX stream of policy XML and hands each finished one to a
 * callback. startElement creates a fresh AppPolicies at each AppPolicies element and clears the
 * text buffer, characters collects element text, and endElement copies that text into the field
 * matching the element's local name. At the close of AppPolicies the object goes to the callback.
 * A schema version that does not begin with "1.0" reports an incompatible version once, and every
 * later endElement then returns early.
 */
package com.pelvaro.work.deliveryservices.policyservice.parser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class PoliciesContentHandler implements ContentHandler
{
    private static final String InternalWifiNetworksElementName = "InternalWifiNetworks";
    private static final String RequireInternalNetworkElementName = "RequireInternalNetwork";
    private static final String WifiOnlyElementName = "WifiOnly";
    private static final String BlockJailBrokenElementName = "BlockJailbrokenDevices";
    private static final String PolicySchemaVersionElementName = "PolicySchemaVersion";
    private static final String PoliciesElementName = "Policies";
    private static final String AppPoliciesElementName = "AppPolicies";

    private static final String PolicyVersionSupported = "1.0";
    private static final int ALLOC_SIZE = 256;

    /**
     * Text of the element being read; cleared at every start and end tag, so for
     * <WifiOnly>true</WifiOnly> it holds just "true" when endElement runs.
     */
    private StringBuilder m_element = new StringBuilder(ALLOC_SIZE);

    private IPoliciesParserCallback m_PoliciesParsedCallback;
    private AppPolicies m_AppPolicies;
    /**
     * Once false it stays false for the handler's life, so no later AppPolicies reaches the
     * callback.
     */
    private boolean m_bVersionSupported = true;
    private static final String TrueExpression = "true";

    /**
     * Ctor
     *
     * @param callback
     */
    public PoliciesContentHandler(IPoliciesParserCallback callback)
    {
        // Rejected here because endElement calls the callback without a null check.
        if (callback == null)
        {
            throw new IllegalArgumentException("callback");
        }

        m_PoliciesParsedCallback = callback;
    }

    /**
     * Receive notification of character data inside an element.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // A parser may split one element's text over several calls, so chunks are appended rather
        // than assigned.
        m_element.append(ch, start, length);
    }

    /**
     * Receive notification of the beginning of an element.
     *
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        if (AppPoliciesElementName.equals(localName))
        {
            m_AppPolicies = new AppPolicies();
        }

        // Clearing here drops the whitespace between tags that came before this element.
        m_element.setLength(0);
    }

    /**
     * Receive notification of the end of an element.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if (!m_bVersionSupported)
        {
            return;
        }

        // end of AppPolicies
        if (AppPoliciesElementName.equals(localName))
        {
            // The callback gets the object first; the reference is then dropped so the next
            // AppPolicies element starts from fresh defaults.
            m_PoliciesParsedCallback.onPoliciesParsed(m_AppPolicies);
            m_AppPolicies = null;
        }
        // parse policy version
        else if (PolicySchemaVersionElementName.equals(localName))
        {
            m_AppPolicies.m_PolicySchemaVersion = m_element.toString();
            // A prefix test: "1.0" and "1.05" pass, while "1.1" and "2.0" fail and stop all
            // further processing.
            if (!m_AppPolicies.m_PolicySchemaVersion.startsWith(PolicyVersionSupported))
            {
                m_bVersionSupported = false;
                m_PoliciesParsedCallback.onInCompatibleSchemaVersion();
            }
        }
        else if (PoliciesElementName.equals(localName))
        {
            // nothing to do for the Policies element itself
        }
        else if (BlockJailBrokenElementName.equals(localName))
        {
            String blockJailBrokenDevices = m_element.toString();
            // Only the exact text "true" sets the flag; "True", " true" or an empty element all
            // give false, overriding the true default.
            m_AppPolicies.setBlockJailBrokenDevices(blockJailBrokenDevices.equals(TrueExpression));
        }
        else if (WifiOnlyElementName.equals(localName))
        {
            m_AppPolicies.setWifiOnly(m_element.toString().equals(TrueExpression));
        }
        else if (RequireInternalNetworkElementName.equals(localName))
        {
            m_AppPolicies.setRequireInternalNetwork(m_element.toString().equals(TrueExpression));
        }
        else if (InternalWifiNetworksElementName.equals(localName))
        {
            // Stored as raw text; splitting on commas happens in
            // AppPolicies.getInternalWifiNetworks.
            m_AppPolicies.setInternalWifiNetworks(m_element.toString());
        }

        //reset the element
        m_element.setLength(0);
    }

    @Override
    public void endDocument() throws SAXException
    {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {
    }

    @Override
    public void startDocument() throws SAXException
    {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
    }
}
