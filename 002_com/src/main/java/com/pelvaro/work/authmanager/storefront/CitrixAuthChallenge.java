/*
 * Turns an HTTP 401 response whose WWW-Authenticate header carries the CitrixAuth scheme into an
 * object holding the challenge's realm, reason, locations, request token template and service root
 * hint, along with the URI that was requested. The response overload checks the status code and
 * hands the headers to the header overload. That overload picks the header, checks the scheme and
 * passes its value to the string overload, which splits the text into key/value pairs with
 * PairParser. Failures on the first two paths raise DeliveryServicesException with
 * StatusErrorUnexpectedChallenge.
 */
package com.pelvaro.work.authmanager.storefront;

import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.http.HttpUtils;
import com.pelvaro.work.log.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class CitrixAuthChallenge
{
	private String m_reqTokenTemplate;
	/**
	 * Parse replaces this list with the parsed one, which is null when the challenge has no
	 * locations key.
	 */
	private List<String> m_locations= new ArrayList<String>();
	private String m_realm;
	private String m_reason;
	private URI m_requestUri;
	private String m_serviceRootHint;
	public static final String CITRIX_AUTH_TYPE = "CitrixAuth";
	public static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
	
	private static final String ReasonName = "reason";
	private static final String RealmName = "realm";
	private static final String LocationsName = "locations";
	private static final String RequestUniqueIdTemplateName = "reqtokentemplate";
	private static final String ServiceRootHintName = "serviceroot-hint";
	
	public URI getRequestUri() {
		return m_requestUri;
	}
	
	/**
	 * The locations list must be non-null and the index within its size.
	 */
	public String getLocation(int index) {
		return m_locations.get(index);
	}
	
	public String getRealm() {
		return m_realm;
	}
	
	public String getReason() {
		return m_reason;
	}
	
	public void setReason(String reason) {
		m_reason = reason;
	}
	
	/**
	 * Matches the scheme name anywhere in the value, case-sensitively, so "Basic, CitrixAuth
	 * realm=x" counts as a CitrixAuth challenge.
	 */
	public static boolean IsCitrixAuthChallenge(String challenge)
	{
		boolean isCitrixChallenge = false;

		if(TextUtils.isEmpty(challenge))
		{
			Logger.d("IsCitrixAuthChallenge", "Challenge string is null or empty");
		}
		else if(challenge.contains(CITRIX_AUTH_TYPE))
		{
			isCitrixChallenge = true;
		}

		return isCitrixChallenge;
	}
	
	public static CitrixAuthChallenge Parse(HttpResponse response, URI requestUri) throws DeliveryServicesException
	{
		int statusCode = response.getStatusLine().getStatusCode();
		
		// Any status other than 401 is rejected before the headers are looked at.
		if(HttpStatus.SC_UNAUTHORIZED != statusCode)
		{
			Logger.e("CitrixAuthChallenge.Parse", "Tried to create CitrixAuthChallenge from response with status code " + statusCode);
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedChallenge);
		}

		return Parse(response.getAllHeaders(), requestUri);
	}
	
	public static CitrixAuthChallenge Parse(Header[] headers, URI requestUri) throws DeliveryServicesException
	{
		Header challengeHeader = HttpUtils.getFirstHeader(headers, WWW_AUTHENTICATE_HEADER);
		if(challengeHeader == null)
		{
			Logger.e("CitrixAuthChallenge.Parse", "Didn't receive " + WWW_AUTHENTICATE_HEADER + " header in response");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedChallenge);
		}

		String challenge = challengeHeader.getValue();
		if(!IsCitrixAuthChallenge(challenge))
		{
			Logger.e("CitrixAuthChallenge.Parse", "Failed to create challenge object from response");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedChallenge);
		}

		CitrixAuthChallenge cit = CitrixAuthChallenge.Parse(challenge, requestUri);

		// The scheme check above means the string overload does not return null here, so this
		// guard only applies if that overload changes.
		if(cit == null)
		{
			Logger.e("CitrixAuthChallenge.Parse", "Failed to create challenge object from response");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedChallenge);
		}
		return cit;
	}
	
	public static CitrixAuthChallenge Parse(String challenge, URI requestUri)
	{
		// An empty challenge is treated as a caller error and throws, while a non-empty string
		// without the scheme returns null instead.
		if (TextUtils.isEmpty(challenge))
		{
			throw new IllegalArgumentException("challenge");
		}
		
		if(!IsCitrixAuthChallenge(challenge))
		{
			return null;
		}

		// A key that is missing from the challenge leaves the matching field null.
		Map<String, String> pairs = PairParser.ParsePairs(GetCitrixAuthChallengeKeyValueString(challenge));
		String realm = GetRealm(pairs);
		String reqTokenTemplate = GetRequiredTokenTemplateFromChallenge(pairs);
		String reason = GetReasonFromChallenge(pairs);
		String servicerootHint = GetServiceRootHintFromChallenge(pairs);
		
		List<String> locations = GetLocationsFromChallenge(pairs);
		
		CitrixAuthChallenge challengeObj = new CitrixAuthChallenge();
		challengeObj.m_locations=locations;
		challengeObj.m_realm = realm;
		challengeObj.m_requestUri = requestUri;
		challengeObj.m_reason = reason;
		challengeObj.m_serviceRootHint = servicerootHint;
		challengeObj.m_reqTokenTemplate =reqTokenTemplate;
		return challengeObj;
	}
	
    private static String GetCitrixAuthChallengeKeyValueString(String challenge)
    {
    	// Keeps only the text after the first "CitrixAuth". For "Basic, CitrixAuth realm=x", start
    	// is 7 + 10 = 17, giving " realm=x". Any scheme before it is dropped, and any text after
    	// it is passed on to PairParser.
    	int start = challenge.indexOf(CITRIX_AUTH_TYPE) + CITRIX_AUTH_TYPE.length();
        String asciichallenge = challenge.substring(start);

        return asciichallenge;
    }
    
    private static String GetRealm(Map<String, String> pairs)
    {
        return pairs.get(RealmName);
    }
    
    private static String GetRequiredTokenTemplateFromChallenge(Map<String, String> pairs)
    {
        return pairs.get(RequestUniqueIdTemplateName);
    }
    
    private static String GetServiceRootHintFromChallenge(Map<String, String> pairs)
    {
        return pairs.get(ServiceRootHintName);
    }
	
	private static String GetReasonFromChallenge(Map<String, String> pairs)
	{
		return pairs.get(ReasonName);
	}
	
	private static List<String> GetLocationsFromChallenge(Map<String, String> pairs)
	{
		String locationPipeDelimited = pairs.get(LocationsName);
		List<String> locations = null;
		if (locationPipeDelimited != null) {
			locations = new ArrayList<String>();
			// The pipe is escaped because split takes a regex. For "a||b|", split gives "a", "",
			// "b": the empty middle entry is kept and the trailing empty string is dropped.
			String[] locationArr =  locationPipeDelimited.split("\\|");
			for (String location : locationArr) {
				locations.add(location);
			}
		}
		return locations;
	}
	
	@Override
	public String toString()
	{
		String formatString = "service-realm='%s' reason='%s' locations='%s' service-url='%s'";
		// Only the first location is shown, or null when no locations were parsed.
		return String.format(formatString, this.getRealm(), this.getReason(), m_locations == null ? null : this.getLocation(0), this.getRequestUri());                    
	}
}
