package com.pelvaro.work.http;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.RequestCtxAddCookies;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;
import com.pelvaro.work.util.httputilities.GzipDecompressingEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class HttpUtils
{

    private static final Logger m_logger = Logger.getLogger(HttpUtils.class.getSimpleName());
    public static final String AcceptEncodingHeader = "Accept-Encoding";
    public static final String GzipEncoding = "gzip";

    public static final String Http  = "http";
    public static final String Https = "https";

    public final static String MSG_BOUNDARY = "---------------------------56334505861032440161347821130";
    /**
     * Every delimiter literal in this class must equal "--" followed by MSG_BOUNDARY, and the
     * closing one adds a trailing "--". Multipart delimiters carry two more dashes than the
     * boundary in the header, so changing one side alone breaks parsing. This string sends a
     * "file" part with an empty body when there is nothing to upload.
     */
    public static String EMPTY_FILE_UPLOAD_ENTITY_STRING ="-----------------------------56334505861032440161347821130\r\n"+
    														"Content-Disposition: form-data; name=\"file\"\r\n\r\n"+
    														"\r\n-----------------------------56334505861032440161347821130--\r\n";

    public static void consumeResponse(HttpResponse response)
    {
        if (response != null)
        {
            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                try
                {
                    // Reading the entity to its end lets the client reuse or release the
                    // connection. Errors are swallowed, and a null response or entity is a no-op.
                    entity.consumeContent();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    public static String getResponseContentType(HttpResponse response)
    {
        Header contentType = response.getFirstHeader("Content-Type");
        return (contentType != null) ? contentType.getValue() : "";
    }

    public static boolean responseContainsContentType(HttpResponse response, String mimeType)
    {
        String contentType = getResponseContentType(response);
        // This is a case-sensitive prefix match, so "text/html; charset=utf-8" matches
        // "text/html". A missing header gives "", which matches only an empty mimeType.
        return contentType.startsWith(mimeType);
    }

    /**
     * Used to construct an AMUrl using the scheme, host and port of the
     * baseUrl, and a host relative path.
     * 
     * @param baseUrl
     *            The baseUrl to use. The hostRelativePath will be relative to
     *            this.
     * @param hostRelativePath
     *            A relative path from the host.
     * @return The constructed AMUrl
     */
    public static AMUrl constructUrlFromHostRelativePath(final AMUrl baseUrl, String hostRelativePath)
        throws AuthManException
    {
        String formattedUrl = String.format(Locale.US, "%s://%s:%d%s", baseUrl.getScheme(), baseUrl.getHostName(),
            baseUrl.getPort(), hostRelativePath);
        AMUrl formattedAMUrl = new AMUrl(formattedUrl);

        // A path that does not start with "/" can change the authority. For example, host "a" with
        // path ".example.org/x" yields host "a.example.org", which this check rejects.
        if (!hasMatchingSchemeHostPort(baseUrl, formattedAMUrl))
            throw AuthManException.formatError(
                "ConstructUrlFromHostRelativePath was passed an invalid argument baseUrl='%s' hostRelativePath='%s'",
                baseUrl, hostRelativePath);

        return formattedAMUrl;
    }

    /**
     * Compares the url.getHostName(), url.getPort(), and url.getScheme() of the
     * 2 urls to ensure they match.
     * 
     * @param url1 The first url to compare
     * @param url2 The second url to compare
     * @return true if the hostname, port, and scheme on the two urls matches.
     */
    public static boolean hasMatchingSchemeHostPort(final AMUrl url1, final AMUrl url2)
    {
        // Host and scheme are compared case-sensitively.
        return url1.getHostName().equals(url2.getHostName()) && url1.getPort() == url2.getPort()
            && url1.getScheme().equals(url2.getScheme());
    }

    /**
     * Enables on an http client the support for gzip compressed content
     * 
     * @param httpClient the http client to add interceptors for
     */
    public static void addGzipInterceptor(DefaultHttpClient httpClient)
    {
        HttpRequestInterceptor gzipRequestInterceptor = new HttpRequestInterceptor()
        {
            @Override
            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException
            {
                // A caller-set Accept-Encoding is left untouched.
                if (!request.containsHeader(AcceptEncodingHeader))
                {
                    request.addHeader(AcceptEncodingHeader, GzipEncoding);
                }
            }
        };

        HttpResponseInterceptor gzipResponseInterceptor = new HttpResponseInterceptor()
        {
            @Override
            public void process(final HttpResponse response, final HttpContext context) throws HttpException,
                IOException
            {
                HttpEntity entity = response.getEntity();
                if (entity != null)
                {
                    Header contentEncoding = entity.getContentEncoding();
                    if (contentEncoding != null)
                    {
                        HeaderElement[] codecs = contentEncoding.getElements();
                        for (HeaderElement codec : codecs)
                        {
                            // Only the first gzip codec wraps the entity, and the return stops a
                            // second wrap. Other codecs are ignored, and the Content-Encoding
                            // header stays on the response.
                            if (GzipEncoding.equalsIgnoreCase(codec.getName()))
                            {
                                response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                                return;
                            }
                        }
                    }
                }
            }
        };

        httpClient.addRequestInterceptor(gzipRequestInterceptor);
        httpClient.addResponseInterceptor(gzipResponseInterceptor);
    }

    /**
     * Replaces the default RequestAddCookies with RequestCtxAddCookies
     * 
     * @param httpClient the http client to change the interceptors of
     */
    public static void addCtxCookieInterceptor(DefaultHttpClient httpClient)
    {
        // Remove standard interceptor
        httpClient.removeRequestInterceptorByClass(RequestAddCookies.class);
        // Add custom Ctx interceptor
        httpClient.addRequestInterceptor(new RequestCtxAddCookies());
    }

    /**
     * Sets the connection reuse strategy in the HTTP Client
     * 
     * @param httpClient The HTTP Client
     * @param reuseStrategy The value to set the connection reuse strategy as
     */
    public static void setConnectionReuseStrategy(HttpClient httpClient, ConnectionReuseStrategy reuseStrategy)
    {
        // This silently does nothing for clients other than DefaultHttpClient or for a null
        // strategy.
        if (!(httpClient instanceof DefaultHttpClient) || reuseStrategy == null) return;

        DefaultHttpClient defaultHttpClient = (DefaultHttpClient) httpClient;
        defaultHttpClient.setReuseStrategy(reuseStrategy);
    }

    /**
     * Gets the connection reuse strategy from the HTTP Client
     * 
     * @param httpClient The HTTP Client
     */
    public static ConnectionReuseStrategy getConnectionReuseStrategy(HttpClient httpClient)
    {
        // If an HTTP Client is not given - we will assume the default behavior
        if (httpClient == null) return new DefaultConnectionReuseStrategy();

        // Callers must handle null here, unlike the null-client case above.
        if (!(httpClient instanceof DefaultHttpClient)) return null;

        DefaultHttpClient defaultHttpClient = (DefaultHttpClient) httpClient;
        return defaultHttpClient.getConnectionReuseStrategy();
    }

    /**
     * Get accept language header
     * 
     * @return lang-region, en
     */
    public static String getAcceptLanguage()
    {
        Locale loc = Locale.getDefault();
        String language = loc.getLanguage();
        String region = loc.getCountry();
        // For example, en_US gives "en-US, en". With an empty country the result is "fr-, en".
        return String.format("%s-%s, en", language, region);
    }

    /**
     * Finds a header by name, ignoring case. If several headers match, the
     * last one is returned.
     * 
     * @param headers    the array of all headers we wish to inspect
     * @param headerName the name of the header to look for
     * @return the matching header if available, null otherwise
     */
    public static Header getFirstHeader(Header[] headers, String headerName)
    {
        if (headers == null) return null;

        Header ret = null;

        for (Header header : headers)
        {
            // headerName must not be null. The loop keeps scanning after a match.
            if (headerName.equalsIgnoreCase(header.getName()))
            {
                ret = header;
            }
        }

        return ret;
    }
    
    public static HttpResponse post(HttpClient httpClient, URL url, HttpRequestParameters headerTransform,
            String metaDataString, String subject, String mailContent)
            throws URISyntaxException, ClientProtocolException, IOException 
    {
        HttpPost httpPostRequest = null;
        httpPostRequest = new HttpPost(url.toURI());
        httpPostRequest.setHeader("Content-Type", "multipart/form-data; boundary=" + MSG_BOUNDARY);
        // The Content-Type header must carry the same boundary that getStringEntity writes into
        // the body.
        httpPostRequest.setEntity(getStringEntity(subject, mailContent, metaDataString));
        return httpClient.execute(httpPostRequest);
    }
    
  public static StringEntity getStringEntity(String subject, String mailContent, String metaDataString) {
        
        StringBuilder sbr = new StringBuilder();
        sbr.append("-----------------------------56334505861032440161347821130\r\n");
        sbr.append("Content-Disposition: form-data; name=\"subjectline\"\r\n\r\n");
        sbr.append(subject);
        sbr.append("\r\n-----------------------------56334505861032440161347821130\r\n");
        
        sbr.append("Content-Disposition: form-data; name=\"supportmailcontent\"\r\n\r\n");
        sbr.append(mailContent);
        sbr.append("\r\n-----------------------------56334505861032440161347821130\r\n");
        
        sbr.append("Content-Disposition: form-data; name=\"supportmetadata\"\r\n");
        sbr.append("Content-Type: application/json\r\n\r\n");
        sbr.append(metaDataString);
        sbr.append("\r\n-----------------------------56334505861032440161347821130--\r\n");
       
        StringEntity stringEntity = null;
        try {
            // The body is encoded as UTF-8. The values are inserted unescaped, so a value containing a
            // delimiter line would split its part. Returns null if encoding fails.
            stringEntity = new StringEntity(sbr.toString(), "UTF-8");
            
        } catch (UnsupportedCharsetException e) {
            m_logger.e("getStringEntity failed", e);
        }
        return stringEntity;
    }
    
    public static HttpResponse post(HttpClient httpClient, URL url, HttpRequestParameters headerTransform,
            File fileToUpload, String mimeType) {
        HttpResponse httpResponse = null;

        HttpPost httpPostRequest = null;
        try
        {
            httpPostRequest = new HttpPost(url.toURI());
            httpPostRequest.setHeader("Content-Type", "multipart/form-data; boundary="
                                                
                                         + MSG_BOUNDARY );
            AbstractHttpEntity httpEntity = null;
            if(null != fileToUpload && fileToUpload.exists())
            {
            	httpEntity = getHttpEntityForFileUpload(fileToUpload,mimeType);
            }
            else
            {
            	httpEntity = new StringEntity(EMPTY_FILE_UPLOAD_ENTITY_STRING);
            }

           
            // A null entity means building the body failed, so no request is sent and the method
            // returns null.
            if (httpEntity != null) {
                httpPostRequest.setEntity(httpEntity);
                httpResponse = httpClient.execute(httpPostRequest);
            }
        }
        catch (IOException ioException)
        {
            m_logger.e("post failed", ioException);
        }
        catch (URISyntaxException exception)
        {
            m_logger.e("post failed", exception);
        }
        finally
        {
        	if ( null != fileToUpload ){
        		// This runs only after execute has returned, because the FileEntity streams its
        		// body from this temp file. It runs on failure too, but the source file stays in
        		// place in that case.
        		getTempFileToUpload(fileToUpload).delete();
        	}
        }
        // the uploaded file is removed only after a successful upload
        if(null !=fileToUpload){
            // The source file is deleted only on status 200. Any other status, a null response or
            // an exception leaves it in place for a later attempt.
            if(httpResponse != null && httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
        	fileToUpload.delete();
             }
        }
        return httpResponse;
    }

    public static File getTempFileToUpload(File fileToUpload) {
    	File tempFileToUpload = null;
        if ( null != fileToUpload ){
        	// Every upload from the same directory uses the same "temp.dat", so uploads from one
        	// directory must not overlap.
        	tempFileToUpload = new File(fileToUpload.getParent(),"temp.dat");
        }
		return tempFileToUpload;
	}

    /* 
     * To form a multipart request the bytes of the file are written to another file which acts as container for the 
     * request entity. This is done so as not to load the file completely into memory.
     * The strings to be added to the header and closing of boundary are added before and after copying the file.
     */
    public static FileEntity getHttpEntityForFileUpload(File fileToUpload,String mimeType) {
        FileEntity returnValue = null;
        FileOutputStream tempFileToUploadOutputStream = null;
        FileInputStream fileToUploadInputStream = null;
        try {
            if (fileToUpload != null && fileToUpload.exists()) {
            	File tempFileToUpload = getTempFileToUpload(fileToUpload);
            	m_logger.d("Zip file Size ="+fileToUpload.length());
            	StringBuilder sbr = new StringBuilder();
            	sbr.append("-----------------------------56334505861032440161347821130\r\n");
            	sbr.append("Content-Disposition: form-data; name=\"file\";" +
            				"filename=\"" + fileToUpload.getName()+"\"\r\n");
            	sbr.append("Content-Type: "+mimeType+"\r\n\r\n");
            	tempFileToUploadOutputStream = new FileOutputStream(tempFileToUpload);
            
            	//write the headers to the file 
            	tempFileToUploadOutputStream.write(sbr.toString().getBytes("UTF-8"));
            
            	// write the artifact Data
                fileToUploadInputStream = new FileInputStream(fileToUpload);
                  
                CtxIoUtils.copy(fileToUploadInputStream, tempFileToUploadOutputStream);
                // Streams are closed here and again in finally. The second close in finally also
                // covers paths that threw before reaching these lines.
                fileToUploadInputStream.close();
            	
            	// format and write close content 
            	String closeContentString = "\r\n-----------------------------56334505861032440161347821130--\r\n";
                tempFileToUploadOutputStream.write(closeContentString.getBytes("UTF-8"));
            	tempFileToUploadOutputStream.flush();
            
            	tempFileToUploadOutputStream.close();
            	
            	// The request size is the header bytes plus the file length plus the closing
            	// delimiter bytes. For example, a 100-byte header, a 1000-byte file and a 64-byte
            	// close give 1164.
            	m_logger.d("Upload request Size ="+tempFileToUpload.length());
            	// This type is not sent. HttpClient adds an entity's content type only when the
            	// request has no Content-Type header, and post always sets the multipart header
            	// first.
            	returnValue = new FileEntity(tempFileToUpload,"binary/octet-stream");
            }
            else {
                m_logger.e("FileToUpload does not exists");
            }
        }
        catch (FileNotFoundException fileNotFoundException) {
            m_logger.e("getHttpEntityForFileUpload failed", fileNotFoundException);
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            m_logger.e("getHttpEntityForFileUpload failed", unsupportedEncodingException);
        }
        catch (IOException ioException) {
            m_logger.e("getHttpEntityForFileUpload failed", ioException);
        }finally {
        	CtxIoUtils.closeStreamQuietly(fileToUploadInputStream);
        	CtxIoUtils.closeStreamQuietly(tempFileToUploadOutputStream);
        }

        // Returns null if the file is missing or any step fails. post then sends no request and
        // returns null.
        return returnValue;
    }
}
