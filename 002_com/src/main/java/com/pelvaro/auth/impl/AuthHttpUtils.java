package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.messages.XmlSerializable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * A utility class containing static functionality for HTTP.
 **/
public class AuthHttpUtils {

  public static void consumeResponse(HttpResponse res) {
    // Consume the entire contents of the http response (the HttpEntity object). 
    // This ensures the underlying socket connection is released back to the connection manager, and can be re-used.
    if (res == null)
      return;
    HttpEntity entity = res.getEntity();
    if (entity != null) {
      try {
        entity.consumeContent();
      }
      catch(IOException e) {
        // The consumeContent method should never thrown an IOException - but if it does just ignore it
      }
    }
  }

  public static HttpRequestBase cloneRequest(HttpRequestBase req) {
    HttpRequestBase clone;
    try {
      // The clone takes its own copy of the request, so the clone can be resent or changed without
      // touching the original. A failure here is turned into an unchecked exception.
      clone = (HttpRequestBase)req.clone();
    }
    catch(CloneNotSupportedException e) {
      throw new RuntimeException("HttpRequestBase clone failed - is your POST entity not repeatable?",e);
    }
    return clone;
  }

  static void applyHeadersToRequest(HttpRequestBase req, Map<String, String> headers) {
    for(Map.Entry<String, String> nameValue : headers.entrySet()) {
      // setHeader replaces any header of the same name already on the request, so the last value
      // given wins.
      req.setHeader(nameValue.getKey(), nameValue.getValue());
    }
  }

  /**
   * Unlike the List overload, a null array throws here.
   */
  static void applyHeadersToRequest(HttpRequestBase req, Header[] headers) {
    for(Header h : headers) {
      req.setHeader(h);
    }
  }

  static void applyHeadersToRequest(HttpRequestBase req, List<Header> headers) {
    if (headers != null) {
      for(Header h : headers) {
        req.setHeader(h);
      }
    }
  }

  static String getResponseContentType(HttpResponse response) {
    Header contentTypeHeader = response.getFirstHeader("Content-Type");
    String contentTypeValue = "";
    if (contentTypeHeader != null)
      contentTypeValue = contentTypeHeader.getValue();
    return contentTypeValue;
  }

  public static boolean responseContainsContentType(HttpResponse response, String contentType) {
    String contentTypeHeader = getResponseContentType(response);
    return contentTypeHeaderContainsType(contentTypeHeader, contentType);
  }

  public static boolean contentTypeHeaderContainsType(String contentTypeHeader,String contentType)
  {
    if (contentTypeHeader == null)
        return false;

    if (contentType == null)
        return false;

    String []contentTypeElements = contentTypeHeader.split(";");
    // Only the media type before the first ';' is compared, ignoring case, so "text/xml;
    // charset=utf-8" matches "text/xml". An empty header yields a single empty element, which
    // matches only an empty contentType.
    return (contentType.compareToIgnoreCase(contentTypeElements[0].trim()) == 0);
  }

  public static AMUrl constructUrlFromHostRelativePath(AMUrl baseUrl, String hostRelativePath) throws AuthManException {
    String newUrlStr = Utils.format("%s://%s:%d%s", baseUrl.getScheme(), baseUrl.getHostName(), baseUrl.getPort(), hostRelativePath);
    AMUrl newUrl = new AMUrl(newUrlStr);
    if(!hasMatchingSchemeHostPort(baseUrl, newUrl))
      throw AuthManException.formatError("ConstructUrlFromHostRelativePath was passed an invalid argument baseUrl='%s' hostRelativePath='%s'", baseUrl, hostRelativePath);
    return newUrl;
  }

  static boolean hasMatchingSchemeHostPort(AMUrl u1, AMUrl u2) {
    return u1.getHostName().equals(u2.getHostName())
        && u1.getPort() == u2.getPort()
        && u1.getScheme().equals(u2.getScheme());
  }


  static HttpEntity createEntityFromXML(XmlSerializable xmlSerializable) throws AuthManException {
    String requestXml;
    StringEntity httpEntity;
    try {
      requestXml = XmlUtils.getAsXmlString(xmlSerializable.getAsXmlDocument());
      // The XML is sent as UTF-8. All three serialization failures are reported as the same system
      // error.
      httpEntity = new StringEntity(requestXml, "UTF-8");
    }
    catch(ParserConfigurationException e) {
      throw AuthManException.systemError(e, "There was a problem serializing an XML document");
    }
    catch(TransformerException e) {
      throw AuthManException.systemError(e, "There was a problem serializing an XML document");
    }
    catch(UnsupportedCharsetException e) {
      throw AuthManException.systemError(e, "There was a problem serializing an XML document");
    }
    return httpEntity;
  }

