package com.tellelin.manager.vpn

import java.io.IOException
import org.xmlpull.v1.XmlPullParserException

/**
 * Parses a provisioning document into a policy. Read and parse failures surface as
 * XmlPullParserException or IOException.
 */
internal interface AndroidEnterpriseVpnPolicyParser {
    /**
     * A big bag of parameters.
     * MUST contain a characteristic named [ANDROID_WORK_VPN_CONFIGURATION]
     *
     * For example:
     * <pre>
     * <wap-provisioningdoc version="1.1" name="hub:app-characteristic">
     *   <characteristic type="AndroidWorkVpnConfig">
     *     <parm name="isVpnAlwaysOn" value="1" />
     *     <parm name="vpnPackage" value="com.vpn" />
     *     <parm name="lockdownEnabled" value="1" />
     *     <lockdownAllowList>
     *       <package>com.app2</package>
     *       <package>com.app3</package>
     *     </lockdownAllowList>
     *   </characteristic>
     * </wap-provisioningdoc>
     * </pre>
     */
    @Throws(XmlPullParserException::class, IOException::class)
    fun fromXml(stringXmlConfig: String): AndroidEnterpriseVpnPolicy
}
