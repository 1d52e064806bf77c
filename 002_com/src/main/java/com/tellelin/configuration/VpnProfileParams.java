/*
 * Carries the values needed to add, update or remove a VPN configuration between Android
 * components as a Parcelable. Callers chain the fluent setters and then hand the object on.
 * CREATOR rebuilds it through the private Parcel constructor, which reads the fields back in
 * exactly the order writeToParcel writes them. The public string keys are for callers; none is
 * read inside the class.
 */
package com.tellelin.configuration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents the set of parameters needed to add, remove or update a Citrix VPN configuration
 */
public class VpnProfileParams implements Parcelable {
    public static final String KEY_VPN_PARAMS = "vpnProfileParams";
    public static final String POLICY_NAME = "PolicyName";
    public static final String PROFILE_NAME = "ProfileName";
    public static final String CLIENT_CERT = "clientCert";
    public static final String CLIENT_CERT_UNIQUE_KEY = "clientCertPwd";
    public static final String XML_STRING = "xml";
    public static final String REFERENCE = "ref";
    public static final String AUTH_METHOD = "authMethod";
    public static final String HOST_ADDRESS = "HostAddress";
    public static final String CERT_ID = "certId";
    public static final String ACTION = "action";

    private String policyName;
    private String profileName;
    private String clientCertId;
    private String clientCertBase64;
    private String clientCertPwd;
    private String xmlString;
    private String authMethod;
    private String hostAddress;
    /**
     * Boxed Long starting at 0L. It must not be null when the object is parceled, because
     * writeToParcel unboxes it through writeLong.
     */
    private Long ref = 0L;
    /**
     * -1 is the value until setAction is called, and it travels through a Parcel unchanged.
     */
    private int action = -1; //need to add, update, or remove VPN profile

    /**
     * Android looks up a public static field with exactly this name to turn Parcel data back into
     * instances and arrays of this type.
     */
    public static final Parcelable.Creator<VpnProfileParams> CREATOR = new Creator<VpnProfileParams>() {
        @Override
        public VpnProfileParams createFromParcel(Parcel in) {
            return new VpnProfileParams(in);
        }

        @Override
        public VpnProfileParams[] newArray(int size) {
            return new VpnProfileParams[size];
        }
    };

    /**
     * Every setter stores its argument and returns this, so calls chain, e.g. new
     * VpnProfileParams().setPolicyName(p).setProfileName(n).setAction(a).
     */
    public VpnProfileParams setPolicyName(String policyName) {
        this.policyName = policyName;
        return this;
    }

    public VpnProfileParams setProfileName(String profileName) {
        this.profileName = profileName;
        return this;
    }

    public VpnProfileParams setClientCertId(String clientCertId) {
        this.clientCertId = clientCertId;
        return this;
    }

    public VpnProfileParams setClientCertBase64(String clientCertBase64) {
        this.clientCertBase64 = clientCertBase64;
        return this;
    }

    public VpnProfileParams setClientCertPwd(String clientCertPwd) {
        this.clientCertPwd = clientCertPwd;
        return this;
    }

    public VpnProfileParams setXmlString(String xmlString) {
        this.xmlString = xmlString;
        return this;
    }

    public VpnProfileParams setRef(Long ref) {
        this.ref = ref;
        return this;
    }

    public VpnProfileParams setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
        return this;
    }

    public VpnProfileParams setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
        return this;
    }

    public VpnProfileParams setAction(int action) {
        this.action = action;
        return this;
    }

    public VpnProfileParams() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format: six strings, the long ref, two strings, then the int
        // action. Reordering here without changing the Parcel constructor the same way shifts
        // every later field on read. Null strings are allowed and come back as null.
        dest.writeString(policyName);
        dest.writeString(profileName);
        dest.writeString(clientCertId);
        dest.writeString(clientCertBase64);
        dest.writeString(clientCertPwd);
        dest.writeString(xmlString);
        dest.writeLong(ref);
        dest.writeString(authMethod);
        dest.writeString(hostAddress);
        dest.writeInt(action);
    }

    /**
     * Private, so only CREATOR builds instances from a Parcel. The reads must match writeToParcel
     * one for one.
     */
    private VpnProfileParams(Parcel in) {
        policyName = in.readString();
        profileName = in.readString();
        clientCertId = in.readString();
        clientCertBase64 = in.readString();
        clientCertPwd = in.readString();
        xmlString = in.readString();
        ref = in.readLong();
        authMethod = in.readString();
        hostAddress = in.readString();
        action = in.readInt();
    }

    public int getAction() {
        return action;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getClientCertId() {
        return clientCertId;
    }

    public String getClientCertBase64() {
        return clientCertBase64;
    }

    public String getClientCertPwd() {
        return clientCertPwd;
    }

    public String getXmlString() {
        return xmlString;
    }

    /**
     * After a Parcel round trip this is never null, since readLong yields a primitive that is
     * boxed again.
     */
    public Long getRef() {
        return ref;
    }

   public String getAuthMethod() {
        return authMethod;
    }
}
