/*
 * Runs a legacy-protocol gateway logon and returns the filled AgAuthenticationData. authenticate
 * chooses a path from the gateway's auth type. Cert-only and anonymous modes go straight to
 * AgeeLogon. Every other type runs pre-logon, then repeats a cycle until session cookies arrive:
 * build a canned XML form, have the fulfiller collect credentials, POST them to /cgi/login or
 * /cgi/dlge, and parse the reply. Each successful path then runs legacy post-logon, which receives
 * this object as its SessionModeUpdater. Fields such as m_currentChallenge and
 * m_invalidCredentialsSupplied carry state from each processed response into the next form build.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirements;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.GatewayInfo.AuthenticationType;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.ResourceProvider.Id;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.TemporaryFailureException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.impl.AgeeLogon.AuthenticationResult;

import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * Implements AgeeLogon.SessionModeUpdater so that post-logon code holding this object can store
 * the proxy mode and VPN values. The VPN setters write into m_authData, so they need authenticate
 * to have created it first.
 */
public class AGLegacyAuthImpl implements AgeeLogon.SessionModeUpdater
{
	/**
	 * These ids are the field keys in the generated forms and also the POST parameter names. The
	 * submit key is stripped before posting, and response carries the answer to a gateway
	 * challenge.
	 */
	private static final String s_CredentialId_Submit = "submit";
	private static final String s_CredentialId_Username = "login";
	private static final String s_CredentialId_Password = "passwd";
	/**
	 * Used as the password key only when the cert-less auth type is DOMAIN_AND_RSA, because the
	 * passcode field then occupies the passwd key.
	 */
	private static final String s_CredentialId_SecondPassword = "passwd1";
	private static final String s_CredentialId_Response = "response";

	private AuthRequirementsFulfiller m_authRequirementsFulfiller;
	private InternalRequestParams m_requestParams;
	private ChimeraForm m_currentForm;
	private ResourceProvider m_formStrings;
	private AMUrl m_startUrl;
	private AMUrl m_gatewayUrl;


	protected AuthenticationType m_authType = AuthenticationType.NONE; // Auth type that we are currently trying
	// The current auth type without its user cert part; used when building forms.
	protected AuthenticationType m_authTypeWithoutCert = AuthenticationType.NONE;
	/**
	 * Replaced through setCurrentProxyMode during post-logon. It is used when destroying the
	 * session after a failure and is copied into m_authData on success.
	 */
	private GatewayProxyMode m_currentProxyMode = GatewayProxyMode.ENTCVPN;


	private HttpTransaction m_http;
	/**
	 * if false, we must not display any GUI.
	 */
	private boolean m_interactive;

	/**
	 * completely reset transaction state and start over from the beginning if true
	 */
	private boolean m_retryFromStart;
	/**
	 * Current password challenge issued by gateway, or "" if none.
	 */
	protected String m_currentChallenge = "";
	/**
	 * Username entered in the last submitted form, used to prefill the next one.
	 */
	private String m_previousUsernameValue = "";

	/**
	 * Number of consecutive "access denied" challenges answered with a dummy response.
	 * More than three in a row is treated as a protocol error.
	 */
	private int m_accessDeniedChallengeCount = 0;


	/**
	 * Set from the 302 authentication result and cleared before every POST. getErrorMessageXml
	 * reads it to add an error message to the next form.
	 */
	protected boolean m_invalidCredentialsSupplied;

	/**
	 * Set only by doPreLogon. Its readers (getCurrentUsername and getPasswordXml) run only while
	 * building forms on the password path, after pre-logon.
	 */
	protected AgeeLogon.PreLogonData m_preLogonData;

	private AgAuthenticationData m_authData;

	/**
	 * Created anew by each authenticate call and told when a form is received, when values are
	 * posted and when the logon succeeds.
	 */
	private SavedCredentialsManager m_savedCredentialsManager;

