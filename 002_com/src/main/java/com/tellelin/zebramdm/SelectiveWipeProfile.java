/*
 * Resets a Zebra device's EMDK profile named CitrixZebraProfile and removes the apps it manages.
 * The static listener entry point subscribes to the static Observable entry point. That one waits
 * for an EMDKManager from Manager and passes it to the instance method. The instance method does
 * the work on Manager's scheduler: it reads the profile into a DOM document with a GET and
 * collects every parm element. It rewrites the value attribute of each parm whose name is in a
 * fixed table, writes the document back with a SET, then sends an uninstall document through the
 * ProfileManager for each managed app. Results travel as Result values, and listeners receive
 * their integer codes.
 */
package com.tellelin.zebramdm;

import com.pelvaro.work.log.Logger;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.ProfileManager;
import com.tellelin.communication.KernelService;
import com.tellelin.configuration.PackageDesinstallation;
import com.tellelin.configuration.PackageInstallation;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Selective Wipe profile configuration
 *
 */

public class SelectiveWipeProfile {
    /** Logger instance */
    private static Logger logger = Logger.getLogger("zebramdm.SelectiveWipeProfile");
    /**
     * Name of the profile
     */
    private final String profileName;

    /**
     * The profile name is fixed here and read by the GET and SET in processSelectiveWipe and by
     * each uninstall SET in deleteApps.
     */
    public SelectiveWipeProfile() {
        super();
        this.profileName = "CitrixZebraProfile";
    }

    /**
     * callback interface for processing profile result
     */
    public interface Listener {
        /**
         * Status of the operation
         * @param status operation result status
         */
        void onResult(int status);
    }

    /**
     * Result of a selective wipe
     */
    public enum Result {
        // Selective wipe success
        ERROR_SUCCESS(0),
        /**
         * The codes after ERROR_SUCCESS continue upward from 1. A listener only ever sees the int
         * from getIntValue, never the enum constant itself.
         */
        ERROR_DEFAULT(1),
        ERROR_BUSY(2),
        ERROR_BAD_REQUEST(3),
        ERROR_NO_KNOX(4),
        ERROR_NOT_SUPPORTED(5),
        ERROR_NOT_ALLOWED(6),
        //Generic Exception
        ERROR_EXCEPTION(7),
        ERROR_NO_MDM(8);

        /**
         * Holds the numeric code given in each constant's declaration, for example 7 for
         * ERROR_EXCEPTION.
         */
        private int intValue;

        /**
         * Converts a Result into the plain int that Listener.onResult receives, so listener
         * callers never depend on the enum type.
         */
        public int getIntValue() {
            return intValue;
        }

        /**
         * Each constant passes its code here once, when the enum is initialised.
         */
        Result(int value) {
            this.intValue = value;
        }
    }

    /**
     * Selective wipe of the Zebra device
     * waits for an {@link com.symbol.emdk.EMDKManager} instance
     *
     * @param listener a callback for the status of the operation
     */
    public static void processSelectiveWipe(final Listener listener) {
        // Adapts the Observable form to a callback: a successful run reaches the listener through
        // onNext, and any error signalled upstream arrives as ERROR_EXCEPTION. This includes a
        // null ProfileManager, a pending request, or a failure to obtain the EMDKManager.
        processSelectiveWipe()
                .subscribe(new Subscriber<Result>() {
                    // Completion carries no status, so the listener is told nothing here; it has
                    // already been called from onNext or onError.
                    @Override
                    public void onCompleted() {
                        // Do Nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the exception message is logged, and the throwable itself is
                        // dropped after the listener is called.
                        logger.d(e.getMessage());
                        listener.onResult(Result.ERROR_EXCEPTION.getIntValue());
                    }

                    @Override
                    public void onNext(Result result) {
                        // Forwards the code of whatever Result the wipe emitted; in this file the
                        // wipe emits ERROR_SUCCESS.
                        listener.onResult(result.getIntValue());
                    }
                });
    }

