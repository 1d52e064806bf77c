/*
 * Holds the device properties reported to the server and turns them into an XML Document for
 * IXmlDocumentProducer. The root "Device" element carries the namespace as an xmlns attribute and
 * gets one child element per non-null value. The agent version comes from VERSION unless the
 * nine-argument constructor supplies it. The encryption status can only be set through its setter
 * and is 0 otherwise.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

import com.pelvaro.work.VERSION;
import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DevicePropertiesDto implements IXmlDocumentProducer
{

    private String m_name;
    private String m_type;
    private String m_model;
    private String m_osVersion;
    private String m_mobileIdentity;
    private String m_SHVersionName;
    private int m_SHVersionCode;
    /**
     * Holds 1 or 0 when set through the boolean setter, but the constructors store any int given.
     */
    private int m_isPasscodePresent;
    private int m_isRooted;
    /**
     * Not set by any constructor, so it stays 0 until setDeviceEncryptionStatus is called.
     */
    private int mIsEncrypted;
    private static final String NAMESPACE = "http://pelvaro.com/SAC/2012/09/21/Device";

    private static final String ROOT_ELEMENT_NAME = "Device";

    private static final String NAME_ELEMENT_NAME = "name";

    private static final String TYPE_ELEMENT_NAME = "type";

    private static final String MODEL_ELEMENT_NAME = "model";

    private static final String OS_VERSION_ELEMENT_NAME = "os_version";

    private static final String AGENT_VERSION = "agent_version";

    private static final String ROOT_ACCESS = "root_access";

    private static final String PASSCODE_PRESENT = "passcode_present";

    private static final String ENCRYPTION_STATUS = "encryption_status";


    private static final String MOBILE_ID_ELEMENT_NAME = "mobile_identity";

    /**
     * The version name and code are read from VERSION when the object is built, not when the XML
     * is produced.
     */
    public DevicePropertiesDto(
        String name, String type, String model, String osVersion, String mobileIdentity, int isPasscodePresent, int isRoot )
    {
        this.m_name = name;
        this.m_type = type;
        this.m_model = model;
        this.m_osVersion = osVersion;
        this.m_mobileIdentity = mobileIdentity;
        this.m_SHVersionName = VERSION.getVersionString();
        this.m_SHVersionCode = VERSION.getVersionCode();
        this.m_isPasscodePresent = isPasscodePresent;
        this.m_isRooted = isRoot;
    }

    /**
     * The name stays null, so the XML has no name element until setName is called.
     */
    public DevicePropertiesDto( String type, String model, String osVersion, String mobileIdentity, int isPasscodePresent, int isRoot )
    {
        this.m_name = null;
        this.m_type = type;
        this.m_model = model;
        this.m_osVersion = osVersion;
        this.m_mobileIdentity = mobileIdentity;
        this.m_SHVersionName = VERSION.getVersionString();
        this.m_SHVersionCode = VERSION.getVersionCode();
        this.m_isPasscodePresent = isPasscodePresent;
        this.m_isRooted = isRoot;

    }

    public DevicePropertiesDto(
        String name, String type, String model, String osVersion, String mobileIdentity, String sHVersionName,
        int sHVersionCode, int isPasscodePresent, int isRooted )
    {

        this.m_name = name;
        this.m_type = type;
        this.m_model = model;
        this.m_osVersion = osVersion;
        this.m_mobileIdentity = mobileIdentity;
        this.m_SHVersionName = sHVersionName;
        this.m_SHVersionCode = sHVersionCode;
        this.m_isPasscodePresent = isPasscodePresent;
        this.m_isRooted = isRooted;
    }

    /*
     * IXmlDocumentProducer
     */
    @Override
    public Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException
    {

        // A new factory and builder are made on each call, so every call returns an independent
        // Document.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        DocumentBuilder db = dbf.newDocumentBuilder();

        Document doc = db.newDocument();

        Element top = doc.createElement( ROOT_ELEMENT_NAME );

        top.setAttribute( "xmlns", NAMESPACE );

        doc.appendChild( top );

        addElement( doc, top, NAME_ELEMENT_NAME, m_name );

        addElement( doc, top, TYPE_ELEMENT_NAME, m_type );

        addElement( doc, top, MODEL_ELEMENT_NAME, m_model );

        addElement( doc, top, OS_VERSION_ELEMENT_NAME, m_osVersion );

        addElement( doc, top, MOBILE_ID_ELEMENT_NAME, m_mobileIdentity );

        // Joins name and code with a dot: name "x" and code 12 give "x.12". A null name is joined
        // as the text "null", so this element is always written.
        addElement( doc, top, AGENT_VERSION, m_SHVersionName + "." + m_SHVersionCode );

        // String.valueOf of an int is never null, so the root, passcode and encryption elements
        // are always present.
        addElement( doc, top, ROOT_ACCESS, String.valueOf( m_isRooted ) );

        addElement( doc, top, PASSCODE_PRESENT, String.valueOf( m_isPasscodePresent ) );

        // Send device encryption status to server

        addElement( doc, top, ENCRYPTION_STATUS, String.valueOf( mIsEncrypted ) );

        return doc;
    }

    /**
     * A null value adds nothing, so absent fields are omitted instead of written as empty
     * elements.
     */
    private static void addElement( Document doc, Element superElement, String elementName, String elementValue )
    {

        if(null != elementValue){
            Element name = doc.createElement( elementName );

            name.appendChild( doc.createTextNode( elementValue ) );

            superElement.appendChild( name );
        }

    }

    public String getName()
    {

        return m_name;
    }

    public String getType()
    {

        return m_type;
    }

    public String getModel()
   {

       return m_model;
   }

    public String getOsVersion()
    {

        return m_osVersion;
    }

    public String getMobileIdentity()
    {

        return m_mobileIdentity;
    }

    public String getSHVersionName()
   {

       return m_SHVersionName;
   }

    public int getSHVersionCode()
    {

        return m_SHVersionCode;
    }

    public void setName( String name )
    {

        this.m_name = name;
    }

    public void setOSVersion( String osVersion ){
        this.m_osVersion = osVersion;
    }

    public int getDeviceRootStatus(){
        return m_isRooted;
    }

    /**
     * Stores true as 1 and false as 0, the values written to the root_access element.
     */
    public void setDeviceRootStatus( boolean isRooted ){
        m_isRooted = isRooted ? 1 : 0;
    }

    public int getDevicePasscodePresenceStatus(){
        return m_isPasscodePresent;
    }

    public void setDevicePasscodePresenceStatus( boolean isPasscodePresent ){
        m_isPasscodePresent = isPasscodePresent ? 1 : 0;
    }


    //To set the device encryption status
    public void setDeviceEncryptionStatus(int mEncryptStatus)
    {
        this.mIsEncrypted = mEncryptStatus;
    }

    //To get the encryption status
    public int getDeviceEncryptionStatus(){
        return mIsEncrypted;
    }


}
