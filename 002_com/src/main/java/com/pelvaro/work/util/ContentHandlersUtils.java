package com.pelvaro.work.util;

import javax.xml.parsers.SAXParserFactory;

/**
 * The SAX parser factory that the content handlers' parsers share.
 */
public class ContentHandlersUtils {
    /** A new namespace-aware (the handlers match local names), non-validating factory. */
    public static SAXParserFactory getSaxParserFactoryInstance() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(false);
        return factory;
    }
}
