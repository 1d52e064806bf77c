/*
 * Fetches a server's discovery document and turns it into a ServiceRecord. The constructor
 * normalizes the address so it ends in "/discovery". getServiceRecord makes one GET with the
 * discovery accept type, then checks the response status, the Content-Type, the XML parse and the
 * resulting record. Each failure it checks or catches leaves as a DeliveryServicesException, and
 * the response is released in finally whether or not it succeeded.
 */
package com.pelvaro.work.deliveryservices.discoveryservice;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.ServiceRecordParser;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XMLReadResult;
import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;

public class DiscoveryServiceClient extends DeliveryServiceClient
{
	private static final Logger m_logger = Logger.getLogger(DiscoveryServiceClient.class);

	private static final String AcceptHeader = "application/vnd.citrix.discovery+xml";
	private static final String DiscoveryDocumentPath = "discovery";
	private static final String DiscoveryDocumentPathSlash = "/" + DiscoveryDocumentPath;
	private static final String ContentType = "application/vnd.citrix.discovery+xml";
	private static final String ContentTypeLegacy = "application/vnd.citrix.receiver.configure";

	public DiscoveryServiceClient(String serverAddress, ISFAuthHandler authHandler,
	                              HttpRequestParameters requestParameters) {
		super(getAddress(serverAddress), authHandler, requestParameters);
	}

	private static String getAddress(String serverAddress) {
		if (!serverAddress.endsWith(DiscoveryDocumentPathSlash)) {
			if (!serverAddress.endsWith("/")) {
				serverAddress = serverAddress + DiscoveryDocumentPathSlash;
			} else {
				serverAddress += DiscoveryDocumentPath;
			}
		}
		return serverAddress;
	}

	//Gets the service record from the discovery document
	public ServiceRecord getServiceRecord(DSClientExecutionContext clientContext) throws DeliveryServicesException {
		 ServiceRecord serviceRecord = null;
		 m_logger.d("getServiceRecordParserEntry");

		HttpRequestParameters requestParameters;

		// A separate params object is built, from the stored ones when present, so the accept type
		// is set on it rather than on m_httpRequestParameters.
		if (m_httpRequestParameters == null)
		{
			requestParameters = new HttpRequestParameters();
		}
		else
		{
			requestParameters = new HttpRequestParameters(m_httpRequestParameters);
		}
		requestParameters.setAcceptType(AcceptHeader);

		DSHttpResponse response = null;
		try {
			response = get(clientContext, new URL(m_serverAddress), requestParameters);

			// A response that is not a success is rejected first. After that only HTTP 200 is
			// accepted, so any other status, such as 204, reaches the unexpected-response error
			// below.
			if (!response.isSuccess()) {
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedServiceRecordResponse);
			}
			int httpCode = response.getStatusCode();
			m_logger.d("getServiceRecordParserGet of discovery document URL returned " + httpCode);

			if (HttpURLConnection.HTTP_OK == httpCode) {
				Header contentTypeHeader = response.getFirstHeader("Content-Type");
				if (contentTypeHeader != null) {
					String contentType = contentTypeHeader.getValue();
					// Matching by prefix accepts values with trailing parameters such as ";
					// charset=utf-8", and both the current and the legacy media types are allowed.
					if (contentType.startsWith(ContentType) || contentType.startsWith(ContentTypeLegacy)) {
						XMLReadResult xmlReadResult = XmlUtils.readXml(response.getContent()); //reads xml
						if (xmlReadResult.isSuccess()) {
	                        /*Now we have xmlRead Result which contains a document, using the document we construct the
	                        desired ServiceRecord object*/
							serviceRecord = ServiceRecordParser.createFromDocument(xmlReadResult.getDocument());
							m_logger.d("getServiceRecordParserSuccessfully created discovery document parser");
						}
						else {
							throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
						}
					}
					else {
						m_logger.e("getServiceRecordParserContent-Type invalid content type returned " + contentTypeHeader.getValue());
						throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
					}
				}
				else {
					// this is an invalid discovery document.
					m_logger.e("getServiceRecordParserContent-Type header not returned");
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
				}
			} else {
				m_logger.e("getServiceRecordParserReceived unexpected HTTP " + httpCode + " response");
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedServiceRecordResponse);
			}
		}
		catch (XPathExpressionException ex) {
            ex.printStackTrace();
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
        } catch (MalformedURLException e) {
			throw new DeliveryServicesException(e);
		} catch (IOException e) {
			throw new DeliveryServicesException(e);
		}
		finally {
			// The response is null when get threw, so only a response that was actually returned
			// gets consumed.
			if (response != null) {
				response.consume();
			}
		}

		// A record is only usable with at least one store and an endpoint service URL. This runs
		// after finally, so the response is already released when it throws.
		if (serviceRecord == null || serviceRecord.m_stores == null || serviceRecord.m_stores.isEmpty() || serviceRecord.m_endPointServiceUrl == null) {
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
		}
		return serviceRecord;
	}
}
