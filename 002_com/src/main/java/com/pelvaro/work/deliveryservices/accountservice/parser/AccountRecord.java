/*
 * Parses an XML document of accounts into an in-memory list and answers lookups on that list.
 * createFromDocument builds an empty record and fills it by walking each account element with
 * XPath. Each account's details element becomes a single AccountDetails, which holds store
 * services and metadata produced by ServiceMetadataParser. getDefaultAccount then reads the first
 * entry of the filled list, and getAccount searches the services for a record id.
 */
package com.pelvaro.work.deliveryservices.accountservice.parser;

import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.ServiceRecordParser;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountRecord {

    /**
     * This path is absolute, so accounts are found at any depth under an accounts element; the
     * other paths are relative to each account or details node.
     */
    public static final String ACCOUNT_EXP = "//accounts/account";

    public static final String ID_EXP = "id";
    public static final String NAME_EXP = "name";
    public static final String DESCRIPTION_EXP = "description";
    public static final String PUBLISHED_EXP = "published";
    public static final String CONTENTHASH_EXP = "contentHash";

    public static final String TRUE_EXP = "true";

    public static final String DETAILS_EXP = "details";
    public static final String UPDATERTYPE_EXP = "updaterType";
    public static final String ANNOTATED_SERVICE_RECORD_EXP = "annotatedServices/annotatedService";
    public static final String SERVICE_RECORD_EXP = "Service";
    public static final String METADATA_EXP = "metadata";


    /**
     * parseAccountRecord fills this in document order and nothing removes entries, so index 0 is
     * always the first account element of the document.
     */
    private ArrayList<AccountInfo> m_accounts ;

    public AccountRecord()
    {
        m_accounts = new ArrayList<AccountInfo>(4);
    }


    /**
     * At least one account must have been parsed; on an empty list ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public AccountInfo getDefaultAccount()
    {
        return m_accounts.get(0);
    }

    /**
     * Returns the first account, in document order, that holds a service whose record id matches
     * ignoring case, so "ABC" finds "abc". A null or empty id, or no match, returns null.
     */
    public AccountInfo getAccount(String serviceRecordId)
    {
        AccountInfo accountInfo = null;
        if (!TextUtils.isEmpty(serviceRecordId))
        {
            for (AccountInfo account : m_accounts)
            {
                for (AccountDetails details: account.details)
                {
                    for (ServiceInfo service : details.services)
                    {
                        if (serviceRecordId.equalsIgnoreCase(service.serviceRecord.srid))
                        {
                            accountInfo = account;
                            return accountInfo;
                        }
                    }

                }
            }
        }
        return accountInfo;
    }

    public static AccountRecord createFromDocument(Document document) throws XPathExpressionException, MalformedURLException, DeliveryServicesException
    {
        AccountRecord accountRecord = new AccountRecord();
        accountRecord.parseAccountRecord(document);

        return accountRecord;
    }

    /**
     * Appends to m_accounts rather than replacing it, so each account element in the document adds
     * exactly one AccountInfo.
     */
    private void parseAccountRecord(Document document) throws XPathExpressionException, MalformedURLException, DeliveryServicesException
    {
        XPath xpath = XPathFactory.newInstance().newXPath();

        NodeList nodeList = (NodeList) xpath.evaluate(ACCOUNT_EXP, document, XPathConstants.NODESET);

        for(int i = 0; i < nodeList.getLength(); ++i)
        {
            // A missing child element yields an empty string, not null, because XPath string
            // evaluation of an empty node set gives "".
            String id = (String) xpath.evaluate(ID_EXP, nodeList.item(i), XPathConstants.STRING);
            String name = (String) xpath.evaluate(NAME_EXP, nodeList.item(i), XPathConstants.STRING);
            String description = (String) xpath.evaluate(DESCRIPTION_EXP, nodeList.item(i), XPathConstants.STRING);
            // Only the exact lowercase text "true" counts, so "True" or a missing element gives
            // false.
            boolean isPublished = TRUE_EXP.equals(xpath.evaluate(PUBLISHED_EXP, nodeList.item(i), XPathConstants.STRING));
            String contentHash = (String) xpath.evaluate(CONTENTHASH_EXP, nodeList.item(i), XPathConstants.STRING);

            // NODE evaluation returns only the first details element, so each account gets at most
            // one AccountDetails, and none when the element is missing.
            Node detailsNode = (Node) xpath.evaluate(DETAILS_EXP, nodeList.item(i), XPathConstants.NODE);
            ArrayList<AccountDetails> accountDetailsList = new ArrayList<AccountDetails>(2);

            if (detailsNode != null)
            {
                NodeList annotatedServiceRecordNodeList = (NodeList) xpath.evaluate(ANNOTATED_SERVICE_RECORD_EXP, detailsNode, XPathConstants.NODESET);

                ArrayList<ServiceInfo> services = new ArrayList<ServiceInfo>(annotatedServiceRecordNodeList.getLength());

                for (int j=0; j <  annotatedServiceRecordNodeList.getLength(); j++ )
                {
                    Node serviceNode = (Node) xpath.evaluate(SERVICE_RECORD_EXP, annotatedServiceRecordNodeList.item(j), XPathConstants.NODE);

                    ServiceRecord serviceRecord  = ServiceRecordParser.createFromServiceRecordNode(serviceNode);

                    // Only the first store of each service record is added to the service list
                    if (serviceRecord.m_stores.size() > 0)
                    {
                        // Metadata is parsed only for records that have a store, and a record with
                        // zero stores adds nothing to services.
                        Node serviceMetadataNode = (Node) xpath.evaluate(METADATA_EXP, annotatedServiceRecordNodeList.item(j), XPathConstants.NODE);

                        ServiceMetadata serviceMetadata = ServiceMetadataParser.parseServiceMetadata(serviceMetadataNode);

                        ServiceInfo service = new ServiceInfo(ServiceInfo.ServiceType.Store, serviceRecord.m_stores.get(0), serviceMetadata);

                        services.add(service);
                    }
                }

                // This is account-level metadata taken from the details element itself, separate
                // from the per-service metadata inside each annotated service.
                Node serviceMetadataNode = (Node) xpath.evaluate(METADATA_EXP, detailsNode , XPathConstants.NODE);

                ServiceMetadata metadata = ServiceMetadataParser.parseServiceMetadata(serviceMetadataNode);

                // The updater type is fixed at none here rather than read from the document.
                AccountDetails.UpdaterType updaterType = AccountDetails.UpdaterType.none;

                AccountDetails accDetails = new AccountDetails(updaterType, services, metadata);

                accountDetailsList.add(accDetails);
            }

            // accountDetailsList is empty when the account has no details element.
            AccountInfo account = new AccountInfo(id, name, description, isPublished, contentHash, accountDetailsList);

            m_accounts.add(account);
        }
    }

}
