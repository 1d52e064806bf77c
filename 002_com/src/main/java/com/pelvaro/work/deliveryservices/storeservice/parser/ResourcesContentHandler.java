/*
 * Streams store resource XML through SAX callbacks, building one Resource per resource element and
 * handing each to the constructor's callback as soon as its end tag arrives. characters appends
 * text into a shared buffer that startElement clears, and endElement reads that buffer and routes
 * it by element name into the current Resource's fields. Two flags and a stack carry context
 * across callbacks. Inside properties, each property pushes its propertyId and the matching value
 * end pops it. Outside properties, a property keyed dazzle:position makes its value the
 * subscription position.
 */
package com.pelvaro.work.deliveryservices.storeservice.parser;

import android.util.Base64;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.UriUtils;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Elements are matched on localName, which SAX parsers may leave empty unless namespace processing
 * is on, so the parser must supply local names for any branch here to fire.
 */
public class ResourcesContentHandler implements ContentHandler
{
	/**
	 * Element names are compared case-sensitively against localName, while the property ids below
	 * are matched with equalsIgnoreCase against the propertyId attribute.
	 */
	private static final String ResourceElementName = "resource";
	private static final String PropertiesElementName = "properties";
	private static final String PropertyElementName = "property";
	private static final String PropertIdAttrName = "propertyId";
	private static final String PropertyIdAttrPackageDownloadurl = "MamDownloadURL";
	private static final String PropertyIdAttrPublicStoreurl = "MamPublicStoreURL";
	private static final String PropertyIdAttrExcludeDeviceTypes = "MamExcludeDeviceTypes";
	private static final String PropertyIdAttrPackageminPlatform = "MamMinPlatform";
	private static final String PropertyIdAttrMamPolicies = "MamPolicies";
	private static final String propertyIdAttrMamAppIdPkg = "MamAppID";
	private static final String propertyIdAttrMamAppType = "MamAppType";
	private static final String propertyIdAttrMamPkgID = "MamPackageID";
	private static final String propertyIdAttrMamWrappingTimestamp = "MamWrappingTime";
	private static final String propertyIdAttrPackageMaxPlatform = "MamMaxPlatform";
	private static final String propertyIdAttrMamApkManifest = "MamApkManifestm";
	private static final String propertyIdAttrMamPublicKeyHash = "MamPublicKeyHash";
	private static final String propertyIdAttrMDXApplicationType = "MDXApplicationType";
	private static final String propertyIdAttrMamToolsVersion = "MamToolsVersion";
	private static final String propertyIdAttrMamAppVersionCode = "MamAppVersionCode";
	private static final String TitleElementName = "title";
	private static final String SummaryElementName = "summary";
	private static final String LinkElementName = "link";
	private static final String ImageElementName = "image";
	private static final String UrlElementName = "url";
	private static final String PathElementName = "path";
	private static final String IdElementName = "id";
	private static final String ContentLocationElementName = "contentlocation";
	private static final String KeywordElementName = "keyword";
	private static final String ClientTypeElementName = "clienttype";
	private static final String EnabledElementName = "enabled";
	private static final String LaunchIcaElementName = "launchica";
	private static final String SubscriptionActionsElementName = "subscriptionactions";
	private static final String SubscriptionStatusElementName = "subscriptionstatus";
	private static final String SubscriptionIdElementName = "subscriptionid";
	private static final String SubscriptionPositionAttrName = "key";
	private static final String SubscriptionPositionAttrValue = "dazzle:position";
	private static final String SubscriptionValueElementName = "value";
	private static final String SubscriptionReasonTextElementName = "subscriptionreasontext";
	private static final String SubscriptionResponseReasonElementName = "subscriptionresponsereason";
	private static final String SubscriptionQuestionURLElementName = "subscriptionquestionurl";
	private static final String SSOAccessOneTimeTicketElementName = "accessonetimeticket";
	private static final String SSOFollowMeDataElementName = "followmedataaccess";
	private static final String FileExtensionElementName = "fileextension";
	private static final String ResourceTypeElementName = "resourcetype";
	private static final String FeaturedElementName = "featured";
	private static final String WorkFlowEnabledElementName = "workflowenabled";
	private static final String WorkFlowWithoutClientInteractionElementName = "workflowwithoutclientinteraction";
	private static final String MachinePowerOffElementName = "machinepoweroff";
    /**
     * Only this exact text sets a flag; for example "True" or " true" with surrounding whitespace
     * both yield false.
     */
    private static final String TrueExpression = "true";

