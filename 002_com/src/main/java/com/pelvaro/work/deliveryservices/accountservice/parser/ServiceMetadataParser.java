/*
 * Turns a metadata element into a ServiceMetadata made of three lists: plugin names, trust
 * settings and name/value properties. parseServiceMetadata evaluates one relative XPath per list
 * against the given node. It hands each resulting node set to a helper that converts the items in
 * document order. The helpers share the name and value attribute paths, and each returns an empty
 * list when it is given no nodes.
 */
package com.pelvaro.work.deliveryservices.accountservice.parser;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceMetadataParser {

    public static final String PLUGINS_EXP          = "plugins/plugin";
    public static final String TRUST_SETTINGS_EXP   = "trustSettings/trustSetting";
    public static final String PROPERTIES_EXP       = "properties/property";

    /**
     * These attribute paths are evaluated against each trust setting or property element.
     */
    public static final String NAME_EXP = "@name";
    public static final String VALUE_EXP = "@value";
    


    /**
     * A fresh XPath object is created on each call, so no evaluator state is shared between calls.
     */
    public static ServiceMetadata parseServiceMetadata(Node serviceMetadataNode) throws XPathExpressionException
    {

        XPath xpath = XPathFactory.newInstance().newXPath();

        ArrayList<String> plugins = getPlugins(xpath, (NodeList) xpath.evaluate(PLUGINS_EXP, serviceMetadataNode, XPathConstants.NODESET));

        ArrayList<TrustSetting> trustSettings = getTrustSettings(xpath, (NodeList) xpath.evaluate(TRUST_SETTINGS_EXP, serviceMetadataNode, XPathConstants.NODESET));

        ArrayList<AccountRecordProperty> properties = getProperties(xpath, (NodeList) xpath.evaluate(PROPERTIES_EXP, serviceMetadataNode, XPathConstants.NODESET));

        return new ServiceMetadata(plugins, trustSettings, properties);

    }

    private static ArrayList<String> getPlugins(XPath xpath, NodeList nodeList) throws XPathExpressionException
    {
        // The list is sized to the node count, and a null node list gives an empty result instead
        // of an exception.
        ArrayList<String> plugins = new ArrayList<String>(nodeList == null ? 0 : nodeList.getLength());

        if(nodeList != null)
        {
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                // Uses the element's full text content, so nested text is concatenated and
                // surrounding whitespace is kept.
                plugins.add(nodeList.item(i).getTextContent());
            }
        }
        return plugins;
    }

    private static ArrayList<TrustSetting> getTrustSettings(XPath xpath, NodeList nodeList) throws XPathExpressionException
    {

        String name;
        String value;
        TrustSetting trustSetting = null;
        ArrayList<TrustSetting> trustList = new ArrayList<TrustSetting>(nodeList == null ? 0 : nodeList.getLength());
        if(nodeList != null)
        {
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                // String evaluation returns "" for a missing attribute, so the null check below
                // lets such items through and the enum lookup decides whether they are kept.
                name = (String) xpath.evaluate(NAME_EXP, nodeList.item(i), XPathConstants.STRING);
                value = (String) xpath.evaluate(VALUE_EXP, nodeList.item(i), XPathConstants.STRING);

                if (name != null && value != null)
                {
                    // valueOf is case-sensitive. An item with an empty or unknown value
                    // is skipped, and the rest of the metadata is still read.
                    TrustSetting.TrustSettingValueType trustType;
                    try
                    {
                        trustType = TrustSetting.TrustSettingValueType.valueOf(value);
                    }
                    catch (IllegalArgumentException e)
                    {
                        continue;
                    }
                    // Duplicate names are kept as separate entries in document order.
                    trustSetting = new TrustSetting(name, trustType);
                    trustList.add(trustSetting);
                }
            }
        }
        return trustList;
    }

    private static ArrayList<AccountRecordProperty> getProperties(XPath xpath, NodeList nodeList) throws XPathExpressionException
    {
        String name;
        String value;
        AccountRecordProperty accountProperty = null;
        ArrayList<AccountRecordProperty> accountPropertyList = new ArrayList<AccountRecordProperty>();

        if(nodeList != null)
        {
            int numItems = nodeList.getLength();
            for (int i = 0; i <numItems; i++)
            {
                // A missing attribute again gives "", so a property element without attributes
                // still adds an entry with an empty name and value.
                name = (String) xpath.evaluate(NAME_EXP, nodeList.item(i), XPathConstants.STRING);
                value = (String) xpath.evaluate(VALUE_EXP, nodeList.item(i), XPathConstants.STRING);

                if (name != null && value != null)
                {
                    accountProperty = new AccountRecordProperty (name, value);
                    // Duplicates are not merged, so two properties with the same name both appear
                    // in document order.
                    accountPropertyList.add(accountProperty);
                }
            }
        }

        return accountPropertyList;

    }

}
