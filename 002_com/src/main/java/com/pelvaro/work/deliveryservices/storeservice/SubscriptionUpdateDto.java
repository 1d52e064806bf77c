/*
 * Builds a DOM document describing a subscription change from the update type, data mode and
 * SubscriptionData given to the constructor. The type and mode become root attributes, and each
 * property becomes a keyed element with one child per value. Each call to getAsXmlDocument builds
 * a new tree from the stored fields.
 */
package com.pelvaro.work.deliveryservices.storeservice;

import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class SubscriptionUpdateDto implements IXmlDocumentProducer {

   /**
    * Values meant for the updateType attribute; the constructor does not check its argument
    * against them.
    */
   public static final String UpdateTypeSubscribe = "subscribe";
   public static final String UpdateTypeUnsubscribe = "unsubscribe";

   public static final String UpdateModeMerge = "merge";

   private static final String Namespace = "http://pelvaro.com/delivery-services/2-0/subscriptions";
   private static final String RootElementName = "subscriptionupdate";
   private static final String updateTypeAttributeName = "updateType";
   private static final String updateDataModeAttributeName = "updateDataMode";
   private static final String dataElementName = "data";
   private static final String propertyElementName = "property";
   private static final String valueElementName = "value";


   private SubscriptionData m_subscriptionData;
   private String m_updateType;
   private String m_updateDataMode;


   public SubscriptionUpdateDto(String updateType, String updateDataMode, SubscriptionData subscriptionData) {
      m_updateType = updateType;
      m_updateDataMode = updateDataMode;
      m_subscriptionData = subscriptionData;
   }

   @Override
   public Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException {


      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // newDocumentBuilder is the only call here declared to throw ParserConfigurationException,
      // which then passes straight to the caller.
      DocumentBuilder builder = factory.newDocumentBuilder();


      Document document = builder.newDocument();

      Element rootElement = document.createElement(RootElementName);
      rootElement.setAttribute(updateTypeAttributeName, m_updateType);
      rootElement.setAttribute(updateDataModeAttributeName, m_updateDataMode);
      // The namespace is written as a plain xmlns attribute on elements created with
      // createElement, so the DOM nodes themselves report no namespace URI.
      rootElement.setAttribute(XMLConstants.XMLNS_ATTRIBUTE, Namespace);
      document.appendChild(rootElement);

      // The data element is appended even when the subscription data is null, giving a root with
      // an empty data child.
      Element dataElement = document.createElement(dataElementName);
      rootElement.appendChild(dataElement);

      Element propertyElement;
      Element valueElement;


      if (m_subscriptionData != null) {

         // Each entry becomes one property element keyed by the entry key, with one value element
         // per list item in list order; an empty list gives a property with no value children.
         for (Map.Entry<String, ArrayList<String>> entry : m_subscriptionData.m_propertyHashMap.entrySet()) {
            propertyElement = document.createElement(propertyElementName);
            propertyElement.setAttribute("key", entry.getKey());

            dataElement.appendChild(propertyElement);

            for (String propsVal : entry.getValue()) {
               valueElement = document.createElement(valueElementName);
               propertyElement.appendChild(valueElement);
               Text propValue = document.createTextNode(propsVal);
               valueElement.appendChild(propValue);
            }
         }
      }

      return document;
   }

}
