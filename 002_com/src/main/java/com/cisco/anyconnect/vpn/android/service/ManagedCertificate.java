package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.common.X509NameParser;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.ManagedCertInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Parcelable certificate built from the DER bytes of a ManagedCertInfo. The parsed X509Certificate
 * and the subject short name are derived from those bytes.
 */
public class ManagedCertificate extends ManagedCertInfo implements Parcelable {

	private static final String ENTITY_NAME = "ManagedCertificate";
	    
    /**
     * Group prefixes used by the is...Cert checks. Matching is case-sensitive and only at the
     * start of the group string.
     */
    private static final String PREFIX_SYSTEM = "SYS/";
    private static final String PREFIX_ANYCONNECT = "AC/";
    private static final String PREFIX_KEYCHAIN = "KEYCHAIN/";
    private static final String PREFIX_CISCO_DEVICE = "CISCO_DEVICE/";

	private X509Certificate mCert;
	private String mSubjectShortName;
    
	public static final Parcelable.Creator<ManagedCertificate> CREATOR = new Parcelable.Creator<ManagedCertificate>()
    {
        @Override
        public ManagedCertificate createFromParcel(Parcel in)
        {
            return new ManagedCertificate(in);
        }
        
        @Override
        public ManagedCertificate[] newArray(int size)
        {
            return new ManagedCertificate[size];
        }
    };

    /**
     * derBlob is required and the other fields are copied as given. The byte array is shared with
     * mci, not copied.
     */
    public ManagedCertificate(ManagedCertInfo mci) {
    	super();
    	if(mci.derBlob != null) {
    		this.derBlob = mci.derBlob;
    	} else {
    		throw new IllegalArgumentException("no DER blob provided");
    	}
    	this.id = mci.id;
    	this.group = mci.group;
    	this.certType = mci.certType;
    	this.certProperty = mci.certProperty;
    	
        initialize();
    }

    private ManagedCertificate(Parcel in) {
        readFromParcel(in);
    }
    
    // Any initialization routines common to all the constructs
    // ThreadSafe: Only reads public mutable (would be equivalent to final if it weren't mutable for different reasons) fields
    private void initialize() {
    	// mCert is null when the bytes do not parse, and mSubjectShortName then stays null too.
    	// Callers must allow for both.
    	mCert = derToX509Certificate(derBlob);
    	if(mCert != null) {
    		mSubjectShortName = new X509NameParser(mCert.getSubjectDN()).getShortName();
    	}
	}

    // Convert the DER form of a certificate into a
    // X509Certificate object that can be used by other
    // services in the infrastructure.
	private X509Certificate derToX509Certificate(byte[] certBlob) {
		// Returns null instead of throwing on a parse or stream error. The error is only logged.
		X509Certificate x509Cert = null;
		CertificateFactory certFact;
		
		try {
			// Convert the DER encoded certificate blob into an x509 certificate
			certFact = CertificateFactory.getInstance("X509");
			
			ByteArrayInputStream bis = new ByteArrayInputStream(certBlob);
	        x509Cert = (X509Certificate)certFact.generateCertificate(bis);
	        bis.close();
		} catch (CertificateException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "derToX509Certificate: CertificateException while parsing certificate: "+e);
			x509Cert = null;
		} catch (IOException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "derToX509Certificate: IOException while parsing certificate: "+e);
			x509Cert = null;
		}

		return x509Cert;
	}
	
    public byte[] GetDerBlob() {
    	// Returns the internal array itself. Changing it changes what GetHash and writeToParcel
    	// see, but mCert is not re-parsed.
    	return this.derBlob;
    }
    
    public byte[] GetHash() {
		byte[] hash;
        try {
			// SHA-1 digest of the raw DER bytes, 20 bytes long. It is null only if the platform
			// lacks SHA-1.
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.reset();
	        md.update(derBlob);
	        hash = md.digest();	        
		} catch (NoSuchAlgorithmException e) {
			// This error shouldn't ever occur. SHA-1 is a required algorithm supported
			// on all Java platforms
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "NoSuchAlgorithmException in GetHash");
			hash = null;
		}
        
        return hash;    	
    }
    
    public String GetId() {
    	return this.id;
    }

    public String GetGroup() {
    	return this.group;
    }
    
    public int GetCertType() {
    	return this.certType;
    }
    
    public int GetCertProperty() {
    	return this.certProperty;
    }
    
    public X509Certificate GetX509() {
    	return mCert;
    }

    public String getSubjectShortName() {
    	return mSubjectShortName;
    }
    
    public boolean isSystemCert() {
    	// A null group never matches any prefix.
    	if(this.group == null) {
    		return false;
    	}
    	
    	return this.group.startsWith(PREFIX_SYSTEM);
    }

    public boolean isAnyConnectCert() {
    	if(this.group == null) {
    		return false;
    	}
    	
    	return this.group.startsWith(PREFIX_ANYCONNECT);
    }

    public boolean isKeyChainCert() {
    	if(this.group == null) {
    		return false;
    	}
    	
    	return this.group.startsWith(PREFIX_KEYCHAIN);
    }
    
    public boolean isCiscoDeviceCert() {
    	if(this.group == null) {
    		return false;
    	}

    	return this.group.startsWith(PREFIX_CISCO_DEVICE);
    }
    
    private void readFromParcel(Parcel in)
    {
    	// we need to read out the right number of bytes for the derBlob
    	// to do this, we also store the length in this method
    	int len = in.readInt();
    	// Bounds the allocation by the bytes left in the parcel before the array is created.
    	if (len < 0 || len > in.dataAvail()) {
    		throw new IllegalArgumentException("invalid DER blob length: " + len);
    	}
    	this.derBlob = new byte[len];
        // readByteArray checks the length stored with the array against derBlob.length and throws
        // on a mismatch, so the explicit length must be read first.
        in.readByteArray(derBlob);
        // These fields follow writeToParcel's order. Changing either method alone misaligns every
        // later field.
        this.id = in.readString();
        this.group = in.readString();
        this.certType = in.readInt();
        this.certProperty = in.readInt();
        
        // since we are constructing after reading from the parcel,
        // call initialize to create the x509.
        initialize();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {    	    	
        // Both constructors leave derBlob non-null, so its length is always available here.
        out.writeInt(derBlob.length); // we need the length so we can construct the bytes properly later
        out.writeByteArray(derBlob);
        out.writeString(this.id);
        out.writeString(this.group);
        out.writeInt(this.certType);
        out.writeInt(this.certProperty);
    }

    public boolean isReadOnly() {    	
    	// Only system-group certificates are read-only.
    	return isSystemCert();
    }

}