	/**
	 * Public status strings; this handler stores subscriptionstatus text verbatim and never
	 * compares it against them.
	 */
	public static final String SubscriptionStatusSubscribed = "subscribed";
	public static final String SubscriptionStatusPending = "pending";
	public static final String SubscriptionStatusDenied = "denied";
	public static final String SubsriptionStatusNotSubscribed = "notSubscribed";
	public static final String SubscriptionStatusApproved = "approved";
	public static final String SubscriptionStatusPendingUnsubscribe = "pendingUnsubscribe";
	public static final String SubscriptionStatusSubscribedPendingUnsubscribe = "subscribedPendingUnsubscribe";

    //Dazzle subscription error codes.
    public static final String SubscriptionStatusConflictingSubscriptionState = "ConflictingSubscriptionState";
    public static final String SubscriptionStatusGeneralDataStoreConflict = "GeneralDataStoreConflict";
    public static final String SubscriptionStatusGeneralWorkflowConflict = "GeneralWorkflowConflict";
    public static final String SubscriptionStatusMissingSubscription = "MissingSubscription";

	/**
	 * Starting capacity of the text buffer only; StringBuilder grows past it as needed.
	 */
	private static final int ALLOC_SIZE = 256;

	/**
	 * Resource being filled, replaced at each resource start and not cleared at its end; the
	 * callback receives this same object.
	 */
	private Resource m_resource;
	/**
	 * True between the start and end of a properties element; it decides whether a property start
	 * pushes an id or checks for the position key.
	 */
	private boolean m_bParsingProperties;
	/**
	 * Set at a property start outside properties when its key is dazzle:position, and cleared at
	 * that property's end.
	 */
	private boolean m_bLookingForSubscriptionPosition;
	/**
	 * Text of the current element; a parser may deliver one text node in several characters calls,
	 * so chunks are appended and the buffer is cleared at element boundaries.
	 */
	private StringBuilder m_element = new StringBuilder(ALLOC_SIZE);

	private IResourceParserCallback m_resourceParsedCallback;
	/**
	 * Property ids awaiting their value element; created at the first properties start and cleared
	 * at every later one.
	 */
	private Stack<String> stack;
	
	public ResourcesContentHandler(IResourceParserCallback resourceParserCallback)
	{
		// Rejecting null here lets endElement call the callback without checks.
		if (resourceParserCallback == null)	throw new IllegalArgumentException("callback");
		m_resourceParsedCallback = resourceParserCallback;
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		m_element.append(ch, start, length);
	}

