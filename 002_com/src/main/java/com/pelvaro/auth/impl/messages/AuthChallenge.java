package com.pelvaro.auth.impl.messages;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.impl.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Represents the data we need from the challenge response.
 */
public class AuthChallenge {
    /**
     * The authentication scheme.
     */
    public static final String CITRIX_AUTH_SCHEME = "CitrixAuth";
    /**
     * The name of the realm attribute.
     */
    private static final String RealmAttributeName = "realm";
    /**
     * The name of the reqtokentemplate attribute.
     */
    private static final String RttAttributeName = "reqtokentemplate";
    /**
     * The name of the reason attribute.
     */
    private static final String ReasonAttributeName = "reason";
    /**
     * The name of the locations attribute.
     */
    private static final String LocationsAttributeName = "locations";
    /**
     * The name of the serviceroot-hint attribute.
     */
    private static final String ServiceRootHintAttributeName = "serviceroot-hint";
    /**
     * The serviceroot-hint information, if any, that was sent in the challenge.
     */
    private AMUrl m_serviceRootHint;
    /**
     * The realm.
     */
    private String m_serviceRealm;
    /**
     * The list of token service locations received in the challenge response.
     */
    private List<AMUrl> m_tokenServiceLocations;
    /**
     * The required token template.
     */
    private String m_rtt;
    /**
     * The reason.
     */
    private String m_reason;
    /**
     * The service URL.
     */
    private AMUrl m_serviceUrl;

    /**
     * Initializes the object.
     *
     * @param authHeader The authHeader being parsed.
     * @param serviceUrl The service url that was used in the request that elicited the auth challenge.
     * @throws AuthManException
     */
    public AuthChallenge(String authHeader, AMUrl serviceUrl)
            throws AuthManException {
        // The list must exist before parseChallenge runs, because parsing appends to it. isValid,
        // the getters and toString read it, so it is never null afterwards.
        m_tokenServiceLocations = new ArrayList<AMUrl>();

        // Parsing runs before the service URL is stored. A malformed header therefore throws from
        // the constructor, and no partly filled instance escapes.
        parseChallenge(authHeader);
        setServiceUrl(serviceUrl);
        logIfUnusual();
    }

    /**
     * Fills the empty label ("..") of the service realm with the given authentication domain.
     *
     * @param authDomain The authentication domain to insert into the realm.
     */
    public void patchRealmWithAthenaAuthDomain(String authDomain) {
        // The realm contains an empty label ("<rootfqdn>..<suffix>"); it is replaced by
        // "<rootfqdn>.<authDomain>.<suffix>", the name of the token service that receives requesttoken calls.
        if (m_serviceRealm != null) {
            // Every "..", not only the first, is replaced. For example, "a..b..c" with authDomain
            // "x" becomes "a.x.b.x.c".
            m_serviceRealm = m_serviceRealm.replace("..", "." + authDomain + ".");
        }
    }

