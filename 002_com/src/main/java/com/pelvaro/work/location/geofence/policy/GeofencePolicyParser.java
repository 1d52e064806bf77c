package com.pelvaro.work.location.geofence.policy;

import com.pelvaro.work.log.Logger;

import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the server's geofence policy XML (parm elements with name and value) into a GeofencePolicy.
 */
public class GeofencePolicyParser {

    private static final Logger logger = Logger.getLogger("GeofencePolicyParser");

    /**
     * @return the policy, or null when the text is not well-formed or holds a value that does not
     * parse
     */
    public static GeofencePolicy parse(String policyXml) {
        GeofencePolicy policy = new GeofencePolicy();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(policyXml)),
                    new GeofencePolicyHandler(policy));
            return policy;
        } catch (Exception e) {
            logger.e("Geofence policy parse failed", e);
            return null;
        }
    }
}