  static AuthManException getRequestError(HttpRequestBase req, HttpResponse res, IOException exn, boolean tryAgain, String message) {
    // An IOException takes precedence over any status. Null means neither a network error nor a
    // proxy status was found, so the caller must handle other statuses itself.
    if(exn != null)
      return AuthManException.networkIOError(exn, tryAgain, message);
    if(res != null) {
      int status = res.getStatusLine().getStatusCode();
      if(isHttpProxyError(status))
        return AuthManException.httpProxyError(req, status);
    }
    return null;
  }

  static String getHeaderValueOrNull(HttpResponse response, String headerName) {
    Header h = response.getFirstHeader(headerName);
    return (h == null ? null : h.getValue());
  }
  
  static String getHeaderValueOrThrow(HttpResponse response, String headerName) throws AuthManException {
    Header h = response.getFirstHeader(headerName);
    if (h == null)
        throw AuthManException.protocolError("Response did not have expected header: '%s'", headerName);
    return h.getValue();
  }

  public static CookieStore getCookieStore(HttpClient client) {
    // Other HttpClient implementations have no cookie store reachable here, so callers must handle
    // null.
    if (client instanceof AbstractHttpClient)
      return ((AbstractHttpClient)client).getCookieStore();
    else
      return null;
  }

  public static Boolean isSetCookieHeaderInResponse(HttpResponse response) {
    return isSetCookieHeaderInResponseHeaders(response.getHeaders("Set-Cookie"));
  }

  public static Boolean isSetCookieHeaderInResponseHeaders(Header[] responseHeaderList) {
    ArrayList<Header> matchingHeaders = new ArrayList<Header>();
    for(Header header : responseHeaderList)
        if ("Set-Cookie".equalsIgnoreCase(header.getName()))
            matchingHeaders.add(header);

    if (matchingHeaders.size() > 0)
        return true;
    else
        return false;
  }


  /**
   * Checks whether the named cookie is in the response. If it is, it creates an HttpCookie instance to represent it.
   *
   * @param cookieName The name of the cookie to search for.
   * @param response This is the response. It is expected to have at least one HTTP header named Set-Cookie.
   * @return An HttpCookie object, which contains the data found in the response.
   */
  public static HttpCookie tryExtractCookieFromResponse(String cookieName, HttpResponse response) {
    // Parse the Set-Cookie headers of the response, then extract the named cookie.
    return tryExtractCookieFromSetCookieHeaders(cookieName, response.getHeaders("Set-Cookie"));
  }
  
  public static HttpCookie tryExtractCookieFromResponseHeaders(String cookieName, Header[] responseHeaderList) {
      ArrayList<Header> matchingHeaders = new ArrayList<Header>();
      for(Header header : responseHeaderList)
          if ("Set-Cookie".equalsIgnoreCase(header.getName()))
              matchingHeaders.add(header);
      
      // Headers are filtered by name ignoring case, so a list of all response headers can be
      // passed in.
      return tryExtractCookieFromSetCookieHeaders(cookieName, matchingHeaders.toArray(new Header[matchingHeaders.size()]));
  }

  public static HttpCookie tryExtractCookieFromSetCookieHeaders(String cookieName, Header[] setCookieHeaderList) {
    for (Header setCookieHeader : setCookieHeaderList) {
      // The first cookie with a matching name wins, in header order and then in order within a
      // header. A malformed header value makes HttpCookie.parse throw IllegalArgumentException,
      // which is not caught.
      List<HttpCookie> setCookies = HttpCookie.parse(setCookieHeader.getValue());
      // Check each cookie on the header.
      for(HttpCookie cookie : setCookies)
          if(cookieName.equals(cookie.getName()))
              return cookie; // named cookie - return it
    }
    return null;
  }
  /**
   * Checks whether the named cookie is in the response. If it is, it creates an HttpCookie instance to represent it.
   *
   * @param cookieName The name of the cookie to search for.
   * @param response This is the response. It is expected to have at least one HTTP header named Set-Cookie.
   * @return An HttpCookie object, which contains the data found in the response.
   * @throws AuthManException if the cookie was not found.
   */
  public static HttpCookie extractCookieFromResponse(String cookieName, HttpResponse response) throws AuthManException {
    HttpCookie cookie = tryExtractCookieFromResponse(cookieName, response);
    if (cookie == null) // Cookie not found.
      throw AuthManException.protocolError("Response did not contain the expected cookie: %s", cookieName);
    return cookie;
  }

  public static boolean isSessionCookie(HttpCookie c) {
    return !c.hasExpired();
  }
  public static String cookieToHeaderValue(HttpCookie c) {
    // Only the name and value are written. Attributes such as path or domain are dropped, as a
    // Cookie request header expects.
    return (c.getName() + "=" + c.getValue());
  }

