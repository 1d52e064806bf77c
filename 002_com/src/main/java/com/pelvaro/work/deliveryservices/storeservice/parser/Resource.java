/*
 * Holds one store resource: its ids, links, subscription state, keywords, client types and
 * app-management properties. It also derives facts from them. Public string fields start empty and
 * lists start empty, so getters return "" or an empty list until callers assign values. addKeyWord
 * keeps the keyword list and sets four private flags from recognised keywords. getApplicationType
 * classifies the resource from its client types, app-management app type and content location.
 * getSpecializedVersionString joins the version code, tools version and wrapping timestamp with
 * "_". The static isAppVersionNewer compares two such strings token by token.
 */
package com.pelvaro.work.deliveryservices.storeservice.parser;

import android.text.TextUtils;

import com.pelvaro.mdx.lib.CitrixAppType;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.UriUtils;

import java.util.ArrayList;
import java.util.List;

public class Resource {
	/**
	 * Results of getApplicationType; AppTypeUnknown is returned when no rule matches.
	 */
	public enum ApplicationType {
		AppTypeUnknown,
		AppTypeIca,
		AppTypeContent,
		AppTypeMobileAndroid,
		AppTypeMobileIOS
	}

	/**
	 * These are matched exactly against m_clientTypes entries; the two mobile values are also
	 * matched as substrings of the app-management app type.
	 */
	private static final String AppTypeIca = "ica30";
	private static final String MobileAppTypeAndroid = "application/android";
	private static final String MobileAppTypeIos = "application/ios";

	/**
	 * Matched case-insensitively in addKeyWord; only VPN_KEYWORD is upper case, but case does not
	 * matter.
	 */
	private static final String MOBILE_KEYWORD = "mobile";
	private static final String FEATURED_KEYWORD = "featured";
	private static final String UNIKEY_KEYWORD = "unikey";
	private static final String VPN_KEYWORD = "VPN";
	/**
	 * Compared exactly and case-sensitively with m_resourceType in isDesktop.
	 */
	private static final String ResourceTypeDesktop = "Citrix.MPS.Desktop";
	/**
	 * Separates the three parts of the specialized version string; as a regex for split, "_"
	 * matches itself literally.
	 */
	private static final String VERSION_DELIMITER = "_";
	private static Logger m_logger = Logger.getLogger(Resource.class);
	/**
	 * Public fields are assigned directly by callers; the constructor gives each a non-null
	 * default.
	 */
	public ArrayList<String> m_clientTypes;
	public boolean m_bEnabled;
	public String m_id;
	public String m_link;
	public String m_title;
	public String m_launchIcaUrl;
	public String m_imageUrl;
	public String m_subscribeUrl;
	public String m_machinePowerOffUrl;
	public String m_summary;
	public String m_path;
	public String m_contentLocation;
	public String m_subscriptionId;
	public String m_subscriptionPosition;
	public String m_subscriptionStatus;
	public String m_subscriptionQuestionURL;
	public String m_subscriptionReason;
	public String m_subscriptionResponseReason;
	public ArrayList<String> m_fileTypeExtensions;
	public String m_resourceType;
	public boolean m_bFeatured;
	public boolean m_bWorkFlowEnabled;
	public boolean m_bWorkFlowWithoutClientInteraction;

	public String m_propertyDownloadURL;
	public String m_propertyPublicStoreURL;
	public String m_propertyMamPolicies;
	public String m_propertyMamMinPlatform;
	public String m_propertyMamExcludeDeviceTypes;
	public String m_propertyMamMaxPlatform;
	public String m_propertyMAMAppPkg;
	public String m_propertyMamAppType;
	public String m_propertyMamPkgID;
	public String m_propertyMamApkManifest;
	public String m_propertyMamWrappingTimestamp;
	public String m_propertyMamToolsVersion;
	public String m_propertyMamPublicKeyHash;
	public String m_propertyMDXApplicationType;
	public String m_propertyMamAppVersionCode;
	public boolean m_bSSOEnabled;
	public String m_preLaunchServiceURL;
	public String m_fmdSAMLUrl;
	public boolean m_bDataSSOEnabled;