	public AGLegacyAuthImpl(ResourceProvider formStrings)
	{
		// Fails at construction because every form label and warning is looked up through this
		// provider.
		if (formStrings == null)
			throw new NullPointerException("resourceProvider is null");

		m_formStrings = formStrings;
	}

	/**
	 * Reruns the whole logon sequence each time a TemporaryFailureException occurs, destroying the
	 * gateway session before each rerun. Any other AuthManException also destroys the session,
	 * gains a context string naming the gateway and current URL, and is rethrown.
	 */
	public AgAuthenticationData authenticate(AuthRequirementsFulfiller authRequirementsFulfiller, GatewayInfo gatewayInfo, InternalRequestParams params) throws AuthManException
	{
		m_authRequirementsFulfiller = authRequirementsFulfiller;
		m_requestParams = params;
		m_savedCredentialsManager = new SavedCredentialsManager(authRequirementsFulfiller);

		m_startUrl = gatewayInfo.getLogonPointUrl();
		m_authType = gatewayInfo.getAuthenticationType();
		// The cert-less auth type, not m_authType, decides the form layout, the password count
		// check and the warning text.
		m_authTypeWithoutCert = m_authType.getAuthTypeWithoutCert();

		Utils.block("AGLegacyAuthImpl.authenticate startUrl=%s authType=%s", m_startUrl, m_authType);
		m_interactive = m_requestParams.getCallerParams().allowUI();

		m_authData = new AgAuthenticationData();
		m_authData.m_agProtocolType = AGAuthProtocolType.Legacy;
		m_authData.m_formsLogoffUrl = null; //we don't know for now..

		// The root of the logon point's host. Both /cgi endpoints and every AgeeLogon instance are
		// built relative to it.
		m_gatewayUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_startUrl, "/");

		do
		{
			// Cleared at the start of every pass so that only a new TemporaryFailureException
			// triggers another one.
			m_retryFromStart = false;
			Utils.block("SAGLegacyAuthImpl.authenticate starting logon Sequence");
			try
			{
				doLogonSequence();
			}
			catch(TemporaryFailureException ex)
			{
				Utils.amLog("Restarting the whole gateway logon sequence");
				agee().destroySession(m_currentProxyMode, m_requestParams.getCookieStore());
				m_retryFromStart = true;
			}
			catch (AuthManException ex)
			{
				String errorContext = getContextStringForException();
				agee().destroySession(m_currentProxyMode, m_requestParams.getCookieStore());
				ex.addInfo(errorContext);
				throw ex;
			}
		}
		while(m_retryFromStart);

