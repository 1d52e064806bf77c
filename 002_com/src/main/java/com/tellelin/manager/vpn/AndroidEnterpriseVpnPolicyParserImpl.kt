/*
 * Turns an XML provisioning document into an AndroidEnterpriseVpnPolicy. fromXml opens a pull
 * parser on the trimmed string and hands it to readProvisioningDoc, which walks the root's
 * children. That function passes each characteristic element to readCharacteristic, which gathers
 * parm attributes and lockdownAllowList package texts and skips other elements. Each read function
 * starts on its own start tag and returns on the matching end tag, so the caller's next() loop
 * moves on to the following sibling. fromRawData then maps the collected Characteristic to policy
 * fields, using defaults for absent params.
 */
package com.tellelin.manager.vpn

import android.util.Xml
import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

private const val TAG_WAP_PROVISIONING = "wap-provisioningdoc"
private const val TAG_CHARACTERISTIC = "characteristic"
private const val TAG_LOCK_DOWN_ALLOW_LIST = "lockdownAllowList"
private const val TAG_PACKAGE = "package"
private const val TAG_PARAM = "parm"

private const val VALUE_TRUTHY = "1"

private const val ATTRIBUTE_CHARACTERISTIC_TYPE = "type"
private const val ATTRIBUTE_NAME = "name"
private const val ATTRIBUTE_VALUE = "value"

private const val TYPE_ANDROID_WORK_VPN_CONFIG = "AndroidWorkVpnConfig"

private const val NAME_VPN_PACKAGE = "vpnPackage"
private const val NAME_LOCK_DOWN_ENABLED = "lockdownEnabled"
private const val NAME_IS_VPN_ALWAYS_ON = "isVpnAlwaysOn"

internal object AndroidEnterpriseVpnPolicyParserImpl : AndroidEnterpriseVpnPolicyParser {

    // We don't use namespaces in the XML, hence null.
    private val ns: String? = null

    // <wap-provisioningdoc version="1.1" name="hub:app-characteristic">
    //   <characteristic type="AndroidWorkVpnConfig">
    //      <parm name="vpnPackage"      value="[package]"/>
    //      <parm name="lockdownEnabled" value="1|0"/> (optional)
    //      <lockdownAllowList>        (optional)
    //        <package>[package1]</package>
    //        <package>[package2]</package>
    //        <package>[package3]</package>
    //      </lockdownAllowList>
    //   </characteristic>
    // </wap-provisioningdoc>
    @Throws(XmlPullParserException::class, IOException::class)
    override fun fromXml(stringXmlConfig: String): AndroidEnterpriseVpnPolicy = stringXmlConfig
            .trim()
            .let { StringReader(it) }
            .use { reader ->

                val parser = Xml.newPullParser().apply {
                    setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                    setInput(reader)
                    // Moves to the root start tag, past whitespace and the prolog;
                    // readProvisioningDoc's require depends on this position.
                    nextTag()
                }

                readProvisioningDoc(parser)
            }

    private fun readProvisioningDoc(parser: XmlPullParser): AndroidEnterpriseVpnPolicy {
        parser.require(XmlPullParser.START_TAG, ns, TAG_WAP_PROVISIONING)

        var characteristic: Characteristic? = null
        // The first END_TAG reached here is the root's, because readCharacteristic and skip
        // consume every nested element through its own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }

            when (parser.name) {
                TAG_CHARACTERISTIC -> {
                    // The last characteristic element wins. One whose type is not
                    // AndroidWorkVpnConfig returns null and so replaces any earlier parsed result.
                    characteristic = readCharacteristic(parser)
                }
                else -> {
                    skip(parser)
                }
            }
        }

        // This is reached when there is no characteristic, or when the last one had another type.
        if (characteristic == null) {
            throw XmlPullParserException("Couldn't read characteristic!")
        }