	/**
	 * Set only by addKeyWord; once true they are never reset.
	 */
	private boolean m_bMobile;
	private boolean m_bUnikey;
	private boolean m_bVPNRequired;
	private ArrayList<String> m_keywords;
	private static final int INITIAL_ARRAYLIST_CAPACITY = 3;

	/**
	 * Every string starts as "" and every list starts empty, so calls such as trim in getMAMAppPkg
	 * do not hit null unless a caller assigns null.
	 */
	public Resource() {
		 // Initialize class with default values.
		m_keywords = new ArrayList<String>(INITIAL_ARRAYLIST_CAPACITY);
		m_clientTypes = new ArrayList<String>(INITIAL_ARRAYLIST_CAPACITY);

		m_id = new String();
		m_link = new String();
		m_title = new String();
		m_launchIcaUrl = new String();
		m_imageUrl = new String();
		m_subscribeUrl = new String();
		m_machinePowerOffUrl = new String();
		m_summary = new String();
		m_path = new String();
		m_contentLocation = new String();
		m_subscriptionId = new String();
		m_subscriptionPosition = new String();
		m_subscriptionStatus = new String();
		m_subscriptionQuestionURL = new String();
		m_subscriptionReason = new String();
		m_subscriptionResponseReason = new String();
		m_fileTypeExtensions = new ArrayList<String>(INITIAL_ARRAYLIST_CAPACITY);
		m_resourceType = new String();
		m_bEnabled = false;
		m_bFeatured = false;
		m_bMobile = false;
		m_bUnikey = false;
		m_bVPNRequired = false;
		m_bWorkFlowEnabled = false;
		m_bWorkFlowWithoutClientInteraction = false;
		m_propertyDownloadURL  = new String();
		m_propertyPublicStoreURL = new String();
		m_propertyMamPolicies = new String();
		m_propertyMamMinPlatform = new String();
		m_propertyMamExcludeDeviceTypes = new String();
		m_propertyMamMaxPlatform = new String();
		m_propertyMAMAppPkg = new String();
		m_propertyMamAppType = new String();
		m_propertyMamPkgID = new String();
		m_propertyMamApkManifest = new String();
		m_propertyMamWrappingTimestamp = new String();
		m_propertyMamToolsVersion = new String();
		m_propertyMamPublicKeyHash = new String();
		m_propertyMDXApplicationType = new String();
		m_propertyMamAppVersionCode = new String();
		m_bSSOEnabled = false;
		m_preLaunchServiceURL = new String();
		m_fmdSAMLUrl = new String();
		m_bDataSSOEnabled = false;
	}
	
	public int getMDXCertificateHash() {
		int pubKeyGen = 0;
		try {
			// Parses the hash as a decimal int, for example "123" gives 123; empty, null,
			// non-numeric or out-of-range text throws NumberFormatException and leaves 0.
			pubKeyGen = Integer.valueOf(m_propertyMamPublicKeyHash);
		} catch (NumberFormatException e) {
			// keep the default value
		}
		return pubKeyGen;
	}
	
	public String getMDXApplicationType() {
		return m_propertyMDXApplicationType;
	}

	public String getMamWrappingTimestamp()
	{
		return m_propertyMamWrappingTimestamp;
	}
	
	public String getMamToolsVersion()
	{
		return m_propertyMamToolsVersion;
	}
	
	public String getMamAppVersionCode()
	{
		return m_propertyMamAppVersionCode;
	}

	public String getImageURL() {
		return m_imageUrl;
	}

	public String getId() {
		return m_id;
	}

	public String getResourceDetailsUrl() {
		return m_link;
	}

	public String getSummary() {
		return m_summary;
	}

