/*
 * Runs the three HTTP calls of one log upload against the chat site, in this order:
 * getAuthenticityToken, then sendUploadStartingRequest, then sendUploadRequest. The first is a GET
 * that scrapes a session token from the chat room page. The second POSTs a form naming the file,
 * and the third POSTs a multipart body holding the token and the zipped logs. Every address passes
 * through GTAHelper.onChatSite, and every request carries the cookie string given to the
 * constructor. A non-200 status throws DeliveryServicesException, as do URL and IO errors wrapped
 * in it. The final call deletes the zip and its temporary body file in every outcome once they
 * have been named.
 */
package com.pelvaro.work.support.GTA;

import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * GTA Chat uploads the logs to the chat site using three http requests. This class handles performing those http requests.
 */
public class GTASessionClient {

    /**
     * Only the path of each address is fixed; onChatSite swaps the scheme, host and port for the
     * configured site at the point of use.
     */
    private static final String GTAChatRoomURL = "https://app.gotoassist.com/app_instance/support_center/chat/room";
    private static final String GTAChatInitMessageURL = GTAChatRoomURL + "?initial_message=";
    private static final String GTAChatUploadStartedURL = "https://app.gotoassist.com/app_instance/support_center/chat/upload_started";
    private static final String GTAChatUploadURL = "https://app.gotoassist.com/app_instance/support_center/chat/upload";
    /**
     * Public because the activity loads it in the web view to end the chat.
     */
    public static final String GTAChatEndURL = "https://app.gotoassist.com/app_instance/support_center/chat/end_chat_immediately";

    private static final Logger m_logger = Logger.getLogger(GTASessionClient.class);

    // This token is part of the response received from the chat site.
    private static final String TAG_AUTHENTICITY_UNIQUE_ID = "authenticity_token : '";
    /**
     * The token is taken as exactly this many characters after the tag, counted before
     * URL-decoding.
     */
    private static final int LEN_AUTHENTICITY_TOKEN = 44;
    /**
     * Multipart boundary; the body uses it prefixed with "--" between parts and closes with it
     * followed by "--", matching the Content-Type header.
     */
    private static final String MSG_BOUNDARY = "---------------------------56334505861032440161347821130";

    /**
     * Each instance owns its client, so the three requests of one upload share it and its
     * connection state.
     */
    DefaultHttpClient m_defaultHttpClient = (DefaultHttpClient) HttpFactory.createDefaultClient();
    String m_cookies;

    /**
     * The cookie string is set verbatim as the Cookie header on every request.
     */
    public GTASessionClient(String m_cookies) {
        this.m_cookies = m_cookies;
        this.m_defaultHttpClient = (DefaultHttpClient) HttpFactory.createDefaultClient();
    }

