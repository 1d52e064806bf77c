/*
 * Applies one SP configuration command received from the server and answers it with a success or
 * failure Response on the given SHTP channel. All the work runs in the constructor, which handles
 * only the first command in the handler's list and branches on its command code. Codes 0 and 3 are
 * only logged. Codes 4 and 7 turn a JSON app management policy into flag columns in the
 * PolicyMetaData provider and then broadcast. Code 12 turns a JSON secure browser policy into an
 * XML policy string and a restrictions Bundle. A shared-preference copy of the last applied answer
 * lets a repeated identical answer be skipped.
 */
package com.tellelin.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.SpConfigCommand;
import com.melveren.npcommon.services.SpConfigServiceHandler;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.container.agent.provider.policy.PolicyMetaData;
import com.tellelin.gui.MDMSharedPrefUtils;

import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/*
 * For execution of SP/App management policies.
 */

public class ManagerSpConfig {

	final static Logger logger = new Logger("ManagerSpConfig");
	
	// WorxWebMobileAppPolicy
    private static final String POLICY_WORXWEB_CHANGED_ACTION				= "com.pelvaro.intent.action.SECURE_BROWSER_POLICY_CHANGED";
    /**
     * Element names and the version text used to build the secure browser XML: a MobileAppPolicies
     * root, then VersionNumber, then a Policies element holding the homepage, bookmarks, UI
     * customization and URL restriction elements.
     */
    private static final String POLICY_WORXWEB_MOBILE_APP_POLICY_TAG		= "MobileAppPolicies";
    private static final String POLICY_WORXWEB_METADATA_TAG					= "PolicyMetadata";
    private static final String POLICY_WORXWEB_VERSION_NO_TAG				= "VersionNumber";
    private static final String POLICY_WORXWEB_VERSION_NO					= "1.0";
    private static final String POLICY_WORXWEB_POLICIES_TAG					= "Policies";
    private static final String POLICY_WORXWEB_POLICY_TAG					= "Policy";
    private static final String POLICY_WORXWEB_URL_RESTRICTION				= "WorxWebURLRestrictions";
    private static final String POLICY_WORXWEB_HOMEPAGE						= "WorxWebHomePageURL";
    private static final String POLICY_WORXWEB_PRELOADED_BOOKMARKS			= "WorxWebPreloadBookmarks";
    private static final String POLICY_WORXWEB_UI_CUSTOMIZATION				= "WorxWebUICustomization";
    private static final String VALUE_UI_CUSTOMIZATION_ALL_VISIBLE			= "WWUX_AllControlsVisible";
    private static final String VALUE_UI_CUSTOMIZATION_HIDE_ALL				= "WWUX_HideAllControls";
    private static final String VALUE_UI_CUSTOMIZATION_HIDE_ADDRESS			= "WWUX_HideAddressBar";
    private static final String VALUE_UI_CUSTOMIZATION_READ_ONLY_ADDRESS	= "WWUX_ReadOnlyAddressBar";
    /**
     * Holds the XML produced by the code 12 branch. It is written only by this instance and read
     * right after it is built.
     */
    private String mBrowserPolicyXML;
    
    /**
     * Announces that app management policy rows were rewritten in the PolicyMetaData provider. It
     * is called only after the insert and the shared-preference update, so receivers see the new
     * rows.
     */
    private void broadcastNewPolicy(Context context) {
		Intent intentNew = new Intent("com.tellelin.action.NEWPOLICY");
		context.sendBroadcast(intentNew);
	}
	
