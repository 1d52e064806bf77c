/*
 * Represents one authenticated gateway session and the operations that depend on it. The
 * constructor takes the store id, the gateway the credentials were sent to and the authentication
 * data, derives a separate session gateway from that data, and creates a fresh SessionId and
 * CredsFamily. Later calls go through the session gateway: invalid-session checks, proxy headers
 * built from the stored cookies, URL rewriting by proxy mode, and logoff. After an instance is
 * read back from serialized form, doDeserializationFixup must run to fill in a protocol type the
 * stored data may lack; the legacy response body is transient and reads back as null.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class AgSession implements Serializable, EqualityForTesting
{
	private static final long serialVersionUID = 1204128899677834628L;
	/**
	 * This is the only field with a setter; it stays null until setAbandonedDate is called.
	 */
	private Date m_abandonedDate = null;	 // used for automatic sessions
	private final SessionId m_id;
	private final String m_storeId;
	private final CredsFamily m_credsFamily;
	private final Gateway m_indexGateway;		// actual gateway to which the creds have been supplied
	private final String m_cookies;
	private final Gateway m_sessionGateway;	// gateway used to establish/maintain a session
	private final GatewayProxyMode m_proxyMode;
	private final boolean m_vpnCapable;
	private final String m_vpnConfigFileLocation; // if vpnCapable, will contain a valid file reference
	private final boolean m_passwordLogon;
	private final boolean m_anonLogon;
	/**
	 * This field is not final because doDeserializationFixup may assign it after deserialization.
	 */
	private AGAuthProtocolType m_agProtocolType;
	private AMUrl m_formsLogoffUrl;

	/*
	 * In the legacy auth protocol mode of interaction, this member
	 * captures a 'body content' response that is received in
	 * preparation to spanning that content as denoting whether
	 * a web page for some aspect of login is being delivered back
	 * to the client (and, therefore, authentication is not done).
	 */
	private transient String m_legacyModeSetClientResponseBody;
	
	public AgSession(String storeId, Gateway indexGateway, AgAuthenticationData authData) throws AuthManException
	{
		m_storeId = storeId;
		m_indexGateway = indexGateway;
		// The session gateway is derived from the index gateway using gateway data returned by
		// authentication, so the two can differ, and they are exposed separately.
		m_sessionGateway = indexGateway.createDerived(authData.m_sessionGateway);
		m_cookies = authData.m_sessionCookies;
		// Each new session gets fresh identifiers, so two sessions built from identical data still
		// differ in id and creds family.
		m_id = SessionId.create();
		m_credsFamily = CredsFamily.create();
		m_proxyMode = authData.m_proxyMode;
		m_vpnCapable = authData.m_vpnCapable;
		m_vpnConfigFileLocation = authData.m_vpnConfigFileLocation;
		m_passwordLogon = authData.m_passwordLogon;
		m_anonLogon = authData.m_anonLogon;
		m_agProtocolType = authData.m_agProtocolType;
		m_formsLogoffUrl = authData.m_formsLogoffUrl;
		m_legacyModeSetClientResponseBody = authData.m_legacySetClientResponseBody;
	}

	public void setAbandonedDate(Date newAbandonedDate) {
		m_abandonedDate = newAbandonedDate;
	}
	
	public Date getAbandonedDate() {
		return m_abandonedDate;
	}

	public SessionId getId() {
		return m_id;
	}
	
	public String getStoreId() {
		return m_storeId;
	}
	
	public CredsFamily getCredsFamily() {
		return m_credsFamily;
	}

	public Gateway getIndexGateway() {
		return m_indexGateway;
	}
	
	public String getCookies() {
		return m_cookies;
	}

	public Gateway getSessionGateway() {
		return m_sessionGateway;
	}
	
	public GatewayProxyMode getGatewayProxyMode() {
		return m_proxyMode;
	}
	
	/**
	 * The match is against the index gateway, not the session gateway; a null argument throws
	 * NullPointerException.
	 */
	public boolean belongsToGateway(Gateway gw) {
		return gw.equals(getIndexGateway());
	}
	
	public boolean hasPassword() {
		return m_passwordLogon;
	}
	
	public boolean anonymousLogon() {
		return m_anonLogon;
	}
	
	/**
	 * A null protocol type is treated as data written before the field existed, so it becomes
	 * Legacy and the forms logoff URL is cleared. Sessions that already have a type are left
	 * untouched, so repeated calls change nothing.
	 */
	public void doDeserializationFixup()
	{
		// Assume that all previously configured gateways use the Legacy protocol for AG authentication
		if (m_agProtocolType == null) {
			m_agProtocolType = AGAuthProtocolType.Legacy;
			m_formsLogoffUrl = null;
		}
	}
	
	public AGAuthProtocolType getProtocolType() {
		return m_agProtocolType;
	}
	
	public AMUrl getFormsLogoffUrl() {
		return m_formsLogoffUrl;
	}
	
	public String getLegacyModeSetClientResponseBody()
	{
		return m_legacyModeSetClientResponseBody;
	}
	
	/**
	 * This null-tolerant entry point returns false for a null session without looking at the
	 * response.
	 */
	public static boolean doesHttpResultIndicateInvalidSession(AgSession session, HttpResponse res)
	{
		return session != null && session.doesHttpResultIndicateInvalidSession(res);
	}
	
	public boolean doesHttpResultIndicateInvalidSession(HttpResponse res)
	{
		Utils.block("AgSession.doesHttpResultIndicateInvalidSession session=%s", this);
		boolean b;
		// A missing response does not count as an invalid session; otherwise the session gateway
		// decides from the response.
		if (res == null) {
			b = false;
		} else {
			b = getSessionGateway().isInvalidSession(res);
		}
		Utils.msg("invalid=%s", b);
		return b;
	}
	
	public Header[] getProxyAccessHeaders()
	{
		Utils.block("AgSession.getProxyAccessHeaders");
		// Two headers are returned, in this order: a Cookie header carrying the stored session
		// cookies, then the header supplied by the session gateway.
		List<Header> headers = new ArrayList<>();
		headers.add(new BasicHeader("Cookie", getCookies()));
		headers.add(getSessionGateway().getXCitrixGatewayHeader());
		return headers.toArray(new Header[headers.size()]);
	}
	
	public AMUrl translateUrl(AMUrl regularUrl) throws AuthManException {
		AMUrl proxyHost = getSessionGateway().getIdUrl();
		switch (m_proxyMode) {
		case SG:
			return translateUrlSGMode(proxyHost, regularUrl);
		case ENTCVPN:
			return translateUrlEntcvpnMode(proxyHost, regularUrl, "cvpn");
		// Any other mode is a system error: the assertion flags it, and the exception is thrown
		// regardless.
		default:
			Utils.amAssert(false, "AgSession.translateUrl unexpected proxy mode (%d)", m_proxyMode);
			throw AuthManException.systemError("AgSession.translateUrl unexpected proxy mode");
		}
	}

	public void logOff(AuthManDependencies mgr) throws AuthManException
	{
		// The local VPN configuration file is deleted before the gateway call, so it is gone even
		// if the remote logoff throws.
		deleteVPNConfigurationFile();
		// The resolver is bound to this session's store id; the gateway logoff also receives the
		// proxy headers, proxy mode, protocol type and forms logoff URL recorded at logon.
		StoreBasedHttpObjectResolver storeReceiver = new StoreBasedHttpObjectResolver(mgr, m_storeId);
		getSessionGateway().logOff(storeReceiver,
				getProxyAccessHeaders(),
				m_proxyMode,
				m_agProtocolType,
				m_formsLogoffUrl,
				mgr.getClientDependencies().getResourceProvider(), mgr.getCookieStore());
	}

	public void deleteVPNConfigurationFile()
	{
		// Sessions without a VPN configuration have a null location, so nothing is deleted for
		// them.
		if (m_vpnConfigFileLocation != null) {
			FileUtils.delete(m_vpnConfigFileLocation);
		}
	}
	
	static private AMUrl translateUrlSGMode(AMUrl proxyHost, AMUrl regularUrl) throws AuthManException {
		// The path and query are appended straight after the port, with no separator, so they must
		// begin with a slash to form a valid URL.
		String combinedUrl = Utils.format(
				"%s://%s:%d%s",
				proxyHost.getScheme(), proxyHost.getHostName(), proxyHost.getPort(),
				regularUrl.getPathAndQuery()
				);
		return new AMUrl(combinedUrl);
	}
	
	static private AMUrl translateUrlEntcvpnMode(AMUrl proxyHost, AMUrl regularUrl, String virtualDir) throws AuthManException {
		String combinedUrl = Utils.format(
				"%s://%s:%d/%s/%s/%s:%d%s",
				proxyHost.getScheme(), proxyHost.getHostName(), proxyHost.getPort(),
				virtualDir,
				regularUrl.getScheme(), regularUrl.getHostName(), regularUrl.getPort(),
				regularUrl.getPathAndQuery()
				);
		return new AMUrl(combinedUrl);
	}

	public boolean isVpnCapable()
	{
		return m_vpnCapable;
	}
	
	public String getVpnConfigFileLocation()
	{
		return m_vpnConfigFileLocation;
	}
	
	@Override
	public String toString() {
		// The cookies, store id, protocol type and VPN fields are left out of this text.
		return Utils.format("id=%s credsFamily=%s indexGateway=%s sessionGateway=%s proxyMode=%s abandonedDate=%s",
				m_id,
				m_credsFamily,
				m_indexGateway,
				m_sessionGateway,
				m_proxyMode,
				m_abandonedDate);
	}
	
	/**
	 * Compares the abandoned date, cookies, creds family, id, both gateways, proxy mode, store id,
	 * protocol type and forms logoff URL. The VPN fields, the password and anonymous flags and the
	 * transient legacy body are not compared. Creds family and id use their own
	 * equalityForTesting, and the logoff URL uses isCanonicalFormEqual.
	 */
	@Override
	public boolean equalityForTesting(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AgSession other = (AgSession) obj;
		if (m_abandonedDate == null) {
			if (other.m_abandonedDate != null) {
				return false;
			}
		} else if (!m_abandonedDate.equals(other.m_abandonedDate)) {
			return false;
		}
		if (m_cookies == null) {
			if (other.m_cookies != null) {
				return false;
			}
		} else if (!m_cookies.equals(other.m_cookies)) {
			return false;
		}
		if (m_credsFamily == null) {
			if (other.m_credsFamily != null) {
				return false;
			}
		} else if (!m_credsFamily.equalityForTesting(other.m_credsFamily)) {
			return false;
		}
		if (m_id == null) {
			if (other.m_id != null) {
				return false;
			}
		} else if (!m_id.equalityForTesting(other.m_id)) {
			return false;
		}
		if (m_indexGateway == null) {
			if (other.m_indexGateway != null) {
				return false;
			}
		} else if (!m_indexGateway.equals(other.m_indexGateway)) {
			return false;
		}
		if (m_proxyMode != other.m_proxyMode) {
			return false;
		}
		if (m_sessionGateway == null) {
			if (other.m_sessionGateway != null) {
				return false;
			}
		} else if (!m_sessionGateway.equals(other.m_sessionGateway)) {
			return false;
		}
		if (m_storeId == null) {
			if (other.m_storeId != null) {
				return false;
			}
		} else if (!m_storeId.equals(other.m_storeId)) {
			return false;
		}
		if (m_agProtocolType == null) {
			if (other.m_agProtocolType != null) {
				return false;
			}
		} else if (!m_agProtocolType.equals(other.m_agProtocolType)) {
			return false;
		}
		if (m_formsLogoffUrl == null) {
			if (other.m_formsLogoffUrl != null) {
				return false;
			}
		} else if (!m_formsLogoffUrl.isCanonicalFormEqual(other.m_formsLogoffUrl)) {
			return false;
		}
		return true;
	}
}