    /**
     * Example: for a body containing "authenticity_token : 'ab%2Bc…", the slice starts right after
     * the quote, spans LEN_AUTHENTICITY_TOKEN characters and is then decoded, turning "%2B" into
     * "+". Returns null for an empty body or when the tag is absent.
     */
    private static String getAuthTokenFromResponse(String response) {

        String authToken = null;
        if (!TextUtils.isEmpty(response)) {
            int uniqeIdStartIndex = response.indexOf(TAG_AUTHENTICITY_UNIQUE_ID);

            if (uniqeIdStartIndex != -1) {

                uniqeIdStartIndex += TAG_AUTHENTICITY_UNIQUE_ID.length();
                authToken = response.substring(uniqeIdStartIndex, uniqeIdStartIndex + LEN_AUTHENTICITY_TOKEN);
                try {
                    // If UTF-8 decoding is unavailable, the undecoded slice is returned.
                    authToken = URLDecoder.decode(authToken, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        return authToken;

    }

    /**
     * This function queries the default start page of the chat site and retrieves the unique token it uses to verify that requests are coming from a legitimate source for the current session.
     *
     * @param taskContext - {@link DSClientExecutionContext} instance
     * @return Authenticity token
     * @throws DeliveryServicesException
     */
    public String getAuthenticityToken(DSClientExecutionContext taskContext) throws DeliveryServicesException {

        String authToken = null;
        HttpResponse response = null;
        try {
            // Building a URL and then converting it to a URI checks the address; both failure
            // types are wrapped below.
            URL requestURL = new URL(GTAHelper.onChatSite(taskContext.getApplicationContext(), GTAChatInitMessageURL));
            HttpGet getRequest = new HttpGet(requestURL.toURI());
            getRequest.setHeader("Cookie", m_cookies);

            // Cancellation is checked before and after the network call, so a cancel during
            // execute takes effect once the call returns.
            taskContext.throwIfCancelled();
            response = m_defaultHttpClient.execute(getRequest);

            taskContext.throwIfCancelled();
            if (response != null) {

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    m_logger.d("Received 200 or 302 response");

                    InputStream in = response.getEntity().getContent();
                    // authToken briefly holds the whole page body before the token is cut out of
                    // it.
                    authToken = CtxIoUtils.toString(in);
                    in.close();

                    if (TextUtils.isEmpty(authToken)) {
                        m_logger.e("Received empty response in getAuthenticityToken");
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                    }

                    authToken = getAuthTokenFromResponse(authToken);

                    // An empty body and a body without the tag both end in the same status,
                    // StatusErrorUnexpectedResourcesResponse.
                    if (TextUtils.isEmpty(authToken)) {
                        m_logger.e("Could not find authenticity token");
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                    }

                } else {
                    m_logger.e("Received unexpected HTTP " + statusCode + " response");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                }
            }
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } catch (URISyntaxException e) {
            throw new DeliveryServicesException(e);
        } finally {
            // Consuming the entity in finally releases the connection even when an exception
            // leaves the try block.
            if (response != null && response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return authToken;
    }

    /**
     * POST the start of a log upload. The GTA log file uploading system requires two seemingly separate requests to be made in sequence:
     * 1. a "staging" step, where the name of the results file is sent to the server
     * 2. a "do the upload" step, which actually sends the zipped log file.
     *
     * @param taskContext
     * @param sessionToken
     * @throws DeliveryServicesException
     */
    public void sendUploadStartingRequest(DSClientExecutionContext taskContext, String sessionToken) throws DeliveryServicesException {
        HttpResponse response = null;
        try {
            URL requestURL = new URL(GTAHelper.onChatSite(taskContext.getApplicationContext(), GTAChatUploadStartedURL));
            HttpPost postRequest = new HttpPost(requestURL.toURI());
            postRequest.setHeader("Cookie", m_cookies);

            // The form body is "file_name=Logs.zip&authenticity_token=<token>", and the file name
            // matches the multipart filename sent later.
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("file_name", "Logs.zip"));
            nameValuePairs.add(new BasicNameValuePair("authenticity_token", sessionToken));
            postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            taskContext.throwIfCancelled();
            // This request must come after the token fetch and before sendUploadRequest.
            response = m_defaultHttpClient.execute(postRequest);
            taskContext.throwIfCancelled();
            if (response != null) {

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    m_logger.d("Received 200 response");
                    // Close the response
                    response.getEntity().getContent().close();
                } else {
                    m_logger.e("Received unexpected HTTP " + statusCode + " response");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                }
            }
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } catch (URISyntaxException e) {
            throw new DeliveryServicesException(e);
        } finally {
            if (response != null) {
                try {
                    // Releases the response in the finally block, whether the request succeeded or
                    // threw.
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Upload the actual log(zip) file
     *
     * @param taskContext
     * @param zipFilePath
     * @param sessionToken
     * @throws DeliveryServicesException
     */
    public void sendUploadRequest(DSClientExecutionContext taskContext, String zipFilePath, String sessionToken) throws DeliveryServicesException {
        HttpResponse response = null;
        File fileToStore = null;
        File zipFile = null;
        try {
            // A cancel here throws before zipFile is assigned, so the cleanup in finally leaves
            // the zip file in place.
            taskContext.throwIfCancelled();

            URL requestURL = new URL(GTAHelper.onChatSite(taskContext.getApplicationContext(), GTAChatUploadURL));
            zipFile = new File(zipFilePath);
            // The request body is staged as temp.dat in the same directory as the zip.
            fileToStore = new File(zipFile.getParent(), "temp.dat");

            m_logger.d("Zip file Size =" + zipFile.length());
            HttpPost postRequest = new HttpPost(requestURL.toURI());
            postRequest.setHeader("Cookie", m_cookies);
            // The boundary in this header must be the same string the body below is built with.
            postRequest.setHeader("Content-Type", "multipart/form-data; boundary=" + MSG_BOUNDARY);
            postRequest.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
            postRequest.setHeader("Accept-Encoding", "gzip, deflate");
            // The Referer points at the chat room on the configured site, not the fixed host.
            postRequest.setHeader("Referer", GTAHelper.onChatSite(taskContext.getApplicationContext(), GTAChatRoomURL));
            postRequest.setHeader("X-Requested-With", "XMLHttpRequest");

            // Construct message boundary
            String messageBoundary = "--" + MSG_BOUNDARY;
            // Body layout: "--B\r\n", the token part, "--B\r\n", the file part's headers, a blank
            // line, the zip bytes, then "\r\n--B--\r\n".
            String messageStart = messageBoundary + "\r\n";

            // This is the authenticity token that we have for the current session.
            String intermediateChunk = "Content-Disposition: form-data; name=\"authenticity_token\"\r\n\r\n" + sessionToken + "\r\n";

            // The leading CRLF ends the zip bytes before the closing boundary.
            String messageEnd = "\r\n" + messageBoundary + "--\r\n";

            // File name meta info
            String fileNameMetaInf = "Content-Disposition: form-data; name=\"attachable[uploaded_data]\"; filename=\"Logs.zip\"\r\n" + "Content-Type: application/zip\r\n\r\n";

            // Create final data to be written to file
            String message = messageStart + intermediateChunk + messageBoundary + "\r\n" + fileNameMetaInf;

            // The body is written to a file and sent as a FileEntity, so the zip bytes are copied
            // by stream instead of being held in a string.
            FileOutputStream fileStream = new FileOutputStream(fileToStore);
            try {
                // Write Message based on above format
                fileStream.write(message.getBytes("UTF-8"));

                // The inner try closes the zip input even if the copy fails; the outer try closes
                // the output.
                FileInputStream in = new FileInputStream(zipFilePath);
                try {
                    CtxIoUtils.copy(in, fileStream);
                } finally {
                    in.close();
                }

                // Append end message
                fileStream.write(messageEnd.getBytes("UTF-8"));

                fileStream.flush();
            } finally {
                fileStream.close();
            }

            // End writing message data

            m_logger.d("Upload request Size =" + fileToStore.length());

            // Upload the log file content this has many headers on the request (Post)
            postRequest.setEntity(new FileEntity(fileToStore, "binary/octet-stream"));
            // Unlike the other requests, there is no cancellation check right after this call.
            response = m_defaultHttpClient.execute(postRequest);


            if (response != null) {

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    m_logger.d("Received 200 response");
                    // Close the response
                    response.getEntity().getContent().close();
                } else {
                    m_logger.e("Received unexpected HTTP " + statusCode + " response");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                }
            }
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } catch (URISyntaxException e) {
            throw new DeliveryServicesException(e);
        } finally {
            // The response is consumed first, then both files are removed.
            if (response != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Delete the file if its available
            if (zipFile != null && zipFile.exists()) {
                // The zip is deleted whether the upload succeeded, failed or was cancelled after
                // zipFile was set.
                zipFile.delete();
            }

            if (fileToStore != null && fileToStore.exists()) {
                // temp.dat is removed in the same cases, so no staged body is left behind.
                fileToStore.delete();
            }
        }
    }
}
