package com.pelvaro.auth.impl.messages;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.NamespaceContextMapperBuilder;
import com.pelvaro.auth.impl.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Represents the data we need from the choices response.
 */
public class ChoicesResponse {
    /**
     * Choices response content type.
     */
    public static final String ContentType = "application/vnd.citrix.requesttokenchoices+xml";

    /**
     * Choices response namespace.
     */
    public static final String Namespace = "http://pelvaro.com/delivery-services/1-0/auth/requesttokenchoices";

    /**
     * The namespace prefix
     */
    public static final String NamespacePrefix = "p";

    /**
     * Used to retrieve the count of choices that were returned.
     */
    private static final String getCountChoicesExpression = "count(//p:requesttokenchoices/p:choices/p:choice)";

    /**
     * Used to get the information associated with a single Choice.
     */
    private static final String getChoiceForIndex = "(//p:requesttokenchoices/p:choices/p:choice)[%d]/";

    /**
     * The name of Protocol element.
     */
    private static final String ProtocolName = "p:protocol";

    /**
     * The name of Location element.
     */
    private static final String LocationName = "p:location";

    /**
     * The namespace context mapper.
     */
    private static final NamespaceContext s_ContextMapper;

    /**
     * The collection of choices to be returned.
     */
    public List<AuthChoice> m_choices = new ArrayList<AuthChoice>();


    /**
     * Initializes the context mapper.
     */
    static {
        // Every query uses the "p" prefix, so it must be bound to the choices namespace before any
        // evaluation. Elements in another namespace do not match.
        NamespaceContextMapperBuilder namespaceContextMapperBuilder = new NamespaceContextMapperBuilder();
        namespaceContextMapperBuilder.add(Namespace, NamespacePrefix);
        s_ContextMapper = namespaceContextMapperBuilder.createNamespaceContext();
    }


    /**
     * Creates a new instance from a given XML document.
     *
     * @param document The XML document from which to create the ChoicesResponse instance.
     * @return The ChoicesResponse corresponding to the supplied document.
     * @throws AuthManException
     */
    public static ChoicesResponse createFromXmlDocument(Document document) throws AuthManException {
        try {
            ChoicesResponse choicesResponse = new ChoicesResponse();

            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(s_ContextMapper);
            // count() yields a Double, which is truncated to an int. Zero choices gives an empty
            // list, not an error.
            int choiceCount = ((Double) xpath.evaluate(getCountChoicesExpression, document, XPathConstants.NUMBER)).intValue();

            if (choiceCount > 0) {
                // XPath positions start at 1, hence the range 1..choiceCount. For the second
                // choice the expression is
                // "(//p:requesttokenchoices/p:choices/p:choice)[2]/p:protocol". The parentheses
                // make the index apply to the whole node set rather than per parent.
                for (int choiceIndex = 1; choiceIndex <= choiceCount; ++choiceIndex) {
                    String choiceExpression = Utils.format(getChoiceForIndex, choiceIndex);

                    String protocolExpression = choiceExpression + ProtocolName;
                    String locationExpression = choiceExpression + LocationName;

                    // A STRING evaluation returns "" for a missing element. A choice lacking
                    // protocol or location is therefore still added, with empty strings.
                    String protocol = (String) xpath.evaluate(protocolExpression, document, XPathConstants.STRING);
                    String location = (String) xpath.evaluate(locationExpression, document, XPathConstants.STRING);
                    choicesResponse.m_choices.add(new AuthChoice(protocol, location));
                }
            }

            return choicesResponse;
        } catch (XPathExpressionException ex) {
            throw AuthManException.formatError(ex, "The choices response could not be parsed");
        }
    }
}