		return m_authData;
	}

	private void doLogonSequence() throws AuthManException
	{
		m_requestParams.throwIfRequestAborted();

		// Runs on every attempt, so a restarted sequence does not send cookies left over from the
		// failed one.
		this.resetHttpState();

		// A new transaction per attempt. agee() wraps whatever m_http holds at the time, so this
		// must happen before any AgeeLogon call.
		m_http = new HttpTransaction(m_requestParams);

		if (m_authType == AuthenticationType.CERT)
		{
			//We're in cert-only mode; only do ageelogon.
			doCertOnlyLogon();
		}
		else if (m_authType == AuthenticationType.NONE)
		{
			//Anon mode; only do ageelogon
			doAnonymousLogon();
		}
		else
		{
			//Normal mode, do pre-logon, then logon, then postLogon
			doPreLogon();
			// Checked between pre-logon and the credential loop, so an abort after pre-logon stops
			// before any form is shown.
			m_requestParams.throwIfRequestAborted();
			doLogon();
		}
		//doPostLogon is common to all 3 logon modes.	
		doPostLogon();
		//Return data filled in during the logon sequence
		m_authData.m_sessionGateway = m_gatewayUrl;
		m_authData.m_proxyMode = m_currentProxyMode;
		Utils.msg("m_authData=%s", m_authData);

		// The saved-credentials manager hears of success only after post-logon has also completed
		// without throwing.
		m_savedCredentialsManager.onAuthSucceeded();
	}

	private void resetHttpState()
	{
        // Remove any cookies for this URL e.g. ASPXAUTH
        getCookieStore().clearForHost(m_startUrl.getHostName());
	}
	
	private FancyCookieStore getCookieStore()
	{
		return m_requestParams.getCookieStore();
	}

	private void doPreLogon() throws AuthManException
	{
		Utils.block("AGLegacyAuthImpl.doPreLogon");

		m_preLogonData = agee().doLegacyPreLogon();
		// Runs before the password count check so the count is compared against the gateway's
		// declared type rather than the configured one.
		validateUpdateSelfDeclaredAuthType();
		validatePasswordCount();
	}

	/**
	 * Leaves the loop only once a response yields non-empty session cookies. Every other way out
	 * is an exception thrown from getCredentials, the POST or the response handling.
	 */
	private void doLogon() throws AuthManException
	{
		Utils.block("AGLegacyAuthImpl.doLogon");

		// Cleared so that a value from an earlier pass cannot end the loop before a new response
		// has been processed.
		m_authData.m_sessionCookies = null;

		while(true)
		{
			CredentialMap postValues = getCredentials();
			m_invalidCredentialsSupplied = false; //assume the best
			postCredentials(postValues);
			processPostCredentialsResponse();

			if (!TextUtils.isEmpty(m_authData.m_sessionCookies))
			{
				break;
			}
		}
	}

	private void doCertOnlyLogon() throws AuthManException
	{
		Utils.block("AGLegacyAuthImpl.doCertOnlyLogon");

		// The cert-only and anonymous paths accept no credentials. An empty cookie string from
		// AgeeLogon is turned into a protocol error rather than a retry.
		AuthenticationResult result = this.agee().doCertOnlyLogon(m_requestParams);

		if (TextUtils.isEmpty(result.sessionCookies))
			throw AuthManException.protocolError("Cert-only gateway logon failed");

		m_authData.m_sessionCookies = result.sessionCookies;
	}

	private void doAnonymousLogon() throws AuthManException
	{
		Utils.block("AGLegacyAuthImpl.doAnonymousLogon");

		AuthenticationResult result = this.agee().doAnonymousLogon(m_requestParams);

		if (TextUtils.isEmpty(result.sessionCookies))
			throw AuthManException.protocolError("Anonymous gateway logon failed");

		m_authData.m_anonLogon = true;
		m_authData.m_sessionCookies = result.sessionCookies;
	}

	private void doPostLogon() throws AuthManException
	{
		Utils.block("AGLegacyAuthImpl.doPostLogon");

		AgeeLogon logon = this.agee();
		// The username comes from the saved-credentials manager, not from m_previousUsernameValue.
		logon.doLegacyPostLogon(m_authRequirementsFulfiller, this, m_authData.m_sessionCookies, m_savedCredentialsManager.getUsername(), m_requestParams.getVpnSupport());
		m_authData.m_legacySetClientResponseBody = logon.getSetClientResponseBody();
	}

	private void postCredentials(CredentialMap postValues) throws AuthManException
	{
		Utils.block("AGLegacyAuthImpl.postCredentials");

		// The manager records the form and values before the request is sent, so it sees them even
		// if the POST fails.
		m_savedCredentialsManager.onFormPosted(m_currentForm, postValues);

		// The NSC_NAME cookie for the gateway host is dropped before each POST, so the request
		// never carries it.
		this.getCookieStore().removeCookie("NSC_NAME", m_gatewayUrl.getHostName());

		String currentChallenge = m_currentChallenge;

		// With no pending challenge the first POST goes to /cgi/login. Once a 200 reply has
		// produced a challenge such as "Enter token", the answer goes to /cgi/dlge.
		String requestPath = TextUtils.isEmpty(currentChallenge)
			? "/cgi/login"
			: "/cgi/dlge";

		AMUrl requestUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_gatewayUrl, requestPath);

		//reuse the cookie container from before.
		m_http.resetButRetainCookieJar();

		URI uri = requestUrl.toURI();
		m_http.setRequest(new HttpPost(uri));
		m_http.addHeaders(getCommonHeaders());
		m_http.setContentType("application/x-www-form-urlencoded");
		// The map is sent as a URL-encoded form body, matching the content type set just above.
		m_http.setPostData(postValues.toEntity());

		Utils.msg("Posting credentials to %s", m_http.getRequestUrl());
		m_http.sendAndReceive();
	}

	/**
	 * A 200 reply sets a new challenge but no cookies, so doLogon loops to show a challenge form.
	 * A 302 reply carries the cookies and the invalid-credentials flag. Any other status throws.
	 */
	private void processPostCredentialsResponse() throws AuthManException
	{
		Utils.block("AGLegacyAuthImpl.processPostCredentialsResponse");

		int statusCode = m_http.getResponseStatusCode();

		m_invalidCredentialsSupplied = false;
		// Cleared before the switch, so after a 302 the next form is a fresh logon form rather
		// than a stale challenge.
		m_currentChallenge = "";

		switch (statusCode)
		{
		case HttpStatus.SC_OK: // 200 => server returned next challenge
			extractChallenge();
			break;
		case HttpStatus.SC_MOVED_TEMPORARILY: // 302 => server redirected to session logon page, possibly indicating failure
			AuthenticationResult result = AgeeLogon.extractAuthenticationResult(m_http);
			m_authData.m_sessionCookies = result.sessionCookies;
			m_invalidCredentialsSupplied = result.invalidCredentialsSupplied;
			if (TextUtils.isEmpty(m_authData.m_sessionCookies))
			{
				getRedirectPageCookiesForFailedLogon();
			}
			break;
		default:
			throwUnexpectedStatus(statusCode);
		}

		Utils.msg("m_currentChallenge=%s", m_currentChallenge);
		Utils.msg("m_invalidCredentialsSupplied=%s", m_invalidCredentialsSupplied);
	}

	private void getRedirectPageCookiesForFailedLogon() throws AuthManException
	{
		Utils.block("AGLegacyAuthImpl.getRedirectPageCookiesForFailedLogon");

		agee().getRedirectPageCookiesForFailedLogon();
	}

	/**
	 * Takes the first text between <div id="dialogueStr"> and </div>, HTML-decodes it and trims
	 * it. For example, " PIN &amp; code " becomes "PIN & code".
	 */
	private void extractChallenge() throws AuthManException
	{
		Utils.block("AGLegacyAuthImpl.extractChallenge");

		String challenge = null;
		try
		{
			String responseStr = m_http.getUtf8Response();
			challenge = Utils.htmlDecode(Utils.firstSubstringBetween(responseStr, "<div id=\"dialogueStr\">", "</div>"));
			challenge = challenge.trim();
		}
		catch(AuthManException e)
		{
			// Errors while reading the body are absorbed here, so a missing or unreadable
			// challenge ends in the single protocol error below.
			Utils.msg("Absorbing exception: %s", e.getMessage());
		}

		if (TextUtils.isEmpty(challenge))
			throw AuthManException.protocolError("The document returned by the server did not contain a challenge");

		m_currentChallenge = challenge;
		Utils.msg("m_currentChallenge=%s", challenge);
	}


	private CredentialMap getCredentials() throws AuthManException
	{
		Utils.amLog("AGLegacyAuthImpl.getCredentials");

		// The form is rebuilt from current state on every pass, so a new challenge or an
		// invalid-credentials flag changes what the user sees.
		m_currentForm = ChimeraForm.fromCannedData(getFormXml());

		m_savedCredentialsManager.onFormReceived(m_currentForm);

		//first case--access denied challenge--no UI necessary
		//if we got one of our expected access_denied challenges then just return a hard-coded response and bail out without displaying an UI
		CredentialMap credentials = this.handleAccessDeniedChallenge();
		if (credentials != null)
		{
			Utils.amLog("AGLegacyAuthImpl.getCredentials complete (accessDeniedCredentials case)");
			return credentials;
		}

		if (!m_interactive)
		{
			Utils.msg("Cannot display form - interaction not allowed");
			throw AuthManException.interactionNotAllowed();
		}
		else
		{
			// Interactive mode is allowed
			if (credentialsContainPasswordField(m_currentForm.getRequirements()))
				m_authData.m_passwordLogon = true;

			boolean hasChallenge = !TextUtils.isEmpty(m_currentChallenge);
			AuthRequirements authRequirements = new AuthRequirements(
				m_currentForm.getRequirements(),
				m_currentForm.getParser().getCancelButtonText(),
				hasChallenge);

			//Delegate actual authRequirement fulfillment to the AuthRequirementFulfiller.
			CredentialMap result = m_authRequirementsFulfiller.fulfillAuthRequirements(authRequirements);

			//cache away the username to prefill the next form
			if (result.contains(s_CredentialId_Username))
				m_previousUsernameValue = result.getSingleValue(s_CredentialId_Username);

			// remove screen element "submit" as browser would do
			result.remove(s_CredentialId_Submit);

			Utils.amLog("AGLegacyAuthImpl.getCredentials complete");
			return result;
		}
	}

	/**
	 * Returns true on the first requirement whose credential type is exactly "password". An empty
	 * array gives false.
	 */
	private static boolean credentialsContainPasswordField(GenericFormsRequirement[] credentials)
	{
		for(GenericFormsRequirement c : credentials)
		{
			if ("password".equals(c.credential.type))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches the challenge text "Access denied" without regard to case and answers with a fixed
	 * response value, without showing any UI. Any other challenge, including none, resets the
	 * counter.
	 */
	private CredentialMap handleAccessDeniedChallenge() throws AuthManException
	{
		Utils.block("AGLegacyAuthImpl.handleAccessDeniedChallenge");

		if("Access denied".equalsIgnoreCase(m_currentChallenge))
		{
			Utils.msg("Found - using dummy response");
			// The counter increases before the comparison, so answers one to three are sent and
			// the fourth consecutive access-denied challenge throws.
			if (++m_accessDeniedChallengeCount > 3)
				throw AuthManException.protocolError("The gateway returned an 'access denied' challenge %s times consecutively", m_accessDeniedChallengeCount);

			CredentialMap credentials = new CredentialMap();
			credentials.setSingleValue(s_CredentialId_Response, "12345678");
			return credentials;
		}
		else
		{
			Utils.msg("Not found - no action");
			m_accessDeniedChallengeCount = 0;
			return null;
		}
	}


	/**
	 * m_http is null only if the sequence failed before its first transaction was created, for
	 * example on an abort check.
	 */
	private String getContextStringForException()
	{
		return Utils.format("During AGLegacyAuthImpl.authenticate to Gateway='%s'; current URL='%s'",
			m_startUrl, m_http != null ? m_http.getRequestUrl() : "<none>");
	}

	private void throwUnexpectedStatus(int statusCode) throws AuthManException
	{
		throw AuthManException.protocolError("Received an unexpected HTTP status %s from the gateway", statusCode);
	}

	/**
	 * A username taken from the client certificate overrides the one typed into the previous form.
	 */
	private String getCurrentUsername()
	{
		// A user certificate presence implies that the username gathered from there should be used.
		return hasClientCertUsername()
			? getClientCertUsername()
			: m_previousUsernameValue;
	}

	private String getClientCertUsername()
	{
		return m_preLogonData.m_clientCertUsername;
	}

	private boolean hasClientCertUsername()
	{
		return !TextUtils.isEmpty(getClientCertUsername());
	}

	private boolean validatePreLogonData()
	{
		// The presence of a user certificate should match the configured auth type
		return hasClientCertUsername() == m_authType.requiresUserCert();
	}

	/**
	 * Count 0 is accepted for any type. Count 1 requires DOMAIN, SMS or RSA, and count 2 requires
	 * DOMAIN, DOMAIN_AND_RSA or SMS. Any other count fails. For example, count 2 with RSA throws,
	 * and the message reports m_authType including its cert part.
	 */
	private void validatePasswordCount() throws AuthManException
	{
		boolean passwordCountIsValid = false;
		switch (m_preLogonData.m_passwordCount)
		{
		case 0: // Certificate only logon
			passwordCountIsValid = true; // Don't care
			break;
		case 1:
			passwordCountIsValid = m_authTypeWithoutCert == AuthenticationType.DOMAIN ||
				m_authTypeWithoutCert == AuthenticationType.SMS ||
				m_authTypeWithoutCert == AuthenticationType.RSA;
			break;
		case 2:
			passwordCountIsValid = m_authTypeWithoutCert == AuthenticationType.DOMAIN ||
				m_authTypeWithoutCert == AuthenticationType.DOMAIN_AND_RSA ||
				m_authTypeWithoutCert == AuthenticationType.SMS;
			break;
		}

		if (!passwordCountIsValid)
		{
			throw AuthManException.protocolError("The password count reported by the gateway (%s) and the specified auth type (%s) are incompatible.",
				m_preLogonData.m_passwordCount, m_authType);
		}
	}

	/// The pre-logon data may carry an auth type declared
	/// by the gateway. If it is a supported one, it replaces
	/// the current auth type; otherwise the current auth type
	/// is kept.

	private void validateUpdateSelfDeclaredAuthType() throws AuthManException
	{
		// A null declaration leaves both auth-type fields unchanged.
		Utils.block("AGLegacyAuthImpl.validateUpdateSelfDeclaredAuthType");

		String authtype = m_preLogonData.m_SelfDeclaredAuthtype;

		if (authtype == null)
			return;

		// Keeps the type in effect before the override so a mismatch can be logged.
		AuthenticationType authType = m_authType;

		try
		{
			AuthenticationType parsedType = ParseValidateSelfDeclaredAuthType(authtype);
			m_authType = parsedType;
			// Recomputed together with m_authType so that later form layout and validation follow
			// the declared type.
			m_authTypeWithoutCert = m_authType.getAuthTypeWithoutCert();

			if (authType != m_authType)
				Utils.amLog("The self declared auth type (%s) does not match the one originally given (%s). This is normal in the FTU flow.", m_authType, authType);

			Utils.msg("m_AuthType=%s", m_authType);
			Utils.msg("m_authTypeWithoutCert=%s", m_authTypeWithoutCert);
		}
		catch (FormatException ex)
		{
			Utils.amWarn("Unknown or unsupported self declared gateway auth type: '%s' Not altering the current auth type.", authtype);
		}
	}

	/**
	 * Only the six listed types are accepted. Any other parsed value, including CERT and NONE, is
	 * rejected with a format error, which the caller catches as FormatException.
	 */
	public static AuthenticationType ParseValidateSelfDeclaredAuthType(String authtype) throws FormatException
	{
		AuthenticationType parsedType = AuthenticationType.Parse(authtype);

		switch (parsedType)
		{
		case CERT_AND_DOMAIN:
		case CERT_AND_RSA:
		case DOMAIN:
		case SMS:
		case DOMAIN_AND_RSA:
		case RSA:
			break;
		default:
			throw AuthManException.formatError("Unsupported self declared authentication type: %s", parsedType);
		}

		return parsedType;
	}

	/**
	 * With no challenge it produces a "more-info" form: RSA gets username and passcode; SMS and
	 * DOMAIN get username and password; DOMAIN_AND_RSA gets all three; any other type throws. A
	 * pending challenge gives an "update-credentials" form with a heading, the challenge field and
	 * an OK button.
	 */
	protected String getFormXml() throws AuthManException
	{
		Utils.block("AGLegacyAuthImpl.getFormXml");

		Utils.msg("m_AuthType=%s", m_authType);
		Utils.msg("m_currentChallenge=%s", m_currentChallenge);

		StringBuilder xml = new StringBuilder();

		String formStyle;

		if (TextUtils.isEmpty(m_currentChallenge))
		{
			formStyle = "more-info";

			switch (m_authTypeWithoutCert)
			{
			case RSA: // RSA or user cert + RSA
				Utils.msg("Generating a username/passcode form");
				xml.append(getHeadingXml());
				xml.append(getUsernameXml());
				xml.append(getPasscodeXml());
				xml.append(getErrorMessageXml());
				xml.append(getSumbitButtonXml());
				break;

			case SMS: // SMS
				Utils.msg("Generating an SMS (username/password) form");
				xml.append(getHeadingXml());
				xml.append(getUsernameXml());
				xml.append(getPasswordXml());
				xml.append(getErrorMessageXml());
				xml.append(getSumbitButtonXml());
				break;

			case DOMAIN: // Domain or user cert + Domain
				Utils.msg("Generating a username/password form");
				xml.append(getHeadingXml());
				xml.append(getUsernameXml());
				xml.append(getPasswordXml());
				xml.append(getErrorMessageXml());
				xml.append(getSumbitButtonXml());
				break;

			case DOMAIN_AND_RSA: // Domain + RSA or user cert + Domain + RSA
				Utils.msg("Generating a username/password/passcode form");
				xml.append(getHeadingXml());
				xml.append(getUsernameXml());
				xml.append(getPasswordXml());
				xml.append(getPasscodeXml());
				xml.append(getErrorMessageXml());
				xml.append(getSumbitButtonXml());
				break;

			default:
				throw AuthManException.systemError("There is no canned XML for the given auth type");
			}
		}
		else
		{
			Utils.msg("Generating a challenge form");
			formStyle = "update-credentials";
			xml.append(getHeadingXml());
			xml.append(getChallengeAndResponseXml());
			xml.append(getSumbitButtonXml());
		}

		String strCancel = m_formStrings.getString(ResourceProvider.Id.IDS_CANCEL_BUTTON_LABEL);
		// Every form is wrapped with its style and the localized cancel label.
		return UIUtils.getFormXml(formStyle, strCancel, xml.toString());
	}

	/**
	 * A null map from the request params adds no headers.
	 */
	private void addExtraAuthRequestHeaders(ArrayList<Header> headers)
	{
		Map<String, String> extraHeaders = m_requestParams.getExtraHeadersForAuthRequests();
		if (extraHeaders != null)
		{
			for(Map.Entry<String, String> entry : extraHeaders.entrySet())
			{
				headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
			}
		}
	}

	private Header[] getCommonHeaders()
	{
		ArrayList<Header> headersList = Gateway.getCommonGatewayHeadersList(m_gatewayUrl);
		this.addExtraAuthRequestHeaders(headersList);
		return headersList.toArray(new Header[headersList.size()]);
	}

	/**
	 * Builds a new AgeeLogon on each call around the current m_http and freshly computed headers.
	 * No AgeeLogon state is kept between calls.
	 */
	private AgeeLogon agee()
	{
		return new AgeeLogon(m_http, getCommonHeaders(), m_gatewayUrl, m_formStrings);
	}

	/**
	 * Empty unless the last 302 flagged invalid credentials. The warning wording follows the
	 * cert-less type; DOMAIN and any other type get the username-or-password text.
	 */
	private String getErrorMessageXml()
	{
		String message = "";

		if (m_invalidCredentialsSupplied)
		{
			ResourceProvider.Id stringId;

			switch (m_authTypeWithoutCert)
			{
			case RSA:
				stringId = Id.IDS_INVALID_USERNAME_OR_PASSCODE_WARNING;
				break;
			case SMS:
				stringId = Id.IDS_INVALID_USERNAME_OR_PASSWORD_WARNING;
				break;
			case DOMAIN_AND_RSA:
				stringId = Id.IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING;
				break;
			default: // Login failed, their fault
				stringId = Id.IDS_INVALID_USERNAME_OR_PASSWORD_WARNING;
				break;
			}

			message = UIUtils.getMessageXml("error", m_formStrings.getString(stringId));
		}
		return message;
	}

	private String getSumbitButtonXml()
	{
		// The button reads Logon on a first logon form and OK when answering a challenge.
		ResourceProvider.Id stringId = TextUtils.isEmpty(m_currentChallenge)
			? Id.IDS_LOGON_BUTTON_LABEL
			: Id.IDS_OK_BUTTON_LABEL;

		String label = m_formStrings.getString(stringId);
		return UIUtils.getButtonXml(s_CredentialId_Submit, label);
	}

	private String getPasswordXml()
	{
		boolean isSecondPassword = m_authTypeWithoutCert == AuthenticationType.DOMAIN_AND_RSA;

		String key = isSecondPassword
			? s_CredentialId_SecondPassword
			: s_CredentialId_Password;

		// True only for DOMAIN when the gateway reported two passwords. The field is then labelled
		// with IDS_PASSWORD1_LABEL instead of the plain password label.
		boolean isNetScaler = (m_authTypeWithoutCert == AuthenticationType.DOMAIN) && (m_preLogonData.m_passwordCount == 2);

		ResourceProvider.Id nameLabelId = isNetScaler
			? Id.IDS_PASSWORD1_LABEL
			: Id.IDS_PASSWORD_LABEL;

		String nameLabel = m_formStrings.getString(nameLabelId);

		return UIUtils.getPasswordXml(key, nameLabel);
	}

	private String getPasscodeXml()
	{
		// The passcode is posted under passwd. With DOMAIN_AND_RSA this is why the password moves
		// to passwd1, giving login, passwd1 and passwd.
		return UIUtils.getPasscodeXml(
			s_CredentialId_Password,
			m_formStrings.getString(Id.IDS_PASSCODE_LABEL)
			);
	}

	private String getUsernameXml()
	{
		// The username field is prefilled from getCurrentUsername, so a certificate username wins
		// over the previously typed one.
		return UIUtils.getUsernameXml(
			s_CredentialId_Username,
			m_formStrings.getString(Id.IDS_USERNAME_LABEL),
			getCurrentUsername(),
			false);
	}

	private String getHeadingXml()
	{
		// Only challenge forms get a heading.
		return !TextUtils.isEmpty(m_currentChallenge)
			? UIUtils.getHeadingXml(m_formStrings.getString(Id.IDS_CHALLENGE_HEADING))
			: ""; // No heading text for login forms
	}

	private String getChallengeAndResponseXml()
	{
		// The challenge was HTML-decoded when extracted, so it is encoded again before being
		// placed inside the form XML.
		return UIUtils.getTextCredentialXml(
			s_CredentialId_Response,
			Utils.htmlEncode(m_currentChallenge) // Challenge
			);
	}

	@Override
	public void setCurrentProxyMode(GatewayProxyMode value)
	{
		// Also controls which proxy mode authenticate passes to destroySession if a later step
		// fails.
		m_currentProxyMode = value;
	}

	@Override
	public void setVpnCapable(boolean value)
	{
		m_authData.m_vpnCapable = value;
	}

	@Override
	public void setVpnConfigFileLocation(String value)
	{
		m_authData.m_vpnConfigFileLocation = value;
	}
}
