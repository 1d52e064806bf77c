/*
 * Parses XML into a W3C DOM Document by streaming it through a SAX parser into an XMLDOMHandler
 * that wraps an empty document, and turns a Document back into a string. Every SAX parser comes
 * from one shared factory, configured once in the static block when the class loads. Each readXml
 * call builds a fresh empty document and a new parser. Only the InputStream-with-flag overload
 * sets namespace handling. The XMLReadResult overload calls it with namespaces off and stores
 * parse failures in the result instead of throwing them.
 */
package com.pelvaro.work.util;

import com.pelvaro.work.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class XmlUtils {
    private final static Logger logger = Logger.getLogger(XmlUtils.class.getSimpleName());
    /**
     * Shared by all overloads; each parser created from it carries the feature settings made in
     * the static block.
     */
    private final static SAXParserFactory spf = SAXParserFactory.newInstance();
    // Disable external entities to prevent XXE
    static{
        try{
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false); 
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); 
        }
        catch(ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e){
            // If a feature is rejected, the factory keeps its default entity handling and class
            // loading still completes.
            logger.e("Exception occurred initializing SAXParserFactory: ", e);
        }
    }
    
    public static Document readXml(InputStream i, boolean isNameSpaceAware) throws SAXException, IOException,
            ParserConfigurationException {
    	logger.d("readXml(InputStream i, " + isNameSpaceAware +" called");
        Document doc;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is set on the DOM factory and on the SAX parser's reader; the shared
        // SAX factory keeps its own setting.
        dbf.setNamespaceAware(isNameSpaceAware);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document document = db.newDocument();
        // The DocumentBuilder only creates the empty target. The handler is given that document,
        // and its getDocument() result is what the method returns.
        XMLDOMHandler handler = new XMLDOMHandler(document);
        // A new parser is created per call, so no parser instance is reused between calls.
        SAXParser sp = spf.newSAXParser();
        sp.getXMLReader().setFeature("http://xml.org/sax/features/namespaces", isNameSpaceAware);
        sp.parse(i, handler);
        doc = handler.getDocument();   
        
        return doc;        
    }
    
    /**
     * Unlike the flagged overload, this one sets no namespace feature, so the reader keeps the
     * shared factory's setting.
     */
    public static Document readXml(File f) throws SAXException, IOException,
            ParserConfigurationException {
    	logger.d("readXml(File file) called");    
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document document = db.newDocument();
        XMLDOMHandler handler = new XMLDOMHandler(document);
        SAXParser sp = spf.newSAXParser();
        sp.parse(f, handler);
        document = handler.getDocument();   
        
        return document;        
    }    
    
    /**
     * Same steps as the File overload; namespace handling again comes from the shared factory.
     */
    public static Document readXml(InputSource inputSource) throws SAXException, IOException,
                ParserConfigurationException {
    	logger.d("readXml(InputSource inputSource) called");          
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document document = db.newDocument();
        XMLDOMHandler handler = new XMLDOMHandler(document);
        SAXParser sp = spf.newSAXParser();
        sp.parse(inputSource, handler);
        document = handler.getDocument();            
        return document;
    }
    
    /**
     * Serialises the whole document into an in-memory writer and returns the text.
     */
    public static String getAsXmlString(Document doc) throws TransformerException{
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // "no" means the XML declaration is written; with indent also "no", no whitespace is added
        // between elements.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        StringWriter sw = new StringWriter();
        StreamResult streamResult = new StreamResult(sw);
        DOMSource dOMSource = new DOMSource(doc);
        transformer.transform(dOMSource, streamResult);
        return sw.toString();
    }
    
    /**
     * Does not throw the three checked parse exceptions; on failure the exception goes to
     * processException and no document is set.
     */
    public static XMLReadResult readXml(InputStream inputStream) {
        XMLReadResult result = new XMLReadResult();
        try {
            // Namespace handling is off for this parse.
            Document document = readXml(inputStream, false);
            result.setDocument(document);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            logger.e("Exception occurred reading xml: ", e);
            result.processException(e);
        }
        
        return result;
    }
}