	public void endDocument() throws SAXException {
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Branches are tried in order and only the first match runs, so the two value branches
		// depend on which flag is set.
		if (ResourceElementName.equals(localName))
		{
			// Delivers each resource as soon as it closes, before the rest of the document is
			// read.
			m_resourceParsedCallback.onResourceParsed(m_resource);
		}
		else if (ClientTypeElementName.equals(localName))
		{
			// Repeated clienttype elements each add one entry; keywords and file extensions below
			// accumulate the same way.
			m_resource.m_clientTypes.add(m_element.toString());
		}
		else if (KeywordElementName.equals(localName))
		{
			m_resource.addKeyWord(m_element.toString());
		}
		else if (EnabledElementName.equals(localName))
		{
			m_resource.m_bEnabled = m_element.toString().equals(TrueExpression);
		}
		else if (LaunchIcaElementName.equals(localName))
		{
			// The text here usually comes from a nested url element. For
			// <launchica><url>u</url></launchica>, the url start clears the buffer, "u" is
			// appended, the url end keeps it, and this branch reads "u".
			m_resource.m_launchIcaUrl = UriUtils.encodeStoreNameIfInUrl(m_element.toString());
		}
		else if (ImageElementName.equals(localName))
		{
			m_resource.m_imageUrl = UriUtils.encodeStoreNameIfInUrl(m_element.toString());
		}
		else if (SubscriptionActionsElementName.equals(localName))
		{
			m_resource.m_subscribeUrl = UriUtils.encodeStoreNameIfInUrl(m_element.toString());
		}
		else if (IdElementName.equals(localName))
		{
			m_resource.m_id = m_element.toString();
		}
		else if (LinkElementName.equals(localName))
		{
			m_resource.m_link = UriUtils.encodeStoreNameIfInUrl(m_element.toString());
		}
		else if (TitleElementName.equals(localName))
		{
			m_resource.m_title = m_element.toString();
		}
		else if (SummaryElementName.equals(localName))
		{
			m_resource.m_summary = m_element.toString();
		}
		else if (PathElementName.equals(localName))
		{
			m_resource.m_path = m_element.toString();
		}
		else if (ContentLocationElementName.equals(localName))
		{
			m_resource.m_contentLocation = UriUtils.encodeStoreNameIfInUrl(m_element.toString());
		}
		else if (SubscriptionStatusElementName.equals(localName))
		{
			m_resource.m_subscriptionStatus = m_element.toString();
		}
		else if (SubscriptionIdElementName.equals(localName))
		{
			m_resource.m_subscriptionId = m_element.toString();
		}
		else if (SubscriptionValueElementName.equals(localName) && m_bLookingForSubscriptionPosition)
		{
			// For <property key="dazzle:position"><value>3</value></property> outside properties,
			// the start sets the flag, this stores "3", and the property end clears the flag.
			m_resource.m_subscriptionPosition = m_element.toString();
		}
		else if (m_bLookingForSubscriptionPosition && PropertyElementName.equals(localName))
		{
			// Clearing here stops a later value outside this property from overwriting the
			// position.
			m_bLookingForSubscriptionPosition = false;
		}
		else if (SubscriptionValueElementName.equals(localName) && m_bParsingProperties)
		{
			// Pairs this value with the id pushed by the innermost open property. Each property
			// under properties needs exactly one value for ids and values to stay aligned; for
			// example, propertyId="MamAppID" with <value>x</value> sets m_propertyMAMAppPkg to
			// "x".
			String propertyName = stack.pop();
			// Ids that match none of these names, including the empty id, are popped and their
			// values dropped.
			if (propertyName.equalsIgnoreCase(PropertyIdAttrPackageDownloadurl))
			m_resource.m_propertyDownloadURL = UriUtils.encodeStoreNameIfInUrl(m_element.toString());
			else if (propertyName.equalsIgnoreCase(PropertyIdAttrPublicStoreurl))
			{
				try {
					// Flag 0 is Base64.DEFAULT, and the decoded bytes are turned into text with
					// the platform default charset.
					byte[] bytes = Base64.decode(m_element.toString(), 0);
					m_resource.m_propertyPublicStoreURL = new String(bytes);
				}
				catch(IllegalArgumentException e)
				{
					Logger.e("IllegalArgumentException", "" + e.getMessage());
					// Text that fails to decode is kept as it arrived.
					m_resource.m_propertyPublicStoreURL = m_element.toString();
				}
			}
			else if (propertyName.equalsIgnoreCase(PropertyIdAttrExcludeDeviceTypes))
				m_resource.m_propertyMamExcludeDeviceTypes = m_element.toString();
			else if (propertyName.equalsIgnoreCase(PropertyIdAttrPackageminPlatform))
				m_resource.m_propertyMamMinPlatform = m_element.toString();
			else if (propertyName.equalsIgnoreCase(PropertyIdAttrMamPolicies))
			{
				try {
					byte[] bytes = Base64.decode(m_element.toString(), 0);
					m_resource.m_propertyMamPolicies = new String(bytes);
				}
				catch(IllegalArgumentException e)
				{
					// Undecodable policies are only logged, leaving the field with whatever value
					// it already held.
					Logger.e("IllegalArgumentException", "" + e.getMessage());
				}
			}
			else if (propertyName.equalsIgnoreCase(propertyIdAttrMamAppIdPkg))
				m_resource.m_propertyMAMAppPkg = m_element.toString();
			else if (propertyName.equalsIgnoreCase(propertyIdAttrMamAppType))
				m_resource.m_propertyMamAppType = m_element.toString();
			else if (propertyName.equalsIgnoreCase(propertyIdAttrMamPkgID))
				m_resource.m_propertyMamPkgID = m_element.toString();
			else if (propertyName.equalsIgnoreCase(propertyIdAttrPackageMaxPlatform))
				m_resource.m_propertyMamMaxPlatform = m_element.toString();
			else if (propertyName.equalsIgnoreCase(propertyIdAttrMamApkManifest))
			{
				try {
					byte[] bytes = Base64.decode(m_element.toString(), 0);
					m_resource.m_propertyMamApkManifest = new String(bytes);
				}
				catch(IllegalArgumentException e)
				{
					// Undecodable manifest text becomes an empty string rather than being kept
					// raw.
					m_resource.m_propertyMamApkManifest ="";
					Logger.d("IllegalArgumentException", "" + e.getMessage());
				}
			}
			else if(propertyName.equalsIgnoreCase(propertyIdAttrMamPublicKeyHash))
				m_resource.m_propertyMamPublicKeyHash = m_element.toString();
			else if(propertyName.equalsIgnoreCase(propertyIdAttrMDXApplicationType))
				m_resource.m_propertyMDXApplicationType = m_element.toString();
			else if(propertyName.equalsIgnoreCase(propertyIdAttrMamWrappingTimestamp))
				m_resource.m_propertyMamWrappingTimestamp = m_element.toString();
			else if(propertyName.equalsIgnoreCase(propertyIdAttrMamToolsVersion))
				m_resource.m_propertyMamToolsVersion = m_element.toString();
			else if(propertyName.equalsIgnoreCase(propertyIdAttrMamAppVersionCode))
				m_resource.m_propertyMamAppVersionCode = m_element.toString();
		}
		
		else if (PropertiesElementName.equals(localName))
		{
			// Later property starts in this resource go back to the position check.
			m_bParsingProperties = false;
		}
		else if (SSOAccessOneTimeTicketElementName.equals(localName))
		{
			// The presence of this element alone enables SSO; its text becomes the pre-launch URL.
			m_resource.m_bSSOEnabled = true;
			m_resource.m_preLaunchServiceURL = UriUtils.encodeStoreNameIfInUrl(m_element.toString());
		}
		else if(FileExtensionElementName.equals(localName))
		{
			m_resource.m_fileTypeExtensions.add(m_element.toString());
		}
		else if (SSOFollowMeDataElementName.equals(localName))
		{
			// The presence of this element alone turns on follow-me data SSO.
			m_resource.m_bDataSSOEnabled = true;
			m_resource.m_fmdSAMLUrl = UriUtils.encodeStoreNameIfInUrl(m_element.toString());
		}
		else if(ResourceTypeElementName.equals(localName))
		{
			m_resource.m_resourceType = m_element.toString();
		}
		else if(FeaturedElementName.equals(localName))
		{
			m_resource.m_bFeatured = m_element.toString().equals(TrueExpression);
		}
		else if(WorkFlowEnabledElementName.equals(localName))
		{
			m_resource.m_bWorkFlowEnabled = m_element.toString().equals(TrueExpression);
		}
		else if (WorkFlowWithoutClientInteractionElementName.equals(localName))
		{
			m_resource.m_bWorkFlowWithoutClientInteraction = m_element.toString().equals(TrueExpression);
		}
		else if (MachinePowerOffElementName.equals(localName)) {
			m_resource.m_machinePowerOffUrl = m_element.toString();
		} else if (SubscriptionQuestionURLElementName.equals(localName)) {
			m_resource.m_subscriptionQuestionURL = UriUtils.encodeStoreNameIfInUrl(m_element.toString());
        } else if (SubscriptionReasonTextElementName.equals(localName)) {
            m_resource.m_subscriptionReason = m_element.toString();
        } else if (SubscriptionResponseReasonElementName.equals(localName)) {
            m_resource.m_subscriptionResponseReason = m_element.toString();
		}
		
		// A url end keeps its text so the enclosing element reads it at its own end; any text
		// between the url end and that end tag is appended to it.
		if (!UrlElementName.equals(localName))
		{
			m_element.setLength(0);
		}
	}