	public String getTitle() {
		return m_title;
	}

	public String getLaunchICAURL() {
		return m_launchIcaUrl;
	}

	public String getSubscriptionActionsURL() {
		return m_subscribeUrl;
	}

	public String getContentLocation() {
		return m_contentLocation;
	}

	public ArrayList<String> getClientTypes() {
		return m_clientTypes;
	}

	/**
	 * At most one flag is set per call, and the keyword is always appended, even if it is
	 * unrecognised, a duplicate or null (equalsIgnoreCase(null) is false).
	 */
	public void addKeyWord ( String keyword )
	{
		if (MOBILE_KEYWORD.equalsIgnoreCase(keyword))
		{
			m_bMobile = true;
		}
		else if (FEATURED_KEYWORD.equalsIgnoreCase(keyword))
		{
			m_bFeatured = true;
		}
		else if (UNIKEY_KEYWORD.equalsIgnoreCase(keyword))
		{
			m_bUnikey = true;
		} 
		else if (VPN_KEYWORD.equalsIgnoreCase(keyword))
		{
			m_bVPNRequired = true;
		}else if ("REQUIRED".equalsIgnoreCase(keyword)) {
			// To log if the app is 'required' app.
			Logger.d("addKeyword", "Required keyword found for "+ m_title);
		}

		m_keywords.add( keyword );
	}

	public ArrayList<String> getKeywords() {
		return m_keywords;
	}

	public boolean isMobile() {
		return m_bMobile;
	}

	public boolean isFeatured() {
		return m_bFeatured;
	}

	public boolean isUniKey() {
		return m_bUnikey;
	}

	public boolean isVPNRequired() {
		return m_bVPNRequired;
	}

	public String getPath() {
		return m_path;
	}

	public boolean getIsEnabled() {
		return m_bEnabled;
	}

	public String getSubscriptionPosition() {
		return m_subscriptionPosition;
	}

	public String getSubscriptionId() {
		return m_subscriptionId;
	}

	public String getsubscriptionStatus() {
		return m_subscriptionStatus;
	}

	public boolean isSubscriptionDenied() {
		// Exact, case-sensitive match, so "Denied" does not count.
		return "denied"
				.equals ( m_subscriptionStatus );
	}
	public String getPropertyDownloadURL() {
		return m_propertyDownloadURL ;
	}

	public String getPropertyMamPolicies() {
		return m_propertyMamPolicies ;
	}

	public String getPropertyMamMinPlatform() {
		return m_propertyMamMinPlatform ;
	}

	public String getPropertyMamMaxPlatform() {
			return m_propertyMamMaxPlatform ;
	}

	public String getPropertyMamExcludeDeviceTypes() {
		return  m_propertyMamExcludeDeviceTypes;
	}

	public String getPropertyMamAppType() {
		return m_propertyMamAppType;
	}

	public boolean isSSOEnabled() {
		return m_bSSOEnabled;
	}

	public String getSSOPreLaunchServiceURL() {
		return m_preLaunchServiceURL;
	}

	public ArrayList<String> getSupportedFileTypeExtensions() {
		return m_fileTypeExtensions;
	}

	public String getMAMDownloadURL() {
		return m_propertyDownloadURL;
	}

	public String getMAMPublicStoreURL() {
		return m_propertyPublicStoreURL;
	}

	public String getMAMAppPkg() {
		// Unlike most getters here, the package values are trimmed of surrounding whitespace.
		return m_propertyMAMAppPkg.trim();
	}

	public String getMAMAppPkgID() {
		return m_propertyMamPkgID.trim();
	}

	public String getMAMAppApkManifest() {
		return m_propertyMamApkManifest;
	}

	public String getFmdSamlUrl() {
		return m_fmdSAMLUrl;
	}
	public boolean isSubscribedOrApproved() {
		// Exact, case-sensitive comparison with the two accepted status values.
		return "approved"
				.equals(m_subscriptionStatus)
				|| "subscribed"
				.equals(m_subscriptionStatus);

	}