    /**
     * Selective wipe of the Zebra device
     * waits for an {@link com.symbol.emdk.EMDKManager} instance
     *
     * @return an observable of the selective wipe result
     */
    public static Observable<Result> processSelectiveWipe() {
        // An instance is needed because the wipe itself is an instance method that reads
        // profileName, which only the constructor sets.
        final SelectiveWipeProfile swp = new SelectiveWipeProfile();
        // The wipe starts only after the EMDKManager observable emits. flatMap runs one full wipe
        // for every manager emitted and merges their results into a single stream.
        return Manager.getInstance().getEmdkManager()
                .flatMap(new Func1<EMDKManager, Observable<Result>>() {
                    @Override
                    public Observable<Result> call(EMDKManager emdkManager) {
                        // Delegates to the instance overload, whose work is deferred until the
                        // returned Observable is subscribed.
                        return swp.processSelectiveWipe(emdkManager);
                    }
                });

    }

    /**
     * Selective wipe of the Zebra device
     * mainly the profile settings and the managed applications
     *
     * @param emdkManager the Enterprise MDM manager
     * @return an observable of the selective wipe result
     */
    public Observable<Result> processSelectiveWipe(final EMDKManager emdkManager) {
        // Observable.create defers all profile work until subscription, and every new subscription
        // repeats the whole GET, modify, SET and uninstall sequence.
        return Observable.create(new Observable.OnSubscribe<Result>() {
            @Override
            public void call(Subscriber<? super Result> subscriber) {
                // get instance of the profile manager
                ProfileManager mProfileManager = (ProfileManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.PROFILE);
                // Without a ProfileManager nothing can be read or written, so the run ends at once
                // with an error and never touches the profile.
                if (mProfileManager == null) {
                    subscriber.onError(new Exception("ProfileManager is null"));
                    return;
                }

                // check on taskPending to see if any task is progress
                if (mProfileManager.isPreviousRequestPending()) {
                    subscriber.onError(new Exception("ProfileManager : previous request is pending."));
                    return;
                }
                //initialise xml
                try {
                    DocumentBuilderFactory documentBuilderFactory;
                    DocumentBuilder documentBuilder;
                    Document document;
                    // The same factory later supplies a second builder for deleteApps, so both
                    // documents are parsed with the same factory settings.
                    documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    documentBuilder = documentBuilderFactory.newDocumentBuilder();
                    //get the the profileManager xml doc
                    document = documentBuilder.newDocument();
                    // The GET must come before changeNodes and resetValue, because they edit the
                    // tree that this call fills in.
                    mProfileManager.processProfile(profileName, ProfileManager.PROFILE_FLAG.GET, document);
                    //change the node into arraylist
                    ArrayList<Element> list = new ArrayList<Element>();
                    // Collects every parm element of the fetched profile, at any depth, in
                    // document order.
                    changeNodes(document.getDocumentElement(), list);
                    // reset the profileManager values and send it
                    resetValue(list);
                    // The log shows the document after resetValue has changed it, which is the
                    // content the SET below sends.
                    logger.d("xml modify" + Builder.pretty(document));
                    // Writes the edited tree back under the same profile name. The value changes
                    // made by manageParms are in place in this document, so no copy is built.
                    mProfileManager.processProfile(profileName, ProfileManager.PROFILE_FLAG.SET, document);
                    // uninstall app from Managed list
                    deleteApps(mProfileManager, documentBuilderFactory.newDocumentBuilder());
                    // Success is emitted once every step has returned. Per-app status documents
                    // only decide whether an app leaves the managed list, and parse or IO errors
                    // inside deleteApps are handled there, so neither one changes this result.
                    subscriber.onNext(Result.ERROR_SUCCESS);
                    // onCompleted follows onNext, so each successful subscription sees exactly one
                    // Result.
                    subscriber.onCompleted();
                } catch (ParserConfigurationException e) {

                    e.printStackTrace();
                }
            }
        }).subscribeOn(Manager.getInstance().getScheduler());
    }

