/*
 * Holds one server's connection settings as mutable fields, all defaulting to null, zero or false.
 * equals and hashCode both cover all ten fields, so instances with identical settings match as map
 * keys or set entries. Because every field is mutable, changing one after insertion into a hashed
 * collection changes its hash. toString renders a URL-like address followed by the flags.
 */
package com.tellelin.autodiscovery

class ServerInfo {
    var tenant: String? = null
    var port: Int = 0
    var host: String? = null
    var ssl: Boolean = false
    // check server cert
    var checkServerCert: Boolean = false
    var domainType: DomainType? = null
    var appcOrAGUrl: String? = null
    //cert pinning is needed or not
    var isCertPinningRequired: Boolean = false
    var domainName: String? = null
    // if false, suppress the display of Re-Enroll/Disconnect
    //Hyperlink in Error message
    var isAllowReEnroll: Boolean = false

    /**
     * Each constant carries a lowercase string in type, but equality and hashing use the constant
     * itself, not this string.
     */
    enum class DomainType private constructor(val type: String) {
        EMAIL("email"),
        UPN("upn");
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is ServerInfo)
            return false
        val serverInfo = other
        if (port != serverInfo.port)
            return false
        if (ssl != serverInfo.ssl)
            return false
        if (checkServerCert != serverInfo.checkServerCert)
            return false
        if (isCertPinningRequired != serverInfo.isCertPinningRequired)
            return false
        if (isAllowReEnroll != serverInfo.isAllowReEnroll)
            return false
        if (tenant != serverInfo.tenant)
            return false
        if (host != serverInfo.host)
            return false
        // Kotlin's != on nullable values calls equals and treats two nulls as equal, so unset
        // fields on both sides still match.
        return if (domainType != serverInfo.domainType) false else !((domainName != serverInfo.domainName) || appcOrAGUrl != serverInfo.appcOrAGUrl)
    }


    override fun hashCode(): Int {
        // Folds the same ten fields that equals compares, multiplying by 31 each step, so equal
        // objects hash equally; nulls and false add 0, true adds 1.
        var result = if (tenant != null) tenant!!.hashCode() else 0
        result = 31 * result + port
        result = 31 * result + if (host != null) host!!.hashCode() else 0
        result = 31 * result + if (ssl) 1 else 0
        result = 31 * result + if (checkServerCert) 1 else 0
        result = 31 * result + if (domainType != null) domainType!!.hashCode() else 0
        result = 31 * result + if (appcOrAGUrl != null) appcOrAGUrl!!.hashCode() else 0
        result = 31 * result + if (isCertPinningRequired) 1 else 0
        result = 31 * result + if (isAllowReEnroll) 1 else 0
        result = 31 * result + if (domainName != null) domainName!!.hashCode() else 0
        return result
    }


    override fun toString(): String {
        return "http" + (if (ssl) "s" else "" )+ "://" + host + ":" + port + "/" + tenant +
                ", check cert=" + checkServerCert +
                ", cert pinning required = " + isCertPinningRequired +
                ", show ReEnroll link = " + isAllowReEnroll +
                ", domain = " + domainName
    }
}
