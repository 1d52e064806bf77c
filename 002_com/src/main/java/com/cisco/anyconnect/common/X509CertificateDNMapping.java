package com.cisco.anyconnect.common;

/**
 * One key/value pair of an X.509 distinguished name (for example "CN" and the common name), as
 * X509NameParser splits it.
 */
public class X509CertificateDNMapping {
    private final String mKey;
    private final String mValue;

    public X509CertificateDNMapping(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