    /**
     * Parses challenge data.
     *
     * @param input The challenge to parse.
     * @throws AuthManException
     */
    void parseChallenge(String input) throws AuthManException {
        // The whole header, scheme name included, is checked for control characters before any
        // attribute parsing.
        if (Utils.containsXMLControlChars(input)) {
            throw AuthManException.formatError("Auth challenge contains control code");
        }

        // The scheme must be followed by a space. A bare "CitrixAuth" passes isCitrixAuthChallenge
        // but is rejected here.
        if (!input.startsWith(CITRIX_AUTH_SCHEME + " ")) {
            throwChallengeFormatException(input);
        }

        // Strip off the scheme name preceding the attributes
        String attributeList = input.substring(CITRIX_AUTH_SCHEME.length());

        // A FormatException raised in this block is reported as an invalid challenge, with the
        // full header text in the message.
        try {
            Map<String, String> attributes = Utils.parseAttributeList(attributeList);

            // Realm, reqtokentemplate, reason and locations are required, and a missing one
            // throws. Each value found is removed from the map, so leftovers can be detected
            // below.
            m_serviceRealm = retrieveAndEraseAttributeValue(attributes, RealmAttributeName);
            m_rtt = retrieveAndEraseAttributeValue(attributes, RttAttributeName);
            m_reason = retrieveAndEraseAttributeValue(attributes, ReasonAttributeName);

            String[] tokens = retrieveAndEraseAttributeValue(attributes, LocationsAttributeName).split("\\|");
            for (String location : tokens) {
                m_tokenServiceLocations.add(new AMUrl(location));
            }

            // The serviceroot-hint is optional. An absent or empty value leaves m_serviceRootHint null.
            String serviceRootHint = retrieveAndEraseAttributeValue(attributes, ServiceRootHintAttributeName, true);
            if (serviceRootHint.length() > 0) {
                m_serviceRootHint = new AMUrl(serviceRootHint);
            }

            // Anything still in the map is an attribute this class does not read, and the
            // challenge is rejected.
            if (attributes.size() != 0) {
                throw AuthManException.formatError("Auth challenge contained an unexpected attribute");
            }
        } catch (FormatException e) {
            throwChallengeFormatException(input);
        }

        if (!isValid()) {
            throwChallengeFormatException(input);
        }

        // isValid has already ensured at least one location. Only the first is used, by
        // getTokenServiceLocation and toString.
        if (m_tokenServiceLocations.size() != 1) {
            Utils.amWarn("Multiple token service locations supplied - all but the first will be ignored");
        }
    }

    /**
     * Retrieves the attribute value for the provided attribute and erases it from the dictionary if it is present.
     * Throws a format exception if the attribute is not present and the optional parameter is false.
     *
     * @param attributes
     *            The list of attributes.
     * @param attributeName
     *            The name of the attribute whose value is to be retrieved.
     * @return The retrieved attribute value or the empty string if not found.
     * @throws AuthManException
     */
    String retrieveAndEraseAttributeValue(Map<String, String> attributes,
                                          String attributeName, boolean isOptional)
            throws AuthManException {
        String attributeValue;
        // Presence is tested with get() == null, so a key mapped to null is treated the same as an
        // absent key.
        if (attributes.get(attributeName) == null) {
            if (!isOptional) {
                throw AuthManException.formatError("An expected auth challenge attribute was not found");
            } else {
                attributeValue = "";
            }
        } else {
            attributeValue = attributes.get(attributeName);
            attributes.remove(attributeName);
        }
        return attributeValue;
    }

    /**
     * Retrieve the attribute value for the provided attribute and erase from the dictionary if present. Throws if the attribute is not present.
     *
     * @param attributes    The list of attributes
     * @param attributeName The name of the attribute whose value to retrieve
     * @return The retrieved attribute value
     */
    String retrieveAndEraseAttributeValue(Map<String, String> attributes, String attributeName)
            throws AuthManException {
        return retrieveAndEraseAttributeValue(attributes, attributeName, false);
    }

    /**
     * Is the challenge a Citrix Auth one?
     *
     * @param challenge The challenge.
     * @return boolean True if it is a Citrix Auth challenge; false otherwise.
     */
    public static boolean isCitrixAuthChallenge(String challenge) {
        // This matches "CitrixAuth" alone or followed by a space, and the comparison is
        // case-sensitive. For example, "CitrixAuthX realm=a" gives false.
        if (null == challenge) {
            return false;
        } else if (!challenge.startsWith(CITRIX_AUTH_SCHEME)) {
            return false;
        } else if (challenge.length() == CITRIX_AUTH_SCHEME.length()) {
            return true;
        } else if (challenge.charAt(CITRIX_AUTH_SCHEME.length()) == ' ') {
            return true;
        }

        return false;
    }

    /**
     * The serviceUrl is where the request was sent which prompted the challenge.
     *
     * @param serviceUrl The vale to set.
     */
    void setServiceUrl(AMUrl serviceUrl) {
        m_serviceUrl = serviceUrl;
    }

