package com.pelvaro.work.util;

import javax.xml.parsers.SAXParserFactory;

/**
 * The SAX parser factory that the content handlers' parsers share.
 */
public class ContentHandlersUtils {
    /** A new namespace-unaware, non-validating factory. */
    public static SAXParserFactory getSaxParserFactoryInstance() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        return factory;
    }
}