	/**
	 * The remaining callbacks do nothing; whitespace reported through ignorableWhitespace never
	 * reaches the buffer.
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void skippedEntity(String name) throws SAXException {
	}

	public void startDocument() throws SAXException {
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (ResourceElementName.equals(localName))
		{
			// A fresh object per resource, so fields from the previous resource never carry over.
			m_resource = new Resource();
		}
		else if (PropertyElementName.equals(localName))
		{
			// The same property element name means a keyed property outside properties and an
			// id-bearing property inside it.
			if(m_bParsingProperties)
			{
				// A property without propertyId pushes an empty name, which matches no property.
				if(attributes.getIndex(PropertIdAttrName) != -1)
				{
					String attr = attributes.getValue(PropertIdAttrName);
					stack.push(attr);
				}
				else
					stack.push("");
			}
			else
			{
				// getValue returns null when the key attribute is absent, and equals(null) is
				// false, so the flag is cleared.
				m_bLookingForSubscriptionPosition = SubscriptionPositionAttrValue.equals(attributes.getValue(SubscriptionPositionAttrName));
			}
		}
		else if (PropertiesElementName.equals(localName))
		{
			m_bParsingProperties = true;
			// Clearing drops ids left unpopped by a previous properties block, so they cannot pair
			// with this block's values.
			if(stack == null)
				stack = new Stack<String>();
			else
				stack.clear();
		}
		
		// Runs for every element start, so any parent text written before a child element is
		// discarded.
		m_element.setLength(0);
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}
}
