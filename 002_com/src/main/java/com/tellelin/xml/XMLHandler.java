/*
 * Turns the SAX events of several XML layouts into two flat lists: keys in attrValue and values in
 * stringValue, both handed to a ParsedExampleDataSet. startElement recognises an element by its
 * local name and records its key, which is a fixed tag name, a name or type attribute, or the text
 * of a label element. Values come from attributes at once, or from text gathered in sb by
 * characters() and added by endElement. Boolean flags carry state between the three callbacks:
 * in_innertag and is_labeltag decide whether text is kept, while in_multitag, is_valuetag and
 * builder join the values of a multiselect parm. Matching uses localName, which SAX fills in only
 * when namespace processing is on.
 */
package com.tellelin.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * State lives in instance fields shared by all callbacks, so one instance can serve only one parse
 * at a time. startDocument renews only the data set, while the two lists keep growing across
 * parses.
 */
public class XMLHandler extends DefaultHandler {
	private boolean in_outertag = false;
	/**
	 * True while inside an element whose text is kept. It is set at that element's start tag and
	 * cleared at its end, so whitespace between sibling elements is not collected into sb. It is
	 * protected, so subclasses can read and change it.
	 */
	protected boolean in_innertag = false;
	private boolean in_mytag = false;

	/**
	 * Keys in document order. Not every key gets a value: characteristic, AnyConnectProfile and
	 * CitrixVPNConfig add a key alone. A multiselect parm's key is added at its start tag, but its
	 * value is added only when the closing values element ends.
	 */
	protected final ArrayList<String> attrValue = new ArrayList<String>();
	/**
	 * Values in document order. An entry is null when it comes from an attribute that is absent,
	 * as with Configuration attributes or a parm with no value attribute.
	 */
	protected final ArrayList<String> stringValue = new ArrayList<String>();
	
	 /**
	  * Text buffer shared by text elements, label/value pairs and icon. It is cleared at every
	  * start tag, at each label start and end, and after a label's value is stored.
	  */
	 private final StringBuilder sb = new StringBuilder();

	private boolean intagApp = false;
	/**
	 * PARM, CHARACTERISTIC, LABEL and VALUE are the element names matched in the OMA chains of
	 * startElement and endElement.
	 */
	public static final String PARM = "parm";
	public static final String CHARACTERISTIC = "characteristic";
	public static final String LABEL = "label";
	public static final String VALUE = "value";
	public static final String NAME = "name";
	/**
	 * True from a parm whose type is multiselect until the closing values element. While it is
	 * set, each value start tag turns on is_valuetag.
	 */
	private boolean in_multitag = false;
	/**
	 * Routes character data into builder. It is cleared at every value end tag.
	 */
	private boolean is_valuetag = false;
	/**
	 * True from a label start tag until the following value end tag. While it is set, all text
	 * goes to sb, so the value element's text becomes the value for the label's key.
	 */
	private boolean is_labeltag = false;
	/**
	 * Label text saved at the label end tag and used as the key when the next value ends. It is
	 * null outside a label/value pair.
	 */
	private String m_labeltag = null;
	/**
	 * Accumulates multiselect values, each followed by a separator. It is emptied when the values
	 * element ends.
	 */
	private StringBuilder builder = new StringBuilder();
	
	public static final String MULTI_MODE_ENABLED_ELEM = "multiModeEnabled";
	public static final String MULTI_MODE_MFA_ENABLED_ELEM = "multiModeMfaEnabled";
	/**
	 * Replaced in startDocument. Before any parse, it is an instance on which this class has set
	 * no lists.
	 */
	private ParsedExampleDataSet myParsedExampleDataSet = new ParsedExampleDataSet();
	 
	/**
	 * Meant to be read after the parse. The returned set was given the same list objects that
	 * getNameList and getValueList return.
	 */
	public ParsedExampleDataSet getParsedData() {
		return this.myParsedExampleDataSet;
	}
	/**
	 * Returns the live field, not a copy, so anything a later parse by this handler adds also
	 * shows up in the list the caller holds.
	 */
	public List<String> getNameList(){
		return this.attrValue;
	}
	public List<String> getValueList(){
		return this.stringValue;
	}
	/**
	 * Only the data set is new. The key and value lists are the same objects and are not emptied,
	 * so entries from an earlier document stay ahead of the new ones.
	 */
	@Override
	public void startDocument() throws SAXException {
		// initialise empty model
		myParsedExampleDataSet = new ParsedExampleDataSet();
		myParsedExampleDataSet.setExtractedStringVal(this.stringValue);
		myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
	}

