/*
 * Turns service record XML into a ServiceRecord. Each Service element whose type is store becomes
 * a StoreInfo with its gateways and beacons. The document-level auth endpoint, endpoint, server id
 * and capabilities are then read into the same record. The static factories each make a fresh
 * parser, run one parse method on it and return its record. A store missing required fields, or a
 * gateway missing any of its required attributes, aborts the parse with a
 * DeliveryServicesException carrying the invalid-service-record status.
 */
package com.pelvaro.work.deliveryservices.discoveryservice.parser;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.networklocation.Beacon;
import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.UriUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to parse XML Service records. Creates and fills in the fields of a service record object and
 * makes it available through the static factory methods.
 */
public class ServiceRecordParser implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Filled in by the parse methods. Stores are appended with add, so parsing twice on one
     * instance lists the stores twice; the factories avoid this by using a new parser per call.
     */
    private ServiceRecord m_serviceRecord;

    private static final Logger m_logger = Logger.getLogger(ServiceRecordParser.class);

    // XPath expressions
    public static final String ENDPOINT_EXP = "//End-point";

    /**
     * Expressions starting with // search the whole document, while relative ones such as
     * Gateways/Gateway or Address are evaluated against a single Service node.
     */
    public static final String SERVICE_EXP = "//Services/Service";

    public static final String GATEWAY_EXP = "Gateways/Gateway";

    /**
     * Compared with a case-sensitive equals, so Default="TRUE" does not mark a gateway as default.
     */
    public static final String GATEWAY_IS_DEFAULT = "true";

    /**
     * Name, Default, Edition, Auth and RewriteMode are read as attributes of the Gateway element,
     * while Location is a child element read through XPath.
     */
    public static final String GATEWAY_NAME_EXP = "Name";

    public static final String GATEWAY_DEFAULT_EXP = "Default";

    public static final String GATEWAY_EDITION_EXP = "Edition";

    public static final String GATEWAY_AUTH_EXP = "Auth";

    public static final String GATEWAY_LOCATION_EXP = "Location";

    public static final String GATEWAY_REWRITE_MODE_EXP = "RewriteMode";

    public static final String INTERNAL_BEACON_EXP = "Beacons/Internal/Beacon";

    public static final String EXTERNAL_BEACON_EXP = "Beacons/External/Beacon";

    /**
     * An attribute of the Service element, matched against STORE_SERVICE_TYPE ignoring case.
     */
    public static final String SERVICE_TYPE_EXP = "type";

    public static final String STORE_DISCOVERY_EXP = "Address";

    public static final String STORE_NAME_EXP = "Name";

    public static final String STORE_SRID = "SRID";

    public static final String SERVER_CAPABILITIES = "//ServerCapabilities";

    public static final String AUTH_ENDPOINT_EXP = "//AuthEnd-point";

    public static final String SERVER_ID = "//ServerID";

    public static final String STORE_SERVICE_TYPE = "store";

    /**
     * These edition, auth and rewrite mode strings are matched in the GatewayInfo constructor to
     * pick the numeric codes and rewrite enum.
     */
    public static final String GATEWAY_TYPE_ENTERPRISE = "Enterprise";

    public static final String GATEWAY_TYPE_ADVANCED = "Advanced";

    public static final String GATEWAY_TYPE_STANDARD = "Standard";

    public static final String GATEWAY_AUTH_RSA = "RSA";

    public static final String GATEWAY_AUTH_DOMAIN = "Domain";

    public static final String GATEWAY_AUTH_RSADOMAIN = "DomainAndRSA";

    public static final String GATEWAY_AUTH_SMS = "SMS";

    public static final String GATEWAY_AUTH_CERT_ONLY = "Cert";

    public static final String GATEWAY_AUTH_CERT_DOMAIN = "CertAndDomain";

    public static final String GATEWAY_AUTH_CERT_RSA = "CertAndRSA";

    public static final String GATEWAY_RW_NONE = "NONE";

    public static final String GATEWAY_RW_ENTCVPN = "ENTCVPN_RW";

    public static final String GATEWAY_RW_SG = "SG_RW";

    // Reserved for empty string to return when the node value is not found in the service record
    // xml.
    private static final String EMPTY_STRING = "";

    public ServiceRecordParser() {
        m_serviceRecord = new ServiceRecord();
    }

    /**
     * Creates a ServiceRecord with the configuration contained within a Document.
     * 
     * @param doc the document to create the service record from
     * @return a ServiceRecord containing the configuration within the document
     */
    public static ServiceRecord createFromDocument(Document doc) throws XPathExpressionException, MalformedURLException, DeliveryServicesException {
        // Runs the full document parse, so the record gets both the stores and the document-level
        // endpoint, server id and capability values.
        ServiceRecordParser parser = new ServiceRecordParser();
        parser.parseServiceRecord(doc);
        return parser.m_serviceRecord;
    }

    /**
     * Creates a ServiceRecord with the configuration contained within an DOM node.
     * 
     * @param node the DOM node in the form of a service element
     * @return a ServiceRecord containing the configuration within the document
     */
    public static ServiceRecord createFromServiceRecordNode(Node node)
            throws XPathExpressionException, MalformedURLException, DeliveryServicesException {
        // Parses a single Service node only; endpoint URLs, server id and features are left as the
        // ServiceRecord constructor set them. A node whose type is not store yields a record with
        // no stores.
        ServiceRecordParser parser = new ServiceRecordParser();
        parser.parseServiceRecordNode(XPathFactory.newInstance().newXPath(), node);
        return parser.m_serviceRecord;
    }

    /**
     * Parses the fields out from the whole XML record service. The XML format is like this:
     * 
     * <Services>
     * <Service type="store">
     * <SRID>http://store.example:80/Citrix/PNAgentFLX</SRID>
     * <Name>Default Store</Name>
     * <Address>https://store.example/Citrix/PNAgentFLX/Discovery</Address>
     * <Gateways>
     * <Gateway Name="Sg - platinum" Default="true" Edition="Platinum" Auth="DomainAndRSA"
     * RewriteMode="SG_RW">
     * <Location>https://gateway.example/</Location>
     * </Gateway>
     * <Gateway Name="Sg - standard" Default="false" Edition="Standard" Auth="Domain"
     * RewriteMode="SG_RW">
     * <Location>https://gateway.example/</Location>
     * </Gateway>
     * </Gateways>
     * 
     * <Beacons>
     * <Internal>
     * <Beacon>http://internal-beacon.example</Beacon>
     * <Beacon>http://10.1.0.1/</Beacon>
     * </Internal>
     * <External>
     * <Beacon>http://external-beacon.example/</Beacon>
     * </External>
     * </Beacons>
     * </Service>
     * </Services>
     */
    public void parseServiceRecord(Document doc) throws XPathExpressionException, MalformedURLException, DeliveryServicesException {

        XPath xpath = XPathFactory.newInstance().newXPath();
        // Services are parsed in document order, so m_stores lists stores in that order; the
        // validation task takes the first one.
        NodeList nodesServices = (NodeList) xpath.evaluate(SERVICE_EXP, doc, XPathConstants.NODESET);
        for (int i = 0; i < nodesServices.getLength(); i++) {
            Node serviceNode = nodesServices.item(i);
            parseServiceRecordNode(xpath, serviceNode);
        }
        try {
            // The XPath string value of an absent element is the empty string, so a record without
            // AuthEnd-point stores "" here rather than null. An exception is swallowed and leaves
            // the field unchanged.
            m_serviceRecord.m_authEndPointServiceUrl = (String) xpath.evaluate(AUTH_ENDPOINT_EXP, doc, XPathConstants.STRING);
        } catch (XPathExpressionException e) {
        }
        try {
            m_serviceRecord.m_endPointServiceUrl = (String) xpath.evaluate(ENDPOINT_EXP, doc, XPathConstants.STRING);
        } catch (XPathExpressionException e) {
        }
        try {
            m_serviceRecord.m_serverId = (String) xpath.evaluate(SERVER_ID, doc, XPathConstants.STRING);
        } catch (XPathExpressionException e) {
        }
        try {
            // With no ServerCapabilities element this evaluates to null, so getChildNodes throws a
            // NullPointerException. The broad catch below absorbs it and leaves m_features
            // unchanged.
            Node node = (Node) xpath.evaluate(SERVER_CAPABILITIES, doc, XPathConstants.NODE);
            NodeList nodes = node.getChildNodes();
            int count = nodes.getLength();
            ArrayList<ServiceRecord.ServiceProperty> features = new ArrayList<ServiceRecord.ServiceProperty>();
            // Every child node becomes a property, named by its DOM node name and valued by its
            // text content, including any text nodes between the elements.
            for (int i = 0; i < count; i++) {
                Node childNode = nodes.item(i);
                ServiceRecord.ServiceProperty feature = m_serviceRecord.new ServiceProperty(childNode.getNodeName(), childNode.getTextContent());
                features.add(feature);
            }
            m_serviceRecord.m_features = features;
        } catch (Exception e) {
        }
        // Encode the store name where it appears in the endpoint URLs
        m_serviceRecord.m_authEndPointServiceUrl = UriUtils.encodeStoreNameIfInUrl(m_serviceRecord.m_authEndPointServiceUrl);
        m_serviceRecord.m_endPointServiceUrl = UriUtils.encodeStoreNameIfInUrl(m_serviceRecord.m_endPointServiceUrl);
    }

    /**
     * Reads the type attribute without a null check, so a Service element lacking it throws a
     * NullPointerException out of the parse. Services of any type other than store are skipped.
     */
    private void parseServiceRecordNode(XPath xpath, Node serviceNode) throws XPathExpressionException, MalformedURLException, DeliveryServicesException {
        String type = serviceNode.getAttributes()
                .getNamedItem(SERVICE_TYPE_EXP).getNodeValue();
        if (type.equalsIgnoreCase(STORE_SERVICE_TYPE)) {
            String storeSRID = (String) xpath.evaluate(STORE_SRID, serviceNode, XPathConstants.STRING);
            String storeName = (String) xpath.evaluate(STORE_NAME_EXP, serviceNode, XPathConstants.STRING);
            String storeAddress = (String) xpath.evaluate(STORE_DISCOVERY_EXP, serviceNode, XPathConstants.STRING);
            // If any of the fields are empty consider that we failed to parse something worthwhile
            // and return an invalid format.
            if ( !isValidStoreInfo(storeSRID, storeName, storeAddress)) {
                // Thrown before any gateway is read, so nothing of this store reaches the record.
                // Because the exception leaves the factory, the caller gets no record at all.
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
            }

            // *************************************************
            // Parse the gateways for the store
            // *************************************************
            ArrayList<GatewayInfo> gateways = new ArrayList<GatewayInfo>();

            NodeList gatewayNodes = (NodeList) xpath.evaluate(GATEWAY_EXP, serviceNode,
                    XPathConstants.NODESET);
            // A node-set evaluation gives a list, possibly empty. A store with no Gateway elements
            // skips the loop and is kept with an empty gateway list.
            if (gatewayNodes == null) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
            }
            // track whether any gateway is tagged default
            boolean foundDefault = false;
            // A missing attribute becomes the empty string and then fails isValidGatewayInfo, so
            // one gateway lacking Name, Auth, Edition or RewriteMode rejects the whole record. A
            // missing Default attribute only means the gateway is not default.
            for (int i = 0; i < gatewayNodes.getLength(); i++) {
                Node nameNode = gatewayNodes.item(i).getAttributes().getNamedItem(GATEWAY_NAME_EXP);
                String name = nameNode != null ? nameNode.getNodeValue() : EMPTY_STRING;
                Node authNode = gatewayNodes.item(i).getAttributes().getNamedItem(GATEWAY_AUTH_EXP);
                String auth = authNode != null ? authNode.getNodeValue() : EMPTY_STRING;
                Node editionNode = gatewayNodes.item(i).getAttributes()
                        .getNamedItem(GATEWAY_EDITION_EXP);
                String edition = editionNode != null ? editionNode.getNodeValue() : EMPTY_STRING;
                Node rewriteModeNode = gatewayNodes.item(i).getAttributes()
                        .getNamedItem(GATEWAY_REWRITE_MODE_EXP);
                String rewriteMode = rewriteModeNode != null ? rewriteModeNode.getNodeValue() : EMPTY_STRING;

                Node defaultNode = gatewayNodes.item(i).getAttributes()
                        .getNamedItem(GATEWAY_DEFAULT_EXP);
                boolean bDefault = false;
                if (defaultNode != null) {
                    String def = defaultNode.getNodeValue();
                    if (def.equals(GATEWAY_IS_DEFAULT))
                        bDefault = true;
                    // Several gateways may be flagged; each keeps bDefault true and none is
                    // cleared in favour of another.
                    if (bDefault)
                        foundDefault = true;
                }
                if ( !isValidGatewayInfo(name, auth, edition, rewriteMode)) {
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
                }

                // A missing Location evaluates to "", which the GatewayInfo constructor passes to
                // new URL and which throws MalformedURLException.
                String location = (String) xpath.evaluate(GATEWAY_LOCATION_EXP,
                        gatewayNodes.item(i), XPathConstants.STRING);
                gateways.add(new GatewayInfo(name, bDefault, edition, auth, rewriteMode, location, com.pelvaro.auth.GatewayInfo.GatewayType.Unknown));
            }

            // With no flagged gateway, the first one in document order is marked default after
            // construction. For example, two gateways both with Default="false" leave the first
            // with bDefault true. With no gateways nothing is marked.
            if (!foundDefault) {
                if (gatewayNodes.getLength() > 0) {
                    // Pick the first gateway as default if one is not assigned.
                    m_logger.w("Did not find a default gateway in the service record - setting gateway index 0 to default");
                    // Each gateway node either adds an entry or throws, so a positive node count
                    // means this list is not empty.
                    GatewayInfo defaultGateway = gateways.get(0);
                    defaultGateway.bDefault = true;
                }
            }

            // *************************************************
            // Parse the internal and external beacons
            // *************************************************
            ArrayList<Beacon> beacons = new ArrayList<Beacon>();

            // Internal beacons are added before external ones, so the list holds all internal
            // beacons first, each group in document order.
            NodeList internalBeacons = (NodeList) xpath.evaluate(INTERNAL_BEACON_EXP, serviceNode,
                    XPathConstants.NODESET);
            if (internalBeacons == null) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
            }

            for (int i = 0; i < internalBeacons.getLength(); i++) {
                // Each Beacon element must contain text. An empty one has no first child, so
                // getFirstChild returns null and the NullPointerException leaves this method.
                String beacon = internalBeacons.item(i).getFirstChild().getNodeValue();
                beacons.add(new Beacon(beacon, Beacon.BeaconType.Internal));
            }

            NodeList externalBeacons = (NodeList) xpath.evaluate(EXTERNAL_BEACON_EXP, serviceNode,
                    XPathConstants.NODESET);
            if (externalBeacons == null) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
            }

            for (int i = 0; i < externalBeacons.getLength(); i++) {
                String beacon = externalBeacons.item(i).getFirstChild().getNodeValue();
                beacons.add(new Beacon(beacon, Beacon.BeaconType.External));
            }

            // The store is added only after its fields, gateways and beacons have all been read,
            // so a failure partway through adds nothing for it.
            StoreInfo storeInfo = new StoreInfo(storeSRID, storeName, storeAddress, gateways,
                    beacons);
            m_serviceRecord.m_stores.add(storeInfo);
        }
    }

    /**
     * TextUtils.isEmpty is true for null or zero length, so whitespace-only values still pass.
     */
    private static boolean isValidGatewayInfo(String name, String auth, String edition,
            String rewriteMode) {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(auth) && !TextUtils.isEmpty(edition)
                && !TextUtils.isEmpty(rewriteMode);
    }

    /**
     * The SRID, Name and Address come from XPath string evaluation, so a missing element shows up
     * here as "" and fails the check.
     */
    private static boolean isValidStoreInfo(String storeSRID, String storeName, String storeAddress) {
        return !TextUtils.isEmpty(storeSRID) && !TextUtils.isEmpty(storeName)
                && !TextUtils.isEmpty(storeAddress);
    }

}
