/*
 * Holds one gateway entry built from string values, turning the edition, authentication and
 * rewrite-mode strings into the numeric codes and enum kept in public fields by comparing them
 * with ServiceRecordParser constants. Equality and hashing use name, location, edition, auth and
 * rewrite mode but leave out bDefault and gatewayType, so two entries that differ only in those
 * fields compare equal.
 */
package com.pelvaro.work.deliveryservices.discoveryservice.parser;

import com.pelvaro.work.authmanager.accessgateway.urlrewriter.UrlRewriter;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class GatewayInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;

    // Indicates this is default entry point into the store
    public boolean bDefault;

    // Gateway edition. 0=Standard, 1=Advanced, 2=Enterprise
    public int edition = 2;

    // Gateway authentication mechanism
    public int auth = 3;

    // the type of gateway device
    public com.pelvaro.auth.GatewayInfo.GatewayType gatewayType =
            com.pelvaro.auth.GatewayInfo.GatewayType.Unknown;

    // Location used to gain access to services. Remote clients may use this to gain access when
    // external and internal locations differ
    public URL location;

    // Specifies the rewrite rules applied to Gateway connections.
    public UrlRewriter.UrlRewriteMode rewriteMode;

    /**
     * The location is parsed first, so a malformed URL throws MalformedURLException before any
     * mapping runs. A null edition, auth or rewriteMode string throws NullPointerException because
     * equals is called on it.
     */
    public GatewayInfo(String name, boolean bDefault, String edition, String auth,
            String rewriteMode, String location, com.pelvaro.auth.GatewayInfo.GatewayType gatewayType) throws MalformedURLException {
        this.name = name;
        this.bDefault = bDefault;
        this.location = new URL(location);
        this.gatewayType = gatewayType;
        // An edition string that matches none of the constants leaves the field at its initial 2,
        // the Enterprise code.
        if (edition.equals(ServiceRecordParser.GATEWAY_TYPE_ENTERPRISE))
            this.edition = 2;
        else if (edition.equals(ServiceRecordParser.GATEWAY_TYPE_ADVANCED))
            this.edition = 1;
        else if (edition.equals(ServiceRecordParser.GATEWAY_TYPE_STANDARD))
            this.edition = 0;

        // An unmatched value keeps the initial 3, the same code that GATEWAY_AUTH_RSADOMAIN gives.
        // GATEWAY_AUTH_SMS yields 1, the same as GATEWAY_AUTH_DOMAIN.
        if (auth.equals(ServiceRecordParser.GATEWAY_AUTH_DOMAIN))
            this.auth = 1;
        else if (auth.equals(ServiceRecordParser.GATEWAY_AUTH_RSA))
            this.auth = 2;
        else if (auth.equals(ServiceRecordParser.GATEWAY_AUTH_RSADOMAIN))
            this.auth = 3;
        else if (auth.equals(ServiceRecordParser.GATEWAY_AUTH_SMS))
            this.auth = 1;
        else if (auth.equals(ServiceRecordParser.GATEWAY_AUTH_CERT_ONLY))
            this.auth = 4;
        else if (auth.equals(ServiceRecordParser.GATEWAY_AUTH_CERT_DOMAIN))
            this.auth = 5;
        else if (auth.equals(ServiceRecordParser.GATEWAY_AUTH_CERT_RSA))
            this.auth = 6;

        // Unlike edition and auth, this field has no initial value, so an unmatched string leaves
        // rewriteMode null.
        if (rewriteMode.equals(ServiceRecordParser.GATEWAY_RW_ENTCVPN))
            this.rewriteMode = UrlRewriter.UrlRewriteMode.EntCvpn;
        else if (rewriteMode.equals(ServiceRecordParser.GATEWAY_RW_SG))
            this.rewriteMode = UrlRewriter.UrlRewriteMode.SG;
        else if (rewriteMode.equals(ServiceRecordParser.GATEWAY_RW_NONE))
            this.rewriteMode = UrlRewriter.UrlRewriteMode.NoRewrite;
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj instanceof GatewayInfo ) {
            GatewayInfo that = (GatewayInfo)obj;
            return this.name.equals(that.name)
                    && this.location.equals(that.location)
                    && this.edition == that.edition
                    && this.auth == that.auth
                    && this.rewriteMode == that.rewriteMode;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = 31 * hash + name.hashCode();
        hash = 31 * hash + location.hashCode();
        hash = 31 * hash + edition;
        hash = 31 * hash + auth;
        // rewriteMode can be null after construction, so it hashes as 0 here. The fields mixed
        // into the hash are the same ones equals compares, which keeps the hashes of equal objects
        // equal.
        hash = 31 * hash + (rewriteMode == null ? 0 : rewriteMode.hashCode());
        return hash;
    }
}
