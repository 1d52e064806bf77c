package com.pelvaro.work.deliveryservices.endpointservice.parser;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.endpointservice.Endpoint;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.tellelin.monitor.Monitor;

import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An {@link BaseEndpointParser} for obtaining service endpoints.
 */
public class EndpointParser extends BaseEndpointParser {
    /**
     * XPath expressions for obtaining the list of resources endpoint
     */
    public static final String ListResourcesExpression = "//endpoint[@id='ListResources']";

    /**
     * XPath expressions for obtaining the list of resources auto provision endpoint
     */
    public static final String ListResourcesAutoProvisionExpression = "//endpoint[@id='ListResourcesWithAutoProvision']";

    /**
     * XPath expression for obtaining the endpoint for mobile application management (MAM).
     */
    public static final String MAMDeviceManagementServiceExpression = "//endpoint[@id='DeviceRegistrationServiceV1']";

    /**
     * XPath expression for obtaining the endpoint for mobile device management (MDM).
     */
    public static final String MDMDeviceManagementServiceExpression = "//endpoint[@id='MdmServiceV1']";

    /**
     * Capability name telling that AppVersion is supported
     */
    private static final String SupportAppVersionCapability = "SupportAppVersion";

    /**
     * XPath expression to obtain the Policy service endpoint.
     */
    public static final String PolicyServiceExpression = "//endpoint[@id='PolicyServiceV1']";

    /**
     * XPath expression to obtain the STA Ticket service endpoint.
     */
    public static final String STATicketServiceExpression = "//endpoint[@id='STATicketServiceV1']";

    /**
     * XPath expression to obtain the Key Management service endpoint.
     */
    public static final String KeyManagementServiceExpression = "//endpoint[@id='KeyManagementServiceV1']";

    /**
     * XPath expression to obtain the WebUI service endpoint
     */
    public static final String WebUIExpression = "//endpoint[@id='WebUI']";

    /**
     * XPath expression to obtain the WebUI Authentication endpoint
     */
    public static final String WebUIAuthenticationExpression = "//endpoint[@id='WebUIAuthentication']";

    /**
     * XPath expression to obtain the Stocktake service endpoint
     */
    public static final String StocktakeServiceExpression = "//endpoint[@id='StocktakeService']";

    /**
     * XPath expression to obtain the Web Stocktake service endpoint
     */
    public static final String StocktakeServiceExpressionTiffany = "//endpoint[@id='WebStocktakeService']";

    /**
     * XPath expression to obtain the WebLaunch Store service endpoint
     */
    public static final String WebLaunchStoreExpression = "//endpoint[@id='WebLaunchStore']";

    /**
     * XPath expression to obtain the LogUpload service endpoint
     */
    public static final String DeviceLogUploadServiceExpression = "//endpoint[@id='DeviceLogUploadService']";

    /**
     * XPath expression to obtain the ShareFile Connect service endpoint.
     */
    public static final String ShareFileConnectorServiceExpression = "//endpoint[@id='ShareFileConnectorServiceV1']";

    /**
     * XPath expression to obtain the ShareFile Unique ID service endpoint.
     */
    public static final String ShareFileUniqueIdServiceExpression = "//endpoint[@id='ShareFileTokenServiceV1']";

    /**
     *XPATH expression for getting AAD Device Compliance GetClientDetails Endpoint
     */
    public static final String AAD_DEVICE_COMPLIANCE_GETCLIENT_DETAILS_EXPRESSION = "//endpoint[@id='AADDeviceComplianceGetClientDetails']";

    /**
     *XPath expression for getting AAD Device Compliance ValidateToken Endpont
     */
    public static final String AAD_DEVICE_COMPLIANCE_VALIDATETOKEN_EXPRESSION = "//endpoint[@id='AADDeviceComplianceValidateToken']";