        return fromRawData(characteristic)
    }

    private fun readCharacteristic(parser: XmlPullParser): Characteristic? {
        val params = mutableListOf<Param>()
        val lockDownSet = mutableSetOf<String>()

        parser.require(XmlPullParser.START_TAG, ns, TAG_CHARACTERISTIC)
        val type = parser.getAttributeValue(ns, ATTRIBUTE_CHARACTERISTIC_TYPE)
        // A missing type attribute comes back as null, which also fails this check. The element is
        // then skipped whole, ending on its end tag.
        if (type != TYPE_ANDROID_WORK_VPN_CONFIG) {
            // We are only interested in AndroidWorkVpnConfig
            skip(parser)
            return null
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                TAG_PARAM -> {
                    params.add(readParam(parser))
                }
                TAG_LOCK_DOWN_ALLOW_LIST -> {
                    // Adding into a set drops duplicate package names and merges several
                    // allow-list elements into one.
                    lockDownSet.addAll(readAllowList(parser))
                }
                else -> {
                    skip(parser)
                }
            }
        }

        return Characteristic(type, params, lockDownSet)
    }

    private fun readParam(parser: XmlPullParser): Param {
        parser.require(XmlPullParser.START_TAG, ns, TAG_PARAM)
        val name: String? = parser.getAttributeValue(null, ATTRIBUTE_NAME)
        val value: String? = parser.getAttributeValue(null, ATTRIBUTE_VALUE)
        // The parm element must be empty, since nextTag throws when it meets non-whitespace text.
        // The require check then confirms there is no child element.
        parser.nextTag()
        parser.require(XmlPullParser.END_TAG, ns, TAG_PARAM)

        // A missing name or value throws here, only after the element has been consumed.
        return Param(requireAttribute(name, ATTRIBUTE_NAME), requireAttribute(value, ATTRIBUTE_VALUE))
    }

    private fun readAllowList(parser: XmlPullParser): List<String> {
        val list = mutableListOf<String>()

        parser.require(XmlPullParser.START_TAG, ns, TAG_LOCK_DOWN_ALLOW_LIST)
        readLoop@ while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                TAG_PACKAGE -> {
                    // readPackage returns with the parser on </package>, which the loop condition
                    // then steps past.
                    val packageName = readPackage(parser)
                    list.add(packageName)
                }
                else -> {
                    skip(parser)
                    continue@readLoop
                }
            }
        }

        return list
    }

    private fun readPackage(parser: XmlPullParser): String {
        parser.require(XmlPullParser.START_TAG, ns, TAG_PACKAGE)
        val packageName = readText(parser)
        parser.require(XmlPullParser.END_TAG, ns, TAG_PACKAGE)

        return packageName
    }

    private fun readText(parser: XmlPullParser): String {
        var result = ""
        // For an empty <package/>, next() already lands on the end tag and "" is returned.
        // Otherwise nextTag moves from the text to the end tag. A child element after the text
        // would fail readPackage's require.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.text
            parser.nextTag()
        }

        return result
    }

    private fun skip(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) {
            throw IllegalStateException()
        }
        // Counts nesting until the skipped element's own end tag. For <a><b/></a>, depth goes 1 →
        // 2 at b, back to 1 at </b>, and to 0 at </a>.
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }

    private fun requireAttribute(actualValue: String?, name: String): String {
        return actualValue ?: throw XmlPullParserException("Required attribute $name wasn't found!")
    }

    data class Characteristic(
            val type: String,
            val params: List<Param>,
            val lockDownSet: Set<String>
    )

    data class Param(
            val name: String,
            val value: String
    )

    fun fromRawData(characteristic: Characteristic): AndroidEnterpriseVpnPolicy {
        /**
         * If several parm elements share a name, associateBy keeps the last one.
         */
        val params: Map<String, Param> = characteristic.params.associateBy { it.name }

        return AndroidEnterpriseVpnPolicy(
                isVpnAlwaysOn = params.getBooleanOrDefault(NAME_IS_VPN_ALWAYS_ON, false),
                vpnPackage = params.getStringOrDefault(NAME_VPN_PACKAGE, ""),
                lockDownEnabled = params.getBooleanOrDefault(NAME_LOCK_DOWN_ENABLED, false),
                lockDownAllowList = characteristic.lockDownSet
        )
    }

    private fun Map<String, Param>.getStringOrDefault(name: String, defaultValue: String): String = when {
        // A key that is present always maps to a non-null Param, because the map comes from
        // associateBy over non-null entries.
        containsKey(name) -> this[name]!!.value
        else -> defaultValue
    }

    private fun Map<String, Param>.getBooleanOrDefault(name: String, defaultValue: Boolean): Boolean = when {
        containsKey(name) -> {
            // With a false default, only the exact string "1" yields true; "true" or "0" yield
            // false. With a true default, the result is always true.
            this[name]!!.value == VALUE_TRUTHY || defaultValue
        }
        else -> defaultValue
    }
}
