package com.pelvaro.work.deliveryservices.policyservice.parser;

import org.xml.sax.SAXException;

/**
 * Called by PoliciesContentHandler for each app's policies parsed, and when the document's schema
 * version is one this client does not read.
 */
public interface IPoliciesParserCallback
{
    void onPoliciesParsed(AppPolicies policies) throws SAXException;

    void onInCompatibleSchemaVersion() throws SAXException;
}
