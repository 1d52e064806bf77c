/*
 * Holds one certificate from a discovery response. It parses PEM or bare Base64 text into an
 * X509Certificate and keeps the certificate's encoded public key, serial number and issuer.
 * getCertPKStr gives the public key as Base64 text, which ADSJsonRespUtil uses as a map key.
 * geAllCommonNames collects host names from the subject CN and the subject alternative names.
 * Custom serialization stores only the domain name, the certificate name and the certificate;
 * readObject then rebuilds the key, serial and issuer. If decoding fails, the object is still
 * created, but its certificate fields stay null.
 */
package com.tellelin.autodiscovery;

import com.tellelin.android.util.Base64;
import com.pelvaro.work.log.Logger;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/*
 *  This class contains the certValues consisting of certInfo/Hostnames from ADS vNext
 *  and delivered to  VPND  by using adsCertDecodeAndStore method.
 */
public final class CertValues implements Serializable {

    /**
     * Fixed so that previously serialized instances stay readable; changing it makes older streams
     * fail to deserialize.
     */
    private static final long serialVersionUID = -3352444463641931151L;

    static final String TAG = CertValues.class.getName();

    private static Logger logger = Logger.getLogger(CertValues.class.getSimpleName());

    /**
     * Only the text between these markers is decoded when both markers are present.
     */
    private static final String certHeader = "-----BEGIN CERTIFICATE-----";
    private static final String certFooter = "-----END CERTIFICATE-----";

    private String mDomainName;
    private String mCertName;
    /**
     * The encoded public key, which stays null until a certificate has been parsed. It is rebuilt
     * in readObject rather than serialized.
     */
    private byte[] mCertPK = null;

    /**
     * These three fields are not written directly; writeObject stores mCert, and readObject
     * derives the serial number and issuer from it.
     */
    X509Certificate mCert;
    BigInteger mSerialNumber;
    Principal mIssuerDN;

    /**
     * Leaves every field null.
     */
    public CertValues() {
    }