    /**
     * Indicates whether or not the AuthChallenge is valid.
     *
     * @return True if the AuthChallenge is valid; otherwise, false.
     */
    boolean isValid() {
        // A challenge is valid only with a non-empty realm, a non-empty reason and at least one
        // location; the reqtokentemplate may be empty or not. TextUtils.isEmpty treats null as empty.
        boolean isValid = true;
        if (TextUtils.isEmpty(m_serviceRealm)) {
            isValid = false;
        } else if (TextUtils.isEmpty(m_reason)) {
            isValid = false;
        } else if (m_tokenServiceLocations.size() == 0) {
            isValid = false;
        }

        return isValid;
    }


    /**
     * This always throws, and the message carries the complete challenge text.
     */
    void throwChallengeFormatException(String challenge) throws AuthManException {
        throw AuthManException.formatError("Invalid challenge: %s", challenge);
    }

    /**
     * Gets the service realm.
     *
     * @return String The service realm.
     */
    public String getServiceRealm() {
        return m_serviceRealm;
    }

    /**
     * Gets the RTT.
     *
     * @return String The RTT value.
     */
    public String getRtt() {
        return m_rtt;
    }

    /**
     * Gets the reason.
     *
     * @return String The reason this was challenged.
     */
    public String getReason() {
        return m_reason;
    }

    /**
     * Gets the token service locations.
     *
     * @return the token service locations.
     */
    public List<AMUrl> getTokenServiceLocations() {
        // The internal list itself is returned, so changes made by the caller change this object.
        return m_tokenServiceLocations;
    }

    /**
     * Gets the token service location.
     *
     * @return AMUrl The token service location.
     */
    public AMUrl getTokenServiceLocation() {
        // Any constructed instance has passed isValid, so index 0 exists.
        return m_tokenServiceLocations.get(0);
    }

    /**
     * Gets the service Url.
     *
     * @return AMUrl The service url.
     */
    public AMUrl getServiceUrl() {
        return m_serviceUrl;
    }

    /**
     * Gets the serviceroot-hint.
     *
     * @return a AMUrl representing the hint's host name
     */
    public AMUrl getServiceRootHint() {
        return m_serviceRootHint;
    }

    /**
     * Gets the AuthChallenge as a String.
     *
     * @return String The AuthChallenge as a String.
     */
    @Override
    public String toString() {
        // The RTT and the serviceroot-hint are not included in this text.
        return Utils.format("service-realm='%s' reason='%s' locations='%s' service-url='%s'",
                m_serviceRealm, m_reason, m_tokenServiceLocations.get(0), m_serviceUrl);
    }


    /**
     * Logs if the AuthChallenge is unusual.
     */
    void logIfUnusual() {}


    /**
     * Searches the headers for a CitrixAuth challenge and extracts it.
     *
     * @param headers    The headers to be searched.
     * @param requestUri The request URI.
     * @return The AuthChallenge.
     * @exception AuthManException Thrown for any AuthMan specific errors.
     */
    public static AuthChallenge extractAuthChallengeIfPresent(Header[] headers, AMUrl requestUri)
            throws AuthManException {
        Utils.amLog("AuthChallenge.extractAuthChallengeIfPresent");

        AuthChallenge authChallenge = null;
        List<String> foundChallenges = new ArrayList<String>();
        for (Header h : headers) {
            // Header names are compared case-insensitively. Values with other schemes are ignored.
            if ("WWW-Authenticate".equalsIgnoreCase(h.getName())) {
                if (isCitrixAuthChallenge(h.getValue())) {
                    foundChallenges.add(h.getValue());
                }
            }
        }

        // More than one CitrixAuth challenge is an error. None at all returns null rather than
        // throwing.
        if (foundChallenges.size() > 1) {
            throw AuthManException.protocolError("Only one Citrix Auth challenge is supported; there were %d Citrix Auth challenges",
                    foundChallenges.size());
        } else if (foundChallenges.size() == 1) {
            authChallenge = new AuthChallenge(foundChallenges.get(0), requestUri);
        }
        Utils.amLog("authChallenge=%s", authChallenge);
        return authChallenge;
    }
}
