package com.tellelin.monitor;

import com.pelvaro.work.log.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the XMl text and fills up the appropriate list's. The name of the XML
 * Tags should match the ones below.

    <APPPOLICYCONFIGURATION>
        <whitelist><name>org.mozilla.firefox</name></whitelist>
        <blacklist><name>com.android.contacts</name></blacklist>
        <dorestart>true</dorestart>
        <password>a</password>
        <prevent_uninstall>false</prevent_uninstall>
        <enforcewhitelist>false</enforcewhitelist>
        <enforceblacklist>false</enforceblacklist>
        <appblockmessage> &lt;p&gt;The administrators have blocked your use of this app. Click on &lt;a&gt;Contact Admin&lt;/a&gt; to request access to this app.&lt;/p&gt;</appblockmessage>
        <thresholdStartupTimer>2</thresholdStartupTimer>
</APPPOLICYCONFIGURATION>
 */

public class MonitorConfigXML extends DefaultHandler {
    /**
     * Set in startDocument, so this is valid only while a parse is running.
     */
    private Monitor mStaticMonitorHandle;

    private static Logger logger = new Logger("MonitorConfigXML");

    private static final boolean DEBUG = false;
    
    /**
     * Each flag is raised by its start tag and lowered by its end tag. characters() routes text to
     * the first raised flag in its if-else order. For example, text inside password nested in
     * whitelist goes to the password.
     */
    private boolean password = false;
    private boolean dorestart = false;
    private boolean enforcewhitelist= false;
    private boolean enforceblacklist = false;
    private boolean whitelist = false;
    private boolean appblockmessage = false;
    private boolean thresholdStartupTimer = false;
    private boolean prevent_uninstall = false;
    private boolean hasappcontrolpolicylogo = false;
    StringBuffer buff = null;
    private boolean blacklist = false;
    /**
     * Collects the block message across callbacks. SAX may split text, for instance at each entity
     * such as &lt;, so one message can arrive in several chunks.
     */
    String tempVal = "";

    @Override
    public void startDocument() throws SAXException {
        // When the document starts, Create a handle to Singleton
        mStaticMonitorHandle = Monitor.getHandle();
    }

    /**
     * Parse according to the XML TAG that indicate the Start of Element.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Tags not listed here, such as the root, appcatalog and name, raise no flag. Their text
        // is routed by whatever flag is already raised.
        if (localName.equals("dorestart")) {
            dorestart = true;
        } else if (localName.equals("password")) {
            password = true;
            tempVal = "";
        } else if (localName.equals("enforcewhitelist")) {
            enforcewhitelist = true;
        } else if (localName.equals("enforceblacklist")) {
            enforceblacklist = true;
        } else if (localName.equals("whitelist")) {
            whitelist = true;
        } else if (localName.equals("blacklist")) {
            blacklist = true;
        } else if (localName.equals("appblockmessage")) {
            appblockmessage = true;
            // Cleared at the start so a previous message is not carried into this one.
            tempVal = "";
        } else if (localName.equals("thresholdStartupTimer")) {
            thresholdStartupTimer = true;
        } else if(localName.equals("prevent_uninstall")) {
            prevent_uninstall = true;
        } else if (localName.equals("appcontrolpolicylogo")) {
            hasappcontrolpolicylogo = true;
        }

    }

    /**
     * Parse according to the XML TAG that indicate the End of Element.
     * 
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("dorestart")) {
            dorestart = false;
        } else if (localName.equals("password")) {
            password = false;
        } else if (localName.equals("enforcewhitelist")) {
            enforcewhitelist = false;
        } else if (localName.equals("enforceblacklist")) {
            enforceblacklist = false;
        } else if (localName.equals("whitelist")) {
            whitelist = false;
        } else if (localName.equals("blacklist")) {
            blacklist = false;
        } else if (localName.equals("appblockmessage")) {
            // Set only once, after the whole message has been collected.
            mStaticMonitorHandle.setBlockMsg(tempVal);
            tempVal = "";
            appblockmessage = false;
        } else if (localName.equals("thresholdStartupTimer")) { 
            thresholdStartupTimer = false;
        } else if(localName.equals("prevent_uninstall")) {
            prevent_uninstall = false;
        } else if (localName.equals("appcontrolpolicylogo")) {
            hasappcontrolpolicylogo = false;
        }
    }

    @Override
    public void endDocument() throws SAXException {
    }

    /**
     * Fill the lists Corresponding to the XML TAG
     */

    @Override
    public void characters(char ch[], int start, int length) {
        // Only appblockmessage and password are accumulated. The other setters receive each chunk as it arrives.
        buff = new StringBuffer();
        if (dorestart) {
            mStaticMonitorHandle.setDorestart(new String(ch, start, length));
        } else if (password) {
            mStaticMonitorHandle.setPasswd(tempVal += new String(ch, start, length));
        } else if (enforcewhitelist ) {
            mStaticMonitorHandle.setEnforceWhiteList(new String(ch, start, length));
        } else if (enforceblacklist) {
            mStaticMonitorHandle.setEnforceBlackList(new String(ch, start, length));
        } else if (whitelist) {
            String str = new String(ch, start, length);
            logger.v("!!!!!!!!!! tmp = " + str);
            // Text inside whitelist includes whitespace between tags, such as the single space
            // after the opening tag in the sample. Chunks of one character or less are dropped, so
            // one-character names are dropped too.
            if (length > 1 && !str.equals("") && !str.equals(" ")) {
                logger.v( "Adding to whiteList as its > 1");
                mStaticMonitorHandle.addWhiteListElement(str);
            }
        } else if (blacklist) {
            String str = new String(ch, start, length);
            // The black list filters only by length. A blank or whitespace chunk longer than one
            // character is added.
            if (length > 1) {
                logger.v("Adding to blackList as its > 1");
                mStaticMonitorHandle.addBlackListElement(str);
            }
        } else if (appblockmessage) {
            tempVal += new String(ch, start, length);
        } else if(thresholdStartupTimer) {
            mStaticMonitorHandle.setThreshold(new String(ch, start, length));
        } else if(prevent_uninstall) {
            mStaticMonitorHandle.setmUninstallPrevention(new String(ch, start, length));
        } else if(hasappcontrolpolicylogo) {
            mStaticMonitorHandle.setHasAppControlPolicyLogo(new String(ch, start, length));
        }
        
        buff.append(new String(ch, start, length));
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {

    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {

    }
}