    /**
     * {@inheritDoc}
     */
    @Override
    public DSServiceEndpoints parseEndpointDocument(final Document document)
            throws XPathExpressionException, MalformedURLException {
        // Each endpoint id is looked up once. An absent id leaves its setter uncalled. An id that
        // appears more than once contributes only its first element in document order. A new XPath
        // is built per call because XPath objects are not thread-safe.
        DSServiceEndpoints serviceEndpoints = new DSServiceEndpoints();

        // Obtain the list of endpoints from the Endpoints service XML document.
        XPath xPath = XPathFactory.newInstance().newXPath();

        // Parse XML document for the list of resources endpoint.
        Node listResourcesNode = (Node) xPath.evaluate(ListResourcesExpression, document, XPathConstants.NODE);
        // "//endpoint" with no prefix matches only endpoint elements in no namespace. If a
        // document places them in a default namespace, nothing matches here, unlike the
        // local-name() paths in AuthEndpointParser.
        if (listResourcesNode != null) {
            // A missing url child yields an empty string rather than null, and that string is
            // passed on to Endpoint as is.
            String url = (String) xPath.evaluate(UrlElement, listResourcesNode, XPathConstants.STRING);
            // Capabilities are collected even when the url is empty, so an Endpoint can carry
            // capabilities with no address.
            ArrayList<String> capabilities = getCapabilities(xPath, listResourcesNode);

            serviceEndpoints.setResourcesEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML document for the list of resources autoProvision endpoint.
        Node listResourcesAutoProvisionNode = (Node) xPath.evaluate(ListResourcesAutoProvisionExpression, document, XPathConstants.NODE);
        if (listResourcesAutoProvisionNode != null) {
            String url = (String) xPath.evaluate(UrlElement, listResourcesAutoProvisionNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, listResourcesAutoProvisionNode);

            serviceEndpoints.setResourcesAutoProvisionEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML document for the MAM endpoint.
        Node mamServiceNode = (Node) xPath.evaluate(MAMDeviceManagementServiceExpression, document, XPathConstants.NODE);
        if (mamServiceNode != null) {
            String url = (String) xPath.evaluate(UrlElement, mamServiceNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, mamServiceNode);

            serviceEndpoints.setMAMDeviceManagementServiceEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML document for the MDM endpoint.
        Node mdmServiceNode = (Node) xPath.evaluate(MDMDeviceManagementServiceExpression, document, XPathConstants.NODE);
        if (mdmServiceNode != null) {
            String url = (String) xPath.evaluate(UrlElement, mdmServiceNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, mdmServiceNode);

            serviceEndpoints.setMDMDeviceManagementServiceEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML document for the policy endpoint.
        Node policyServiceNode = (Node) xPath.evaluate(PolicyServiceExpression, document, XPathConstants.NODE);
        if (policyServiceNode != null) {
            String url = (String) xPath.evaluate(UrlElement, policyServiceNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, policyServiceNode);

            serviceEndpoints.setPolicyServiceEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML document for the STA ticket endpoint.
        Node staTicketServiceNode = (Node) xPath.evaluate(STATicketServiceExpression, document, XPathConstants.NODE);
        if (staTicketServiceNode != null) {
            String url = (String) xPath.evaluate(UrlElement, staTicketServiceNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, staTicketServiceNode);

            serviceEndpoints.setSTATicketServiceEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML document for the key management service endpoint.
        Node keyManagementServiceNode = (Node) xPath.evaluate(KeyManagementServiceExpression, document, XPathConstants.NODE);
        if (keyManagementServiceNode != null) {
            String url = (String) xPath.evaluate(UrlElement, keyManagementServiceNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, keyManagementServiceNode);

            serviceEndpoints.setKeyManagementServiceEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML document for the ShareFile Connector service endpoint.
        Node shareFileConnectServiceNode = (Node) xPath.evaluate(ShareFileConnectorServiceExpression, document, XPathConstants.NODE);
        if (shareFileConnectServiceNode != null) {
            String url = (String) xPath.evaluate(UrlElement, shareFileConnectServiceNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, shareFileConnectServiceNode);

            serviceEndpoints.setShareFileConnectorServiceEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML document for the ShareFile Unique ID (Token) service endpoint.
        Node shareFileUniqueIdServiceNode = (Node) xPath.evaluate(ShareFileUniqueIdServiceExpression, document, XPathConstants.NODE);
        if (shareFileUniqueIdServiceNode != null) {
            String url = (String) xPath.evaluate(UrlElement, shareFileUniqueIdServiceNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, shareFileUniqueIdServiceNode);

            serviceEndpoints.setShareFileTokenServiceEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML for WebUI service
        Node webUIServiceNode = (Node) xPath.evaluate(WebUIExpression, document, XPathConstants.NODE);
        if (webUIServiceNode != null) {
            String url = (String) xPath.evaluate(UrlElement, webUIServiceNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, webUIServiceNode);

            serviceEndpoints.setWebUIEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML for WebUI Authentication service
        Node webUIAuthenticationServiceNode = (Node) xPath.evaluate(WebUIAuthenticationExpression, document, XPathConstants.NODE);
        if (webUIAuthenticationServiceNode != null) {
            String url = (String) xPath.evaluate(UrlElement, webUIAuthenticationServiceNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, webUIAuthenticationServiceNode);

            serviceEndpoints.setWebUIAuthenticationEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML for StockTake service
        Node stocktakeServiceNode = (Node) xPath.evaluate(StocktakeServiceExpression, document, XPathConstants.NODE);
        // StocktakeService takes precedence. WebStocktakeService is consulted only when it is
        // absent, and if both are present the second is ignored.
        if (stocktakeServiceNode == null) {
            stocktakeServiceNode = (Node) xPath.evaluate(StocktakeServiceExpressionTiffany, document, XPathConstants.NODE);
        }
        // Both ids feed the same stocktake setter and the same app-version setting, so callers
        // cannot tell which id supplied the endpoint.
        if (stocktakeServiceNode != null) {
            String url = (String) xPath.evaluate(UrlElement, stocktakeServiceNode, XPathConstants.STRING);

            ArrayList<String> capabilities = getCapabilities(xPath, stocktakeServiceNode);
            // Stays false when the endpoint lists no capabilities or none of them match.
            boolean supportAppVersionCapability = false;
            for (String capability : capabilities) {
                // The match is case-insensitive but otherwise exact and untrimmed. For example,
                // "supportappversion" matches, while " SupportAppVersion" with a leading space
                // does not.
                if (!capability.isEmpty() && capability.equalsIgnoreCase(SupportAppVersionCapability)) {
                    supportAppVersionCapability = true;
                    break;
                }
            }

            // This is written on every parse that finds a stocktake endpoint, false included. When
            // neither stocktake id is present, this method leaves the setting untouched. It is
            // written before the endpoint is set on the result.
            WorkUtils.setSupportAppVersionCapability(Monitor.getAppContext(), supportAppVersionCapability);
            serviceEndpoints.setStocktakeServiceEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML for WebLaunch Store service
        Node weblaunchStoreNode = (Node) xPath.evaluate(WebLaunchStoreExpression, document, XPathConstants.NODE);
        if (weblaunchStoreNode != null) {
            String url = (String) xPath.evaluate(UrlElement, weblaunchStoreNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, weblaunchStoreNode);

            serviceEndpoints.setWebLaunchStoreEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML for Device Log Upload service
        Node deviceLogUploadNode = (Node) xPath.evaluate(DeviceLogUploadServiceExpression, document, XPathConstants.NODE);
        if (deviceLogUploadNode != null) {
            String url = (String) xPath.evaluate(UrlElement, deviceLogUploadNode, XPathConstants.STRING);
            ArrayList<String> capabilities = getCapabilities(xPath, deviceLogUploadNode);

            serviceEndpoints.setDeviceLogUploadServiceEndpoint(new Endpoint(url, capabilities));
        }

        // Parse XML for Azure Service if Feature Flag for Azure is enabled
        int featureFlagAADUserRegistration = FeatureFlagController.getFlagStatus("aad.user.registration");
        // AAD endpoints are read only when the status is exactly 2. Any other status leaves both
        // of them unset, even if the document lists them.
        if (featureFlagAADUserRegistration == 2) {
            // GetClientDetails/Azure
            Node listAADDeviceComplianceNode = (Node) xPath.evaluate(AAD_DEVICE_COMPLIANCE_GETCLIENT_DETAILS_EXPRESSION, document, XPathConstants.NODE);
            // Follows the same first-match rule as the other endpoints. The two AAD lookups are
            // independent, so either one can be set without the other.
            if (listAADDeviceComplianceNode != null) {
                String url = (String) xPath.evaluate(UrlElement, listAADDeviceComplianceNode, XPathConstants.STRING);
                ArrayList<String> capabilities = getCapabilities(xPath, listAADDeviceComplianceNode);
                serviceEndpoints.setAADDeviceComplianceGetClientDetails(new Endpoint(url, capabilities));
            }

            // ValidateToken/Azure
            Node validateAADTokenNode = (Node) xPath.evaluate(AAD_DEVICE_COMPLIANCE_VALIDATETOKEN_EXPRESSION, document, XPathConstants.NODE);
            if (validateAADTokenNode != null) {
                String url = (String) xPath.evaluate(UrlElement, validateAADTokenNode, XPathConstants.STRING);
                ArrayList<String> capabilities = getCapabilities(xPath, validateAADTokenNode);
                serviceEndpoints.setAADDeviceComplianceValidateToken(new Endpoint(url, capabilities));
            }
        }
        // Only endpoints found in the document, plus the AAD pair when the flag allows, have been
        // set. Every other field keeps whatever a new DSServiceEndpoints starts with.
        return serviceEndpoints;
    }
}
