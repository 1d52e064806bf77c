package com.tellelin.android.saml;

import com.pelvaro.work.log.Logger;
import com.tellelin.android.saml.forms.ADFSRedirectForm;
import com.tellelin.android.saml.forms.CustomForm;
import com.tellelin.android.saml.forms.CustomForm.CustomField;
import com.tellelin.android.saml.providers.NTLMSchemeFactory;
import com.tellelin.android.saml.utils.CustomRedirectionHandler;
import com.tellelin.communication.SimpleHttpClientFactory;
import com.tellelin.enroll.EnrollUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SAMLAuthentication {
	private static Logger logger = Logger.getLogger("SAMLAuthentication");
	private final String AUTH_UNKNOWN = "Unknown";
	private final String AUTH_FORM_BASED = "FormBased";
	private final String AUTH_BASIC_HTTP = "BasicHttp";
	private final String AUTH_NTLM_BASED = "NTLMBased";

	private String currentAuthType = AUTH_BASIC_HTTP;

	private boolean checkSslCert = true;
	private final String SUCCESS = "SAML_SUCCESS";
	private final String FAILURE = "SAML_FAILURE";

	private String url;
	private String username;
	private String password;
	private String sessionId;

	private String loginUrl;// normally a redirect to a new host
	
	private String zdmHost;
	private String zdmTenant;
	private int zdmPort;

	/**
	 * @param host
	 *            host of the ZDM server
	 * @param zdmPort
	 * @param zdmTenant
	 * @param url
	 * @param user
	 * @param password
	 * @param checkSslCert
	 * @param sessionId
	 */
	public SAMLAuthentication(String host, int zdmPort, String zdmTenant,
			String url, String user, String password, boolean checkSslCert,
			String sessionId) {
		this.url = url;
		this.username = user;
		this.password = password;
		this.checkSslCert = checkSslCert;
		this.sessionId = sessionId;

		this.zdmHost = host;
		this.zdmTenant = zdmTenant;
		this.zdmPort = zdmPort;
	}

	public boolean authenticate() {
		boolean ret = false;
		try {
			String result = doGetAndRedirect(url, true);
			if (result.equals(SUCCESS)) {
				return true;
			} else if (result.equals(FAILURE)) {
				return false;
			} else if (currentAuthType.equals(AUTH_FORM_BASED)) {
				return authenticateSAMLForm(result, new URI(loginUrl));
			} else if (currentAuthType.equals(AUTH_NTLM_BASED)) {
				result = doGetAndRedirect(url, true);
				if (SUCCESS.equals(result)) {
					return true;
				}
			}
		} catch (Exception e) {
			logger.e("", e);
		}
		return ret;
	}

	/**
	 * The idea here is it will return an error or a form if using form-based
	 * auth, or it will do the redirects until the same location is returned.
	 * But if BASIC or NTLM auth is used, only the first post will run
	 * 
	 * @param url
	 * @param first
	 *            whether the session id has to be appended to the url
	 * @return the form if form-based auth is used, success, or failure.
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private String doGetAndRedirect(String url, boolean first)
			throws ClientProtocolException, IOException {
		String result = null;
		DefaultHttpClient httpClient = null;

		try {
			httpClient = getNewHttpClient();

			CustomRedirectionHandler customRedirectionHandler = new CustomRedirectionHandler();
			httpClient.setRedirectHandler(customRedirectionHandler);

			if (first) {
				// ;jsessionid=asdfghjkl
				url += ";jsessionid=" + sessionId;
			}

			logger.d("redirected to " + url);
			// Prepare a request object
			HttpGet httpget = new HttpGet(url);

			// set authentication headers
			if (currentAuthType.equals(AUTH_NTLM_BASED)) {
				httpClient.getAuthSchemes().register("ntlm",
						new NTLMSchemeFactory());
				httpClient.getCredentialsProvider().setCredentials(
						AuthScope.ANY,
						new NTCredentials(this.username, this.password,
								null, ""));
			} else {
				// BASIC_AUTH
				httpClient.getCredentialsProvider().setCredentials(
						AuthScope.ANY,
						new UsernamePasswordCredentials(this.username,
								this.password));
			}

			HttpResponse response = httpClient.execute(httpget);
			int statusCode = response.getStatusLine().getStatusCode();

			logger.d("Status code:" + response.getStatusLine());

			result = EntityUtils.toString(response.getEntity());
			logger.d(result);

			if (customRedirectionHandler.lastRedirectedUri != null) {
				loginUrl = customRedirectionHandler.lastRedirectedUri
						.toString();
			}

			if (statusCode == HttpStatus.SC_UNAUTHORIZED
					|| customRedirectionHandler.lastRedirectedUri == null) {
				if (statusCode == HttpStatus.SC_OK) {
					// Process SAML Token
					if (result.contains("SAMLResponse")) {
						if (processADFSRedirectForm(result, httpget.getURI())) {
							result = SUCCESS;
						} else {
							result = FAILURE;
						}
					} else {
						currentAuthType = AUTH_FORM_BASED;
					}
				} else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {

					Header[] headers = response.getHeaders("WWW-Authenticate");
					String authType = AUTH_UNKNOWN;
					for (Header h : headers) {
						logger.d(h.getValue());
						if (h.getValue().contains("Basic")) {
							authType = AUTH_BASIC_HTTP;
							break;
						} else if (h.getValue().contains("NTLM")) {
							authType = AUTH_NTLM_BASED;
							break;
						}
					}
					if (authType.equals(AUTH_UNKNOWN)) {
						// if there is no basic auth or ntlm, bail
						throw new ClientProtocolException(
								"unsupported auth method");
					} else if (authType.equals(currentAuthType)) {
						// If the new auth type is the same as the current auth
						// type, authentication has failed, so throw
						throw new ClientProtocolException(
								"Authentication failed " + currentAuthType);
					} else {
						// update the auth type that we're using
						currentAuthType = authType;
					}
				} else {
					throw new ClientProtocolException(
							"unexpected status code: "
									+ response.getStatusLine());
				}

			} else {
				// do the redirect (get again)
				result = doGetAndRedirect(loginUrl, false);
			}

		} catch (Exception ex) {
			logger.e("", ex);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * Take the config pulled from zdm and the form from the responseHtml,
	 * fill in the custom fields, username and password, then post it to
	 * the form action resolved against the baseURI
	 * 
	 * @param responseHtml
	 *            html received in a 200 response - hopefully it's a form.
	 * @param baseUri
	 *            the URI the form action is resolved against
	 * @return true if the auth went ok
	 */
	private boolean authenticateSAMLForm(String responseHtml, URI baseUri) {
		boolean result = false;
		DefaultHttpClient httpClient = null;
		try {
			String configXml = EnrollUtil.getSamlFormConfig(zdmHost, zdmPort, true, checkSslCert,
					zdmTenant);
			if (configXml == null) {
				return result;
			}
			CustomForm formFromServer = new CustomForm(configXml, responseHtml);
			logger.d(formFromServer.toString());
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			for (CustomField f : formFromServer.customFields.values()) 
				nvps.add(new BasicNameValuePair(f.name, f.value));
			
			nvps.add(new BasicNameValuePair(formFromServer.userField, this.username));
			nvps.add(new BasicNameValuePair(formFromServer.passwordField, this.password));

			httpClient = getNewHttpClient();
			httpClient.setRedirectHandler(new CustomRedirectionHandler());
			
			URI fullUri = getFullLocation(formFromServer.action, baseUri);
			HttpPost httpPost = new HttpPost(fullUri);

			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			
			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			
			if (statusCode != HttpStatus.SC_OK) {
				logger.e(fullUri.toString() + statusCode);
				result = false;
			} else {
				logger.d(fullUri.toString() + statusCode);
				result = processADFSRedirectForm(
						EntityUtils.toString(response.getEntity()),
						httpPost.getURI());
			}
		} catch (Exception ex) {
			logger.e("", ex);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * Posts the SAMLResponse of the redirect form back to its action.
	 * 
	 * @param responseHtml
	 * @param uri
	 *            the URI the form action is resolved against
	 * @return true if the post returned 200
	 */
	private boolean processADFSRedirectForm(String responseHtml, URI uri) {
		boolean result = false;
		
		ADFSRedirectForm redirectForm = new ADFSRedirectForm(
				responseHtml);
		DefaultHttpClient httpClient = null;
		try {
			String jsessionId = sessionId;
			URI fullToUrl = getFullLocation(redirectForm.getAction() + ";jsessionid=" + jsessionId, uri);

			httpClient = getNewHttpClient();
			HttpPost httpPost = new HttpPost(fullToUrl);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("SAMLResponse", redirectForm
					.getSAMLResponse()));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

			logger.d("Processing SAML Token from Federation server");
			logger.d("Posting redirect form: " + fullToUrl);

			HttpResponse response = httpClient.execute(httpPost);

			int statusCode = response.getStatusLine().getStatusCode();
			logger.d("Status code:" + response.getStatusLine());
			if (statusCode == HttpStatus.SC_OK) {
				result = true;
			}

		} catch (Exception ex) {
			logger.e("", ex);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/** 
	 * A root-relative href gets the scheme, host and port of baseURI;
	 * any other href is resolved against baseURI.
	 * @throws URISyntaxException 
	 */
	private URI getFullLocation(String href, URI baseURI) throws URISyntaxException {
		URI location = null;

		if (!href.startsWith("/")) {
			location = baseURI.resolve(new URI(href));
		} else {
			int port = baseURI.getPort();
			String portStr = port < 0 ? "" : ":" + port;
			
			String newUri = baseURI.getScheme() + "://" + baseURI.getHost() + portStr + href;
			location = new URI(newUri);
		}

		return location;
	}
	
	private DefaultHttpClient getNewHttpClient() throws Exception {
		return SimpleHttpClientFactory.get(checkSslCert, 45);
	}

}
