/*
 * Applies an XML provisioning document to the device through the EMDK ProfileManager and reports
 * the outcome through an RxJava Observable or a callback Listener. Before the profile is sent,
 * pre_process reads certificate settings from a custom characteristic, writes the certificate
 * files, splices CertMgr characteristics into the Profile characteristic, points the certificate
 * parms at them and removes the custom characteristic. The instance process then sends the
 * rewritten document with the SET flag, may send it again with RESET, deletes the client key file
 * and maps the EMDK status to a Result. The static resultXmlValue carries the status string from
 * check_results to the Listener's onResultXml.
 */
package com.tellelin.zebramdm;

import android.content.Context;
import android.util.Base64;

import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.log.Logger;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.ProfileManager;
import com.tellelin.certificate.Cert;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class Profile
{
    /**
     * Codes handed to Listener.onResult as their int values; this class itself only produces
     * ERROR_SUCCESS, ERROR_DEFAULT and ERROR_EXCEPTION.
     */
    public static enum Result
    {
        ERROR_SUCCESS(0),
        ERROR_DEFAULT(1),
        ERROR_BUSY(2),
        ERROR_BAD_REQUEST(3),
        ERROR_NO_KNOX(4),
        ERROR_NOT_SUPPORTED(5),
        ERROR_NOT_ALLOWED(6),
        ERROR_EXCEPTION(7),
        ERROR_NO_MDM(8);

        private int intValue;
        public int getIntValue() {
            return intValue;
        }

        Result(int intValue)
        {
            this.intValue = intValue;
        }
    }

    /**
     * Static, so one value is shared by every Profile; check_results and check_xml write the EMDK
     * status string here and the static Listener path reads it on completion, so it sees whatever
     * was written last.
     */
    private static String resultXmlValue = null;

    private void setXmlValue(String value)
    {
        resultXmlValue = value;
    }

    private static String getXmlValue()
    {
        return resultXmlValue;
    }

    /**
     * Callback form of the result: onResult gets a Result int value, onResultXml gets the EMDK
     * status string.
     */
    public static interface Listener
    {
        void onResult(int status);
        void onResultXml(String xml);
    }

    /**
     * On success the listener sees onResult(0) and then onResultXml. On any failure, including an
     * EMDK status that check_results mapped to ERROR_DEFAULT, the inner Observable signals
     * onError, so the listener sees only onResult(7) and never onResultXml.
     */
    public static void process(Document document, final Listener listener)
    {
        process(document).subscribe(new Subscriber<Result>()
        {
            @Override
            public void onCompleted()
            {
                listener.onResultXml(getXmlValue());
            }

            @Override
            public void onError(Throwable e)
            {
                // Reporting Zebra policy delivery failure
                AnalyticsHelper.sendCustomEvent("XMLPolicy", "CustomXmlZebra", "failed");
                _logger.e(e.getMessage());
                listener.onResult(Result.ERROR_EXCEPTION.getIntValue());
            }

            @Override
            public void onNext(Result result)
            {
                listener.onResult(result.getIntValue());
            }
        });
    }

    /**
     * Builds the Profile at once, but the instance process body only runs once the returned
     * Observable is subscribed and Manager's EMDKManager Observable emits; flatMap chains that
     * body to the manager.
     */
    public static Observable<Result> process(Document document)
    {
        final Profile p = new Profile(document);

        return Manager.getInstance().getEmdkManager().flatMap(new Func1<EMDKManager, Observable<Result>>()
        {
            @Override
            public Observable<Result> call(EMDKManager emdkManager)
            {
                return p.process(emdkManager);
            }
        });

    }

    /**
     * Used by the static Listener path; the instance logger below is renamed once pre_process has
     * read emdk_name.
     */
    private static Logger _logger = Logger.getLogger("zebramdm.Profile");
    private Logger logger = Logger.getLogger("zebramdm.Profile");
    private Document document;
    private String emdk_name = "";
    private String profileName = "";
    /**
     * Context node for citrix_get: first the custom characteristic found in pre_process, later the
     * Profile characteristic assigned in cleanAppXml.
     */
    private Node citrix;
    public Profile(Document document)
    {
        this.document = document;
    }

    /**
     * Runs on Manager's scheduler when subscribed. Order matters: pre_process must rewrite the
     * document before processProfile reads it, and the client key file is deleted only after
     * processProfile and cleanAppXml have both run. Each early return follows an onError call, and
     * the final branch sends either onNext then onCompleted or onError.
     */
    public Observable<Result> process(final EMDKManager emdkManager)
    {
        return Observable.create(new Observable.OnSubscribe<Result>()
        {
            @Override
            public void call(Subscriber<? super Result> subscriber)
            {
                logger.d(String.format("Profile.process : emdkManager= %s thread = %s",emdkManager, Thread.currentThread().getName()));

                try {
                    pre_process();
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                    return;
                }

                ProfileManager profileManager = (ProfileManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.PROFILE);

                if(profileManager == null) {
                    subscriber.onError(new Exception("ProfileManager is null"));
                    return;
                }

                // A pending request makes this attempt fail rather than wait.
                if(profileManager.isPreviousRequestPending()) {
                    subscriber.onError(new Exception("ProfileManager : previous request is pending."));
                    return;
                }
                // parm_get yields an empty string, not null, when the document has no ProfileName
                // parm, so PROFILE_NAME is used instead.
                if(profileName.isEmpty()){
                    profileName = Profile.PROFILE_NAME;
                }
                EMDKResults results = profileManager.processProfile(profileName, ProfileManager.PROFILE_FLAG.SET, document);
                cleanAppXml(profileManager,document);
                try {
                    // the profile manager has read the key store copy by now
                    Certificate.deleteKeyFile(parm_get("CertFileClient"));
                } catch (XPathExpressionException e) {
                    logger.e("XPathExpressionException" + e);
                }

                // Computed only after cleanAppXml, so the SET result decides success; the RESET
                // call's result is not examined.
                Result result = check_results(results);

                if (result == Result.ERROR_SUCCESS)
                {
                    logger.i("Profile update success.");
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                }
                else
                {
                    logger.e("Profile update failed.");
                    subscriber.onError(new Exception("Profile update failed."));
                }
            }
        }).subscribeOn(Manager.getInstance().getScheduler());
    }

    /**
     * Returns the value attribute of the first parm with the given name anywhere in the document,
     * or an empty string when none matches, since a string-typed XPath result of an empty node set
     * is empty. The name is placed inside single quotes in the expression, so it must not contain
     * a single quote itself.
     */
    private String parm_get(String name) throws XPathExpressionException
    {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        XPathExpression expr = xpath.compile(String.format("//parm[@name='%s']/@value", name));
        return (String) expr.evaluate(document, XPathConstants.STRING);
    }
    
    /**
     * Changes only the first parm with that name; a document without one is left as it is.
     */
    private void parm_set(String name, String value) throws XPathExpressionException
    {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        XPathExpression expr = xpath.compile(String.format("//parm[@name='%s']", name));

        Node node = (Node) expr.evaluate(document, XPathConstants.NODE);
        if(node != null){
            Node attr = node.getAttributes().getNamedItem("value");
            attr.setNodeValue(value);
        }

    }
    
    /**
     * Shared by citrix_get, insert_certificate and cleanAppXml; pre_process and the parm helpers
     * build their own XPath objects.
     */
    private XPathFactory xPathfactory = XPathFactory.newInstance();
    private XPath xpath = xPathfactory.newXPath();
    
    /**
     * Evaluated with the citrix node as context; the result is an empty string when no parm
     * matches.
     */
    private String citrix_get(String name) throws XPathExpressionException
    {
        XPathExpression xpCitrixParam = xpath.compile(String.format("//parm[@name='%s']/@value", name));

        return (String) xpCitrixParam.evaluate(citrix, XPathConstants.STRING);
    }
    
    private final static String PROFILE_NAME = "CitrixZebraProfile";

    /**
     * Copies the CertMgr characteristic from the Profile of doc_in into this document's Profile as
     * its first child. importNode with deep set to true makes a copy owned by this document, which
     * DOM requires before insertBefore. Since each call inserts at the front, when both a client
     * and a CA certificate are handled the CA entry ends up ahead of the client entry.
     */
    private void insert_certificate(Document doc_in) throws XPathExpressionException
    {
        XPathExpression xpCertificate = xpath.compile("/wap-provisioningdoc/characteristic[@type='Profile']/characteristic[@type='CertMgr']");
        Node certificate = (Node) xpCertificate.evaluate(doc_in, XPathConstants.NODE);

        XPathExpression xpProfile = xpath.compile("/wap-provisioningdoc/characteristic[@type='Profile']");
        Node profile = (Node) xpProfile.evaluate(document, XPathConstants.NODE);

        profile.insertBefore(document.importNode(certificate, true), profile.getFirstChild());
    }
    
    /**
     * Rewrites the document before it is sent and is the only place that fills emdk_name and
     * profileName. When the custom characteristic is missing it stops after those reads and leaves
     * the document unchanged.
     */
    private void pre_process() throws Exception
    {
        XPath xpath = XPathFactory.newInstance().newXPath();

        emdk_name = parm_get("emdk_name");
        profileName = parm_get("ProfileName");

        // For example an emdk_name parm of wifi1 gives the logger name zebramdm.Profile[wifi1].
        logger = Logger.getLogger(String.format("zebramdm.Profile[%s]", emdk_name));

        XPathExpression xpCitrixElement = xpath.compile("/wap-provisioningdoc/characteristic[@type='com.pelvaro.zebra']");
        
        citrix = (Node) xpCitrixElement.evaluate(document, XPathConstants.NODE);
        
        if (citrix == null) {
            return;
        }

        String clientCertId = citrix_get("certId");
        String clientCertType = citrix_get("certType");
        String clientCertPwd = citrix_get("clientCertPwd");
        String clientCert = citrix_get("clientCert");

        // Client certificate branch, taken only for a non-empty certId. With clientCert present
        // the keystore is supplied inline and saved under the id, for example wifi1.p12 for certId
        // wifi1; with it empty the bytes come from that previously saved file.
        if (clientCertId!=null && !clientCertId.equals("")){
            Context context = Manager.getInstance().getContext();

            KeyStore ks = KeyStore.getInstance("PKCS12");
            byte[] certBytes;

            if(!clientCert.equals("")){
                // Re-encode the client keystore with the fixed store password
                byte[] certPlain = Base64.decode(clientCert,Base64.DEFAULT);
                InputStream in = new ByteArrayInputStream(certPlain);
                ByteArrayOutputStream newClientCertStream = new ByteArrayOutputStream();
                // clientCertPwd opens the supplied keystore; a wrong password makes load throw,
                // which fails the whole process through the pre_process catch.
                ks.load(in, clientCertPwd.toCharArray());
                ks.store(newClientCertStream, "1234".toCharArray());
                newClientCertStream.flush();
                newClientCertStream.close();
                certBytes = newClientCertStream.toByteArray();

                certFileCreate("" + clientCertId + ".p12", certBytes, context);
            }else{
                // certFilePath rejects an id whose path would leave the CertWifi directory,
                // throwing IOException and so failing pre_process.
                String clientCertificate = com.tellelin.android.util.Base64.encodeFromFile(certFilePath(context, clientCertId + ".p12"));
                certBytes = Base64.decode(clientCertificate,Base64.DEFAULT);
            }

            // The inventory signature and buildPkcs12 both use the same store password the
            // keystore was re-saved with, so all three must stay in step.
            CertificateInventory.add(context, new CertificateInventoryEntry(CertificateInventoryEntry.CERT_WIFI, clientCertId, Cert.signature(certBytes, "1234")));

            Document cert = Certificate.buildPkcs12(context, clientCertId, certBytes, "1234");
            insert_certificate(cert);

            // Both the mandatory and the optional client certificate parms are pointed at the
            // certificate id; parm_set skips either one the document lacks.
            parm_set("MandatoryClientCertificate", clientCertId);
            parm_set("OptionalClientCertificate", clientCertId);	
        }

        // CA certificate branch, parallel to the client one but with raw certificate bytes saved
        // as the id plus .crt and no password.
        String caCertId = citrix_get("caCertId");
        String caCertContent = citrix_get("caCertContent");
        if (caCertId!=null && !caCertId.equals("")){
            Context context = Manager.getInstance().getContext();
            byte[] certBytes;
            if(!caCertContent.equals("")){
                certBytes = Base64.decode(caCertContent,Base64.DEFAULT);
                certFileCreate(""+caCertId+".crt", certBytes, context);   
            }else{
                String cacertificate = com.tellelin.android.util.Base64.encodeFromFile(certFilePath(context, caCertId + ".crt"));
                certBytes = Base64.decode(cacertificate,Base64.DEFAULT);
            }

            CertificateInventory.add(context, new CertificateInventoryEntry(CertificateInventoryEntry.CERT_WIFI, caCertId, Cert.signature(certBytes)));
            Document cert = Certificate.buildCA(context, caCertId, certBytes);
            insert_certificate(cert);

            parm_set("MandatoryServerCertificate", caCertId);
            parm_set("OptionalServerCertificate", caCertId);
        }

        // Removing the custom characteristic keeps its settings out of the document passed to
        // processProfile; the field still references the detached node afterwards.
        citrix.getParentNode().removeChild(citrix);

        logger.d("after pre-process = " + Builder.pretty(document));
    }

    /**
     * Reached when the EMDK status is CHECK_XML. A non-empty desc on a characteristic-error or a
     * parm-error element in the status document makes the result ERROR_DEFAULT; both kinds are
     * checked, so the first of each is logged. An XPath failure gives ERROR_EXCEPTION.
     */
    public Result check_xml(EMDKResults results) {
        Result error = Result.ERROR_SUCCESS;
        setXmlValue(results.getStatusString());
        try {
            // Status document
            Document status = results.getStatusDocument();
            logger.d("status = " + Builder.pretty(status));

            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();

            // Characteristic error
            String desc = (String) xpath.compile("//characteristic-error/@desc").evaluate(status, XPathConstants.STRING);
            if (!(desc == null || desc.isEmpty())) {
                logger.e("characteristic error : " + desc);
                error = Result.ERROR_DEFAULT;
            }

            // Parameter error
            desc = (String) xpath.compile("//parm-error/@desc").evaluate(status, XPathConstants.STRING);
            if (!(desc == null || desc.isEmpty())) {
                logger.e("parameter error : " + desc);
                error = Result.ERROR_DEFAULT;
            }
        } catch (XPathExpressionException e) {
            logger.e("XPathExpressionException" + e);
            error = Result.ERROR_EXCEPTION;
        }
        return error;
    }

    /**
     * Resolves a name inside the CertWifi directory beside the app's files directory. Canonical
     * paths are compared with a trailing separator, so a name like ../x.crt, or an empty name that
     * resolves to the directory itself, throws IOException instead of yielding a path outside it.
     */
    private static String certFilePath(Context context, String fileName) throws IOException {
        File dir = new File(context.getFilesDir().getParent(), "CertWifi");
        File file = new File(dir, fileName);
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid certificate file name: " + fileName);
        }
        return file.getPath();
    }

    /**
     * Overwrites the named file in CertWifi with data and grants its owner read permission,
     * leaving other permission bits as they are. mkdir creates only the last directory level,
     * which suffices because the files directory's parent already exists. The buffer is sized to
     * data.length, so data must be non-empty, since BufferedOutputStream rejects a size of zero.
     */
    private static void certFileCreate(String fileName, byte[] data, Context context) throws Exception{

        File dir = new File(context.getFilesDir().getParent()+"/CertWifi");
        if(!dir.exists()){
            dir.mkdir();
        }
        File myFile = new File (certFilePath(context, fileName));                
        FileOutputStream fOut = new FileOutputStream(myFile,false);  

        try {
            BufferedOutputStream bos = new BufferedOutputStream(fOut,data.length);
            for(int i=0;i<data.length;i++){
                bos.write(data[i]);
            }
            bos.flush();
            bos.close();
        } finally {
            // fOut is closed here even when a write throws; on success bos.close has already
            // closed it, and closing it again has no effect.
            fOut.close();
        }
        myFile.setReadable(true,true);
    }

    /**
     * Maps the EMDK status code: SUCCESS gives ERROR_SUCCESS, CHECK_XML defers to check_xml, and
     * any other code gives ERROR_DEFAULT. It also stores the status string for onResultXml.
     */
    public Result check_results(EMDKResults results)
    {
        logger.d(String.format("result : status= %s, features = %d/%d, extended= %s, message= %s",
                results.statusCode.toString(),
                results.getSuccessFeaturesCount(),
                results.getTotalFeaturesCount(),
                results.extendedStatusCode.toString(),
                results.getExtendedStatusMessage()));

        Result error = Result.ERROR_SUCCESS;
        setXmlValue(results.getStatusString());
        switch (results.statusCode) {
            case SUCCESS:
                error = Result.ERROR_SUCCESS;
                break;
            case CHECK_XML:
                error = check_xml(results);
                break;
            default:
                error = Result.ERROR_DEFAULT;
                break;
        }

        return error;
    }

    /**
     * Points the shared citrix field at the Profile characteristic so citrix_get reads from it,
     * and when its Action parm is Install sends the same document again with the RESET flag under
     * the same profile name. The RESET result is dropped and an XPath failure is only logged, so
     * neither affects the outcome of process.
     */
    private void cleanAppXml(ProfileManager profileManager,Document document){
        try{
            logger.d("doc = " + Builder.pretty(document));
            XPathExpression xpCitrixElement = xpath.compile("/wap-provisioningdoc/characteristic[@type='Profile']");
            citrix = (Node) xpCitrixElement.evaluate(document, XPathConstants.NODE);
            if(citrix_get("Action").equals("Install")){
                profileManager.processProfile(profileName, ProfileManager.PROFILE_FLAG.RESET, document);
                logger.d("app found");
            }else{
                logger.d("app not found "+citrix_get("Action"));
            }

        }catch(XPathExpressionException e){
            logger.d("XPathExpressionException "+e);
            e.printStackTrace();
        }
    }
    private void post_process()
    {

    }
}