	public boolean isDataSSOEnabled () {

		return m_bDataSSOEnabled;
	}
	public boolean isDesktop() {
		return ResourceTypeDesktop.equals( m_resourceType );
	}

	public String getResourceType() {
		return m_resourceType;
	}

	public String getMachinePowerOffURL() {
		return m_machinePowerOffUrl;
	}

	public boolean isWorkFlowEnabled() {
		return m_bWorkFlowEnabled;
	}

	public boolean isWorkFlowWithoutClientInteraction() {
		return m_bWorkFlowWithoutClientInteraction;
	}

	public boolean isWorkFlowEnabledWithClientInteraction() {
		// True only when workflow is on and client interaction is required.
		return ( m_bWorkFlowEnabled && !m_bWorkFlowWithoutClientInteraction );
	}

	public String getSubscriptionQuestionURL() {
		return m_subscriptionQuestionURL;
	}

	public String getSubscriptionReason() {
		return m_subscriptionReason;
	}

	public String getSubscriptionResponseReason() {
		return m_subscriptionResponseReason;
	}

	public String getPNAgentEquivalentPath()
	{
		String path = null;

		//Sample:
		//From Citrix Receiver:    \Notepad++\notepad++
		//From MPS:                \\Notepad++\\notepad++
		String pnAgentEquivalentPath = getPath();
		// The regex "\\\\" matches a single backslash, so a doubled backslash yields an empty
		// token between the two; for example "\\\\Notepad++\\\\notepad++" (two backslashes each)
		// splits into "", "", "Notepad++", "", "notepad++".
		String[] pathSplit = pnAgentEquivalentPath.split("\\\\");

		String equivalentCitrixReceiverPath = null;
		if (pathSplit != null)
		{
			//To avoid the concatenation of 2 strings unnecessarily, use the StringBuilder instead
			StringBuilder equivalentCitrixReceiverPathSB = new StringBuilder();
			// i is the 1-based position of the current token, so a separator is added only when
			// more tokens follow; trailing empty tokens are already dropped by split, so the
			// result never ends in a backslash. The example above gives "Notepad++\notepad++".
			int i = 1;//Keep a marker to keep track of location of the element with respect to the number of elements( pathSplit.length )
			int len = pathSplit.length;
            for( String element : pathSplit)
            {
                if(!element.equals(""))
                {
                	equivalentCitrixReceiverPathSB.append(element);
                	if(i < len)
                	{
                		equivalentCitrixReceiverPathSB.append("\\");
                	}
                }
                i++;
            }
            equivalentCitrixReceiverPath = equivalentCitrixReceiverPathSB.toString();
		}
		
		// An empty result yields null
		if (!equivalentCitrixReceiverPath.equals("")) {
			path = equivalentCitrixReceiverPath;
		}
		return path;
	}
	
	//All the supported application types are captured in this enum : ApplicationType
	
	public ApplicationType getApplicationType()
	{
		// The order decides ties: "ica30" wins over mobile types, and Android is tested before
		// iOS. Published content is chosen only when there are no client types and the content
		// location is a non-empty valid content URI.
		ApplicationType appType = ApplicationType.AppTypeUnknown;
		
		List<String> clientTypes = getClientTypes();
		
		//Our significance is based on clientTypes, for determination of the apptype
		if(clientTypes.contains(AppTypeIca))
		{
			//ica30 - ica app
			appType = ApplicationType.AppTypeIca;
		}
		//Check for mobile apptype only if clientTypes fails.
		else if(clientTypes.contains(MobileAppTypeAndroid) || getPropertyMamAppType().contains(MobileAppTypeAndroid))
		{
			appType = ApplicationType.AppTypeMobileAndroid;
		}
		else if(clientTypes.contains(MobileAppTypeIos) || getPropertyMamAppType().contains(MobileAppTypeIos))
		{
			appType = ApplicationType.AppTypeMobileIOS;
		}
		else if(clientTypes.size() == 0 && (!TextUtils.isEmpty(getContentLocation()) && UriUtils.isValidPublishedContentURI(getContentLocation())))
		{
			//Here, we know that the client types are empty, so the only other viable option is published content
			appType = ApplicationType.AppTypeContent;
		}
		return appType;
	}

