/*
 * Turns XML from an HTTP response body, or from a string, into a DOM Document. Each call uses a
 * fresh parser, with namespace awareness chosen by the caller, and maps read and parse failures to
 * kinds of AuthManException. getAsXmlString goes the other way: it writes a Document out as text
 * with an XML declaration and no indentation.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the XML documents of the store and gateway protocols into DOM documents, and writes request
 * documents out. A document that does not parse is a format error.
 */
public class XmlUtils
{
    public static Document parseXmlResponseUsingNamespaces(HttpResponse response) throws AuthManException
    {
        final HttpEntity entity = response.getEntity();
        // A response without an entity has nothing to parse, so it is reported as a format error
        // rather than causing a null dereference.
        if (entity == null)
        {
            throw AuthManException.formatError("The response had no XML body");
        }
        try
        {
            final InputStream in = entity.getContent();
            // The inner finally closes the stream whether parsing succeeds or throws. An
            // IOException thrown by close itself falls into the outer catch as a network read
            // error.
            try
            {
                return newBuilder(true).parse(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            // Failures reading the stream count as network errors, and malformed XML counts as a
            // format error. The string variant reports both as format errors.
            throw AuthManException.networkEntityReadError(e, "Reading the XML response failed");
        }
        catch (SAXException e)
        {
            throw AuthManException.formatError(e, "The response was not well-formed XML");
        }
    }

    public static Document parseXmlStringUsingNamespaces(String xml) throws AuthManException
    {
        return parseXmlString(xml, true);
    }

    public static Document parseXmlStringNotUsingNamespaces(String xml) throws AuthManException
    {
        return parseXmlString(xml, false);
    }

    public static String getAsXmlString(Document doc) throws TransformerException
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // With "no", the declaration is kept in the output. With indent off, no whitespace is
        // added between elements.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        StringWriter sw = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

    private static Document parseXmlString(String xml, boolean namespaceAware) throws AuthManException
    {
        try
        {
            return newBuilder(namespaceAware).parse(new InputSource(new StringReader(xml)));
        }
        catch (IOException e)
        {
            throw AuthManException.formatError(e, "Reading the XML string failed");
        }
        catch (SAXException e)
        {
            throw AuthManException.formatError(e, "The string was not well-formed XML");
        }
    }

    private static DocumentBuilder newBuilder(boolean namespaceAware) throws AuthManException
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(namespaceAware);
            // With expansion off, entity references stay as EntityReference nodes in the tree
            // instead of being replaced by their text.
            dbf.setExpandEntityReferences(false);
            return dbf.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            // A factory that cannot make a builder with these settings is a system error, not a
            // problem with the input.
            throw AuthManException.systemError(e, "No XML parser could be made");
        }
    }
}