    /**
     * Constructor to obtain Cert values from ADS and then passed on to CTXTrustManager for handling it.
     */
    public CertValues(int id, String decryptedDomainName, String createdBy, String updatedBy, long createDate, long lastUpdate, String mdmi, String certName, String certContent) {
        mDomainName = decryptedDomainName;
        mCertName = certName;
        if ((certContent != null) && (certContent.length() != 0)) {
            String begin = certHeader;
            String end = certFooter;
            int beginIdx = certContent.indexOf(begin);
            int endIdx = certContent.indexOf(end);
            // The markers are stripped only when the footer comes after the header; otherwise the
            // whole text is treated as Base64.
            if ((beginIdx >= 0) && (endIdx > beginIdx)) {
                certContent = certContent.substring(beginIdx + begin.length(), endIdx);
            }

            // All whitespace, including line breaks, is removed so that wrapped PEM lines decode
            // as one Base64 string.
            certContent = certContent.replaceAll("\\s", "");
            certContent = certContent.replaceAll("\r\n", "");
            certContent = certContent.replaceAll("\n", "");
            try {
                // Converting Cert String into Certificate.
                ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(certContent.getBytes("UTF-8")));
                CertificateFactory certFactory = CertificateFactory.getInstance("x.509");
                mCert = (X509Certificate) certFactory.generateCertificate(inputStream);
                // Pinning uses the encoded public key rather than the whole certificate, so a
                // reissued certificate with the same key maps to the same entry.
                mCertPK = mCert.getPublicKey().getEncoded();

                mSerialNumber = mCert.getSerialNumber();
                mIssuerDN = mCert.getIssuerDN();
            } catch (UnsupportedEncodingException e) {
                CtxLog.Warning(TAG, "UnsupportedEncodingException", e);
            } catch (CertificateException e) {
                CtxLog.Warning(TAG, "Failed while certificate handing found from ADS : ", e);
            }
        } else {
            // Empty or null content produces an object that carries only the names.
            CtxLog.Error(TAG, " Unable to copy data from certificate : " + mCertName);
        }
    }

    /**
     * Returns the public hash key of Cert.
     */
    public String getCertPKStr() {
        // Android's DEFAULT flag wraps the output with line breaks and ends it with a newline. Any
        // code that compares keys must therefore encode them the same way.
        String certHashId = android.util.Base64.encodeToString(mCertPK, android.util.Base64.DEFAULT);
        if ((certHashId == null) || certHashId.isEmpty()) {
            certHashId = null;
        }
        return certHashId;
    }

    /**
     * Returns all common names field from subject.
     */
    public ArrayList<String> geAllCommonNames() {
        JcaX509CertificateHolder certHolder;
        ArrayList<String> commonValuesList = new ArrayList<String>();
        RDN[] rDNs = null;

        try {
            certHolder = new JcaX509CertificateHolder(mCert);
            //Mandatory
            rDNs = certHolder.getSubject().getRDNs(BCStyle.CN);
            if (rDNs.length > 0) {
                for (AttributeTypeAndValue typeAndValue : rDNs[0].getTypesAndValues()) {
                    commonValuesList.add(IETFUtils.valueToString(typeAndValue.getValue()));
                    CtxLog.Info(TAG, " value " + IETFUtils.valueToString(typeAndValue.getValue()));
                }
            }

            //Optional for Subject Alternative Name.
            Collection<List<?>> altNames = X509ExtensionUtil.getSubjectAlternativeNames(mCert);
            if (altNames != null) {
                CtxLog.Debug(TAG, 5, "Subject Alternative name list is not null...");
                getSubjectAltNames(commonValuesList, altNames);
            } else {
                CtxLog.Debug(TAG, 5, "Subject Alternative name list is null...");
            }
        } catch (CertificateEncodingException e) {
            CtxLog.Warning(TAG, "Some problem extracting the common Name from Cert, this will give erroneous result", e);
        } catch (CertificateParsingException e) {
            CtxLog.Error(TAG, "Exception handled", e);
        }
        return commonValuesList;
    }

    /**
     * For each entry, the first String element after the type tag is taken, whatever the tag is.
     * Entries with only non-String values are skipped, names already in the list are not added
     * again, and an exception in one entry is logged without stopping the others.
     */
    void getSubjectAltNames(ArrayList<String> ret, Collection<List<?>> altNames) {
        for (List<?> item : altNames) {
            try {
                if (item.size() >= 2) {
                    // collect alternative names
                    // dNSName = 2, iPAddress = 7 (see X509Extension #getSubjectAlternativeNames())
                    CtxLog.Info(TAG, " Item size =  " + item.size());
                    String fullalt = null;

                    for (int iCtr = 1; iCtr < item.size(); iCtr++) {
                        if (item.get(iCtr) instanceof String) {
                            fullalt = (String) item.get(iCtr);
                            break;
                        } else {
                            CtxLog.Info(TAG, " Item " + iCtr + " is not string");
                        }
                    }
                    if (fullalt != null) {
                        if (!ret.contains(fullalt)) {
                            ret.add(fullalt);
                            CtxLog.Info(TAG, " Cert Hostname =  " + fullalt);
                        }
                    }
                }
            } catch (Exception e) {
                CtxLog.Error(TAG, "Exception handled", e);
            }
        }
    }

    /**
     * This method overloads rather than overrides Object.equals, so collections and equals(Object)
     * calls do not use it. It returns true only when the issuer DN, certificate name, DER encoding
     * and serial number all match; an encoding error gives false.
     */
    boolean equals(CertValues obj) {
        byte[] objHashVal = null;
        boolean retVal = false;
        try {
            objHashVal = mCert.getEncoded();
            byte[] hashVal = obj.mCert.getEncoded();
            if (mIssuerDN.equals(obj.mCert.getIssuerDN())
                    && mCertName.equals(obj.mCertName)
                    && Arrays.equals(objHashVal, hashVal)
                    && mCert.getSerialNumber().equals(obj.mCert.getSerialNumber())
                    && Arrays.equals(objHashVal, hashVal)) {
                retVal = true;
            }
        } catch (CertificateEncodingException e) {
            CtxLog.Warning(TAG, "CertificateEncodingException", e);
        }

        return retVal;

    }

    /**
     * Writes three objects in a fixed order, which readObject reads back in the same order. A
     * failure while writing the certificate becomes an IOException, so the stream write fails.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(mDomainName);
        out.writeObject(mCertName);
        try {
            out.writeObject(mCert);
            CtxLog.Info(TAG, " serialize object " + " :" + mDomainName + " CertName :" + mCertName);
        } catch (Exception e) {
            CtxLog.Error(TAG, "CertificateEncodingException", e);
            throw new IOException("Unable to write certificate", e);
        }
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        mDomainName = (String) in.readObject();
        mCertName = (String) in.readObject();
        try {
            CtxLog.Warning(TAG, "Reading cert from serialized format ");
            // A failure while reading or deriving the certificate is only logged, so
            // deserialization succeeds with the certificate-derived fields left null.
            mCert = (X509Certificate) in.readObject();
            mCertPK = mCert.getPublicKey().getEncoded();

            mSerialNumber = mCert.getSerialNumber();
            mIssuerDN = mCert.getIssuerDN();
        } catch (Exception e) {
            CtxLog.Error(TAG, "CertificateException", e);
        }
    }
}