	public boolean isSubscribed() {
		
		// A disabled resource is never subscribed, whatever its status.
		if ( getIsEnabled() == false ) {
			Logger.e("TAG", "Resource is disabled");
			return false;
		}
		// Only workflow-enabled resources need an approved or subscribed status; other enabled
		// resources count as subscribed whatever the status says.
		if ( isWorkFlowEnabled() ) {
			if (StoreFrontUtilities.isSubscribedOrApproved(getsubscriptionStatus())) {
				return true;
			}
			else {
				Logger.e("TAG", "Resource subscription is denied");
				return false;				
			}
		}
		return true;

	}
	
	public String getSpecializedVersionString()
	{
		//Return a version string made of the app version code, the mdx tools version and the wrapping timestamp.
		//For MDXONLY apps or when no version code is known, the package id is returned instead.
		return (!TextUtils.isEmpty(m_propertyMamAppVersionCode)
				&& !m_propertyMDXApplicationType.equalsIgnoreCase(CitrixAppType.MDXONLY.name()))?
				(m_propertyMamAppVersionCode
				+ VERSION_DELIMITER + m_propertyMamToolsVersion
				+ VERSION_DELIMITER + m_propertyMamWrappingTimestamp):m_propertyMamPkgID;
	}

	/**
	 * Returns false if either string is null or both are equal. Unequal strings count as newer
	 * unless both contain "_", have the same token count and the first differing numeric token is
	 * lower. For example, "42_10_1500" versus "42_9_1600" breaks at 10 > 9 and returns true, while
	 * the reverse returns false.
	 */
	public static boolean isAppVersionNewer(String resourceTitle, String versionString, String baseVersionString)
	{
		//set the default output flag
		boolean outputFlag = false;

		//This method compares specialized version strings (the base version, the mdx tools version and the mdx wrapping timestamp)
		if(versionString != null && baseVersionString != null) {
			
			m_logger.d("Comparing app version " + versionString + " vs " + baseVersionString + " for " + resourceTitle);
			
			//Equal strings are not considered newer.
			if (versionString.equals(baseVersionString) == false) {
				outputFlag = true;
				
				//Both strings are not equal, check to see if they are valid version strings.
				if (versionString.contains(VERSION_DELIMITER)	&& baseVersionString.contains(VERSION_DELIMITER)) {
					String[] versionTokens = versionString.split(VERSION_DELIMITER);
					String[] baseVersionTokens = baseVersionString.split(VERSION_DELIMITER);

					//Compare only if they have the same number of fields, else the result stays true.
					if (versionTokens.length == baseVersionTokens.length) {
						try {
							//The first numeric token that differs from the matching token of the base version decides; if it is lower, it is not newer.
							for (int i = 0; i < versionTokens.length; i++) {
								// Tokens are compared as numbers, so "042_1" versus "42_1" finds
								// no differing token, falls through the loop and stays true
								// because the strings differ.
								if (Long.valueOf(versionTokens[i]) > Long.valueOf(baseVersionTokens[i])) {
									break;
								}
								if (Long.valueOf(versionTokens[i]) < Long.valueOf(baseVersionTokens[i])) {
									outputFlag = false;
									break;
								}
							}
						} 
						catch (NumberFormatException nfe) {
							//invalid symbols/tokens always count as newer.
							outputFlag = true;
						}
					}
				}
			}
				
			m_logger.d("returning " + outputFlag + " for " + resourceTitle);
		}
		
		return outputFlag;
	}
}