  public static Header getAcceptLanguageHeader() {
    return new BasicHeader("Accept-Language", getAcceptLanguage());
  }

  public static String getAcceptLanguage()
  {
    Locale locale = Locale.getDefault();
    // For the en_US locale this gives "en-US, en", with English always listed as a fallback.
    String acceptLangHeaderValue = String.format("%s-%s, en", locale.getLanguage(), locale.getCountry());
    return acceptLangHeaderValue;
  }
  
  public static Header getFirstHeader(Header[] headers, String headerName)
  {
      Header result = null;
      if (headers != null)
      {
          for(Header current : headers)
              if (result == null && headerName.equalsIgnoreCase(current.getName()))
                  result = current;
      }

      return result;
  }
  
  public static void addHeaderMapToRequest(Map<String,String> headers,HttpRequestBase request)
  {
      if (headers == null || request == null)
          return;

      for(Map.Entry<String, String> header : headers.entrySet())
          request.setHeader(new BasicHeader(header.getKey(), header.getValue()));
  }



  /**
   * Return the response header value from this transaction.
   * If the header is not present in the HTTP response, a HTML meta tag will be searched for
   * an alternate value.
   * @param transaction An HttpTransaction, which may or may not contain a response. 
   * @param headerName The HTTP header to retrieve.
   * @return The header value, or null if absent.
   */
  public static String getHeaderOrMetaHeader(HttpTransaction transaction, String headerName) {
    String headerValue = transaction.getResponseHeaderValueOrDefault(headerName, null);
    if (headerValue != null)
      return headerValue;

    try {
      // The body is searched only when a response exists. Otherwise the result is null.
      if (transaction.getResponse() != null)
        headerValue = AuthHttpUtils.getMetaHeaderFromBody(transaction.getUtf8Response(), headerName);
    } catch (AuthManException e) {
      Utils.amWarn("getHeaderOrMetaHeader for '%s' could not decode the meta tag as UTF8 - ignoring it", headerName);
    }
    return headerValue;
  }

  public static String getHeaderOrMetaHeader(HttpResponse response, String body, String headerName) {
      String headerValue = getHeaderValueOrNull(response, headerName);
      if (headerValue != null)
        return headerValue;

      try {
          // The body is searched only when the header itself is missing.
          headerValue = AuthHttpUtils.getMetaHeaderFromBody(body, headerName);
      }
      catch (AuthManException e) {
        Utils.amWarn("getHeaderOrMetaHeader for '%s' could not decode the meta tag as UTF8 - ignoring it", headerName);
      }
      return headerValue;
    }

  /**
   * Get a meta header from the body of an HTML Response.
   * The value found in the meta tag is HTML-decoded.
   */
  public static String getMetaHeaderFromBody(String body, String headerName) throws AuthManException {
    String result = null;
    if ((body != null) && (headerName!=null)) {
      // The match is exact and case-sensitive. For headerName "X" the body must contain <META
      // http-equiv="X" content=" literally, and the value runs up to the next "> after it.
      String metaHeaderPrefix = "<META http-equiv=\"" + headerName +"\" content=\"";
      int index1 = body.indexOf(metaHeaderPrefix);
      if (index1 >= 0) {
        index1 = index1 + metaHeaderPrefix.length();
        int index2 = body.indexOf("\">", index1);
        if (index2 >= 0) {
          // Only the text between the prefix and the closing quote is decoded. If no closing quote
          // follows, the result stays null.
          result = Utils.htmlDecode(body.substring(index1, index2));
        }
      }
    }
    return result;
  }

  public static String getResponseBodyAsUtf8String(HttpResponse response) throws AuthManException {
    // Forces the content to be read as a UTF-8 string and returns the content.
    try {
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        InputStream entityStream = entity.getContent();
        if (entityStream != null) {
          byte[] content = IOUtils.toByteArray(entityStream);
          return new String(content, "UTF-8");
        }
      }
      // A missing entity or stream gives null rather than an exception.
      return null;
    }
    catch(IOException e) {
      Utils.amWarn("getResponseBodyAsUtf8String could not read the content stream from the HttpEntity");
      throw AuthManException.protocolError("getResponseBodyAsUtf8String could not read the content stream from the HttpEntity: " + e.getMessage());
    }
    finally {
      // Our intent is to read the entire contents of the http response. 
      // This ensures the underlying socket connection is released back to the connection manager, and can be re-used.
      AuthHttpUtils.consumeResponse(response);
    }
  }
  
  public static boolean isHttpProxyError(int status) {
    // 502=bad gateway, 407=Proxy Authentication Required, 504=Gateway Time-out
    return status == HttpStatus.SC_BAD_GATEWAY || status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED || status == HttpStatus.SC_GATEWAY_TIMEOUT;
  }


}