    /**
     * extract node from document and store in arraylist
     *
     * @param node the document
     * @param list array list of parameter entries
     */
    private void changeNodes(Node node, ArrayList<Element> list) {
        // The cast holds because the caller passes the root element and the loop below recurses
        // only into Element children.
        Element eElement = (Element) node;
        // The name test is exact and case-sensitive, so only parm elements are collected;
        // characteristic elements are walked through but not added. For example, a tree shaped
        // characteristic > characteristic > parm name=GPSState yields a list with that single
        // parm.
        if (node.getNodeName().equals("parm")) {
            list.add(eElement);
        }
        // The child count is read once before the loop, and the loop does not add or remove
        // children.
        int childCount = node.getChildNodes().getLength();
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childCount; i++) {
            Node child = childNodes.item(i);

            // Text and comment nodes between elements are skipped here, which also keeps the cast
            // at the top of the method valid on every recursive call.
            if (child instanceof Element) {
                changeNodes(child, list);
            }
        }
    }

    /**
     * set the reference value to a managed profile
     *
     * @param list array list of parameter entries
     */
    private void resetValue(ArrayList<Element> list) {
        // Each parm's name attribute is checked against a fixed table of parameter names and new
        // values. A match calls manageParms with that entry's value, and a parm whose name is not
        // in the table keeps the value returned by the GET. Every check is a separate if, so a
        // name listed twice is simply set twice to the same value.
        for (Element elem : list) {
            // Logs each parm's name and value before it is changed, which gives a record of the
            // device's profile values as read by the GET.
            logger.d("Node Name: " + elem.getNodeName()
                    + " - Name attribute : " + elem.getAttribute("name")
                    + " - Value attribute : " + elem.getAttribute("value"));
            //set all the parm value
            if (elem.getAttribute("name").equals("OperationMode"))
                manageParms(elem, "OperationMode", "1");
            // Values are written verbatim as strings into the value attribute; this method does
            // not check them against any format.
            if (elem.getAttribute("name").equals("SystemSettings"))
                manageParms(elem, "SystemSettings", "1");
            if (elem.getAttribute("name").equals("AppVerifySignMode"))
                manageParms(elem, "AppVerifySignMode", "0");
            if (elem.getAttribute("name").equals("DeletePackagesAction"))
                manageParms(elem, "DeletePackagesAction", "1");
            if (elem.getAttribute("name").equals("AddPackagesAction"))
                manageParms(elem, "AddPackagesAction", "0");
            if (elem.getAttribute("name").equals("AddPackagesActionAllowXML"))
                manageParms(elem, "AddPackagesActionAllowXML", "0");
            if (elem.getAttribute("name").equals("AllowSubmitXMLAction"))
                manageParms(elem, "AllowSubmitXMLAction", "0");
            if (elem.getAttribute("name").equals("AnalyticsAction"))
                manageParms(elem, "AnalyticsAction", "1");
            if (elem.getAttribute("name").equals("DASettings"))
                manageParms(elem, "DASettings", "0");
            if (elem.getAttribute("name").equals("DataThrottling"))
                manageParms(elem, "DataThrottling", "0");
            if (elem.getAttribute("name").equals("EventsThrottling"))
                manageParms(elem, "EventsThrottling", "0");
            if (elem.getAttribute("name").equals("EnableFileUpload"))
                manageParms(elem, "EnableFileUpload", "0");
            if (elem.getAttribute("name").equals("GroupAction"))
                manageParms(elem, "GroupAction", "0");
            if (elem.getAttribute("name").equals("MetricAction"))
                manageParms(elem, "MetricAction", "0");
            if (elem.getAttribute("name").equals("Condition"))
                manageParms(elem, "Condition", "0");
            if (elem.getAttribute("name").equals("TransportMethod"))
                manageParms(elem, "TransportMethod", "0");
            if (elem.getAttribute("name").equals("AnalyticsCommand"))
                manageParms(elem, "AnalyticsCommand", "2");
            if (elem.getAttribute("name").equals("SystemInfo"))
                manageParms(elem, "SystemInfo", "0");
            if (elem.getAttribute("name").equals("SystemInfoMetrics"))
                manageParms(elem, "SystemInfoMetrics", "5");
            if (elem.getAttribute("name").equals("SmartBattery"))
                manageParms(elem, "SmartBattery", "0");
            if (elem.getAttribute("name").equals("SmartBatteryMetrics"))
                manageParms(elem, "SmartBatteryMetrics", "28");
            if (elem.getAttribute("name").equals("GPSInfo"))
                manageParms(elem, "GPSInfo", "0");
            if (elem.getAttribute("name").equals("GPSInfoMetrics"))
                manageParms(elem, "GPSInfoMetrics", "0");
            if (elem.getAttribute("name").equals("WLANPerf"))
                manageParms(elem, "WLANPerf", "0");
            if (elem.getAttribute("name").equals("Action"))
                manageParms(elem, "Action", "0");
            if (elem.getAttribute("name").equals("AccessAppInfoAction"))
                manageParms(elem, "AccessAppInfoAction", "1");
            if (elem.getAttribute("name").equals("MuteVibrateState"))
                manageParms(elem, "MuteVibrateState", "3");
            if (elem.getAttribute("name").equals("CurrentProfileAction"))
                manageParms(elem, "CurrentProfileAction", "3");
            if (elem.getAttribute("name").equals("SetCurrentProfileOption"))
                manageParms(elem, "SetCurrentProfileOption", "2");
            if (elem.getAttribute("name").equals("UIProfileAction"))
                manageParms(elem, "UIProfileAction", "2");
            if (elem.getAttribute("name").equals("BinFileRequireEncodings"))
                manageParms(elem, "BinFileRequireEncodings", "1");
            if (elem.getAttribute("name").equals("RequireOpaque"))
                manageParms(elem, "RequireOpaque", "0");
            if (elem.getAttribute("name").equals("RequireImmutable"))
                manageParms(elem, "RequireImmutable", "0");
            if (elem.getAttribute("name").equals("RequireImmutable"))
                manageParms(elem, "RequireImmutable", "0");
            if (elem.getAttribute("name").equals("AllowPairing"))
                manageParms(elem, "AllowPairing", "1");
            if (elem.getAttribute("name").equals("SetRememberPasswords"))
                manageParms(elem, "SetRememberPasswords", "1");
            if (elem.getAttribute("name").equals("SetSaveFormData"))
                manageParms(elem, "SetSaveFormData", "1");
            if (elem.getAttribute("name").equals("UseAllCameras"))
                manageParms(elem, "UseAllCameras", "1");
            if (elem.getAttribute("name").equals("UseFrontCamera"))
                manageParms(elem, "UseFrontCamera", "1");
            if (elem.getAttribute("name").equals("UseRearCamera"))
                manageParms(elem, "UseRearCamera", "1");
            if (elem.getAttribute("name").equals("DataRoamingState"))
                manageParms(elem, "DataRoamingState", "1");
            if (elem.getAttribute("name").equals("BackgroundDataState"))
                manageParms(elem, "BackgroundDataState", "1");
            if (elem.getAttribute("name").equals("DataRoamingUsage"))
                manageParms(elem, "DataRoamingUsage", "1");
            if (elem.getAttribute("name").equals("BackgroundDataUsage"))
                manageParms(elem, "BackgroundDataUsage", "1");
            // Not every value in the table is a digit; entries such as this one use the word true,
            // and later entries use enable or PluggedIn.
            if (elem.getAttribute("name").equals("AutoTime"))
                manageParms(elem, "AutoTime", "true");
            if (elem.getAttribute("name").equals("AutoTimeZone"))
                manageParms(elem, "AutoTimeZone", "true");
            if (elem.getAttribute("name").equals("EthernetUsage"))
                manageParms(elem, "EthernetUsage", "1");
            if (elem.getAttribute("name").equals("EthernetState"))
                manageParms(elem, "EthernetState", "1");
            if (elem.getAttribute("name").equals("UnknownSourcesStatus"))
                manageParms(elem, "UnknownSourcesStatus", "1");
            if (elem.getAttribute("name").equals("HostNameState"))
                manageParms(elem, "HostNameState", "1");
            if (elem.getAttribute("name").equals("UserClassState"))
                manageParms(elem, "UserClassState", "1");
            if (elem.getAttribute("name").equals("BroadcastAddrState"))
                manageParms(elem, "BroadcastAddrState", "1");
            if (elem.getAttribute("name").equals("NTPServerState"))
                manageParms(elem, "NTPServerState", "1");
            if (elem.getAttribute("name").equals("BootFileState"))
                manageParms(elem, "BootFileState", "1");
            if (elem.getAttribute("name").equals("TFTPServerNameState"))
                manageParms(elem, "TFTPServerNameState", "1");
            if (elem.getAttribute("name").equals("TFTPSerNameState"))
                manageParms(elem, "TFTPSerNameState", "1");
            if (elem.getAttribute("name").equals("DomainSearchState"))
                manageParms(elem, "DomainSearchState", "1");
            if (elem.getAttribute("name").equals("TFTPServerAddrState"))
                manageParms(elem, "TFTPServerAddrState", "1");
            if (elem.getAttribute("name").equals("VendorClassIdState"))
                manageParms(elem, "VendorClassIdState", "1");
            if (elem.getAttribute("name").equals("VendorEncapsulatedState"))
                manageParms(elem, "VendorEncapsulatedState", "1");
            if (elem.getAttribute("name").equals("VendorSpecific1State"))
                manageParms(elem, "VendorSpecific1State", "1");
            if (elem.getAttribute("name").equals("VendorSpecific2State"))
                manageParms(elem, "VendorSpecific2State", "1");
            if (elem.getAttribute("name").equals("ScreenShotUsage"))
                manageParms(elem, "ScreenShotUsage", "1");
            if (elem.getAttribute("name").equals("ReplaceIfExisting"))
                manageParms(elem, "ReplaceIfExisting", "0");
            if (elem.getAttribute("name").equals("MakeDefault"))
                manageParms(elem, "MakeDefault", "0");
            if (elem.getAttribute("name").equals("BaseBehavior"))
                manageParms(elem, "BaseBehavior", "0");
            // String.equals is case-sensitive, so this entry and the later AirplaneMode entry are
            // separate rules, each matching only a parm spelled exactly that way.
            if (elem.getAttribute("name").equals("AirPlaneMode"))
                manageParms(elem, "AirPlaneMode", "1");
            if (elem.getAttribute("name").equals("TouchPanel"))
                manageParms(elem, "TouchPanel", "1");
            if (elem.getAttribute("name").equals("AutoScreenLockState"))
                manageParms(elem, "AutoScreenLockState", "1");
            if (elem.getAttribute("name").equals("AutoScreenLockOption"))
                manageParms(elem, "AutoScreenLockOption", "1");
            if (elem.getAttribute("name").equals("SafeMode"))
                manageParms(elem, "SafeMode", "1");
            if (elem.getAttribute("name").equals("SdCardUsage"))
                manageParms(elem, "SdCardUsage", "1");
            if (elem.getAttribute("name").equals("InvokeEnterpriseReset"))
                manageParms(elem, "InvokeEnterpriseReset", "1");
            if (elem.getAttribute("name").equals("WifiSettingsUI"))
                manageParms(elem, "WifiSettingsUI", "1");
            if (elem.getAttribute("name").equals("UnknownSources"))
                manageParms(elem, "UnknownSources", "1");
            if (elem.getAttribute("name").equals("AirplaneMode"))
                manageParms(elem, "AirplaneMode", "1");
            if (elem.getAttribute("name").equals("AccessAppsSection"))
                manageParms(elem, "AccessAppsSection", "1");
            if (elem.getAttribute("name").equals("EnableStats"))
                manageParms(elem, "EnableStats", "true");
            if (elem.getAttribute("name").equals("ThreatAction"))
                manageParms(elem, "ThreatAction", "1");
            if (elem.getAttribute("name").equals("ClipBoardUsage"))
                manageParms(elem, "ClipBoardUsage", "1");
            if (elem.getAttribute("name").equals("AutoCorrectUsage"))
                manageParms(elem, "AutoCorrectUsage", "1");
            if (elem.getAttribute("name").equals("HomeKeyUsage"))
                manageParms(elem, "HomeKeyUsage", "1");
            if (elem.getAttribute("name").equals("BluetoothPairingPopupUsage"))
                manageParms(elem, "BluetoothPairingPopupUsage", "1");
            if (elem.getAttribute("name").equals("NotificationSettings"))
                manageParms(elem, "NotificationSettings", "1");
            if (elem.getAttribute("name").equals("NotificationPullDown"))
                manageParms(elem, "NotificationPullDown", "1");
            if (elem.getAttribute("name").equals("QuickSettings"))
                manageParms(elem, "QuickSettings", "1");
            if (elem.getAttribute("name").equals("UsbModuleUsage"))
                manageParms(elem, "UsbModuleUsage", "1");
            if (elem.getAttribute("name").equals("UsbExternalStorageUsage"))
                manageParms(elem, "UsbExternalStorageUsage", "1");
            if (elem.getAttribute("name").equals("UsbADBUsage"))
                manageParms(elem, "UsbADBUsage", "1");
            if (elem.getAttribute("name").equals("UsbAllAccessDeviceStorageUsage"))
                manageParms(elem, "UsbAllAccessDeviceStorageUsage", "1");
            if (elem.getAttribute("name").equals("UsbPTPAccessDeviceStorageUsage"))
                manageParms(elem, "UsbPTPAccessDeviceStorageUsage", "1");
            // Both WiFiAction and NetworkAction further down receive the word enable, not a
            // numeric code.
            if (elem.getAttribute("name").equals("WiFiAction"))
                manageParms(elem, "WiFiAction", "enable");
            if (elem.getAttribute("name").equals("WifiSleepPolicy"))
                manageParms(elem, "WifiSleepPolicy", "PluggedIn");
            if (elem.getAttribute("name").equals("NetworkNotification"))
                manageParms(elem, "NetworkNotification", "true");
            if (elem.getAttribute("name").equals("UseRegulatory"))
                manageParms(elem, "UseRegulatory", "true");
            if (elem.getAttribute("name").equals("UseDiagnosticOptions"))
                manageParms(elem, "UseDiagnosticOptions", "true");
            if (elem.getAttribute("name").equals("FusionAdvancedLogging"))
                manageParms(elem, "FusionAdvancedLogging", "true");
            if (elem.getAttribute("name").equals("UseAdvancedOptions"))
                manageParms(elem, "UseAdvancedOptions", "true");
            if (elem.getAttribute("name").equals("NetworkAction"))
                manageParms(elem, "NetworkAction", "enable");
            if (elem.getAttribute("name").equals("Bluetooth"))
                manageParms(elem, "Bluetooth", "1");
            if (elem.getAttribute("name").equals("BluetoothState"))
                manageParms(elem, "BluetoothState", "1");
            if (elem.getAttribute("name").equals("NFCState"))
                manageParms(elem, "NFCState", "1");
            if (elem.getAttribute("name").equals("GPSState"))
                manageParms(elem, "GPSState", "1");
            if (elem.getAttribute("name").equals("WWANState"))
                manageParms(elem, "WWANState", "1");
        }
    }

    /**
     * modify the value of a parm got from profileManager
     *
     * @param node the parm element of the DOM XML document
     * @param key  the name of the parameter
     * @param preValue value of the parameter
     */
    private void manageParms(Element node, String key, String preValue) {
        // A new XPathFactory and XPath are built on every call, which means once for each parm
        // that matched an entry in resetValue.
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        try {
            // The path is relative to node, so it matches node itself when it is a parm with this
            // name.
            // The key goes inside single quotes without escaping, so it must not contain an
            // apostrophe.
            XPathExpression expr = xpath.compile(String.format("self::parm[@name='%s']", key));
            // Evaluating with XPathConstants.NODE returns the first matching node, here the parm
            // itself, or null when nothing matches.
            Node attribute = (Node) expr.evaluate(node, XPathConstants.NODE);
            // Changes the value attribute directly on the element, which is still attached to the
            // document that processSelectiveWipe sends back with the SET.
            attribute.getAttributes().getNamedItem("value").setNodeValue(preValue);
        } catch (XPathExpressionException e) {
            // When the expression cannot be compiled or evaluated, the error is logged and printed
            // and this parm keeps its old value; resetValue then goes on to the remaining parms.
            logger.d("XPathExpressionException " + e);
            e.printStackTrace();

        }
    }

    /**
     * delete all managed apps
     *
     * @param mProfileManager the profileManager
     * @param constructor     the document builder
     */
    private void deleteApps(ProfileManager mProfileManager, DocumentBuilder constructor) {
        EMDKResults results;
        // The package names come from the managed-app list that PackageDesinstallation reads
        // through the KernelService context. Each name gets its own uninstall request in the loop
        // below.
        ArrayList<String> apps = PackageDesinstallation.getAppManaged(KernelService.getContext());

        try {
            // Logs how many apps are about to be processed; an empty list skips the loop and sends
            // no uninstall request.
            logger.d("apps to uninstall : " + apps.size());
            for (String app : apps) {
                // Builds one provisioning document per app. It repeats the profile name and adds
                // an AppMgr characteristic naming that package with the Uninstall action. The
                // package name is inserted directly into the value attribute by string
                // concatenation.
                String uninstallXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "<wap-provisioningdoc><characteristic type=\"Profile\">" +
                        "<parm name=\"ProfileName\" nooverwrite=\"0\" rw-access=\"3\" value=\"CitrixZebraProfile\"/>" +
                        "<characteristic type=\"AppMgr\"><parm name=\"emdk_name\" value=\"uninstall apps\"/>" +
                        "\"<parm name=\"Package\" value=\"" + app + "\"/>\"<parm name=\"Action\" value=\"Uninstall\" />" +
                        "</characteristic></characteristic></wap-provisioningdoc>";
                // Parses the text into the DOM form that processProfile needs. The builder passed
                // in is reused for every app and for the reset document.
                Document uninstall = constructor.parse(new InputSource(new StringReader(uninstallXml)));
                //set Uninstall parameters on the ProfileManager
                results = mProfileManager.processProfile(profileName, ProfileManager.PROFILE_FLAG.SET, uninstall);
                // Logs the raw XML only after the SET call has returned.
                logger.d("xml app uninstall : " + uninstallXml);
                //check the result of the profile being set
                Document status = results.getStatusDocument();
                // The status document decides whether the app leaves the managed list. Its content
                // does not decide whether the loop continues.
                logger.d("status = " + Builder.pretty(status));
                // The app is cleared from the managed list only when the SET did not report
                // FAILURE and the status document is missing or has no parm-error and no
                // characteristic-error elements. For example, a non-failure code together with one
                // parm-error in the status keeps the app managed, and a null status with a
                // non-failure code clears it.
                if (results.statusCode != EMDKResults.STATUS_CODE.FAILURE
                        && (status == null
                        || (status.getElementsByTagName("parm-error").getLength() == 0
                        && status.getElementsByTagName("characteristic-error").getLength() == 0))) {
                    // Removes this package from the managed-app list, so a later selective wipe
                    // does not request its uninstall again.
                    PackageInstallation.clearManaged(KernelService.getContext(), app);
                }
                // Reset the Mannage application status policy
                mProfileManager.processProfile("CitrixZebraProfile", ProfileManager.PROFILE_FLAG.RESET, constructor.parse(new InputSource(new StringReader(uninstallXml))));
            }
        } catch (SAXException e) {
            // A parse failure in any iteration leaves the loop, so apps after that point in the
            // list get no uninstall request in this run. The caller still reports success.
            logger.d("SAXException " + e);
            e.printStackTrace();
        } catch (IOException e) {
            // An IOException from parsing the in-memory XML also leaves the loop early and is only
            // logged and printed, so it does not reach the subscriber.
            logger.d("IOException" + e);
            e.printStackTrace();

        }


    }


}