	/**
	 * Parses, applies and answers a command in one step. Exactly one Response is sent from inside
	 * the try: status 0 when a branch completes, including when a duplicate is skipped or the code
	 * is 0 or 3, and status 1 for any exception. Unknown codes throw on purpose to reach that
	 * failure path.
	 */
	public ManagerSpConfig(Context payloadContext,SHTP shtp, DynamicDataHandler spConfigData) {
		
		ArrayList<ContentValues> config = new ArrayList<ContentValues>();
		

		
		SpConfigServiceHandler spConfig = (SpConfigServiceHandler) spConfigData.getDataHandler();
		// Only the first command is handled. These two lines sit outside the try, so an empty list
		// throws out of the constructor and no Response is sent.
		SpConfigCommand spConfCom=spConfig.getCmdList().get(0);
		Long requestId=spConfCom.getReference();

		try {
			
			logger.d("spConfCom CommandCode :" + spConfCom.getCommandCode());
			logger.d("spConfCom getReference :" + spConfCom.getReference());
			logger.i("Inside ManagerSpConfig CommandCode: " + spConfCom.getCommandCode() +" and Reference:"+spConfCom.getReference());
			if (spConfCom.getCommandCode() == 0 ||
				spConfCom.getCommandCode() == 3){

				String stringXmlConfig = spConfCom.getAnswer();
				logger.d("share point Response (SHAREPOINT) stringXmlConfig = "
						+ stringXmlConfig +" and size = "+ stringXmlConfig.length());
				
				// Share point policies are removed. 

				logger.w("DLP is removed");

			}else if (spConfCom.getCommandCode() == 4||
				spConfCom.getCommandCode() == 7) {
				String stringXmlConfig = spConfCom.getAnswer();
				logger.i("APP_MGMT Response (APP MANAGEMENT) stringXmlConfig = "
						+ stringXmlConfig +" and size = "+ stringXmlConfig.length());
				// Compares the new answer with the stored one, ignoring case. The stored copy is
				// written only after a complete apply, so a failed apply is retried the next time
				// the same answer arrives.
				if(MDMSharedPrefUtils.getSharedPrefLocalNewPolicy(payloadContext)!=null && MDMSharedPrefUtils.getSharedPrefLocalNewPolicy(payloadContext).equalsIgnoreCase(stringXmlConfig)){
					logger.i("In SharedPref :"+ MDMSharedPrefUtils.getSharedPrefLocalNewPolicy(payloadContext));
				}
				else{
					logger.i("Applying new app mgmt policy");
					// The answer is stored only once it has been applied below. An identical
					// answer that arrives after a successful apply is skipped.
					ContentResolver resolver;
					resolver = payloadContext.getContentResolver();
					Uri uri = PolicyMetaData.CONTENT_URI;
					// Every existing row is deleted before parsing starts. A parse failure after
					// this point therefore leaves the provider empty and the answer unstored.
					try{
					resolver.delete(uri, null, null);
					}
					catch(Exception e)
					{
						logger.w("Content provider not found");
						// Raised as UnsupportedOperationException so that the outer catch logs it
						// without the stack trace and still replies with status 1.
						throw new UnsupportedOperationException("Content Provider not found");
						
					}
					ContentValues mNewValues = new ContentValues();
					JSONObject jsonObject = new JSONObject(stringXmlConfig);
					JSONObject zdm = jsonObject.getJSONObject("zdm");
					JSONObject appmgmtpolicyobject = zdm.getJSONObject("appmgmtpolicy");
					JSONObject appmgmtconfigsobject=appmgmtpolicyobject.getJSONObject("app_mgmt_configurations");
					JSONArray jsonSimpleFlagArray=appmgmtconfigsobject.getJSONArray("app_mgmt_simple_configs");
					// A non-empty array sets the local value to 1. An empty array sets it to 0 and
					// inserts an empty ContentValues.
					if(jsonSimpleFlagArray!=null && jsonSimpleFlagArray.length()>0){
							MDMSharedPrefUtils.setSharedPrefLocalValue(payloadContext, 1);
							logger.i("(flag changed )Applying new app mgmt policy!!!!");
						// Only true flags are written, with the value 1, and false flags leave
						// their column unset. With several objects in the array, a flag ends up
						// set if any object has it true. A missing key makes getBoolean throw,
						// which gives status 1.
						for(int i=0;i<jsonSimpleFlagArray.length();i++){
							
							JSONObject currentObject = jsonSimpleFlagArray.getJSONObject(i);
							
							if(currentObject.getBoolean("wipeOnJailbreak")==true)
							{
								mNewValues.put("WIPE_ON_JAILBREAK", 1);
							}
							if(currentObject.getBoolean("copyPaste")==true)
							{
								mNewValues.put("COPY_PASTE", 1);
							}
							if(currentObject.getBoolean("email")==true)
							{
								mNewValues.put("EMAIL_DOC", 1);
							}
							if(currentObject.getBoolean("printDocument")==true)
							{
								mNewValues.put("PRINT", 1);
							}
							if(currentObject.getBoolean("uploadToSharePoint")==true)
							{
								mNewValues.put("UPLOAD_TO_SP", 1);
							}
							if(currentObject.getBoolean("openInOtherApp")==true)
							{
								mNewValues.put("OPEN_IN", 1);
							}
							
						
						}
					}else {
						logger.i("Applying empty app mgmt policy!!!!");
						MDMSharedPrefUtils.setSharedPrefLocalValue(payloadContext, 0);
					}
					
					// Insert, then store the answer, then broadcast. This order makes the
					// duplicate check at the top match only a policy that was actually written.
					resolver.insert(uri, mNewValues);
					MDMSharedPrefUtils.setSharedPrefLocalNewPolicy(payloadContext, stringXmlConfig);
					broadcastNewPolicy(payloadContext);
					}
				
			}
			else if (spConfCom.getCommandCode() == 12) {
				
				System.out.println("++++++++HANDLING SECURE BROWSER POLICIES++++++++");
				System.out.println("ManagerSpConfig: Secure Browser: " + spConfCom.getCommandCode());
				String stringXmlConfig = spConfCom.getAnswer();
				System.out.println("ManagerSpConfig: Secure browser stringXmlConfig = " + stringXmlConfig +" and size = " + stringXmlConfig.length());
				// The answer is skipped only when it matches the stored answer and a non-empty
				// browser XML is already stored. The shared stored answer is compared here but is
				// written only by the 4/7 branch.
				if(MDMSharedPrefUtils.getSharedPrefLocalNewPolicy(payloadContext)!=null && 
				   MDMSharedPrefUtils.getSharedPrefLocalNewPolicy(payloadContext).equalsIgnoreCase(stringXmlConfig) &&
				   MDMSharedPrefUtils.getSharedPrefSecureBrowserPolicy(payloadContext)!=null &&
				   !MDMSharedPrefUtils.getSharedPrefSecureBrowserPolicy(payloadContext).isEmpty()){
					logger.i("ManagerSpConfig: In SharedPref :"+ MDMSharedPrefUtils.getSharedPrefLocalNewPolicy(payloadContext));
				}
				else{
					//Secure Browser Policy
					JSONObject jsonObject = new JSONObject(stringXmlConfig);	//policy
					JSONObject zdm = jsonObject.getJSONObject("zdm");
					JSONObject securebrowserobject = zdm.getJSONObject("securebrowser");
					
					// Used only for the log line after this block. nameHomePage stays "[" because
					// nothing else is ever appended to it.
					StringBuffer nameBookmarkList = new StringBuffer("[");
					StringBuffer nameHomePage = new StringBuffer("[");
					
					if (securebrowserobject != null) {
						
						XmlSerializer xmlSerializer = Xml.newSerializer();
						StringWriter writer = new StringWriter();

						// aFWConfigurator can include different variables in the XML - this function needs to be
						// able to parse only the ones required.
					    try {
							// Any serializer or JSON error inside this try is wrapped in a
							// RuntimeException at the catch below, so the outer handler replies
							// with status 1.
							xmlSerializer.setOutput(writer);
						    xmlSerializer.startDocument("UTF-8", true);
						    
						    xmlSerializer.startTag("",POLICY_WORXWEB_MOBILE_APP_POLICY_TAG);
						    xmlSerializer.attribute("","xmlns", "http://www.pelvaro.com/MobileAppPolicies");
						    xmlSerializer.attribute("","xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
						    xmlSerializer.attribute("","xsi:schemaLocation","http://www.pelvaro.com/MobileAppPolicies MobileAppPolicies.xsd");
							xmlSerializer.startTag("",POLICY_WORXWEB_VERSION_NO_TAG);
							xmlSerializer.text(POLICY_WORXWEB_VERSION_NO);
							xmlSerializer.endTag("",POLICY_WORXWEB_VERSION_NO_TAG);
			
							
							xmlSerializer.startTag("",POLICY_WORXWEB_POLICIES_TAG);
							
							//Bookmarks and Homepage
							StringBuffer nameBookmarkPair = new StringBuffer("[");
							StringBuffer whiteList = new StringBuffer("[");
							StringBuffer blackList = new StringBuffer("[");
							
							if (securebrowserobject.has("Bookmarks")) {
								
								JSONObject bookmarksobject = securebrowserobject.getJSONObject("Bookmarks");
								JSONArray jsonArrayBookmark = bookmarksobject.getJSONArray("categories");
								String homePage  = null;
								// The homepage element is written before the bookmarks element. It
								// is written only when homePage is present.
								if (bookmarksobject.has("homePage")){
							        homePage = bookmarksobject.getString("homePage");
									System.out.println("ManagerSpConfig : Homepage: " + homePage);
									xmlSerializer.startTag("", POLICY_WORXWEB_HOMEPAGE);
									xmlSerializer.text(homePage);
									xmlSerializer.endTag("", POLICY_WORXWEB_HOMEPAGE);
								}
								
								// The bookmarks element is written only when there is at least one
								// category. It can still be empty if every category has an empty
								// bookmarkArray.
								if ((bookmarksobject != null) && (jsonArrayBookmark.length() > 0) ) {
									
									xmlSerializer.startTag("", POLICY_WORXWEB_PRELOADED_BOOKMARKS);
									// name, url.
									String bmurl="";
									String bookmark = "";
									
									for (int i = 0; i < jsonArrayBookmark.length(); i++) {
										JSONObject tempObject = jsonArrayBookmark.getJSONObject(i);
										JSONArray bookmarkArray = tempObject.getJSONArray("bookmarkArray");

										//If the string contains a comma, enquote it. 
										String folder = tempObject.getString("name");
										// Removes one leading slash from the category name.
										// Example: "/Work" becomes "Work".
										if (folder.startsWith("/") && folder.length() >=1) {
											folder = folder.substring(1);
										}

										if (folder.contains(",")) {
											folder = "\""+folder+"\"";
											logger.i("ManagerSpConfig: Folder/Category name - string contains a comma and hence we included it within quotes: "+folder);
										} else{
											logger.i("ManagerSpConfig: Folder/Category name - string does not contain a comma: "+folder);
										}
																			
										logger.i("ManagerSpConfig: Category name:"+folder);

										if (bookmarkArray.length()> 0) {
											for (int m = 0; m < bookmarkArray.length(); m++) {
												// Puts a comma before every entry except the very
												// first overall. The isEmpty test covers the first
												// bookmark of the second and later categories.
												// Example: category "Work" with bookmarks (A, u1)
												// and (B, u2) gives "Work", "A", u1,"Work", "B", u2.
												if ((m > 0 || !bmurl.isEmpty())) {
													bmurl = bmurl + ",";
												}
												
												bookmark = bookmarkArray.getJSONObject(m).getString("name");
												String url = bookmarkArray.getJSONObject(m).getString("url");
												// bmurl takes the bookmark name before the comma
												// quoting below, so the XML text gets the raw name.
												// Only the JSON-like strings get the escaped form.
												bmurl = bmurl + "\""+folder+"\"" +", "+ "\""+bookmark+"\""+", "+url;

												//If the string contains a comma, enquote it. 
												if (bookmark.contains(",")) {
													// Produces backslash-quote pairs, so a
													// comma-containing name stays inside the quoted name
													// value of the JSON-like text. Example: a,b becomes
													// \"a,b\".
													bookmark = "\\\""+bookmark+"\\\"";
													logger.i("ManagerSpConfig: String contains a comma and hence we included it within quotes: "+bookmark);
												} else{
													logger.i("ManagerSpConfig: String does not contain a comma: "+bookmark);
												}
												
												System.out.println("ManagerSpConfig: bookmark name:"+bookmark+" and url:"+url);
												// A buffer length above 1 means an entry already
												// follows the opening "[", so a separator is needed
												// before this one.
												if (nameBookmarkPair.length() > 1) {
													nameBookmarkPair.append(", ");
												}
												nameBookmarkPair.append("{\"name\": \""+bookmark+"\", \"url\": \""+url+"\"}");
												
												nameBookmarkList.append("{\"name\": \""+bookmark+"\", \"url\": \""+url+"\"}");
												// The separator is added only between bookmarks of
												// the same category. Entries from consecutive
												// categories are joined without one in this log-only
												// list.
												if (m < bookmarkArray.length() - 1) {
													nameBookmarkList.append(", ");
												}							
											}
										}
									}
									xmlSerializer.text(bmurl);
									xmlSerializer.endTag("", POLICY_WORXWEB_PRELOADED_BOOKMARKS);
								}
							} 
							
							if (securebrowserobject.has("UICustomization")) {
								xmlSerializer.startTag("", POLICY_WORXWEB_UI_CUSTOMIZATION);
								
								JSONObject uicustomizationobject = securebrowserobject.getJSONObject("UICustomization");
								boolean hideURLKey = uicustomizationobject.has("hideURL");
								
								// hideURL true gives the hide-address-bar value. A missing key or
								// a false value gives the all-visible value.
								if (hideURLKey && uicustomizationobject.getBoolean("hideURL")) {
									xmlSerializer.text(VALUE_UI_CUSTOMIZATION_HIDE_ADDRESS);	// WWUX_HideAddressBar
								} else {
									xmlSerializer.text(VALUE_UI_CUSTOMIZATION_ALL_VISIBLE); // WWUX_AllControlsVisible
								}
								if(hideURLKey){
									Logger.i("ManagerSpConfig","UICustom Key True value:"+ uicustomizationobject.getBoolean("hideURL"));
								}
								
								xmlSerializer.endTag("", POLICY_WORXWEB_UI_CUSTOMIZATION);
							} 
										
							
							if (securebrowserobject.has("BlacklistWhitelist")) {
								xmlSerializer.startTag("", POLICY_WORXWEB_URL_RESTRICTION);
								JSONObject blackListWhiteListObject = securebrowserobject.getJSONObject("BlacklistWhitelist");
								
								//Whitelist
								if (blackListWhiteListObject.has("Whitelist")) {
									JSONObject whitelistobject = blackListWhiteListObject.getJSONObject("Whitelist");
																		
									JSONArray jSonUrlArray = whitelistobject.getJSONArray("urlArray");
									String blwl="";
									if ((whitelistobject != null) && (jSonUrlArray.length() > 0)) {
										for ( int i = 0; i < jSonUrlArray.length(); i ++) {
											System.out.println("ManagerSpConfig: JSON Whitelist URL: " + jSonUrlArray.getString(i));
											whiteList.append("\""+jSonUrlArray.getString(i)+"\"");	
											if (i < jSonUrlArray.length() -1) {
												whiteList.append(", ");
											}
											if ((i > 0 || !blwl.isEmpty())){
												blwl  = blwl + ",";
											}
											// Whitelist entries get a "+" prefix and are joined by
											// commas. Example: ["a","b"] gives "+a,+b" here and
											// "\"a\", \"b\"" in whiteList.
											blwl = blwl +  "+"+jSonUrlArray.getString(i);
										}
									} 
									xmlSerializer.text(blwl);
								} else if (blackListWhiteListObject.has("Blacklist")) {
									// Blacklist
									JSONObject blackListobject = blackListWhiteListObject.getJSONObject("Blacklist");
									JSONArray jSonUrlArray = blackListobject.getJSONArray("urlArray");
									String blwl="";
									if ((blackListobject != null) && (jSonUrlArray.length() > 0)) {
										for (int k = 0; k < jSonUrlArray.length(); k ++) {
											System.out.println("ManagerSpConfig: JSON Blacklist URL: " + jSonUrlArray.getString(k));
											blackList.append("\""+jSonUrlArray.getString(k)+"\"");	
											if (k < jSonUrlArray.length() -1) {
												blackList.append(", ");
											}
											if ((k > 0 || !blwl.isEmpty())){
												blwl  = blwl + ",";
											}
											// Blacklist entries get a "-" prefix. Example: ["x"]
											// gives "-x".
											blwl = blwl +  "-"+jSonUrlArray.getString(k);
										}
									}
									xmlSerializer.text(blwl);
								} else {
									// An empty restriction element is written when neither list
									// key is present.
									xmlSerializer.text("");
								}
								xmlSerializer.endTag("", POLICY_WORXWEB_URL_RESTRICTION);
							}
							
							xmlSerializer.endTag("",POLICY_WORXWEB_POLICIES_TAG);
							// Also closes the MobileAppPolicies root, which was never explicitly
							// ended.
							xmlSerializer.endDocument();
							
							
							mBrowserPolicyXML = writer.toString();
							// The XML is stored and announced only for the MDM_TYPE server type.
							// The restrictions Bundle below does not depend on the server type.
							if (!mBrowserPolicyXML.isEmpty() && 
								WorkUtils.getServerType(payloadContext) == ServerType.MDM_TYPE) {
								MDMSharedPrefUtils.setSharedPrefSecureBrowserPolicy(payloadContext, mBrowserPolicyXML);
								Logger.d("ManagerSpConfig", "Secure Browser Policy: " + mBrowserPolicyXML);
								broadcastSecureBrowserPolicyChanged(payloadContext);
								Logger.d("ManagerSpConfig",
									"Sent broadcast intent of changed Secure Browser policy: "
										+ POLICY_WORXWEB_CHANGED_ACTION);
								}
						
	    					nameBookmarkPair.append("]");
	    					whiteList.append("]");
	    					blackList.append("]");
							logger.i("ManagerSpConfig nameBookmakr pair list "+ nameBookmarkPair.toString()+ " " + blackList.toString());	
							
							 // Update the Chrome restrictions if Android for work is enabled.  			
							 if (EMMUtil.isAWEnabled(payloadContext)) {
								 Bundle bundle = new Bundle();
								 // Empty lists are left out of the Bundle rather than sent as
								 // "[]".
								 if (!nameBookmarkPair.toString().equals("[]")) {
									 bundle.putString("Bookmarks", nameBookmarkPair.toString());
								 }
								 if (!whiteList.toString().equals("[]")) {
									 bundle.putString("Whitelist",whiteList.toString());
								 }
								 if (!blackList.toString().equals("[]")) {
									 bundle.putString("Blacklist", blackList.toString());
								 }
								 AndroidWorkProvider.getInstance().setChromeRestrictions(payloadContext, bundle);
							 }					
						
						    } catch (Exception e) {
						    	throw new RuntimeException("Secure browser policy transformation exception",e);
						    }
						
					}else{
						logger.i("ManagerSpConfig: Applying empty secure policy!!!!");
						// Clears the local value, the same way the app management branch does for
						// an empty policy.
						MDMSharedPrefUtils.setSharedPrefLocalValue(payloadContext, 0);
					}
					logger.i("ManagerSpConfig nameBookmakr pair list "+ nameBookmarkList.toString()+ " " + nameHomePage.toString());	
				}
			}
			else {
				// Sends an unrecognized code to the catch below, which replies with status 1.
				throw new Exception("Unknown command "+ spConfCom.getCommandCode());
			}
	
			new Response(shtp, ServicesEnumeration.SP_CONFIG,
					0, requestId);

		} catch (Exception e) {
			logger.w("SP/APP Configuration failed");
			// Errors raised as UnsupportedOperationException, such as a missing content provider,
			// are logged without their stack trace.
			if(!(e instanceof UnsupportedOperationException)){
			logger.w("",e);
			}
			new Response(shtp, ServicesEnumeration.SP_CONFIG,
					1, requestId);			
		}

	}

	/**
	 * Notifies listeners that the stored secure browser XML changed. It is sent only after
	 * setSharedPrefSecureBrowserPolicy has stored the new XML.
	 */
	private void broadcastSecureBrowserPolicyChanged(Context context) {
	    context.sendBroadcast (new Intent (POLICY_WORXWEB_CHANGED_ACTION));
	}
	
}
