/*
 * Small DOM writer for provisioning XML. A cursor, current, marks the element that new nodes go
 * under. characteristic opens a nested element and moves the cursor into it, parm adds a leaf
 * there, and pop steps back out. Subclasses call pop once per characteristic, in reverse order of
 * opening, to climb back to the wap-provisioningdoc root. pretty serializes the document as
 * indented text.
 */
package com.tellelin.zebramdm;

import com.pelvaro.work.log.Logger;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Builder {
    private static Logger logger = Logger.getLogger("zebramdm.Builder");
    private static final String PROFILE_NAME = "CitrixZebraProfile";
    private Document document;
    private Node current;

    /**
     * Only stores the given document and does not set the cursor that the building methods write
     * under.
     */
    public Builder(Document document) {
        this.document = document;
    }

    public Builder() {
        init();
    }

    public Document getDocument() {
        return document;
    }

    protected void  init() {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            document = builder.newDocument();
            current = document;
            // After construction the cursor sits on this root element, so the first characteristic
            // nests inside it.
            push(document.createElement("wap-provisioningdoc"));
        } catch (ParserConfigurationException e) {
            // On failure document stays null and the builder has nothing to write into.
            e.printStackTrace();
        }
    }

    protected String pretty() {
        return Builder.pretty(document);
    }

    public static String pretty(Document document) {
        Transformer transformer = null;
        try {
            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Indent width is set through the Apache transformer's extension property, at two
            // spaces per level.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            DOMSource source = new DOMSource(document);
            transformer.transform(source, sr);

            return sw.toString();
        } catch (TransformerException e) {
            e.printStackTrace();
            // Serialization errors give null rather than an exception.
            return null;
        }
    }

    protected void append(Node node) {
        current.appendChild(node);
    }

    protected void push(Node node) {
        append(node);
        current = node;
    }

    protected void pop() {
        Node child = current;
        current = child.getParentNode();
        // An element left without children is removed, so opening a characteristic and popping it
        // with nothing added leaves no trace.
        if (!child.hasChildNodes())
            current.removeChild(child);
    }

    protected void parm(String name, int value) {
        parm(name, Integer.toString(value));
    }

    protected void parm(String name, String value) {
        Element parm = document.createElement("parm");
        append(parm);
        parm.setAttribute("name", name);
        parm.setAttribute("value", value);
    }

    protected void characteristic(String type) {
        Element characteristic = document.createElement("characteristic");
        push(characteristic);
        characteristic.setAttribute("type", type);
    }
}