	/**
	 * Several independent if-chains run for every element, each keyed on the local name, and
	 * within a chain the first match wins. A start tag appends a key, plus a value for
	 * attribute-based elements. Text elements get their value later, in endElement.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// Because of this clearing, a value's text is only what arrived after the most recent
		// start tag inside it, and any text before a nested child element is dropped. It also
		// gives icon an empty buffer to build on.
		sb.setLength(0);
		if (localName.equals("resources")) {
			this.in_outertag = true;
		} else if (localName.equals("string")) {
			this.in_innertag = true;
			// The name attribute is null when absent. The text that follows is collected in sb by
			// characters() and added once when the element ends.
			this.attrValue.add(attributes.getValue("name"));
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}

		// Adds a key with no value. Clearing in_innertag keeps the text inside this element out of
		// sb.
		if (localName.equals("AnyConnectProfile")) {
			in_innertag = false;
			this.attrValue.add("AnyConnectProfile");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		if (localName.equals("CitrixVPNConfig")) {
			in_innertag = false;
			this.attrValue.add("CitrixVPNConfig");
		}
		// These three leave intagApp false. Their text is still collected in sb by characters()
		// and added once as a single value when the element ends.
		if (localName.equals("authMethod")) {
			in_innertag = true;
			intagApp = false;
			this.attrValue.add("authMethod");
		}

		if (localName.equals("PolicyName")) {
			in_innertag = true;
			intagApp = false;
			this.attrValue.add("PolicyName");
		}
		
		if (localName.equals("ProfileName")) {
			in_innertag = true;
			intagApp = false;
			this.attrValue.add("ProfileName");
		}
		
		if (localName.equals("GetPolicies")) {
			this.in_outertag = true;
		} else if (localName.equals("Configuration")) {
			// Configuration carries its data as attributes, so four key/value pairs are added at
			// once in a fixed order. An absent attribute gives a null value.
			this.in_innertag = false;
			this.attrValue.add("userid");
			this.stringValue.add(attributes.getValue("userid"));
			this.attrValue.add("email");
			this.stringValue.add(attributes.getValue("email"));
			this.attrValue.add("domain");
			this.stringValue.add(attributes.getValue("domain"));
			this.attrValue.add("server");
			this.stringValue.add(attributes.getValue("server"));
			
		}
		
		// Container elements such as result, serverInfo and enrollmentConfig only set flags. Each
		// leaf element below adds its own tag name as the key and gets its value from its text in
		// endElement.
		if (localName.equals("result")) {
		
			this.intagApp = true;
			this.in_outertag = true;
		}

		else if (localName.equals("serverInfo")) {
		
			this.intagApp = true;
			this.in_outertag = true;
		}
		else if (localName.equals("appc_url")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("appc_url");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("companyName")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("companyName");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("enrollmentConfig")) {
		
			this.intagApp = true;
			this.in_outertag = true;
		}
		else if (localName.equals(MULTI_MODE_ENABLED_ELEM)) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("multiModeEnabled");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals(MULTI_MODE_MFA_ENABLED_ELEM)) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("multiModeMfaEnabled");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("enrollmentEnabled")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("enrollmentEnabled");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("enrollmentPIN")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("enrollmentPIN");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("enrollmentPassword")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("enrollmentPassword");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("enrollmentUsername")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("enrollmentUsername");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("go_to_assist_me_at_work_url")) {
			
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("go_to_assist_me_at_work_url");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("go_to_assist_support_email")) {
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("go_to_assist_support_email");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("mdm_required_flag")) {
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("mdm_required_flag");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("me_at_work_support_email")) {
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("me_at_work_support_email");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("me_at_work_support_phone")) {
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("me_at_work_support_phone");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("device_logs_upload_url")) {
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("device_logs_upload_url");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("device_logs_to_IT_help_desk")) {
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("device_logs_to_IT_help_desk");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("on_failure_use_email")) {
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("on_failure_use_email");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("safetynet_attestation_enabled")) {
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("safetynet_attestation_enabled");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("AgClientCertEnabled")) {
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("AgClientCertEnabled");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("AppPreambleEnabled")) {
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("AppPreambleEnabled");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("status")) {
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("status");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
	
		else if("serverCaps".equals(localName) | "serverCapabilities".equals(localName)){
			this.intagApp = true;
			this.in_outertag = true;	
		}
		else if("X1WUI".equals(localName)){
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("X1WUI");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if("REQ_APPS_V2".equals(localName)){
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("REQ_APPS_V2");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if("serverVersion".equals(localName)){
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("serverVersion");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if("serverCapabilities".equals(localName)){
			this.intagApp = true;
			this.in_outertag = true;	
		}
	//Server mode  
		else if("server_mode".equals(localName)){
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("server_mode");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		//Protocol Version  
		else if("shtpProtocolVersion".equals(localName)){
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("shtpProtocolVersion");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		//Tiffany Store Headers  
		else if("tiffanyStoreHeaders".equals(localName)){
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("tiffanyStoreHeaders");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		//XMESD Header  
		else if("XMESD".equals(localName)){
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("XMESD");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		//Server ID Header  
		else if("serverId".equals(localName)){
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("serverId");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		//forceServerPushRequiredApps  
		else if("force.server.push.required.apps".equals(localName)){
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("force.server.push.required.apps");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		
		else if (localName.equals("enrollmentType")) {
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("enrollmentType");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		else if (localName.equals("afw.saml.use.email")) {
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("afw.saml.use.email");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}
		
		// A separate chain, so the app list tags are tested even when an earlier chain has already
		// matched this element.
		if (localName.equals("apk_pull_list")) {

			this.intagApp = true;
			this.in_outertag = true;
		}

		else if (localName.equals("apkInfo")) {

			this.intagApp = true;
			this.in_outertag = true;
		}

		else if (localName.equals("store")) { 
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("store"); 
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}

		else if (localName.equals("packageName")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("packageName");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}

		else if (localName.equals("displayName")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("displayName");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}

		else if (localName.equals("description")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("description");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}

		else if (localName.equals("version")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("version");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}

		else if (localName.equals("versionCode")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("versionCode");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}

		else if (localName.equals("size")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("size");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}

		else if (localName.equals("modification")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("modification");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}

		else if (localName.equals("editor")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("editor");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}

		else if (localName.equals("url")) {
		
			this.intagApp = true;
			this.in_innertag = true;
			this.attrValue.add("url");
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		}

		else if (localName.equals("icon")) {
		
			// icon's value is built from its attributes, not its text. With lang en, mime
			// image/png, crc32 1, size 2 and id 3, it becomes
			// lang!en!mime!image/png!crc32!1!size!2!id!3!, and an absent attribute shows as the
			// word null. Clearing in_innertag keeps any text inside icon out of sb.
			this.in_innertag = false;
			this.sb.append("lang!" + attributes.getValue("lang") + "!");
			this.sb.append("mime!" + attributes.getValue("mime") + "!");
			this.sb.append("crc32!" + attributes.getValue("crc32") + "!");
			this.sb.append("size!" + attributes.getValue("size") + "!");
			this.sb.append("id!" + attributes.getValue("id") + "!");

			this.attrValue.add("icon");
			this.stringValue.add(this.sb.toString());
		}
	    //DDR Parsing OMA 
		if (localName.equals("wap-provisioningdoc")) {
			this.in_outertag = true;
		} else if (localName.equals(CHARACTERISTIC)) {
			// The type attribute becomes a key with no value. Any parm inside adds its own key and
			// value.
			this.in_innertag = false;
			this.attrValue.add(attributes.getValue("type"));
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
		} else if (localName.equals("nocharacteristic")) {
			// A removal marker: the type attribute is the key and the literal delete is the value,
			// both added here.
			this.in_innertag = false;
			this.attrValue.add(attributes.getValue("type"));
			this.stringValue.add("delete");
			
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
			this.myParsedExampleDataSet.setExtractedStringVal(this.stringValue);
		} else if (localName.equals(VALUE)) {
			// A value element collects text in only two cases: inside a multiselect parm, or right
			// after a label. Otherwise is_valuetag stays false and the text goes to sb only if
			// in_innertag happens to be set.
			if (this.in_multitag) {
				this.is_valuetag = true;
			}
			if (this.is_labeltag) {
				this.is_valuetag = true;
			}
		} else if (localName.equals(LABEL)) {
			// Starts a label/value pair: the label's text becomes the key and the next value's
			// text becomes the value.
			this.is_labeltag = true;
			// clear string buffer
			sb.setLength(0);
			
		} else if (localName.equals("parm")) {
			// The name attribute is the key, and the value depends on type. multiselect defers the
			// value to the values end tag, another type gives its first letter plus a plus sign
			// plus the value attribute, and no type gives the value attribute alone.
			this.in_innertag = false;
			this.attrValue.add(attributes.getValue("name"));
			this.myParsedExampleDataSet.setExtractedStringAttri(this.attrValue);
			if (attributes.getValue("type") != null) {
				if (attributes.getValue("type").equals("multiselect")) {
					this.in_multitag = true;
				} else {
					// For type text and value 5 this gives t+5. An empty type string makes
					// substring throw StringIndexOutOfBoundsException, which ends the parse.
					this.stringValue.add(attributes.getValue("type")
							.substring(0, 1)
							+ "+"
							+ attributes.getValue("value")); 
					this.myParsedExampleDataSet.setExtractedStringVal(this.stringValue);
				}
			} else {  
				
				// Adds null when the value attribute is absent, keeping one value for this parm's
				// key.
				this.stringValue.add(attributes.getValue("value"));
				this.myParsedExampleDataSet.setExtractedStringVal(this.stringValue);
			}
		}
	}

	/**
	 * For each text element, adds the text gathered in sb as the value and clears in_innertag, so
	 * later whitespace is ignored. Containers only clear flags. Like startElement, it runs several
	 * independent chains.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("resources")) {
			this.in_outertag = false;
		} else if (localName.equals("string")) {
			// sb is read here but not cleared; the next start tag clears it.
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}

		if (localName.equals("GetPolicies")) {
			this.in_outertag = false;
		} else if (localName.equals("Configuration")) {
			this.in_innertag = false;
		}
		
		if (localName.equals("authMethod")) {
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		
		if (localName.equals("PolicyName")) {
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		
		if (localName.equals("ProfileName")) {
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}

		if (localName.equals("apk_pull_list")) {

			this.intagApp = false;
			this.in_outertag = false;
			this.in_innertag = false;
		}

		else if (localName.equals("apkInfo")) {

			this.intagApp = false;
			this.in_outertag = false;
			this.in_innertag = false;
		}

		else if (localName.equals("store")) {

			// Each app leaf element adds the text collected since its start tag, so a leaf with no
			// text adds an empty string rather than nothing.
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}

		else if (localName.equals("packageName")) {

			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}

		else if (localName.equals("displayName")) {

			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}

		else if (localName.equals("description")) {

			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}

		else if (localName.equals("version")) {

			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}

		
		else if (localName.equals("versionCode")) {

			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}

		else if (localName.equals("size")) {

			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}

		else if (localName.equals("modification")) {

			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}

		else if (localName.equals("editor")) {

			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}

		else if (localName.equals("url")) {

			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}

		else if (localName.equals("icon")) {

			// icon's value was already added at its start tag, so only the flag is reset here.
			this.in_innertag = false;
		}
		
		if (localName.equals("result")) {
			
			this.intagApp = false;
			this.in_outertag = false;
			this.in_innertag = false;
		}
		else if (localName.equals("serverInfo")) {
			
			this.intagApp = false;
			this.in_outertag = false;
			this.in_innertag = false;
		}
		else if (localName.equals("appc_url")) {
			
			// Adds the text collected since the start tag as the value for the key added there,
			// giving one value per key for these leaves.
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("companyName")) {
			
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("enrollmentConfig")) {
			
			this.intagApp = false;
			this.in_outertag = false;
			this.in_innertag = false;
		}
		else if (localName.equals("multiModeEnabled")) {
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("multiModeMfaEnabled")) {
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("enrollmentEnabled")) {
			
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("enrollmentPIN")) {
			
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("enrollmentPassword")) {
			
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("enrollmentUsername")) {
			
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("go_to_assist_me_at_work_url")) {
			
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("go_to_assist_support_email")) {
			
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("mdm_required_flag")) {
			
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("me_at_work_support_email")) {
			
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("me_at_work_support_phone")) {
			
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("device_logs_upload_url")) {
			
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("device_logs_to_IT_help_desk")) {
			
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("on_failure_use_email")) {
			
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("device_logs_to_IT_help_desk")) {
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("on_failure_use_email")) {
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("safetynet_attestation_enabled")) {
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("AgClientCertEnabled")) {
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("AppPreambleEnabled")) {
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("status")) {
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if("serverCaps".equals(localName) | "serverCapabilities".equals(localName)){
			this.intagApp = false;
			this.in_outertag = false;
			this.in_innertag = false;

		}
		else if("X1WUI".equals(localName)){
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if("REQ_APPS_V2".equals(localName)){
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if("serverVersion".equals(localName)){
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if("serverCapabilities".equals(localName)){
			this.intagApp = false;
			this.in_outertag = false;
			this.in_innertag = false;	
		}
		
		else if("XMESD".equals(localName)){
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;	
		}
		
		else if("server_mode".equals(localName)){
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;	
		}
		else if("shtpProtocolVersion".equals(localName)){
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;	
		}
		
		else if("tiffanyStoreHeaders".equals(localName)){
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;	
		}
		
		else if("serverId".equals(localName)){
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;	
		}
		
		else if("force.server.push.required.apps".equals(localName)){
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;	
		}
		else if (localName.equals("enrollmentType")) {
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		else if (localName.equals("afw.saml.use.email")) {
			this.intagApp = false;
			this.stringValue.add(sb.toString());
			this.in_innertag = false;
		}
		
		//DDR Parsing for OMA
		if (localName.equals("wap-provisioningdoc")) {
			// The OMA end tags mostly reset flags, because their keys and values were added at
			// their start tags. Only values, value and label do more below.
			this.in_outertag = false;
		} else if (localName.equals(CHARACTERISTIC)) {
			this.in_innertag = false;
		} else if (localName.equals("nocharacteristic")) {
			this.in_innertag = false;
		} else if (localName.equals(PARM)) {
			this.in_innertag = false;
		} else if (localName.equals("values")) {
			// Closing values ends multiselect mode, so value elements that follow outside a
			// multiselect parm no longer feed builder.
			this.in_multitag = false;
			// Joins all multiselect values with "m+". Each value is followed by the separator, so
			// values "a" and "b" give "m+a#$!.!$#b#$!.!$#". The builder is then cleared for the
			// next multiselect parm.
			this.stringValue.add("m+" + this.builder.toString());
			this.builder.setLength(0);
			this.myParsedExampleDataSet.setExtractedStringVal(this.stringValue);
		} else if (localName.equals(VALUE)) {
			// The separator follows each multiselect value, including the last. A value paired
			// with a label takes the branch below instead.
			if (this.is_valuetag && !this.is_labeltag) {
				this.builder.append("#$!.!$#");
			}
			// For a label pair, the saved label becomes the key and the value's text, routed to sb
			// by characters(), becomes the value. For example, label Color followed by value Red
			// adds key Color and value Red.
			if (this.is_labeltag) {
				this.is_labeltag = false;
				// add data to array list
				this.attrValue.add(this.m_labeltag);
				
				this.m_labeltag = null;
				
				this.stringValue.add(sb.toString());
				// clear string buffer
				sb.setLength(0);
				
				
			}
			// Reset at every value end, so text after this tag does not reach builder.
			this.is_valuetag = false;
		} else if (localName.equals(LABEL)) {
			// Saved for the following value. is_labeltag stays true, so that value's text also
			// goes to sb rather than to builder.
			this.m_labeltag = sb.toString();
			// clear string buffer
			sb.setLength(0);
		}
	}

	/**
	 * SAX may deliver one element's text in several calls, so every branch appends rather than
	 * assigns. Label mode takes priority. Otherwise, text goes to sb inside a kept element and,
	 * checked separately, to builder inside a multiselect value.
	 */
	@Override
	public void characters(char ch[], int start, int length) {
			if (is_labeltag) {
				sb.append(new String(ch, start, length));
			} else {
				// If we are at inner tag
				if (in_innertag) {
					String text = new String(ch, start, length);
					// intagApp elements accumulate text and add it once at their end tag.
					// Other inner elements do the same.
					if (intagApp) {
						sb.append(text);
					} else {
						sb.append(text);
					}
				}
				// Checked independently of the inner-tag branch. A multiselect value's text goes
				// to the builder, and the separator is appended once when the value element
				// ends.
				if (this.is_valuetag) {
					String text = new String(ch, start, length);
					this.builder.append(text);
				}
			}
	}

	/**
	 * The data set and both lists are left as they are, for the caller to read through the
	 * getters.
	 */
	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

}
